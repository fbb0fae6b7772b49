/*
 * Adapts a list of Bluetooth devices to the platform's two-line rows, name above and address
 * below. The list is read on each call, so counts and rows follow what the caller's list holds
 * when the view asks.
 */
package com.vellerix.mer.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of Bluetooth devices: each row shows the device name and its address.
 */
public final class AdapterBle extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BluetoothDevice> _list;

	public AdapterBle(Context mContext, List<BluetoothDevice> list) {
		_inf = LayoutInflater.from(mContext);
		_list = list;
	}

	@Override
	public int getCount() {
		return _list.size();
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			// Inflates a row only when none is recycled; both text views are refilled each time,
			// so a reused row shows no stale device.
			v = _inf.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BluetoothDevice device = _list.get(position);
		((TextView) v.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) v.findViewById(android.R.id.text2)).setText(device.getAddress());
		return v;
	}
}
