/*
 * Binds queried stall orders to rows that, unlike AdapterOrder, also show the order status and a
 * two-digit year. An order whose item list is null shows its stall name. An order with items hides
 * the name and fills a nested ListView with one row per item, using a new adapter from
 * getAdapterItem. Each item row can show a deletion marker.
 */
package com.seldevan.mer.buy.stall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.MapUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 摊口订单列表适配器
 */
final class AdapterOrderQuery extends BaseAdapter {

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat _sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	private LayoutInflater _inflater;

	private List<BeanOrderStall> _listOrder;

	AdapterOrderQuery(Context mContext, List<BeanOrderStall> listOrder) {
		_inflater = LayoutInflater.from(mContext);
		_listOrder = listOrder;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.buy_item_stall_order, null);
			holder.tvOrderTime = (TextView) convertView.findViewById(R.id.biso_tv_time);
			holder.tvName = (TextView) convertView.findViewById(R.id.biso_tv_name);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.biso_tv_status);
			holder.tvPayMethod = (TextView) convertView.findViewById(R.id.biso_tv_paymethod);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.biso_tv_money);
			holder.lv = (ListView) convertView.findViewById(R.id.biso_lv);
			
			// The status view is made visible once, when the row is inflated. Recycled rows keep
			// it visible.
			holder.tvStatus.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanOrderStall order = _listOrder.get(position);
		holder.tvOrderTime.setText(_sdf.format(new Date(order.getOrderTime())));
		holder.tvStatus.setText(order.getStatusResId());
		holder.tvPayMethod.setText(MapUtil.getInstance().getPaymethod(order.getPayMethod()));
		holder.tvMoney.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		
		// Only a null item list selects the single-name layout. An empty non-null list still takes
		// the nested-list branch, with zero rows.
		if(order.getListOrder() == null){
			holder.tvName.setText(order.getName());
			holder.tvName.setVisibility(View.VISIBLE);
			holder.lv.setVisibility(View.GONE);
		}else{
			holder.tvName.setVisibility(View.GONE);
			holder.lv.setVisibility(View.VISIBLE);
			// A new item adapter is built on every bind, so a recycled row shows the items of the
			// order now bound to it.
			holder.lv.setAdapter(getAdapterItem(order));
		}
		
		return convertView;
	}

	
	private BaseAdapter getAdapterItem(BeanOrderStall order){
		final List<BeanOrderStall.Item> list = order.getListOrder();
		// showDel is false when the whole order is deleted, so its items are then not marked one
		// by one.
		final boolean showDel = (order.getStatus() != BeanOrderStall.STATUS_DEL);
		return new BaseAdapter() {
			final class ViewHolder {
				private TextView tvName;
				private TextView tvTotal;
				private TextView tvStatus;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = _inflater.inflate(R.layout.buy_item_stall_order_item, null);
					holder.tvName = (TextView) convertView.findViewById(R.id.bisoi_tv_name);
					holder.tvStatus = (TextView) convertView.findViewById(R.id.bisoi_tv_status);
					holder.tvTotal = (TextView) convertView.findViewById(R.id.bisoi_wm);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				BeanOrderStall.Item item = list.get(position);
				holder.tvName.setText(item.getStall().getName());
				holder.tvTotal.setText(MyUtils.getMoneyWithLabel(item.getTotal()));
				// The marker shows only when the order is not deleted and the item is. For
				// example, an active order with one deleted item marks just that item, while a
				// deleted order marks none.
				holder.tvStatus.setVisibility(showDel && item.getStatus() == BeanOrderStall.STATUS_DEL ? View.VISIBLE : View.GONE);
				return convertView;
			}

			public long getItemId(int position) {
				return position;
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public int getCount() {
				return list.size();
			}
		};
	}
	
	final class ViewHolder {
		private TextView tvOrderTime;
		private TextView tvStatus;
		private TextView tvPayMethod;
		private TextView tvName;
		private TextView tvMoney;
		private ListView lv;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public Object getItem(int position) {
		return _listOrder.get(position);
	}

	public int getCount() {
		return _listOrder.size();
	}
}
