/*
 * Shows a list of barcode strings as text rows whose font size depends on each row's offset from a
 * reference position. Each row's TextView is kept in the view's tag for reuse, and
 * setLastVisiblePosi moves the reference and redraws every row.
 */
package com.zxing.android;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

public final class AdapterBarcode extends BaseAdapter {
	
	private List<String> _listBarcode;
	private LayoutInflater _inflater;
	
	public AdapterBarcode(Context mContext, List<String> listBarcode) {
        this._listBarcode = listBarcode;
        _inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listBarcode.size();
	}

	@Override
	public Object getItem(int position) {
		return _listBarcode.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
        if (convertView == null) {
        	convertView = _inflater.inflate(R.layout.item_barcode, null);
        	tv = (TextView) convertView.findViewById(R.id.ib_tv);
        	convertView.setTag(tv);
        } else {
        	tv = (TextView) convertView.getTag();
        }
        // The size is 22sp at the reference row and changes by 1sp per row. With the default of
        // 10, row 5 gets 17sp and row 12 gets 24sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22 + position - lastVisiblePosi);
        tv.setText(_listBarcode.get(position));
        return convertView;
	}

	private int lastVisiblePosi = 10;
	
	public void setLastVisiblePosi(int posi) {
		Log.i("AdapterBarcode", "AdapterBarcode-posi = " + posi);
		lastVisiblePosi = posi;
		notifyDataSetChanged();
	}
}
