package com.seldevan.supply.ck;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

/**
 * Customers screen, opened from the options tab: under the top bar, customer groups on the left,
 * their customers on the right.
 */
public final class CustomAct extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		WdTopBar wtb = new WdTopBar(this);
		wtb.setText(R.string.customer);
		ll.addView(wtb);
		ll.addView(new CustomViewCustomer(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(ll);
	}
}
