/*
 * Presents four course buttons, each tied to a course number. A tap opens that course's video
 * through BbgConfigCommon. A long press copies the course's video URL to the clipboard and shows
 * it in a dialog whose confirm button opens the home screen. Views are injected in
 * onActivityCreated, and taps reach onClickCallback through the click attribute of each
 * annotation.
 */
package com.seldevan.supply.ck;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class CkFgCourse extends Fragment{

	@InjectView(id=R.id.ca_wtb) private WdTopBar wtb;
	@InjectView(id=R.id.ca_new_user, click="onClickCallback") private Button btNewUser;
	@InjectView(id=R.id.ca_canteen, click="onClickCallback") private Button btCanteen;
	@InjectView(id=R.id.ca_canteen_pc, click="onClickCallback") private Button btCanteenPC;
	@InjectView(id=R.id.ca_canteen_open, click="onClickCallback") private Button btCanteenOpen;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.course_act, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection has to come before any use of wtb or the buttons, because the fields stay null
		// until then.
		InjectUtil.inject(this);
		wtb.setGoneBack();
		
		// Returning true consumes the long press, so it is not also handled as an ordinary click.
		btCanteen.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				copyLink(11);
				return true;
			}
		});
		btCanteenPC.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				copyLink(12);
				return true;
			}
		});
		btCanteenOpen.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				copyLink(13);
				return true;
			}
		});
		btNewUser.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				copyLink(14);
				return true;
			}
		});
	}
	
	/**
	 * Uses the same course numbers as the long-press listeners, so a tap and a long press on one
	 * button refer to the same course; any other view id is ignored.
	 */
	public void onClickCallback(View view){
		switch (view.getId()) {
		case R.id.ca_new_user:
			openCourse(14);
			break;
		case R.id.ca_canteen:
			openCourse(11);
			break;
		case R.id.ca_canteen_pc:
			openCourse(12);
			break;
		case R.id.ca_canteen_open:
			openCourse(13);
			break;
		}
	}
	
	private void openCourse(int course){
		BbgConfigCommon.getIns().openVideo(getContext(), course);
	}
	
	private void copyLink(int course){
		final String url = BbgConfigCommon.getIns().getVideoUrl(course);
		// Replaces the current clipboard content with the URL text.
		ClipboardManager cbm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cbm.setText(url);
		
		// The dialog shows the copied URL; cancel just closes it.
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.copy_link_video)
		.setMessage(url)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_MAIN with CATEGORY_HOME starts the home screen and leaves this app
				// running behind it.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				home.addCategory(Intent.CATEGORY_HOME);
				getContext().startActivity(home);
			}
		})
		.create()
		.show();
	}
}
