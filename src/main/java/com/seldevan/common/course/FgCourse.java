/*
 * Lists the course titles that BbgConfigCommon gives. A tap opens the course's video, and a long
 * press copies the video's URL to the clipboard and shows it in a dialog.
 */
package com.seldevan.common.course;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.widget.WdTopBar;

/**
 * The course tab: the app's course videos by title. A tap plays a video; a long press copies its
 * link.
 */
public final class FgCourse extends Fragment {
	/**
	 * Kept so that list positions map back to the course tags.
	 */
	private BeanCourse[] _courses;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.course_fg, container, false);
		WdTopBar wtb = (WdTopBar) v.findViewById(R.id.cf_wtb);
		wtb.setGoneBack();
		wtb.setText(R.string.course_title);
		ListView lv = (ListView) v.findViewById(R.id.cf_lv);
		// The titles array is built in the same order, so a position indexes both.
		_courses = BbgConfigCommon.getIns().getCourse();
		String[] titles = new String[_courses.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = _courses[i].getTitle();
		}
		lv.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, titles));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BbgConfigCommon.getIns().openVideo(getContext(), _courses[position].getTag());
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press.
				copyLink(_courses[position].getTag());
				return true;
			}
		});
		return v;
	}

	private void copyLink(int course) {
		// The URL is both put on the clipboard and shown in the dialog.
		String url = BbgConfigCommon.getIns().getVideoUrl(course);
		ClipboardManager cbm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setText(url);
		new AlertDialog.Builder(getContext()).setTitle(R.string.copy_link_video).setMessage(url)
				.setPositiveButton(R.string.confirm, null).create().show();
	}
}
