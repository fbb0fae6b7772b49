/*
 * Drives WdCartNum in a Robolectric activity through a listener backed by a one-slot counter, then
 * clicks its add and minus views and checks the amount text and the visibility of the amount and
 * minus after each step.
 */
package com.seldevan.mer.buy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.vellerix.mer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The cart's amount widget: the count and minus show from the first add and hide again when the
 * count drops to 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WdCartNumTest {

	@Test
	public void countShowsFromFirstAddAndHidesAtZero() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		WdCartNum wd = new WdCartNum(act, null);
		// A one-element array lets the anonymous listener change the count, since a captured local
		// must be effectively final.
		final int[] num = { 0 };
		wd.setOnAddSubListener(new WdCartNum.OnAddSubListener() {
			@Override
			public int add() {
				return ++num[0];
			}

			@Override
			public int sub() {
				return --num[0];
			}

			@Override
			public int getNum() {
				return num[0];
			}
		});
		TextView tvAmount = (TextView) wd.findViewById(R.id.va_tv_amount);
		View vSub = wd.findViewById(R.id.va_tv_sub);
		assertEquals(View.GONE, tvAmount.getVisibility());

		// Two adds run the count from 0 to 1 to 2, and the amount shows the value add returned.
		wd.findViewById(R.id.va_tv_add).performClick();
		wd.findViewById(R.id.va_tv_add).performClick();
		assertEquals(View.VISIBLE, vSub.getVisibility());
		assertEquals("2", tvAmount.getText().toString());

		vSub.performClick();
		assertEquals("1", tvAmount.getText().toString());
		// This second minus brings the count from 1 to 0, which hides the amount and the minus
		// together.
		vSub.performClick();
		assertEquals(View.GONE, tvAmount.getVisibility());
		assertEquals(View.GONE, vSub.getVisibility());
	}
}
