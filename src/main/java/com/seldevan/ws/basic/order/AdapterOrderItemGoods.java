/*
 * Fills the nested goods list inside each AdapterOrder row with name, quantity and unit. For
 * orders in shop-accept or hand-out status, taps on a row or its production-day sublist open
 * DialogSetProdDay with the current shop as supplier and redraw this adapter on success. For any
 * other status, a tap stores the order with ActOrderDetail.setOrderCur and starts that activity
 * from the given context.
 */
package com.seldevan.ws.basic.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.ws.basic.goods.AdapterProdDay;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

final class AdapterOrderItemGoods extends BaseAdapter {

	private WsBasicOgDO[] _listGoods;
	private WsBasicOrderDO _order;

	private LayoutInflater _inflater;
	private Context _context;
	private boolean _showProdDay;

	AdapterOrderItemGoods(Context mContext, WsBasicOrderDO order) {
		this._listGoods = order.getOgs();
		this._order = order;

		this._inflater = LayoutInflater.from(mContext);
		this._context = mContext;
		// Decided once from the order's status; only the shop-accept and hand-out statuses allow
		// production-day editing from this list.
		_showProdDay = order.getStatus() == OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT || order.getStatus() == OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT;
	}

	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public Object getItem(int position) {
		return _listGoods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item_goods, null);
			holder.tvAmount = (TextView) v.findViewById(R.id.oig_tv_amount);
			holder.tvUnit = (TextView) v.findViewById(R.id.oig_tv_unit);
			holder.tvName = (TextView) v.findViewById(R.id.oig_tv_name);
			holder.lvComp = (ListView) v.findViewById(R.id.oig_lv_comp);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final WsBasicOgDO goods = _listGoods[position];
		if (_showProdDay) {
			if (goods.getProdDays() == null) {
				// Cleared so a reused row does not show the previous goods' production days.
				holder.lvComp.setAdapter(null);
			} else {
				// The unit is passed only when there is more than one production-day entry; a
				// single entry gets null.
				holder.lvComp.setAdapter(new AdapterProdDay(_inflater, goods.getProdDays(),
						goods.getProdDays().size() == 1 ? null : goods.getUnit()));
				holder.lvComp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						showDialogProdDay(goods);
					}
				});
			}
			v.setOnClickListener(new View.OnClickListener() {// 设置查询生产分时日
				@Override
				public void onClick(View v) {
					showDialogProdDay(goods);
				}
			});
		} else {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The order goes through the static setter because the intent carries no
					// extras.
					ActOrderDetail.setOrderCur(_order);
					Intent intent = new Intent(_context, ActOrderDetail.class);
					_context.startActivity(intent);
				}
			});
		}
		holder.tvName.setText(goods.getName());
		holder.tvAmount.setText(goods.getNumText());
		holder.tvUnit.setText(goods.getUnit());
		return v;
	}

	private void showDialogProdDay(WsBasicOgDO ogDO) {
		// The current shop is passed as the supplier; only a successful dialog redraws this list,
		// not the parent order list.
		new DialogSetProdDay(_context, ogDO, ShopBean.getIns(), new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				notifyDataSetChanged();
			}
		});
	}

	private class ViewHolder {
		TextView tvName, tvAmount, tvUnit;
		ListView lvComp;
	}
}
