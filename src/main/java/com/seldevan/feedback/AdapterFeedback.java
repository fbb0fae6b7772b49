/*
 * Feeds a list of FeedbackDO rows, each inflated from feedback_item and filled by its
 * WdFeedbackItem widget.
 */
package com.seldevan.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterFeedback extends BaseAdapter {
	/**
	 * Held by reference, so items added to this list show once notifyDataSetChanged runs.
	 */
	private List<FeedbackDO> _feedbackList;
	private LayoutInflater _inf;

	AdapterFeedback(Context mContext, List<FeedbackDO> feedbackList) {
		_feedbackList = feedbackList;
		_inf = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _feedbackList.size();
	}

	@Override
	public FeedbackDO getItem(int position) {
		return _feedbackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		WdFeedbackItem wfi;
		if (v == null) {
			v = _inf.inflate(R.layout.feedback_item, null);
			// The widget itself is kept as the tag, so a recycled row skips the lookup and only
			// gets the new FeedbackDO bound.
			wfi = (WdFeedbackItem) v.findViewById(R.id.mi_wfi);
			v.setTag(wfi);
		} else {
			wfi = (WdFeedbackItem) v.getTag();
		}

		wfi.setFeedback(_feedbackList.get(position));
		
		return v;
	}
}
