/*
 * Shows a list of DeviceUsbBBg entries as rows with a status, a product name and a device name,
 * highlighting at most one checked row. Rows reuse recycled views through a ViewHolder kept in the
 * view's tag, and setCheckedPosi redraws the list so the highlight moves.
 */
package com.vellerix.mer.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

public final class AdapterUsb extends BaseAdapter {
	private LayoutInflater _inf;
	private List<DeviceUsbBBg> _list;
	/**
	 * -1 means no row is highlighted, since positions start at 0.
	 */
	private int _posiChecked = -1, _cUnchecked, _cChecked;

	public AdapterUsb(Context mContext, List<DeviceUsbBBg> list) {
		this._inf = LayoutInflater.from(mContext);
		_list = list;
		Resources res = mContext.getResources();
		this._cUnchecked = res.getColor(R.color.app_text_color_gray);
		this._cChecked = res.getColor(R.color.app_style);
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

	/**
	 * getProductName needs a newer API level than the other calls; the annotation only silences
	 * the lint warning.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.device_item_usb, null);
			holder = new ViewHolder();
			holder.tvStatus = (TextView) v.findViewById(R.id.diu_tv_status);
			holder.tvName = (TextView) v.findViewById(R.id.diu_tv_name);
			holder.tvSerialNumber = (TextView) v.findViewById(R.id.diu_tv_serialnumber);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		DeviceUsbBBg device = _list.get(position);
		holder.tvStatus.setText(device.getStatusResid());
		UsbDevice usbDevice = device.getUsbDevice();
		if (usbDevice != null) {
			holder.tvName.setText(usbDevice.getProductName());
			holder.tvSerialNumber.setText(usbDevice.getDeviceName());
		} else {
			holder.tvName.setText("该usb打印机不可用");
		}
		// The color is set on every bind because a recycled view keeps the color of the row it
		// last showed.
		holder.tvName.setTextColor(position != _posiChecked?_cUnchecked:_cChecked);
		return v;
	}

	public void setCheckedPosi(int posiChecked) {
		_posiChecked = posiChecked;
		this.notifyDataSetChanged();
	}

	public int getCheckedPosi() {
		return _posiChecked;
	}

	private class ViewHolder {
		TextView tvName, tvSerialNumber, tvStatus;

	}
}
