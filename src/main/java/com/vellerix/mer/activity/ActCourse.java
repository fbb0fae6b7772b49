/*
 * Shows four buttons that each open a tutorial video by course number 11 to 14, with the URL taken
 * from the shared config. A tap passes the URL to whatever app handles ACTION_VIEW, while a long
 * press copies it to the clipboard and shows it in a dialog whose confirm button goes to the home
 * screen.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgConfigCommon;
import com.vellerix.mer.R;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActCourse extends BaseAct{
	
	@InjectView(id = R.id.ca_new_user,click="onClickCallback")
	private Button btNewUser;
	@InjectView(id = R.id.ca_canteen,click="onClickCallback")
	private Button btCanteen;
	@InjectView(id = R.id.ca_canteen_pc,click="onClickCallback")
	private Button btCanteenPC;
	@InjectView(id = R.id.ca_canteen_open,click="onClickCallback")
	private Button btCanteenOpen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_act);
		
		// Returning true consumes the long press so the tap handler does not also open the video.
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
	
	public void onClickCallback(View view) {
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

	/**
	 * ACTION_VIEW with the parsed URL lets the system pick a viewer; the course number here
	 * matches the one copyLink uses for the same button.
	 */
	private void openCourse(int course) {
		Uri uri = Uri.parse(BbgConfigCommon.getIns().getVideoUrl(course));  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(intent);  
	}
	
	private void copyLink(final int course) {//视频连接，复制到剪切板
		final String url = BbgConfigCommon.getIns().getVideoUrl(course);
		ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link is copied before the dialog appears, so cancelling still leaves it on the
		// clipboard.
		cbm.setText(url);
		new AlertDialog.Builder(ActCourse.this)
		.setTitle(R.string.copy_link_video)
		.setMessage(url)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                Intent home = new Intent(Intent.ACTION_MAIN);
                // Confirming opens the home screen and leaves this activity in the background.
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                home.addCategory(Intent.CATEGORY_HOME);
                context.startActivity(home);
				
			}
		}).create().show();
		
	}

}
