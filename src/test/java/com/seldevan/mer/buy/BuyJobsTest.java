package com.seldevan.mer.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.seldevan.mer.buy.addr.ActBuyAddr;
import com.seldevan.mer.buy.desk.ActDesk;
import com.seldevan.mer.buy.desk.ActDeskList;
import com.seldevan.mer.buy.desk.BeanDesk;
import com.seldevan.mer.canteen.ActCanteenTag;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stub.server.StubServer;

/**
 * The buying part's setting jobs, each driven from its screen after the seeded owner logs in:
 * the address book, the canteen's tag and a desk.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.login();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void addressAddedFromTheDialogShowsInTheList() {
		ActBuyAddr act = Robolectric.buildActivity(ActBuyAddr.class).setup().get();
		addAddr(act, "13912345678", "Ann");

		ListView lv = (ListView) act.findViewById(R.id.ba_lv_addr);
		assertEquals(1, lv.getAdapter().getCount());
		assertTrue(lv.getAdapter().getItem(0).toString().contains("13912345678"));
	}

	@Test
	public void addressWithABadTelIsRefusedAndTheDialogStays() {
		ActBuyAddr act = Robolectric.buildActivity(ActBuyAddr.class).setup().get();
		act.findViewById(R.id.ba_bt_add).performClick();
		AlertDialog d = TestEnv.dialog();
		((EditText) d.findViewById(R.id.bwa_et_tel)).setText("12");
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		assertTrue(d.isShowing());
		assertEquals(0, ((ListView) act.findViewById(R.id.ba_lv_addr)).getAdapter().getCount());
	}

	@Test
	public void addressUploadedThenDeletedIsDeletedOnTheServer() throws Exception {
		ActBuyAddr act = Robolectric.buildActivity(ActBuyAddr.class).setup().get();
		addAddr(act, "13912345678", "Ann");
		// The buy settings' upload sends it up; the settings, shown again, have nothing left to upload.
		ActivityController<ActBuySetting> setting = Robolectric.buildActivity(ActBuySetting.class).setup();
		setting.get().findViewById(R.id.bs_v_upload).performClick();
		TestEnv.waitFor("address uploaded", () -> setting.pause().resume().get().findViewById(R.id.bs_tv_upload_no).getVisibility() == View.VISIBLE);
		assertEquals(1, TestEnv.stored("loc.addr").size());

		// Deleted from the address book, it is deleted on the server by the next upload.
		ListView lv = (ListView) act.findViewById(R.id.ba_lv_addr);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Uploads are let through at most once in six seconds.
		Thread.sleep(6001);
		setting.pause().resume().get().findViewById(R.id.bs_v_upload).performClick();
		TestEnv.waitFor("address deleted on the server", () -> ShopLogin.stored("loc.addr").isEmpty());
	}

	// Named to run after the cases that count the addresses, as the address book outlives a case.
	@Test
	public void addressAddedWhileAnUploadAwaitsItsAnswerIsSentNext() throws Exception {
		ActBuyAddr act = Robolectric.buildActivity(ActBuyAddr.class).setup().get();
		addAddr(act, "13911112222", "Ann");
		ActivityController<ActBuySetting> setting = Robolectric.buildActivity(ActBuySetting.class).setup();
		// Tapped until the upload goes (at most one in six seconds) and the server has the first
		// address; a second is added before its answer is handled.
		for (long end = System.currentTimeMillis() + 10000; !holds("13911112222") && System.currentTimeMillis() < end; Thread.sleep(20))
			setting.get().findViewById(R.id.bs_v_upload).performClick();
		addAddr(act, "13933334444", "Bob");
		// Once that answer is in, the next upload sends the second address.
		Thread.sleep(6001);
		shadowOf(Looper.getMainLooper()).idle();
		setting.pause().resume().get().findViewById(R.id.bs_v_upload).performClick();
		TestEnv.waitFor("second address sent", () -> holds("13933334444"));
	}

	@Test
	public void canteenTagSavedReachesTheServer() throws Exception {
		ActCanteenTag act = Robolectric.buildActivity(ActCanteenTag.class).setup().get();
		act.findViewById(R.id.cdtl_rb_desk_group).performClick();
		((RadioButton) act.findViewById(R.id.cdtl_rb_pay_scan)).setChecked(true);
		((RadioButton) act.findViewById(R.id.cdtl_rb_pay_later)).setChecked(true);
		act.findViewById(R.id.cdtl_bt_save).performClick();

		assertTrue(act.isFinishing());
		assertEquals(2 | 4 | 16, ShopBean.getIns().getTagLoc());
		TestEnv.waitFor("tag stored", () -> shop().optInt("tagLoc") == (2 | 4 | 16));
	}

	@Test
	public void canteenTagKeepsNoPayLaterWithoutAPayMode() throws Exception {
		ActCanteenTag act = Robolectric.buildActivity(ActCanteenTag.class).setup().get();
		act.findViewById(R.id.cdtl_rb_desk_single).performClick();
		((RadioButton) act.findViewById(R.id.cdtl_rb_pay_later)).setChecked(true);
		((RadioButton) act.findViewById(R.id.cdtl_rb_unpay)).setChecked(true);
		act.findViewById(R.id.cdtl_bt_save).performClick();

		assertEquals(1, ShopBean.getIns().getTagLoc());
		TestEnv.waitFor("tag stored", () -> shop().optInt("tagLoc", -1) == 1);
	}

	@Test
	public void deskAddedIsStoredForTheShop() throws Exception {
		// The buy settings' desk button opens the desk list (before any desk screen ran); its header adds one.
		ActDeskList list = Robolectric.buildActivity(ActDeskList.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.bal_lv);
		lv.getAdapter().getView(0, null, lv).performClick();
		Intent toAdd = shadowOf(list).getNextStartedActivityForResult().intent;
		ActDesk act = Robolectric.buildActivity(ActDesk.class, toAdd).setup().get();
		((EditText) act.findViewById(R.id.da_et_name)).setText("Window 1");
		((EditText) act.findViewById(R.id.da_et_num)).setText("4");
		act.findViewById(R.id.da_bt_save).performClick();

		TestEnv.waitFor("desk added", () -> TestEnv.dialog() != null);
		List<JSONObject> desks = TestEnv.stored("desk");
		assertEquals(1, desks.size());
		assertEquals("Window 1", desks.get(0).getString("name"));
		assertEquals(ShopBean.getIns().getId(), desks.get(0).getLong("sid"));
		// Back on the list, the desk shows under the add button.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(list).receiveResult(toAdd, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Window 1", ((BeanDesk) lv.getAdapter().getItem(1)).getName());
	}

	private static JSONObject shop() {
		try {
			return TestEnv.stored("shop").get(0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean holds(String tel) {
		return ShopLogin.stored("loc.addr").stream().anyMatch(a -> tel.equals(a.optString("tel")));
	}

	/** Adds an address at 2 Hill Road from the address book's add dialog. */
	private static void addAddr(ActBuyAddr act, String tel, String name) {
		act.findViewById(R.id.ba_bt_add).performClick();
		AlertDialog d = TestEnv.dialog();
		((EditText) d.findViewById(R.id.bwa_et_tel)).setText(tel);
		((EditText) d.findViewById(R.id.bwa_et_name)).setText(name);
		((EditText) d.findViewById(R.id.bwa_et_addr)).setText("2 Hill Road");
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
	}
}
