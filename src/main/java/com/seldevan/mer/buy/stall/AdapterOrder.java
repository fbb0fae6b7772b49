/*
 * Binds stall orders to rows showing stall name, payment method text, order time and money total.
 * The adapter keeps the list it was given rather than a copy, so the owner changes that list and
 * then notifies the adapter. The time label's background marks every order not yet printed in red.
 */
package com.seldevan.mer.buy.stall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
final class AdapterOrder extends BaseAdapter {

	private LayoutInflater _inflater;
	private SimpleDateFormat _sdf;
	private int _colorRed;
	private int _colorTransport;

	private List<BeanOrderStall> _listOrder;

	@SuppressLint("SimpleDateFormat")
	AdapterOrder(Context mContext, List<BeanOrderStall> listOrder) {
		_inflater = LayoutInflater.from(mContext);
		_listOrder = listOrder;
		// Month, day and time only; the year is not shown.
		_sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		_colorRed = mContext.getResources().getColor(R.color.red);
		_colorTransport = mContext.getResources().getColor(com.seldevan.common.R.color.trasparent);
	}

	@Override
	public int getCount() {
		return _listOrder.size();
	}

	@Override
	public Object getItem(int position) {
		return _listOrder.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.buy_item_stall_order, null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.biso_tv_time);
			holder.tvPayMethod = (TextView) convertView.findViewById(R.id.biso_tv_paymethod);
			holder.tvStall = (TextView) convertView.findViewById(R.id.biso_tv_name);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.biso_tv_money);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanOrderStall order = _listOrder.get(position);
		holder.tvStall.setText(order.getName());
		// MapUtil turns the payment method code into display text.
		holder.tvPayMethod.setText(MapUtil.getInstance().getPaymethod(order.getPayMethod()));
		holder.tvTime.setText(_sdf.format(new Date(order.getOrderTime())));
		// Only STATUS_PRINTED gets the transparent background. Every other status is red.
		if (order.getStatus() == BeanOrderStall.STATUS_PRINTED) {
			holder.tvTime.setBackgroundColor(_colorTransport);
		} else {
			holder.tvTime.setBackgroundColor(_colorRed);
		}
		holder.tvMoney.setText(MyUtils.getMoneyWithLabel(order.getTotal()));

		return convertView;
	}

	private class ViewHolder {
		TextView tvTime;
		TextView tvPayMethod;
		TextView tvStall;
		TextView tvMoney;
	}

}
