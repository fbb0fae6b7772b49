/*
 * Checks coupon work from start to end: the list screen, the detail screen it starts for a result,
 * the condition and privilege dialogs, and what the stub server stores in mer.coupons and
 * mer.coupons_goods. openFirst is the shared way into an existing coupon. It waits for exactly one
 * coupon, checks that the coupon is dated today, and returns the detail screen once its condition
 * list is loaded. Tests that need a new start log out and set the static ins field of LogicCoupons
 * to null by reflection before logging in again.
 */
package com.seldevan.mer.shop;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.promo.coupons.ActCoupons;
import com.seldevan.mer.promo.coupons.ActCouponsDetail;
import com.seldevan.mer.promo.coupons.LogicCoupons;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;


/** Coupons: added and changed from the list through the detail screen, with their conditions and privileges. */
@RunWith(RobolectricTestRunner.class)
public class ShopMemberJobsTest {

	@Before
	public void login() throws Exception {
		ShopLogin.login();
	}

	/** The coupon list, its first coupon added today, and the detail screen of that coupon once its detail is read. */
	private static ActCouponsDetail openFirst() throws Exception {
		ActCoupons list = Robolectric.buildActivity(ActCoupons.class).setup().get();
		ListView lv = list.findViewById(R.id.ca_lv);
		TestEnv.waitFor("coupons", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		TextView time = lv.getAdapter().getView(0, null, lv).findViewById(R.id.ci_tv_time);
		// %tF formats today as yyyy-MM-dd, ten characters, which are matched against the first ten
		// characters of the shown time; a coupon dated any other day fails.
		assertEquals(String.format("%tF", new java.util.Date()), time.getText().toString().substring(0, 10));
		TestEnv.pick(lv, 0);
		ActCouponsDetail detail = ShopLogin.nextForResult(list, ActCouponsDetail.class);
		ListView norms = detail.findViewById(R.id.cad_lv_norm);
		TestEnv.waitFor("detail", () -> norms.getAdapter() != null);
		return detail;
	}

	@Test
	public void addCoupon() throws Exception {
		ActCoupons list = Robolectric.buildActivity(ActCoupons.class).setup().get();
		ListView lv = list.findViewById(R.id.ca_lv);
		TestEnv.waitFor("coupons", () -> lv.getAdapter() != null);
		list.findViewById(R.id.ca_bt_add).performClick();
		ActCouponsDetail detail = ShopLogin.nextForResult(list, ActCouponsDetail.class);
		// Saving with no amount is refused with t_money_null.
		detail.findViewById(R.id.cad_bt_save).performClick();
		assertEquals(detail.getString(R.string.t_money_null), ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.cad_et_money)).setText("20");
		detail.findViewById(R.id.cad_bt_save).performClick();
		TestEnv.waitFor("coupon saved", () -> lv.getAdapter().getCount() == 1);
		// The 20 typed is stored as 2000, the amount times 100.
		assertEquals(2000, ShopLogin.stored("mer.coupons").get(0).getInt("money"));
		// the same value again is refused on the spot
		detail.findViewById(R.id.cad_bt_save).performClick();
		// A second save from the same screen with the same amount is refused with coupons_t_exist,
		// and the server still holds one coupon.
		assertEquals(detail.getString(R.string.coupons_t_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShopLogin.stored("mer.coupons").size());

		// opened again from the list, its amount is changed on the server's record
		ActCouponsDetail edit = openFirst();
		((EditText) edit.findViewById(R.id.cad_et_money)).setText("30");
		// The 30 typed becomes 3000 on the same record; a count that stays at 1 shows the edit
		// changes the record instead of adding one.
		edit.findViewById(R.id.cad_bt_save).performClick();
		TestEnv.waitFor("coupon changed", () -> ShopLogin.stored("mer.coupons").get(0).optInt("money") == 3000);
		assertEquals(1, ShopLogin.stored("mer.coupons").size());
	}

	@Test
	public void couponConditionAndPrivilegeComeBack() throws Exception {
		// The coupon is added by posting straight to the server with the shop's id, without the
		// add screen.
		TestEnv.post("mer/addCoupons", "fk=" + StubServer.collection("shop").get(0).getLong("id") + "&money=2000");
		ActCouponsDetail detail = openFirst();
		// the conditions list the shop's goods once they are read
		detail.findViewById(R.id.cad_bt_set_norm).performClick();
		AlertDialog d = dialog();
		ListView goods = d.findViewById(R.id.cdn_lv_goods);
		TestEnv.waitFor("goods read", () -> goods.getAdapter() != null);
		((CheckBox) d.findViewById(R.id.cdn_cb_total)).setChecked(true);
		((EditText) d.findViewById(R.id.cdn_et_total)).setText("50");
		// A total of 50 is saved as normTotal 5000.
		d.getButton(OK).performClick();
		TestEnv.waitFor("condition saved", () -> ShopLogin.stored("mer.coupons").get(0).optInt("normTotal") == 5000);
		detail.findViewById(R.id.cad_bt_set_privilege).performClick();
		d = dialog();
		((CheckBox) d.findViewById(R.id.cdp_cb_deduction)).setChecked(true);
		// Ticking deduction saves privilege 1.
		d.getButton(OK).performClick();
		TestEnv.waitFor("privilege saved", () -> ShopLogin.stored("mer.coupons").get(0).optInt("privilege") == 1);

		// a new start of the app: a new login, and no coupon kept from before
		ShopBean.getIns().loginOut();
		// ins is static, so set(null, null) writes it on the class itself, and setAccessible lets
		// the test write it whatever its access.
		java.lang.reflect.Field ins = LogicCoupons.class.getDeclaredField("ins");
		ins.setAccessible(true);
		ins.set(null, null);
		TestEnv.logIn();
		ActCouponsDetail again = openFirst();
		ListView norms = again.findViewById(R.id.cad_lv_norm);
		// After the reload the single condition row must read as a total condition with the money
		// label of 5000, and the privilege text must be the deduction name followed by a newline.
		assertEquals(1, norms.getAdapter().getCount());
		View row = norms.getAdapter().getView(0, null, norms);
		assertEquals(again.getString(R.string.norm_total), ((TextView) row.findViewById(R.id.vipin_tv_type)).getText().toString());
		assertEquals(com.vellerix.mer.app.MyUtils.getMoneyWithLabel(5000).toString(), ((TextView) row.findViewById(R.id.vipin_tv_norm)).getText().toString());
		assertEquals(again.getString(R.string.coupons_privilage_deduction) + "\n",
				((TextView) again.findViewById(R.id.cad_tv_privilege)).getText().toString());
	}

	/** A goods condition is saved while the shop has more goods than the dialog shows at once. */
	@Test
	public void goodsConditionWithManyGoods() throws Exception {
		StringBuilder goods = new StringBuilder();
		// Builds thirty goods with ids 8401 to 8430; only the first entry has no comma in front of
		// it.
		for (int i = 1; i <= 30; i++) {
			goods.append(i == 1 ? "" : ",").append("{id:").append(8400 + i).append(",fk:49546860,name:'Oil ").append(i).append("'}");
		}
		ShopBean.getIns().loginOut();
		java.lang.reflect.Field ins = LogicCoupons.class.getDeclaredField("ins");
		ins.setAccessible(true);
		ins.set(null, null);
		TestEnv.startServer("{'filling.goods':[" + goods + "]}");
		TestEnv.logIn();
		TestEnv.post("mer/addCoupons", "fk=49546860&money=2000");
		ActCouponsDetail detail = openFirst();
		detail.findViewById(R.id.cad_bt_set_norm).performClick();
		AlertDialog d = dialog();
		ListView lv = d.findViewById(R.id.cdn_lv_goods);
		((CheckBox) d.findViewById(R.id.cdn_cb_goods)).setChecked(true);
		// The rows are waited for after the goods checkbox is ticked; child 0 is the first row
		// drawn.
		TestEnv.waitFor("goods shown", () -> lv.getChildCount() > 0);
		View first = lv.getChildAt(0);
		((CheckBox) first.findViewById(R.id.pdig_cb_name)).setChecked(true);
		((EditText) first.findViewById(R.id.pdig_et_num)).setText("2");
		d.getButton(OK).performClick();
		TestEnv.waitFor("condition saved", () -> ShopLogin.stored("mer.coupons_goods").size() == 1);
		// The first row's goods id, 8401, is stored as gid.
		assertEquals(8401, ShopLogin.stored("mer.coupons_goods").get(0).getLong("gid"));
		// the next test starts with no coupon or goods kept from this one
		ShopBean.getIns().loginOut();
		// ins is cleared again after the logout.
		ins.set(null, null);
	}
}
