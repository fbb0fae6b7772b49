/*
 * Shows a list of named categories as single-choice rows. posiCur records the highlighted row and
 * starts at 0, so the first row is highlighted before any tap. Tapping a different row notifies
 * the listener, moves posiCur and redraws all rows so only the new row is highlighted. Tapping the
 * row that is already highlighted does nothing.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

public final class AdapterCata<T extends AdapterCata.Cata> extends BaseAdapter {
	/**
	 * Any item with a display name can be listed, and the listener receives it back with its own
	 * type T.
	 */
	public static interface Cata {
		public String getName();
	}
	public static interface OnCataSelectedListener<T extends Cata> {
		public void onItemSelected(T item, int position);
	}
	private List<T> _catas;
	private LayoutInflater _inf;
	/**
	 * The two colors are resolved once in the constructor instead of on every bind.
	 */
	private int ctApp, ctWhite;
	private int posiCur;
	private OnCataSelectedListener<T> _onItemClickListener;
	public AdapterCata(Context mContext, List<T> mLit, OnCataSelectedListener<T> _onItemClickListener) {
		_inf = LayoutInflater.from(mContext);
		this._catas = mLit;
		Resources res = mContext.getResources();
		this.ctApp = res.getColor(R.color.app_style);
		this.ctWhite = res.getColor(R.color.white);
		this._onItemClickListener = _onItemClickListener;
	}
	@Override
	public int getCount() {
		return _catas.size();
	}
	@Override
	public Object getItem(int position) {
		return _catas.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// This is final so the click listener can hand this exact item back to the callback.
		final T t = _catas.get(position);
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.goods_item_cata, null);
			holder = new ViewHolder();
			holder.vAll = v.findViewById(R.id.gicata_v);
			holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.tv.setText(t.getName());
		boolean isChecked = (position == posiCur) ? true : false;
		// Both branches set both the background and the text color, because a recycled row may
		// still carry the other state.
		if(isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (posiCur!=position) {
					// The listener runs before posiCur changes. For example, when moving from row
					// 0 to row 2, calling getPosiCur() inside onItemSelected still returns 0.
					_onItemClickListener.onItemSelected(t, position);
					posiCur = position;
					// Redrawing every row removes the highlight from the previous row, not just
					// adds it to the new one.
					notifyDataSetChanged();
				}
			}
		});
		return v;
	}
	/**
	 * Returns the highlighted position, or 0 if no row has been tapped yet.
	 */
	public final int getPosiCur() {
		return posiCur;
	}
	
	private class ViewHolder {
		View vAll;
		TextView tv;
	}
}
