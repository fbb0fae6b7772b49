// Stand-in for the image picker library (me.nereo.multi_image_selector.MultiImageSelectorActivity): a plain picker over the pictures on the device.
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pictures (jpg, jpeg, png) under the device's Pictures and DCIM folders and the app's
 * own pictures folder. In single mode a tap returns that picture; in multi mode up to
 * {@link #EXTRA_SELECT_COUNT} are ticked and Done returns them. The result, with RESULT_OK, is
 * the list of absolute paths under {@link #EXTRA_RESULT}. There is no camera, so
 * {@link #EXTRA_SHOW_CAMERA} changes nothing.
 */
public class MultiImageSelectorActivity extends Activity {
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final List<String> paths = new ArrayList<String>();
	private ListView lv;
	private int maxCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean multi = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_MULTI;
		maxCount = Math.max(1, getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9));
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 0);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 0);
		collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 0);

		List<String> names = new ArrayList<String>();
		for (String p : paths) {
			names.add(new File(p).getName());
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		lv = new ListView(this);
		lv.setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		lv.setAdapter(new ArrayAdapter<String>(this, multi ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!multi) {
					ArrayList<String> one = new ArrayList<String>();
					one.add(paths.get(position));
					finishWith(one);
				} else if (lv.getCheckedItemCount() > maxCount) {
					lv.setItemChecked(position, false);
				}
			}
		});
		root.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		if (multi) {
			Button btDone = new Button(this);
			btDone.setText("Done");
			btDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> picked = new ArrayList<String>();
					SparseBooleanArray checked = lv.getCheckedItemPositions();
					for (int i = 0; i < paths.size(); i++) {
						if (checked.get(i)) {
							picked.add(paths.get(i));
						}
					}
					finishWith(picked);
				}
			});
			root.addView(btDone);
		}
		setContentView(root);
	}

	private void collect(File dir, int depth) {
		File[] files = dir == null || depth > 4 ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				collect(f, depth + 1);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				paths.add(f.getAbsolutePath());
			}
		}
	}

	private void finishWith(ArrayList<String> picked) {
		Intent data = new Intent();
		data.putStringArrayListExtra(EXTRA_RESULT, picked);
		setResult(RESULT_OK, data);
		finish();
	}
}
