package com.seldevan.common.widget;

import android.content.Context;

import com.vellerix.mer.widget.CustomProgressDialog;

/**
 * The progress dialog shown while a request runs, with its message. Unless told otherwise it is
 * shown as soon as it is made; the caller dismisses it when the answer comes.
 */
public final class DialogProgressBbg extends CustomProgressDialog {

	public DialogProgressBbg(Context context, int rMessage) {
		this(context, rMessage, true);
	}

	public DialogProgressBbg(Context context, int rMessage, boolean show) {
		super(context, rMessage);
		if (show) {
			show();
		}
	}
}
