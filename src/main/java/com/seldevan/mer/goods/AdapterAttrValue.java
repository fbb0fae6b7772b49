package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.vellerix.mer.R;

import java.util.List;

/**
 * The values of one goods attribute, each shown with its checked state. The list's item click
 * toggles a value, so the row itself takes no clicks.
 */
final class AdapterAttrValue extends BaseAdapter {
	private Context _context;
	private List<BeanAttr.Value> _valueList;

	AdapterAttrValue(Context context, List<BeanAttr.Value> valueList) {
		_context = context;
		_valueList = valueList;
	}

	@Override
	public int getCount() {
		return _valueList.size();
	}

	@Override
	public Object getItem(int position) {
		return _valueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CompoundButton cb = (CompoundButton) convertView;
		if (cb == null) {
			cb = (CompoundButton) LayoutInflater.from(_context).inflate(R.layout.buy_item_cb, null);
			cb.setClickable(false);
			cb.setFocusable(false);
		}
		BeanAttr.Value value = _valueList.get(position);
		cb.setText(value.getName());
		cb.setChecked(value.isChecked());
		return cb;
	}
}
