/*
 * Shows a message's pictures as square ImageViewBbg cells whose side is the width given to the
 * constructor, each loaded by name from the private "fb"/"s" folders.
 */
package com.seldevan.feedback;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.seldevan.common.widget.ImageViewBbg;

final class AdapterPic extends BaseAdapter {
	/**
	 * One params object is shared by every cell, so all cells keep the same square size.
	 */
	private LinearLayout.LayoutParams _params;
	private String[] _pics;
	private Context _context;
	private final String[] _dirs = new String[] { "fb", "s" };

	AdapterPic(Context mContext, String[] pics, int width) {
		_context = mContext;
		_pics = pics;
		_params = new LinearLayout.LayoutParams(width, width);
	}

	@Override
	public int getCount() {
		return _pics.length;
	}

	@Override
	public Object getItem(int position) {
		return _pics[position];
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
			v = iv;
			// The view is its own tag; it is built in code, so there is nothing to look up on
			// reuse.
			v.setTag(iv);
			iv.setLayoutParams(_params);
		} else {
			iv = (ImageViewBbg) v.getTag();
		}
		iv.setImagePrivate(_dirs, _pics[position], false);
		return v;
	}
}
