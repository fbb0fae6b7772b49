package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-height list of com.seldevan.common.widget under the name this package's callers use.
 */
public class ListViewBBG extends com.seldevan.common.widget.ListViewBBG {

	public ListViewBBG(Context context) {
		super(context);
	}

	public ListViewBBG(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
