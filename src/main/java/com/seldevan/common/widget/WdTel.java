package com.seldevan.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The phone number view of the base library: the app's number view with its call and message
 * actions, under the library's name.
 */
public final class WdTel extends com.vellerix.mer.widget.WdTel {

	public WdTel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
