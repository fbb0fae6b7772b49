/*
 * Binds IItemBill entries to rows showing operation, amount, time and balance, reusing row views
 * through a ViewHolder kept in each view's tag. Income amounts get a leading plus sign and the app
 * colour; other amounts are shown as returned, in black.
 */
package com.vellerix.mer.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterBill extends BaseAdapter {
	private List<? extends IItemBill> _listBill;
	private LayoutInflater _inflater;
	private Resources _resources;

	AdapterBill(Context mContext, List<? extends IItemBill> listBill) {
		_listBill = listBill;
		_inflater = LayoutInflater.from(mContext);
		_resources = mContext.getResources();
	}

	@Override
	public int getCount() {
		return _listBill.size();
	}

	@Override
	public Object getItem(int position) {
		return _listBill.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id because items carry no stable id here.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, so the row's root layout params are not applied.
			convertView = _inflater.inflate(R.layout.item_bill, null);
			viewHolder.tvOpt = (TextView) convertView.findViewById(R.id.ibill_tv_opt);
			viewHolder.tvNum = (TextView) convertView.findViewById(R.id.ibill_tv_num);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.ibill_tv_time);
			viewHolder.tvBalance = (TextView) convertView.findViewById(R.id.ibill_tv_balance);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		IItemBill itemBill = _listBill.get(position);
		viewHolder.tvOpt.setText(itemBill.getOptResId());
		if (itemBill.isIncome()) {
			// getNum's result is edited in place: inserting at index 0 turns 12.50 into +12.50.
			viewHolder.tvNum.setText(itemBill.getNum().insert(0, "+"));
			viewHolder.tvNum.setTextColor(_resources.getColor(R.color.app_style));
		} else {
			viewHolder.tvNum.setText(itemBill.getNum());
			viewHolder.tvNum.setTextColor(_resources.getColor(R.color.black));
		}
		viewHolder.tvTime.setText(itemBill.getOptTime());
		viewHolder.tvBalance.setText(itemBill.getBalance());
		return convertView;
	}

	/**
	 * Holds the four TextViews found once per inflated row, so rebinding a recycled row skips
	 * findViewById.
	 */
	private class ViewHolder {
		TextView tvOpt;
		TextView tvNum;
		TextView tvTime;
		TextView tvBalance;
	}
}
