/*
 * Lists Term entries with each one's name and a connected or disconnected label. The adapter holds
 * the caller's list directly, so changes to it appear only after notifyDataSetChanged. Rows reuse
 * a holder kept in the view tag and are only filled when the position is inside the list.
 */
package com.vellerix.mer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.device.Term;

import java.util.List;

public class AdapterTerm extends BaseAdapter {

	private List<Term> _listClient;
	private LayoutInflater _mLayoutInflater;

	public AdapterTerm(Context mContext, List<Term> listClient) {
		_listClient = listClient;
		_mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listClient.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null instead of throwing for a position at or past the end of the list.
		return position < _listClient.size() ? _listClient.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View converView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (converView == null) {
			converView = _mLayoutInflater.inflate(
					R.layout.item_bluetooth_device, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) converView
					.findViewById(R.id.ibd_tv_name);
			viewHolder.tvStatus = (TextView) converView
					.findViewById(R.id.ibd_tv_status);
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		// A position outside the list leaves the row's old text as it was.
		if (position < _listClient.size()) {
			Term client = _listClient.get(position);
			viewHolder.tvName.setText(client.getName());

			// The label is picked from the term's isConn flag each time the row is bound, so it
			// follows the current connection state.
			if (client.isConn()) {
				viewHolder.tvStatus.setText(R.string.conn_status_suc);
			} else {
				viewHolder.tvStatus.setText(R.string.conn_status_error);
			}
		}

		return converView;
	}

	private class ViewHolder {
		TextView tvName, tvStatus;
	}
}
