/*
 * Shows local picture files as square ImageViews, and each cell decodes its file again, scaled
 * down, every time it is drawn. addPics and setPics skip paths already listed, but the constructor
 * takes the array as given.
 */
package com.seldevan.common.pic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A grid of pictures on the device (absolute paths), e.g. those picked in ActPicCheck before they
 * are uploaded. Each cell is square, a numColumns-th of the screen's width.
 */
public class AdapterPicLocal extends BaseAdapter {
	private final Context _context;
	private final List<String> _pics = new ArrayList<String>();
	private final int _size;

	public AdapterPicLocal(Context context, String[] pics, int numColumns) {
		_context = context;
		// The cell's side in pixels: 1080 wide with 3 columns gives 360, and a column count below
		// 1 counts as 1.
		_size = context.getResources().getDisplayMetrics().widthPixels / Math.max(1, numColumns);
		_pics.addAll(Arrays.asList(pics));
	}

	public String[] getPics() {
		return _pics.toArray(new String[_pics.size()]);
	}

	public void setPics(String[] pics) {
		_pics.clear();
		addPics(pics);
	}

	/** Adds the pictures not in the grid yet. */
	public void addPics(String[] pics) {
		for (String p : pics) {
			// contains is checked after each add, so a path that appears twice in the same array
			// is listed once.
			if (!_pics.contains(p)) {
				_pics.add(p);
			}
		}
		notifyDataSetChanged();
	}

	public void clear() {
		_pics.clear();
		notifyDataSetChanged();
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
		ImageView iv;
		if (v == null) {
			iv = new ImageView(_context);
			// Only new views get the size and the crop; recycled views keep the ones they already
			// have.
			iv.setLayoutParams(new AbsListView.LayoutParams(_size, _size));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			iv = (ImageView) v;
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes at a quarter of each side, so a 4000x3000 file becomes 1000x750.
		opt.inSampleSize = 4;
		iv.setImageBitmap(BitmapFactory.decodeFile(_pics.get(position), opt));
		return iv;
	}
}
