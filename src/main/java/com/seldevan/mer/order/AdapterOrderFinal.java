/*
 * Binds a list of orders to read-only rows showing the serial number, customer name, phone split
 * into two parts, address, times, total, an optional score and an optional status. Tapping a row
 * hands the order to ActOrderDetail through its static setter and opens it, and a long press calls
 * the customer's number. Orders of type TYPE_PAY_SCAN get neither action. The adapter never
 * changes the list it is given.
 */
package com.seldevan.mer.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterOrderFinal extends BaseAdapter {
	private List<BeanOrder> mData;
	private Context _activity;
	private LayoutInflater _inflater;
	/**
	 * Set by the caller; when true, every row hides the status text.
	 */
	private boolean _hideStatus;

	AdapterOrderFinal(Context mContext, List<BeanOrder> data, boolean hideStatus) {
		mData = data;
		_activity = mContext;
		_inflater = LayoutInflater.from(_activity);
		_hideStatus = hideStatus;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BeanOrder bean = mData.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = _inflater.inflate(R.layout.order_item, null);
			holder.tvSn = (TextView) convertView.findViewById(R.id.iol_tv_sn);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.id_order_item_tv_client_name);
			holder.tvTel7 = (TextView) convertView
					.findViewById(R.id.id_order_item_tv_client_phone_7);
			holder.tvTel4 = (TextView) convertView
					.findViewById(R.id.id_order_item_tv_client_phone_4);
			holder.tvAddr = (TextView) convertView
					.findViewById(R.id.id_order_item_tv_order_addr);
			holder.tvTime = (TextView) convertView.findViewById(R.id.id_order_item_tv_date);
			holder.tvTotal = (TextView) convertView.findViewById(R.id.oi_tv_total);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.id_order_item_tv_status);
			holder.tvOrderType = (TextView) convertView.findViewById(R.id.oi_tv_type);
			holder.tvCourTime = (TextView) convertView.findViewById(R.id.oi_tv_cour_time);
			holder.tvScore = (TextView) convertView.findViewById(R.id.oi_tv_score);
			// The score view's layout text is captured once, at inflation, so that each bind can
			// reset to it before appending. Without this, recycled rows would append each new
			// number after the previous one.
			holder.scoreLabel = holder.tvScore.getText();

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.tvSn.setText(Integer.toString(bean.getSn()));

		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(bean.getTotal()));
		holder.tvOrderType.setText(bean.getResIdOrderType());
		if (!MyUtils.isEmpty(bean.getTimeExpe())) {
			holder.tvCourTime.setVisibility(View.VISIBLE);
			holder.tvCourTime.setText(bean.getTimeExpe());
		} else
			holder.tvCourTime.setVisibility(View.GONE);
		holder.tvTime.setText(MyUtils.getFormatDateNoYear(bean.getOrderTime()));
		if (bean.getName() != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else
			holder.tvName.setVisibility(View.GONE);

		final String phoneNum = bean.getTel();
		// The phone is split into everything before the last four characters and those four:
		// 13812345678 gives 1381234 and 5678. A number of four characters or fewer goes entirely
		// into the second view.
		if (phoneNum != null) {
			if (phoneNum.length() > 4) {
				holder.tvTel7.setText(phoneNum.substring(0, phoneNum.length() - 4));
				holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
			} else {
				holder.tvTel7.setText("");
				holder.tvTel4.setText(phoneNum);
			}
		} else {
			holder.tvTel7.setText("");
			holder.tvTel4.setText("");
		}
		if (bean.getAddr() != null) {
			holder.tvAddr.setText(bean.getAddr());
			holder.tvAddr.setVisibility(View.VISIBLE);
		} else
			holder.tvAddr.setVisibility(View.GONE);
		// Scores below 1 hide the field. Otherwise the score is appended to the view's original text.
		if (bean.getScore() < 1)
			holder.tvScore.setVisibility(View.GONE);
		else {
			holder.tvScore.setVisibility(View.VISIBLE);
			holder.tvScore.setText(holder.scoreLabel);
			holder.tvScore.append(Integer.toString(bean.getScore()));
		}
		if (_hideStatus)
			holder.tvStatus.setVisibility(View.GONE);
		else {
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(bean.getStatusResId());
		}
		// Scan-pay orders get no listeners. Clearing the listeners and both clickable flags
		// matters because a recycled view may still carry them from a clickable row, and setting a
		// listener in the other branch makes the view clickable again.
		if (bean.getType() != OrderTypeNew.TYPE_PAY_SCAN) {
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoDetail(position);
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					call(position);
					return true;
				}
			});
		} else {
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setClickable(false);
			convertView.setLongClickable(false);
		}

		return convertView;
	}

	/**
	 * The order is handed over through the static setter before the activity starts, since the
	 * intent carries no extras.
	 */
	private void gotoDetail(int position) {
		ActOrderDetail.setOrderCur(mData.get(position));
		_activity.startActivity(new Intent(_activity, ActOrderDetail.class));
	}

	private void call(int position) {
		MyUtils.call(_activity, mData.get(position).getTel());
	}

	private class ViewHolder {
		TextView tvSn;
		TextView tvName;
		TextView tvTel7;
		TextView tvTel4;
		TextView tvAddr;
		TextView tvTime;
		TextView tvTotal;
		TextView tvStatus;
		TextView tvOrderType;
		TextView tvScore;
		CharSequence scoreLabel;
		TextView tvCourTime;
	}
}
