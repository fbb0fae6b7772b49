/*
 * Builds one tab page with a hint text above a ListView. setTimeList swaps in a new adapter over
 * the given list on each call.
 */
package com.seldevan.mer.shop.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class ViewTime extends LinearLayout {
	private ListView lvTime;
	private Context mContext;

	ViewTime(Context context, int resIdHint) {
		super(context);
		mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.shop_time_view, this, true);
		lvTime = (ListView) view.findViewById(R.id.stv_lv);
		((TextView) view.findViewById(R.id.stv_tv)).setText(resIdHint);
	}

	void setTimeList(List<TimeRange> listTime, String type) {
		// The adapter wraps the caller's list itself, so its adds and deletes show up in the
		// caller's map.
		lvTime.setAdapter(new AdapterTime(mContext, listTime, type));
	}
}
