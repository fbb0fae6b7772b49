/*
 * Binds the activity's order list to rows showing the time, the amount with its label and a status
 * string, reusing row views through a ViewHolder stored in the view tag. The list is held by
 * reference, so the activity appends or changes orders and then calls notifyDataSetChanged to
 * redraw.
 */
package com.seldevan.mer.buy.cashier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterPayOfflineOrder extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanPayOfflineOrder> _listOrder;

	AdapterPayOfflineOrder(Context mContext, List<BeanPayOfflineOrder> listOrder) {
		_inf = LayoutInflater.from(mContext);
		_listOrder = listOrder;
	}

	@Override
	public int getCount() {
		return _listOrder.size();
	}

	@Override
	public BeanPayOfflineOrder getItem(int position) {
		return _listOrder.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, not a stable order id.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its holder is cached only when there is no recycled view to
		// reuse.
		if (v == null) {
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.buy_cashier_item_order, null);
			v.setTag(holder);

			holder.tvTime = (TextView) v.findViewById(R.id.bcio_tv_time);
			holder.tvTotal = (TextView) v.findViewById(R.id.bcio_tv_total);
			holder.tvStatus = (TextView) v.findViewById(R.id.bcio_tv_status);
		} else
			holder = (ViewHolder) v.getTag();

		BeanPayOfflineOrder order = _listOrder.get(position);
		holder.tvTime.setText(MyUtils.getFormatDateNoYear(order.getTime()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		holder.tvStatus.setText(order.getResPayStatus());

		return v;
	}

	private class ViewHolder {
		TextView tvTime, tvTotal, tvStatus;
	}
}
