package com.seldevan.common.pic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.seldevan.common.widget.ImageViewBbg;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of pictures of the file server's public folders dirs, given as one comma-separated list
 * of names (as an order keeps them). Each cell is square, a numColumns-th of the screen's width;
 * with fit the cells show whole pictures rather than filling the cell.
 */
public final class AdapterPicPub extends BaseAdapter {
	private final Context _context;
	private final String[] _dirs;
	private final List<String> _pics = new ArrayList<String>();
	private final int _size;
	private final boolean _fit;

	public AdapterPicPub(Context context, String[] dirs, String pics, int numColumns, boolean fit) {
		_context = context;
		_dirs = dirs;
		_size = context.getResources().getDisplayMetrics().widthPixels / Math.max(1, numColumns);
		_fit = fit;
		add(pics);
	}

	/** The names shown, in order; the list itself, so a caller's removal shows at the next redraw. */
	public List<String> getPics() {
		return _pics;
	}

	/** Replaces the names with the comma-separated list (null: none). */
	public void setPics(String pics) {
		_pics.clear();
		add(pics);
		notifyDataSetChanged();
	}

	/** Appends the comma-separated names. */
	public void addPics(String pics) {
		add(pics);
		notifyDataSetChanged();
	}

	private void add(String pics) {
		if (pics == null) {
			return;
		}
		for (String p : pics.split(",")) {
			p = p.trim();
			if (p.length() > 0) {
				_pics.add(p);
			}
		}
	}

	@Override
	public int getCount() {
		return _pics.size();
	}

	@Override
	public Object getItem(int position) {
		return _pics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ImageViewBbg iv;
		if (v == null) {
			iv = new ImageViewBbg(_context);
			iv.setLayoutParams(new AbsListView.LayoutParams(_size, _size));
		} else {
			iv = (ImageViewBbg) v;
		}
		iv.setImagePublic(_dirs, _pics.get(position), _fit);
		return iv;
	}
}
