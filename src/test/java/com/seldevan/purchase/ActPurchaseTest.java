package com.seldevan.purchase;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.vellerix.mer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase screen, which nothing in the app opens yet, started directly. */
@RunWith(RobolectricTestRunner.class)
public class ActPurchaseTest {

	@Test
	public void opensOnGoodsTab() {
		ActPurchase act = Robolectric.buildActivity(ActPurchase.class).setup().get();
		TabLayout tl = (TabLayout) act.findViewById(R.id.bat_tab);
		assertEquals(3, tl.getTabCount());
		assertEquals(1, ((ViewPager) act.findViewById(R.id.bat_vp)).getCurrentItem());
		assertEquals(act.getResources().getStringArray(R.array.purchase)[1], tl.getTabAt(1).getText().toString());
	}
}
