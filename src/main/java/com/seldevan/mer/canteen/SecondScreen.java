/*
 * Shows customer-facing content on a second display. onCreate reads two settings from DBAccount;
 * it loops a video when the second value is set, or otherwise cycles a comma-separated list of
 * pictures every two seconds when the first is set. The canteen activity can also attach goods and
 * cart adapters, show or hide the pictures, and reach the QR payment widget on this screen.
 */
package com.seldevan.mer.canteen;

import android.app.Presentation;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.seldevan.common.widget.ImageViewBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.widget.WdQrcodePay;

public final class SecondScreen extends Presentation {
	private VideoView videoView;
	private ImageViewBbg ivPics;
	private ActCanteen _act;
	private Handler picHandler;

	public SecondScreen(ActCanteen context, Display display) {
		super(context, display);
		_act = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canteen_second_screen);
		// Index 1 is used as a video URI and takes precedence over index 0, which is a
		// comma-separated list of picture names.
		String[] args = DBAccount.getIns().getSecondScreen();
		Log.d("SecondScreen","args = "+args[0]+"--"+args[1]);
		if (args[1] != null) {
			videoView = (VideoView) findViewById(R.id.css_video);
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoURI(Uri.parse(args[1]));
			videoView.start();
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					videoView.start();
				}
			});
		} else if (args[0] != null) {
			ivPics = (ImageViewBbg) findViewById(R.id.css_iv);
			ivPics.setVisibility(View.VISIBLE);
			
			final String[] pics = args[0].split(",");
			
			final String[] dirs = {"s"};
			
			ivPics.setImagePrivate(dirs, pics[0], false);
			
			if(pics.length > 0){
				picHandler = new Handler(){
					int i = 0;
					@Override
					public void handleMessage(Message msg) {
						// The index is advanced before the modulo, so with three pictures the
						// order after the first is 1, 2, 0, 1 and so on.
						ivPics.setImagePrivate(dirs, pics[++i%pics.length], false);
						// Reposts itself, so the rotation repeats while the screen is shown.
						sendEmptyMessageDelayed(0, 2000);
					}
				};
				picHandler.sendEmptyMessageDelayed(0, 2000);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restarts the rotation that onStop removed, unless a step is already queued, so at most
		// one step is pending at a time.
		if (picHandler != null && !picHandler.hasMessages(0)) {
			picHandler.sendEmptyMessageDelayed(0, 2000);
		}
	}

	@Override
	protected void onStop() {
		// Removing the queued step stops the self-reposting chain while the screen is not shown.
		if (picHandler != null) {
			picHandler.removeMessages(0);
		}
		super.onStop();
	}

	/**
	 * Attaches the activity's goods and cart adapters to this screen's views and empties its
	 * category row.
	 */
	void showGoods(LinearLayout vCtg, BaseAdapter adaGoods,
			BaseAdapter adaCart) {
		AbsListView lvCart = (AbsListView) findViewById(R.id.css_lv_cart);
		lvCart.setAdapter(adaCart);
		AbsListView gvGoods = (AbsListView) findViewById(R.id.cg_gv_goods);
		gvGoods.setAdapter(adaGoods);
		LinearLayout llCtg = (LinearLayout) findViewById(R.id.cg_ll_cata);
		llCtg.removeAllViews();
	}

	void showPics() {
		if (ivPics != null) {
			ivPics.setVisibility(View.VISIBLE);
		}
	}

	void hidePics() {
		if (ivPics != null) {
			ivPics.setVisibility(View.GONE);
		}
	}
	
	WdQrcodePay getWqp(){
		return (WdQrcodePay)findViewById(R.id.css_wqp);
	}

}
