package com.seldevan.mer.shop;

import static com.vellerix.mer.TestEnv.text;
import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.mer.promo.coupons.ActCouponsVerify;
import com.seldevan.mer.shop.act.group.ActWxGroup;
import com.seldevan.mer.shop.orgBuy.ActOrgBuy;
import com.seldevan.mer.shop.vip.ActVip;
import com.seldevan.mer.shop.vip.ActVipDetail;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Member level rules, WeChat groups and their commission, group buying and scanned coupons, each from its screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopMarketingJobsTest {

	@Before
	public void login() throws Exception {
		ShopLogin.login();
	}

	/** The next test class logs in afresh: nothing of this shop stays cached. */
	@After
	public void logout() {
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
	}

	@Test
	public void addLevelRule() throws Exception {
		ActVip list = Robolectric.buildActivity(ActVip.class).setup().get();
		ListView lv = list.findViewById(R.id.bal_lv);
		TestEnv.waitFor("levels", () -> lv.getAdapter() != null);
		lv.performItemClick(null, lv.getAdapter().getCount() - 1, 0); // the footer "add a level"
		ActVipDetail add = ShopLogin.nextForResult(list, ActVipDetail.class);
		add.findViewById(R.id.vipad_bt_save).performClick();
		assertEquals(add.getString(R.string.vip_t_name_null), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.vipad_et_name)).setText("Silver");
		add.findViewById(R.id.vipad_bt_save).performClick();
		TestEnv.waitFor("level saved", () -> ShopLogin.stored("mer.vip_level").size() == 1);
		assertEquals("Silver", ShopLogin.stored("mer.vip_level").get(0).getString("name"));

		// the level, opened again from the list, gets a rule: five purchases
		ActVip again = Robolectric.buildActivity(ActVip.class).setup().get();
		ListView lv2 = again.findViewById(R.id.bal_lv);
		lv2.performItemClick(null, lv2.getAdapter().getCount() - 2, 0);
		ActVipDetail detail = ShopLogin.nextForResult(again, ActVipDetail.class);
		ListView norms = detail.findViewById(R.id.vipad_lv_norm);
		TestEnv.waitFor("detail", () -> norms.getAdapter() != null);
		detail.findViewById(R.id.vipad_bt_add_norm).performClick();
		AlertDialog d = dialog();
		((RadioButton) d.findViewById(R.id.vipdn_rb_num)).setChecked(true);
		d.getButton(OK).performClick();
		assertEquals(detail.getString(R.string.vip_t_norm_null), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.vipdn_et_num)).setText("5");
		d.getButton(OK).performClick();
		TestEnv.waitFor("rule listed", () -> norms.getAdapter().getCount() == 1);
		JSONObject saved = ShopLogin.stored("mer.vip_norm").get(0);
		assertEquals(1, saved.getInt("type"));
		assertEquals(5, saved.getInt("norm"));
		assertEquals(ShopLogin.stored("mer.vip_level").get(0).getLong("id"), saved.getLong("vlid"));
	}

	/** A level's members are listed with their phones; a number shorter than four shows whole. */
	@Test
	public void levelMembersListed() throws Exception {
		TestEnv.startServer("{'mer.vip_level':[{id:7301,fk:49546860,name:'Gold'}],"
				+ "'mer.vip_user':[{id:7302,vlid:7301,name:'Ann',tel:'110'},{id:7303,vlid:7301,name:'Bo',tel:'13900001234'}]}");
		TestEnv.logIn();
		ActVip list = Robolectric.buildActivity(ActVip.class).setup().get();
		ListView lv = list.findViewById(R.id.bal_lv);
		TestEnv.waitFor("levels", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		lv.performItemClick(null, 0, 0);
		ActVipDetail detail = ShopLogin.nextForResult(list, ActVipDetail.class);
		ListView users = detail.findViewById(R.id.vipad_lv_user);
		TestEnv.waitFor("members", () -> users.getAdapter() != null);
		assertEquals("110", text(users.getAdapter().getView(0, null, users), R.id.ui_tv_tel4));
		assertEquals("1390000", text(users.getAdapter().getView(1, null, users), R.id.ui_tv_tel7));
	}

	@Test
	public void listWxGroups() throws Exception {
		ActWxGroup act = Robolectric.buildActivity(ActWxGroup.class).setup().get();
		TestEnv.waitFor("groups", () -> act.findViewById(R.id.wgi_tv_name) != null);
		ListView lv = (ListView) act.findViewById(R.id.wgi_tv_name).getParent().getParent();
		assertEquals(2, lv.getAdapter().getCount());
		// the captain's name comes from the user object; a group without one says so
		assertEquals("Fans", text(lv.getAdapter().getView(0, null, lv), R.id.wgi_tv_name));
		assertEquals("Owner", text(lv.getAdapter().getView(0, null, lv), R.id.wgi_tv_user));
		assertEquals(act.getString(R.string.wx_group_no_name) + 1, text(lv.getAdapter().getView(1, null, lv), R.id.wgi_tv_name));
		assertEquals(act.getString(R.string.wx_group_no_cap), text(lv.getAdapter().getView(1, null, lv), R.id.wgi_tv_user));
		// no WeChat mini program set up: the commission page says so, with nothing to save
		TestEnv.waitFor("commission page", () -> act.findViewById(R.id.wgw_tv_alert).getVisibility() == View.VISIBLE);
		assertEquals(act.getString(R.string.wx_group_wages_none), text(act.getWindow().getDecorView(), R.id.wgw_tv_alert));
		assertEquals(View.GONE, act.findViewById(R.id.wgw_bt_save).getVisibility());
	}

	/** The group commission of a shop whose WeChat mini program is set up, saved twice and read after a new login. */
	@Test
	public void saveGroupCommission() throws Exception {
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.startServer("{\"wx_share_config\":[{\"id\":70401,\"oid\":49546860,\"source\":1,\"tag\":1}]}");
		TestEnv.logIn();
		for (String base : new String[] {"10", "12"}) {
			ActWxGroup act = Robolectric.buildActivity(ActWxGroup.class).setup().get();
			EditText et = act.findViewById(R.id.tax_et_base);
			TestEnv.waitFor("commission shown", () -> act.findViewById(R.id.wgw_bt_save).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, act.findViewById(R.id.wgw_tv_alert).getVisibility());
			et.setText(base);
			((EditText) act.findViewById(R.id.tax_et_radio)).setText("5");
			((EditText) act.findViewById(R.id.tax_et_min)).setText("1.17"); // 1.17f * 100 falls just below 117
			act.findViewById(R.id.wgw_bt_save).performClick();
			TestEnv.waitFor("saved", () -> act.isFinishing());
		}
		assertEquals(1, ShopLogin.stored("wages").size());
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActWxGroup again = Robolectric.buildActivity(ActWxGroup.class).setup().get();
		EditText base = again.findViewById(R.id.tax_et_base);
		TestEnv.waitFor("commission read", () -> base.getText().length() > 0);
		assertEquals("12", base.getText().toString());
		assertEquals("5.0", ((EditText) again.findViewById(R.id.tax_et_radio)).getText().toString());
		assertEquals("1.17", ((EditText) again.findViewById(R.id.tax_et_min)).getText().toString());
	}

	@Test
	public void chargeOrgBuy() throws Exception {
		ActOrgBuy act = Robolectric.buildActivity(ActOrgBuy.class).setup().get();
		TestEnv.waitFor("org buyers", () -> act.findViewById(R.id.iob_bt_charge) != null);
		act.findViewById(R.id.iob_bt_charge).performClick();
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.det)).setText("50");
		click(d, OK);
		AlertDialog pay = dialog();
		pay.getListView().performItemClick(null, 0, 0);
		TextView total = act.findViewById(R.id.iob_wm);
		TestEnv.waitFor("total shown", () -> "\u00a550".equals(total.getText().toString()));
		// the charge is the buyer's bill
		act.findViewById(R.id.iob_bt_bill).performClick();
		Activity bills = Robolectric.buildActivity(com.seldevan.mer.shop.orgBuy.ActBill.class,
				shadowOf(act).getNextStartedActivity()).setup().get();
		ListView lv = bills.findViewById(R.id.bal_lv);
		TestEnv.waitFor("bill listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals("\u00a550", text(lv.getAdapter().getView(0, null, lv), R.id.iobb_wm));
	}

	/** A titled bill's delivery is set from its title: each status offered is named as that status reads. */
	@Test
	public void setBillTitleStatus() throws Exception {
		Activity bills = openBill("{org_buy_bill:[{id:9501,fk:9301,total:900,time:1765000000000,title:'Lunch for 3',name:'Li Lei',status:0}],title:[{id:9501,status:0}]}");
		ListView lv = bills.findViewById(R.id.bal_lv);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.iobb_wt).performLongClick();
		click(dialog(), OK);
		assertEquals(java.util.Arrays.asList(bills.getString(R.string.wt_status_made), bills.getString(R.string.wt_status_sending),
				bills.getString(R.string.wt_status_cour_finish)).toString(), java.util.Arrays.toString(shadowOf(dialog()).getItems()));
		// the last, delivered, is what the server keeps
		dialog().getListView().performItemClick(null, 2, 0);
		TestEnv.waitFor("status set", () -> ShopLogin.stored("title").get(0).optInt("status") == 5);
	}

	/** A bill whose goods the courier has received shows that status on its title. */
	@Test
	public void billTitleShowsGoodsReceived() throws Exception {
		Activity bills = openBill("{org_buy_bill:[{id:9501,fk:9301,total:900,time:1765000000000,title:'Lunch for 3',name:'Li Lei',status:4}]}");
		ListView lv = bills.findViewById(R.id.bal_lv);
		assertEquals("Goods received", text(lv.getAdapter().getView(0, null, lv), R.id.wt_tv_status));
	}

	/** The seeded org buyer's bills, opened from its row once the one bill is listed. */
	private static Activity openBill(String data) throws Exception {
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.startServer(data);
		TestEnv.logIn();
		ActOrgBuy buy = Robolectric.buildActivity(ActOrgBuy.class).setup().get();
		TestEnv.waitFor("org buyers", () -> buy.findViewById(R.id.iob_bt_bill) != null);
		buy.findViewById(R.id.iob_bt_bill).performClick();
		Activity bills = Robolectric.buildActivity(com.seldevan.mer.shop.orgBuy.ActBill.class,
				shadowOf(buy).getNextStartedActivity()).setup().get();
		ListView lv = bills.findViewById(R.id.bal_lv);
		TestEnv.waitFor("bill listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		return bills;
	}

	@Test
	public void listOrgBuyOrders() throws Exception {
		ActOrgBuy buy = Robolectric.buildActivity(ActOrgBuy.class).setup().get();
		TestEnv.waitFor("org buyers", () -> buy.findViewById(R.id.iob_bt_order) != null);
		buy.findViewById(R.id.iob_bt_order).performClick();
		Activity act = Robolectric.buildActivity(com.seldevan.mer.shop.orgBuy.ActOrder.class,
				shadowOf(buy).getNextStartedActivity()).setup().get();
		TestEnv.waitFor("order listed", () -> act.findViewById(R.id.iobo_tv_sn) != null);
		assertEquals("0012", text(act.getWindow().getDecorView(), R.id.iobo_tv_sn));
		assertEquals("Lunch", text(act.getWindow().getDecorView(), R.id.iobo_tv_remark));
		// the new order is in the first tab only, not among the cancelled
		ViewGroup pager = act.findViewById(R.id.bat_vp);
		int rows = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			rows += ((com.vellerix.mer.widget.RefreshListViewOrder<?>) pager.getChildAt(i))._list.size();
		}
		assertEquals(1, rows);
		// a long press on the order dials its buyer
		ListView lv = (ListView) act.findViewById(R.id.iobo_tv_sn).getParent().getParent().getParent();
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
		assertEquals("tel:13900009201", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void verifyScannedCoupon() throws Exception {
		// an unknown code: the server's reason is shown, in words a user reads
		Robolectric.buildActivity(ActCouponsVerify.class, new Intent().putExtra("A", "C99999")).setup();
		TestEnv.waitFor("refused", () -> dialog() != null);
		assertEquals("C99999 was not found", shadowOf(dialog()).getMessage().toString());
		click(dialog(), OK);
		assertEquals(false, ShopLogin.stored("mer.coupons_verify").get(0).has("usedBy"));

		ActCouponsVerify act = Robolectric.buildActivity(ActCouponsVerify.class, new Intent().putExtra("A", "C70301")).setup().get();
		TestEnv.waitFor("coupon shown", () -> dialog() != null && dialog().findViewById(R.id.cdv_tv_money) != null);
		assertEquals("\u00a520", text(dialog().getWindow().getDecorView(), R.id.cdv_tv_money));
		click(dialog(), OK);
		TestEnv.waitFor("used", () -> ShopLogin.stored("mer.coupons_verify").get(0).optLong("usedBy") == 30001);
		assertEquals(1, ShopLogin.stored("mer.coupons_verify").get(0).getInt("status"));
		TestEnv.waitFor("success shown", () -> dialog() != null && dialog().findViewById(R.id.cdv_tv_money) == null);
		click(dialog(), OK);
		assertEquals(true, act.isFinishing());

		// scanned again, the used coupon is refused
		Robolectric.buildActivity(ActCouponsVerify.class, new Intent().putExtra("A", "C70301")).setup();
		TestEnv.waitFor("refused", () -> dialog() != null);
		assertEquals("C70301 can no longer be used", shadowOf(dialog()).getMessage().toString());
	}
}
