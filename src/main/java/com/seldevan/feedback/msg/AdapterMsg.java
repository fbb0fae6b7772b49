/*
 * A list adapter that shows each message of a shared list as a feedback row. Converted rows are
 * reused through a ViewHolder kept in the view tag, so each row's WdFeedbackItem is looked up only
 * once.
 */
package com.seldevan.feedback.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.seldevan.feedback.WdFeedbackItem;
import com.vellerix.mer.R;

import java.util.List;

final class AdapterMsg extends BaseAdapter {
	private List<MsgNewDO> _msgs;
	private LayoutInflater _inf;

	private class ViewHolder {
		WdFeedbackItem wfi;
	}

	/**
	 * The list is stored by reference. The owner changes it in place and then calls
	 * notifyDataSetChanged.
	 */
	AdapterMsg(Context mContext, List<MsgNewDO> msgs) {
		_inf = LayoutInflater.from(mContext);
		_msgs = msgs;
	}

	@Override
	public int getCount() {
		return _msgs.size();
	}

	@Override
	public MsgNewDO getItem(int position) {
		return _msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so a given message's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.feedback_item, null);
			v.setTag(holder);
			holder.wfi = (WdFeedbackItem) v.findViewById(R.id.mi_wfi);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		MsgNewDO msgDO = _msgs.get(position);
		// Only TYPE_FEEDBACK messages bind data; with any other type, a reused row keeps whatever
		// it showed last.
		switch (msgDO.getType()) {
		case MsgNewDO.TYPE_FEEDBACK:
			holder.wfi.setFeedback(msgDO.getFeedbackDO());
			break;

		default:
			break;
		}
		return v;
	}
}
