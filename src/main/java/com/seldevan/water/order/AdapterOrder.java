/*
 * Turns a list of water orders into list rows. Each row shows the sn, order time, customer name
 * and phone, address, a cancelled marker, and either a one-line goods remark or a nested goods
 * list. Rows are recycled through a view holder, so getView sets or clears every field on each
 * call. A long press dials the order's phone number. The nested AdapterOrderGoods fills one small
 * row per goods entry.
 */
package com.seldevan.water.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterOrder extends BaseAdapter implements OrderStatusNew {
	private Context _context;
	private List<WaterOrderDO> mData;
	private LayoutInflater _inflater;
	private String _unitBucket;
	
	/**
	 * The list is held by reference, so changes made by its owner appear after
	 * notifyDataSetChanged.
	 */
	AdapterOrder(Context context, List<WaterOrderDO> data, byte tabStatus) {
		mData = data;
		_context = context;
		_unitBucket = context.getString(R.string.unit_bucket);
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public WaterOrderDO getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final WaterOrderDO bean = mData.get(position);
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item, null);
			holder.tvSn = (TextView) v.findViewById(R.id.iol_tv_sn);
			holder.tvName = (TextView) v.findViewById(R.id.id_order_item_tv_client_name);
			holder.tvTel7 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_7);
			holder.tvTel4 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_4);
			holder.tvAddr = (TextView) v.findViewById(R.id.id_order_item_tv_order_addr);
			holder.tvTime = (TextView) v.findViewById(R.id.id_order_item_tv_date);
			holder.tvStatus = (TextView) v.findViewById(R.id.id_order_item_tv_status);
			// The goods container is made visible once, at inflation, and stays visible for
			// recycled rows.
			v.findViewById(R.id.oi_v_goods).setVisibility(View.VISIBLE);
			holder.tvRemark = (TextView) v.findViewById(R.id.iol_tv_remark);
			holder.lvGoods = (ListView) v.findViewById(R.id.oi_lv_goods);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The int is converted to a String because setText with an int treats it as a resource id.
		holder.tvSn.setText(Integer.toString(bean.getSn()));
		holder.tvTime.setText(MyUtils.getFormatDateNoYear(bean.getOrderTime()));

		if (bean.getName() != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else {
			holder.tvName.setVisibility(View.GONE);
		}
		String phoneNum;
		if ((phoneNum=bean.getTel()) != null) {
			// The phone number is split into all but its last four characters and the last four.
			// For example, "13812345678" shows as "1381234" and "5678". Numbers of four or fewer
			// characters go entirely into tvTel4.
			if (phoneNum.length() > 4) {
				holder.tvTel7.setText(phoneNum.substring(0, phoneNum.length() - 4));
				holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
			} else {
				holder.tvTel7.setText("");
				holder.tvTel4.setText(phoneNum);
			}
		} else {
			// clear numbers left over from a recycled row
			holder.tvTel7.setText("");
			holder.tvTel4.setText("");
		}
		
		StringBuilder sbAddr = new StringBuilder();
		// An order without a goods array shows one goods name, count and bucket unit, and its
		// group is prefixed to the address. The nested adapter is cleared so a recycled row does
		// not show the previous order's goods.
		if (bean.getOgs() == null) {
			holder.tvRemark.setText(new StringBuilder(bean.getGname()).append(" ").append(bean.getNum()).append(" ").append(_unitBucket));
			holder.tvRemark.setVisibility(View.VISIBLE);
			holder.lvGoods.setAdapter(null);
			sbAddr.append(bean.getGroup()).append("-");
		} else {
			holder.tvRemark.setVisibility(View.GONE);
			holder.lvGoods.setAdapter(new AdapterOrderGoods(bean.getOgs()));
		}
		// The address is either addr alone or group, "-", addr.
		holder.tvAddr.setText(sbAddr.append(bean.getAddr()));
		
		// The status text appears only for cancelled orders and is hidden for every other status,
		// so recycled rows do not keep it.
		if (bean.getStatus() != ORDER_STATUS_CANCEL_SECCESS) {
			holder.tvStatus.setVisibility(View.GONE);
		} else {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(R.string.tab_order_canceled);
		}
		
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		// Listeners are set again on every bind because a recycled row is reused for a different
		// position.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				call(position);
				return true;
			}
		});
		return v;
	}
	
	/**
	 * The phone number is read from the list when the press happens, not when the row was bound.
	 */
	private void call(int position) {
		MyUtils.call(_context, mData.get(position).getTel());
	}

	private class ViewHolder {
		TextView tvTel7;
		TextView tvTel4;
		TextView tvName;
		TextView tvSn;
		TextView tvAddr;
		TextView tvTime;
		TextView tvStatus;
		TextView tvRemark;
		
		ListView lvGoods;
	}
	
	/**
	 * This is an inner class so it can use the outer adapter's inflater. It shows a fixed array
	 * that is not copied.
	 */
	final class AdapterOrderGoods extends BaseAdapter {
		private WaterOrderDO.Og[] _listGoods;
		
		AdapterOrderGoods(WaterOrderDO.Og[] listGoods) {
			_listGoods = listGoods;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderGoods holder;
			if (convertView == null) {
				holder = new ViewHolderGoods();
				convertView = _inflater.inflate(R.layout.order_item_goods, null);
				holder.tvNum = (TextView)convertView.findViewById(R.id.oig_tv_amount);
				holder.tvUnit = (TextView)convertView.findViewById(R.id.oig_tv_unit);
				holder.tvName = (TextView)convertView.findViewById(R.id.oig_tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderGoods) convertView.getTag();
			}
			
			WaterOrderDO.Og goods = _listGoods[position];
			holder.tvName.setText(goods.getName());
			// The count is converted to a String because an int passed to setText would be taken
			// as a resource id.
			holder.tvNum.setText(Integer.toString(goods.getNum()));
			holder.tvUnit.setText(goods.getUnit());
			
			return convertView;
		}
	}
	
	private class ViewHolderGoods {
		TextView tvNum;
		TextView tvUnit;
		TextView tvName;
	}

}
