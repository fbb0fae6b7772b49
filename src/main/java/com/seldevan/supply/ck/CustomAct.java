package com.seldevan.supply.ck;

import android.os.Bundle;

import com.seldevan.common.activity.BaseAct;

/**
 * Customers screen, opened from the options tab: customer groups on the left, their customers
 * on the right.
 */
public final class CustomAct extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new CustomViewCustomer(this));
	}
}
