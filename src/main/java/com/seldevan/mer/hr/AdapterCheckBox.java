/*
 * Backs a list of check boxes with two parallel arrays, a label per row and its checked state.
 * Each toggle is written straight into the caller's boolean array, so the caller reads the
 * selections from the array it passed in.
 */
package com.seldevan.mer.hr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * 多选框填充器
 */
public final class AdapterCheckBox extends BaseAdapter {

	private Context _context;
	private CharSequence[] _listName;
	/**
	 * Must be at least as long as _listName, because getCount counts only names.
	 */
	private boolean[] _listChecked;
	
	
	public AdapterCheckBox(Context mContext, CharSequence[] listName, boolean[] listChecked) {
		_context = mContext;
		_listName = listName;
		_listChecked = listChecked;
	}
	
	@Override
	public int getCount() {
		return _listName.length;
	}

	@Override
	public Object getItem(int position) {
		return _listName[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new CheckBox is made on each call and convertView is ignored, so no listener is
		// carried over from a recycled row.
		CheckBox cb = new CheckBox(_context);
		cb.setText(_listName[position]);
		cb.setChecked(_listChecked[position]);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes into the array shared with the caller; nothing is copied.
				_listChecked[position] = isChecked;
			}
		});
		return cb;
	}
}
