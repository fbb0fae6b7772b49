/*
 * Drives the main screen after a TestEnv login through its bottom tabs, the "me" tab's shop status
 * and buttons, the cloud printer that login brings in, and the help tab's sample video. openMain
 * builds ActMain from the intent the login screen started for it, and openMe then switches to the
 * me tab and waits until its shop text is filled in. shown reports the fragment now visible, and
 * the waits poll it until a tab switch has taken effect. Server-side results are read back through
 * TestEnv.stored("shop").get(0), the first stored shop record.
 */
package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.seldevan.common.course.FgCourse;
import com.seldevan.mer.order.FgOrder;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.finance.ActFinanceNew;

import org.json.JSONObject;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.fragment.MainTab03;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen after login: its four tabs, and the "me" tab's jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * Returns the first visible fragment in the support manager's list, or null when none is
	 * visible yet, so a waitFor on it keeps polling instead of failing.
	 */
	private static Fragment shown(ActMain main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	private static ActMain openMain() throws Exception {
		LoginActivity login = TestEnv.login();
		Intent next = shadowOf(login).getNextStartedActivity();
		// Login can start other activities before ActMain, so those are skipped until an intent
		// names ActMain.
		while (next != null && !ActMain.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(login).getNextStartedActivity();
		}
		// setup() runs the activity through create, start and resume, so the tab views exist for
		// findViewById.
		return Robolectric.buildActivity(ActMain.class, next).setup().get();
	}

	@Test
	public void tabsSwitch() throws Exception {
		ActMain main = openMain();
		// The order tab is the one selected when the main screen first opens.
		assertTrue(main.findViewById(R.id.id_btn_tab_bottom_order).isSelected());
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		// The check is polled rather than made once, because the visible fragment changes only
		// after the click's work has run.
		TestEnv.waitFor("tab 3", () -> shown(main) instanceof MainTab03);
		assertTrue(main.findViewById(R.id.id_btn_tab_bottom_message).isSelected());
		main.findViewById(R.id.id_tab_bottom_personal).performClick();
		TestEnv.waitFor("tab 4", () -> shown(main) instanceof FgCourse);
		// Leaving the message tab clears its button's selected state.
		assertEquals(false, main.findViewById(R.id.id_btn_tab_bottom_message).isSelected());
		main.findViewById(R.id.id_tab_bottom_order).performClick();
		TestEnv.waitFor("tab 1", () -> shown(main) instanceof FgOrder);
		// the order tab is shown again, not made anew
		assertEquals(3, main.getSupportFragmentManager().getFragments().size());
	}

	private static ActMain openMe() throws Exception {
		ActMain main = openMain();
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		// The wait also needs non-empty base-info text, so callers that read the shop name see it
		// loaded, not blank.
		TestEnv.waitFor("me tab", () -> shown(main) instanceof MainTab03 && ((TextView) main.findViewById(R.id.id_03_base_info)).getText().length() > 0);
		return main;
	}

	private static JSONObject shop() throws Exception {
		return TestEnv.stored("shop").get(0);
	}

	@Test
	public void meTabClosesAndOpensTheShop() throws Exception {
		ActMain main = openMe();
		assertEquals("Shop:Test Shop", ((TextView) main.findViewById(R.id.id_03_base_info)).getText().toString());
		// Pressing rest opens a dialog whose view is the reason field, and the text typed there is
		// stored as the shop's "alert".
		main.findViewById(R.id.mt3_rb_rest).performClick();
		AlertDialog d = TestEnv.dialog();
		EditText reason = (EditText) shadowOf(d).getView();
		reason.setText("Holiday");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Status 2 is closed and 1 is open, both in ShopBean and in the stored shop record.
		TestEnv.waitFor("closed", () -> ShopBean.getIns().getStatus() == 2);
		assertEquals(2, shop().getInt("status"));
		assertEquals("Holiday", shop().getString("alert"));

		main.findViewById(R.id.mt3_rb_open).performClick();
		// Reopening asks only for confirmation; no reason is typed.
		TestEnv.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("open", () -> ShopBean.getIns().getStatus() == 1);
		assertEquals(1, shop().getInt("status"));
		assertTrue(((RadioButton) main.findViewById(R.id.mt3_rb_open)).isChecked());
	}

	@Test
	public void meTabButtonsOpenTheirScreens() throws Exception {
		ActMain main = openMe();
		// ids and screens are parallel arrays: ids[i] must open screens[i], so both change
		// together.
		int[] ids = {R.id.id_03_base_info, R.id.id_03_avatar, R.id.asa_bt_wechat, R.id.asa_bt_tag, R.id.mt3_bt_change_ring, R.id.id_03_bill_bt};
		Class<?>[] screens = {ActShopBaseInfo.class, ActShopPic.class, ActShopWechat.class, ActShopTag.class, ChangeRingActivity.class, ActFinanceNew.class};
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Building each started screen checks that it can start from the intent it was given.
			Robolectric.buildActivity((Class<? extends Activity>) screens[i], next).setup();
		}
	}

	/** The server's records change as another device or screen would change them. */
	private static void serverSets(int port, String pathAndQuery) throws Exception {
		// Sends a GET to the local server on the given port and only checks the 200 reply.
		java.net.HttpURLConnection set = (java.net.HttpURLConnection) new java.net.URL(
				"http://127.0.0.1:" + port + "/" + pathAndQuery).openConnection();
		assertEquals(200, set.getResponseCode());
	}

	@Test
	public void loginAddsTheShopsCloudPrinter() throws Exception {
		// The shop's printer serial is set on the server before login, so login is what brings it
		// onto the device.
		serverSets(TestEnv.startServer(), "shop/setShop?id=49546860&printerSn=CP01&printerBrand=1");
		android.content.Context main = TestEnv.logIn().getApplicationContext();
		// the printer table as the printer screens read it
		java.lang.reflect.Field dbm = com.seldevan.common.util.DBBase.class.getDeclaredField("dbm");
		dbm.setAccessible(true);
		android.database.sqlite.SQLiteDatabase db = (android.database.sqlite.SQLiteDatabase) dbm.get(
				com.vellerix.mer.device.printer.DBPrinter.getIns(main));
		// The serial is stored in the addr column of the row with type -3.
		android.database.Cursor c = db.rawQuery("select addr, port from printer where type = -3", null);
		try {
			assertTrue(c.moveToNext());
			assertEquals("CP01", c.getString(0));
		} finally {
			c.close();
		}
	}

	/** The help tab's last course, the goods sample, plays the sample video of this shop's sample kind. */
	@Test
	public void sampleCourseOpensTheSampleVideo() throws Exception {
		ActMain main = openMain();
		main.findViewById(R.id.id_tab_bottom_personal).performClick();
		TestEnv.waitFor("courses", () -> shown(main) instanceof FgCourse);
		android.widget.ListView lv = (android.widget.ListView) shown(main).getView().findViewById(R.id.cf_lv);
		// The sample course is expected to be the last row of the course list.
		int last = lv.getAdapter().getCount() - 1;
		assertEquals(main.getString(R.string.sample_title), lv.getAdapter().getItem(last));
		lv.performItemClick(null, last, last);
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		// The expected file depends on MyUtils.and of the shop's sample value and 2: true expects
		// sampleGReal.mp4, false sampleGFixed.mp4.
		assertTrue(video.getDataString(), video.getDataString().endsWith(
				com.seldevan.common.util.MyUtils.and(ShopBean.getIns().getSample(), 2) ? "sampleGReal.mp4" : "sampleGFixed.mp4"));
	}
}
