/*
 * Generic list adapter that shows each element's name, count and unit in one row, for any element
 * type that implements the nested Og interface. Rows are recycled through a holder kept in the
 * view tag, and each bind reads the three values straight from the element.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

public final class AdapterOgNoComp<T extends AdapterOgNoComp.Og> extends
		BaseAdapter {

	private LayoutInflater _inf;
	private List<T> _ogs;

	public AdapterOgNoComp(Context mContext, List<T> ogs) {
		_inf = LayoutInflater.from(mContext);
		_ogs = ogs;
	}

	@Override
	public int getCount() {
		return _ogs.size();
	}

	@Override
	public Object getItem(int position) {
		return _ogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.supply_item_og, null);
			holder = new ViewHolder();
			v.setTag(holder);
			holder.tvName = (TextView) v.findViewById(R.id.siog_tv_name);
			holder.tvNum = (TextView) v.findViewById(R.id.siog_tv_num);
			holder.tvUnit = (TextView) v.findViewById(R.id.siog_tv_unit);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		T t = _ogs.get(position);
		holder.tvName.setText(t.getName());
		// The count is turned into text first, because an int passed to setText would be read as a
		// string resource id.
		holder.tvNum.setText(Integer.toString(t.getNum()));
		holder.tvUnit.setText(t.getUnit());

		return v;
	}

	private class ViewHolder {
		TextView tvName, tvNum, tvUnit;
	}

	/**
	 * The three getters are the only things the adapter reads from an element.
	 */
	public interface Og {
		public String getName();

		public int getNum();

		public CharSequence getUnit();
	}
}
