/*
 * Inflates a phone-number text with call and message views and binds them all to one number.
 * Tapping the number text or the call view opens the dialer prefilled with "tel:" plus the number.
 * Tapping the message view opens an SMS composer with "smsto:" plus the number. Until setText
 * runs, none of the three views has a click listener.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

public class WdTel extends LinearLayout {

	private TextView 	_tvTel;
	private View _vCall;
	private View _vMsg;

	private Context _context;

	public WdTel(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		View tel = LayoutInflater.from(context).inflate(R.layout.wg_tel, this, true);
		_tvTel = (TextView) tel.findViewById(R.id.wtel_tel);
		_vCall = tel.findViewById(R.id.wtel_call);
		_vMsg = tel.findViewById(R.id.wtel_msg);
	}
	
	/**
	 * Hides only the number text; the call and message views keep whatever listeners setText last
	 * gave them.
	 */
	public void hideTel(){
		_tvTel.setVisibility(GONE);
	}

	/**
	 * Each call replaces all three listeners, and the final tel is captured, so later taps use the
	 * newest number. A null tel is concatenated as the text "null".
	 */
	public void setText(final String tel) {
		_tvTel.setText(tel);
		_tvTel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("tel:" + tel);
				Intent call = new Intent();
				// DIAL only fills in the dialer and does not place the call.
				call.setAction("android.intent.action.DIAL");
				call.setData(uri);
				_context.startActivity(call);
			}
		});
		_vCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("tel:" + tel);
				Intent call = new Intent();
				call.setAction("android.intent.action.DIAL");
				call.setData(uri);
				_context.startActivity(call);
			}
		});
		_vMsg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("smsto:" + tel);
				_context.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
			}
		});
	}
}
