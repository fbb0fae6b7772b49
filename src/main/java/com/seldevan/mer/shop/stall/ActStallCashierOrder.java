/*
 * An activity with no behaviour beyond the base class onCreate.
 */
package com.seldevan.mer.shop.stall;

import android.os.Bundle;

import com.seldevan.common.activity.BaseAct;

/**
 * 店员账单详情列表
 */
public final class ActStallCashierOrder extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
