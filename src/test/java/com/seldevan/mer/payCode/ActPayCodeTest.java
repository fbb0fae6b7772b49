/*
 * Robolectric tests of the pay code screens against a stub server. One test seeds two of today's
 * pay orders, checks the list and its counters, and cancels the paid order through its row button
 * and a confirm dialog. It then waits for the stored status and for the row text to change.
 * Another test stops the server after login and expects the loading progress dialog to close
 * anyway. A third long-presses the only pay code, picks the first menu item and waits for the
 * stored record to change. The stored helper finds a server record by id for these waits.
 */
package com.seldevan.mer.payCode;

import static com.vellerix.mer.TestEnv.text;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import com.seldevan.common.util.MyUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import stub.server.StubServer;

/**
 * The pay code screens: today's pay orders with their totals, one paid order cancelled; the
 * shop's pay codes, one set to notify the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class ActPayCodeTest {

	/**
	 * This runs after every test, including the one that has already stopped the server itself.
	 */
	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void listAndCancel() throws Exception {
		// besides the seeded orders of another day, the server holds two of today: one paid, one unpaid
		String order = "{fk:49546860,payMethod:4,day:" + MyUtils.getDay(Calendar.getInstance()) + ",time:" + System.currentTimeMillis() + ",";
		// Both entries share the prefix, so each has today's day and time; the first one's total
		// of 1900 equals its feeInput of 2000 minus its feeSub of 100.
		TestEnv.startServer("{'qrcode.pay_order':[" + order + "id:7111,feeInput:2000,total:1900,feeSub:100,status:4}," + order
				+ "id:7112,feeInput:500,total:500,feeSub:0,status:1}]}");
		TestEnv.logIn();
		ActPayCode act = Robolectric.buildActivity(ActPayCode.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.pca_orders);
		TestEnv.waitFor("pay orders", () -> lv.getAdapter() != null);
		// Only two rows appear, so orders of other days stay out of this list.
		assertEquals(2, lv.getAdapter().getCount());
		// totals count the entered amounts: one paid, one unpaid
		assertEquals("1" + act.getString(R.string.unit_order), text(act.getWindow().getDecorView(), R.id.pca_num));
		assertEquals("1" + act.getString(R.string.unit_order), text(act.getWindow().getDecorView(), R.id.pca_num_unpaid));
		// No order of today is cancelled yet, so the cancel counter reads zero.
		assertEquals("0" + act.getString(R.string.unit_order), text(act.getWindow().getDecorView(), R.id.pca_num_cancel));

		// the server's last order comes first: the unpaid one has no cancel button
		View unpaid = lv.getAdapter().getView(0, null, lv);
		assertEquals(act.getString(R.string.unpaid), text(unpaid, R.id.pci_tv_status));
		assertEquals(View.GONE, unpaid.findViewById(R.id.pci_tv_opt).getVisibility());
		View paid = lv.getAdapter().getView(1, null, lv);
		assertEquals(act.getString(R.string.ss_paid), text(paid, R.id.pci_tv_status));
		paid.findViewById(R.id.pci_tv_opt).performClick();
		// The row button only opens a confirm dialog; the positive button sends the cancel.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server record is awaited first, and the row text afterwards, because the row changes
		// only once the answer is back.
		TestEnv.waitFor("cancelled", () -> stored("qrcode.pay_order", 7111).optInt("status") == 91);
		TestEnv.waitFor("row cancelled", () -> act.getString(R.string.tab_order_canceled)
				.equals(text(lv.getAdapter().getView(1, null, lv), R.id.pci_tv_status)));
	}

	@Test
	public void listWithoutNetClosesTheProgress() throws Exception {
		TestEnv.login();
		// The server stops after login, so only the requests made while the screen loads fail.
		StubServer.stop();
		Robolectric.buildActivity(ActPayCode.class).setup();
		// The latest dialog at this point is the one shown during setup; the test waits for it to
		// close.
		android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		TestEnv.waitFor("progress closed", () -> !progress.isShowing());
	}

	@Test
	public void setCodeToSpeaker() throws Exception {
		TestEnv.login();
		ActPayCodeManage act = Robolectric.buildActivity(ActPayCodeManage.class).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.pcam_lv);
		TestEnv.waitFor("pay codes", () -> lv.getAdapter() != null);
		assertEquals(1, lv.getAdapter().getCount());
		// The listener is called directly for position 0, the only row, with no view.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		android.app.AlertDialog d = TestEnv.dialog();
		org.robolectric.Shadows.shadowOf(d).clickOnItem(0);
		TestEnv.waitFor("speaker set", () -> stored("qrcode.qrcode_pay", 7201).optLong("clientId") == 555);
	}

	/**
	 * This is a linear scan that returns the first record whose id matches, or null if none does.
	 */
	private static JSONObject stored(String collection, long id) {
		try {
			for (JSONObject jo : StubServer.collection(collection)) {
				if (jo.getLong("id") == id) {
					return jo;
				}
			}
		} catch (Exception e) {
			// A JSONException, such as a record without a numeric id, becomes an AssertionError so
			// the test fails at that point.
			throw new AssertionError(e);
		}
		return null;
	}
}
