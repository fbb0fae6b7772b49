/*
 * An activity that only runs the base class onCreate.
 */
package com.seldevan.mer.shop.stall;

import android.os.Bundle;

import com.seldevan.common.activity.BaseAct;

/**
 * 收银员详情
 */
public final class ActStallCashier extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
