/*
 * An activity whose only work is to show the wxmarketing_act layout once the base setup in
 * onCreate has run.
 */
package com.seldevan.mer.shop.wxmarketing;

import android.os.Bundle;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;

/**
 * @category 微信营销
 */
public final class ActWxMarketing extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxmarketing_act);
	}

}
