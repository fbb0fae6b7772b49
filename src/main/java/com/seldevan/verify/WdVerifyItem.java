/*
 * Row view for a later approval step: it inflates verify_wd_item into itself and shows the given
 * name in its text view.
 */
package com.seldevan.verify;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

/**
 * 审批显示--------后续审批的显示
 * 
 */
final class WdVerifyItem extends LinearLayout {

	public WdVerifyItem(Context context, CharSequence name) {
		super(context);

		TextView tv = (TextView) LayoutInflater.from(context).inflate(R.layout.verify_wd_item, this, true).findViewById(R.id.vwi_tv_name);
		tv.setText(name);
	}
}
