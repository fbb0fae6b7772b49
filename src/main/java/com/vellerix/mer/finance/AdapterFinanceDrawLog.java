/*
 * Feeds a list widget from a list of BeanItemDrawLog entries, one row each, showing the entry's
 * time through getFormatDate and its amount through getMoneyWithLabel from the app MyUtils. Rows
 * are recycled with a ViewHolder stored as the view tag.
 */
package com.vellerix.mer.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterFinanceDrawLog extends BaseAdapter {

	/**
	 * Kept by reference, not copied, so getCount and getView read whatever the list holds at call
	 * time; a null list throws on the first getCount.
	 */
	private List<BeanItemDrawLog> _listDrawLog;
	private LayoutInflater _inflater;

	AdapterFinanceDrawLog(Context mContext, List<BeanItemDrawLog> listDrawLog) {
		_listDrawLog = listDrawLog;

		_inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listDrawLog.size();
	}

	@Override
	public Object getItem(int position) {
		return _listDrawLog.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// No recycled row yet: inflate one and cache its two TextViews in the tag so later reuse
		// skips findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.item_finance_draw_log, null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.ifdl_tv_time);
			holder.tvNum = (TextView) convertView.findViewById(R.id.ifdl_tv_num);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every bind because a recycled row still shows its previous entry.
		BeanItemDrawLog itemDrawLog = _listDrawLog.get(position);
		holder.tvTime.setText(MyUtils.getFormatDate(itemDrawLog.getTime()));
		holder.tvNum.setText(MyUtils.getMoneyWithLabel(itemDrawLog.getNum()));

		return convertView;
	}

	private class ViewHolder {
		TextView tvTime;
		TextView tvNum;
	}

}
