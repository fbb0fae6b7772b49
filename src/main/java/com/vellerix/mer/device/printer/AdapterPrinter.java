/*
 * Lists the configured printers, each row showing the name, a connected or disconnected label, a
 * content summary and a radio button. Connection state decides both the label and whether the
 * connect button is shown. Rows are recycled through a ViewHolder stored in the row's tag. The
 * checked index is fixed in the constructor, so only that row's radio button is checked.
 */
package com.vellerix.mer.device.printer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/** 打印机list */
final class AdapterPrinter extends BaseAdapter {
	private Context mContext;
	private List<Printer> printerList;
	private Resources mResources;
	/**
	 * A value outside 0..size-1, such as -1, leaves every radio button unchecked.
	 */
	private int _indexChecked;

	AdapterPrinter(Context context, List<Printer> printerList,
			int indexChecked) {
		this.mContext = context;
		this.printerList = printerList;
		this.mResources = context.getResources();
		_indexChecked = indexChecked;
	}

	@Override
	public int getCount() {
		return printerList.size();
	}

	@Override
	public Object getItem(int i) {
		return printerList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// The first build looks up all five views once; later binds reuse the cached holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.printer_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.id_ip_tv_name);
			viewHolder.tvConn = (TextView) convertView
					.findViewById(R.id.id_ip_tv_connect);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.id_ip_tv_content);
			viewHolder.tvConnBt = (TextView) convertView
					.findViewById(R.id.ip_tv_conn_bt);
			viewHolder.rb = (RadioButton) convertView
					.findViewById(R.id.pi_rb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Printer printer = printerList.get(i);
		viewHolder.tvName.setText(printer.getName());
		// Both branches set the connect button's visibility, because a recycled row would
		// otherwise keep the state of the printer it showed before.
		if (printer.isConn()) {
			viewHolder.tvConn.setText(R.string.conn_status_suc);
			viewHolder.tvConnBt.setVisibility(View.GONE);
		} else {
			viewHolder.tvConn.setText(R.string.conn_status_error);
			viewHolder.tvConnBt.setVisibility(View.VISIBLE);
		}
		// This is set on every bind so a recycled row never keeps an old check. For example, with
		// index 2 only the third row is checked.
		viewHolder.rb.setChecked(i == this._indexChecked);

		// The summary text is built by Printer from the app resources.
		viewHolder.tvContent.setText(printer.getContText(mResources));
		return convertView;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvConn;
		TextView tvContent;
		TextView tvConnBt;
		RadioButton rb;
	}

}
