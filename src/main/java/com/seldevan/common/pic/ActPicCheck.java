/*
 * Shows the picture files found below the pictures and camera folders in a three-column grid,
 * newest first. A tap adds a path to the checked list or removes it, and the list keeps tap order.
 * Each change redraws the grid and updates the confirm button, which stays hidden while nothing is
 * checked and shows the count otherwise.
 */
package com.seldevan.common.pic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.R;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks pictures of the device (the pictures and camera folders): a tap checks or unchecks one,
 * "use" hands the checked ones' paths back, in the order checked, as the String[] extra
 * {@link #RS_PICS}.
 */
public final class ActPicCheck extends BaseAct {
	/** The result's extra: the paths of the pictures checked. */
	public static final String RS_PICS = "ActPicCheckC";

	/**
	 * The adapter gets a copy of this list taken after the sort, and the click listener indexes
	 * this list, so positions only agree while it stays unchanged.
	 */
	private final List<String> _pics = new ArrayList<String>();
	/**
	 * The order here is the tap order, and it is the order the paths are handed back in.
	 */
	private final List<String> _checked = new ArrayList<String>();
	private WdTopBar _wtb;
	private BaseAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_act_lv);
		_wtb = (WdTopBar) findViewById(R.id.cal_wtb);
		_wtb.setText(R.string.title_pic_check);
		TextView tv = (TextView) findViewById(R.id.cal_tv);
		GridView gv = (GridView) findViewById(R.id.cal_gv);

		// Depth 2 also scans folders two levels down, so DCIM/a/b/x.jpg is found but
		// DCIM/a/b/c/y.jpg is not.
		findPics(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 2);
		findPics(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 2);
		// Comparing b's time with a's reverses the usual order, which puts the newest first.
		Collections.sort(_pics, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(new File(b).lastModified(), new File(a).lastModified());
			}
		});
		if (_pics.isEmpty()) {
			tv.setText(R.string.pc_t_none);
		} else {
			tv.setVisibility(View.GONE);
		}

		// the grid of AdapterPicLocal, 3 columns; a checked picture shows a coloured frame
		_adapter = new AdapterPicLocal(this, _pics.toArray(new String[_pics.size()]), 3) {
			@Override
			public View getView(int position, View v, ViewGroup parent) {
				ImageView iv = (ImageView) super.getView(position, v, parent);
				boolean checked = _checked.contains(_pics.get(position));
				// The padding lets a ring of the background colour show around the image as a
				// frame: with 3 columns on a screen 1080 pixels wide, the cell is 360 and the pad
				// is 30.
				int pad = checked ? iv.getLayoutParams().width / 12 : 0;
				iv.setPadding(pad, pad, pad, pad);
				iv.setBackgroundResource(checked ? R.color.common_checked : android.R.color.transparent);
				return iv;
			}
		};
		gv.setAdapter(_adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String pic = _pics.get(position);
				// remove reports whether the path was there, so this one call both unchecks and
				// decides when to check instead.
				if (!_checked.remove(pic)) {
					_checked.add(pic);
				}
				_adapter.notifyDataSetChanged();
				showNum();
			}
		});
		_wtb.setTextRight(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(RS_PICS, _checked.toArray(new String[_checked.size()]));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// Hidden until the first check; showNum brings it back with the count.
		_wtb.setVisibilityRightTv(View.GONE);
	}

	private void showNum() {
		if (_checked.isEmpty()) {
			_wtb.setVisibilityRightTv(View.GONE);
		} else {
			_wtb.setVisibilityRightTv(View.VISIBLE);
			((TextView) findViewById(R.id.wtb_tv_right)).setText(getString(R.string.pc_confirm, _checked.size()));
		}
	}

	private void findPics(File dir, int depth) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Folders whose names start with a dot are skipped.
				if (depth > 0 && !f.getName().startsWith(".")) {
					findPics(f, depth - 1);
				}
			} else {
				String n = f.getName().toLowerCase();
				if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png")) {
					_pics.add(f.getAbsolutePath());
				}
			}
		}
	}
}
