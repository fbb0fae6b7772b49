package com.seldevan.common.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.seldevan.common.R;

/**
 * The phone number view of the base library: the app's number view with its call and message
 * actions, under the library's name.
 */
public final class WdTel extends com.vellerix.mer.widget.WdTel {

	public WdTel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the number; the message view opens a message to it that starts with msg. */
	public void setText(final String tel, final CharSequence msg) {
		setText(tel);
		findViewById(R.id.wtel_msg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
				it.putExtra("sms_body", msg.toString());
				getContext().startActivity(it);
			}
		});
	}
}
