/*
 * Backs a list of the given items, each row a TextView showing String.valueOf of its item, with at
 * most one row marked by index. setSelectedItem only stores the index; nothing here redraws the
 * list, so rows shown already keep their old mark until the list redraws them.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

/**
 * Rows of the reorder dialog (dialog_set_order): the names in their current order, the row
 * being moved marked.
 */
public class AdapterSetOrder extends BaseAdapter {

	private Object[] _items;
	private LayoutInflater _inflater;
	/**
	 * -1 matches no position, so no row is marked until setSelectedItem is called.
	 */
	private int _selected = -1;

	public AdapterSetOrder(Context mContext, Object[] items) {
		_items = items;
		_inflater = LayoutInflater.from(mContext);
	}

	public void setSelectedItem(int position) {
		_selected = position;
	}

	@Override
	public int getCount() {
		return _items.length;
	}

	@Override
	public Object getItem(int position) {
		return _items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		// A recycled row is reused as it is; setSelected runs on every call, so it never keeps the
		// mark of the row it showed before.
		if (tv == null) {
			tv = (TextView) _inflater.inflate(R.layout.item_set_order, parent, false);
		}
		// String.valueOf turns a null item into the text "null" rather than throwing.
		tv.setText(String.valueOf(_items[position]));
		tv.setSelected(position == _selected);
		return tv;
	}
}
