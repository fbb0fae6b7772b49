/*
 * Shows a modal progress indicator built from a fixed style and layout, centered in its window,
 * with an optional message. The message setters look up the text view in the layout set by the
 * constructor and return the dialog so calls can be chained. The image's frame animation is
 * started from the window focus callback.
 */
package com.vellerix.mer.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellerix.mer.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.layout_progressdialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}
	
	public CustomProgressDialog(Context context,int rMessage) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.layout_progressdialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		// Must run after setContentView, since setMessage finds its text view in that layout.
		setMessage(rMessage);
	}


	/**
	 * Starts the loading animation once the window gains focus, not in the constructor. The
	 * animation is looked up in this dialog's own layout.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		ImageView imageView = (ImageView) this
				.findViewById(R.id.loadingImageView);
		// The cast requires the layout to give this image an AnimationDrawable background.
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	/**
	 * 设置提示文字
	 * 
	 * @return this
	 * 
	 */
	public CustomProgressDialog setMessage(int resid) {
		TextView tvMsg = (TextView)this.findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(resid);
		return this;
	}
	public CustomProgressDialog setMessage(CharSequence cont) {
		TextView tvMsg = (TextView)this.findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(cont);
		return this;
	}
}
