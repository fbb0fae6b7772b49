/*
 * Shows title/content pairs as list rows, taking index 0 of each inner array as the title and
 * index 1 as the content.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

final class AdapterStoreParams extends BaseAdapter {

	private LayoutInflater _inflater;
	/**
	 * Each inner array needs at least two entries, or getView throws
	 * ArrayIndexOutOfBoundsException for that row.
	 */
	private CharSequence[][] _params;

	AdapterStoreParams(Context context, CharSequence[][] params) {
		_inflater = LayoutInflater.from(context);
		_params = params;
	}

	@Override
	public int getCount() {
		return _params.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole pair for the row, not a single text.
		return _params[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the two text views only when no recycled row is passed in.
		if (v == null) {
			v = _inflater.inflate(R.layout.goods_item_store_params, null);

			holder = new ViewHolder();
			holder.tvTitle = (TextView) v.findViewById(R.id.gisp_title);
			holder.tvCont = (TextView) v.findViewById(R.id.gisp_cont);

			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		holder.tvTitle.setText(_params[position][0]);
		holder.tvCont.setText(_params[position][1]);

		return v;
	}

	private class ViewHolder {
		TextView tvTitle, tvCont;
	}
}
