package com.seldevan.mer.shop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.mer.promo.coupons.ActCoupons;
import com.seldevan.mer.promo.coupons.ActCouponsDetail;
import com.seldevan.mer.shop.vip.ActVip;
import com.seldevan.mer.shop.vip.ActVipDetail;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Coupons and member levels, each added from its list screen through its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopMemberJobsTest {

	@Before
	public void login() throws Exception {
		ShopLogin.login();
	}

	@Test
	public void addCoupon() throws Exception {
		ActCoupons list = Robolectric.buildActivity(ActCoupons.class).setup().get();
		ListView lv = list.findViewById(R.id.ca_lv);
		TestEnv.waitFor("coupons", () -> lv.getAdapter() != null);
		list.findViewById(R.id.ca_bt_add).performClick();
		ActCouponsDetail detail = ShopLogin.nextForResult(list, ActCouponsDetail.class);
		detail.findViewById(R.id.cad_bt_save).performClick();
		assertEquals(detail.getString(R.string.t_money_null), ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.cad_et_money)).setText("20");
		detail.findViewById(R.id.cad_bt_save).performClick();
		TestEnv.waitFor("coupon saved", () -> lv.getAdapter().getCount() == 1);
		assertEquals(2000, ShopLogin.stored("mer.coupons").get(0).getInt("money"));
		// the same value again is refused on the spot
		detail.findViewById(R.id.cad_bt_save).performClick();
		assertEquals(detail.getString(R.string.coupons_t_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShopLogin.stored("mer.coupons").size());
	}

	@Test
	public void addVipLevel() throws Exception {
		ActVip list = Robolectric.buildActivity(ActVip.class).setup().get();
		ListView lv = list.findViewById(R.id.bal_lv);
		TestEnv.waitFor("levels", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		lv.performItemClick(null, 0, 0); // the footer "add a level"
		ActVipDetail detail = ShopLogin.nextForResult(list, ActVipDetail.class);
		detail.findViewById(R.id.vipad_bt_save).performClick();
		assertEquals(detail.getString(R.string.vip_t_name_null), ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.vipad_et_name)).setText("Gold");
		detail.findViewById(R.id.vipad_bt_save).performClick();
		TestEnv.waitFor("level saved", () -> ShopLogin.stored("mer.vip_level").size() == 1);
		assertEquals("Gold", ShopLogin.stored("mer.vip_level").get(0).getString("name"));
	}
}
