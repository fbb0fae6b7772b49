/*
 * Shows one row per BeanItemParse with its name, and for settle type 4 also its amount and a
 * draw-log button. Pressing that button hands the row's item to the listener passed at
 * construction, and nothing happens when that listener is null. Rows are recycled through a
 * ViewHolder stored as the view tag.
 */
package com.vellerix.mer.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

import java.util.List;

final class AdapterFinanceNew extends BaseAdapter {

	private List<BeanItemParse> _listParse;
	private LayoutInflater _inflater;
	/**
	 * May be null; the click handler checks before each call.
	 */
	private OnClickDrawLogListener _listener;

	AdapterFinanceNew(Context mContext, List<BeanItemParse> listParse, OnClickDrawLogListener listener) {
		_listParse = listParse;
		_inflater = LayoutInflater.from(mContext);
		_listener = listener;
	}

	@Override
	public int getCount() {
		return _listParse.size();
	}

	@Override
	public Object getItem(int position) {
		return _listParse.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// No recycled row yet: inflate one and cache its three views in the tag for later reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.item_finance_parse, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.ifp_tv_name);
			holder.tvNum = (TextView) convertView.findViewById(R.id.ifp_tv_num);
			holder.btDrawLog = (Button) convertView.findViewById(R.id.ifp_bt_draw_log);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final BeanItemParse itemParse = _listParse.get(position);
		holder.tvName.setText(itemParse.getName());
		// Only settle type 4 shows the amount and button, and every other value hides both; both
		// branches set visibility because a recycled row that once showed type 4 would otherwise
		// keep them visible.
		if (itemParse.getSettleType() == 4) {
			holder.tvNum.setText(MyUtils.getMoneyWithLabel(itemParse.getNum()));
			holder.tvNum.setVisibility(View.VISIBLE);
			holder.btDrawLog.setVisibility(View.VISIBLE);

			// A fresh listener is set on each bind, capturing this position's item, so a recycled
			// button never reports the item it showed before.
			holder.btDrawLog.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_listener != null) {
						_listener.onClickDrawLog(itemParse);
					}
				}
			});
		} else {
			holder.tvNum.setVisibility(View.GONE);
			holder.btDrawLog.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvNum;
		Button btDrawLog;
	}

	public interface OnClickDrawLogListener {
		void onClickDrawLog(BeanItemParse itemParse);
	}
}
