/*
 * Robolectric tests that drive the certificate screens through their views. They write picture
 * files to the device's public folders, log in through TestEnv, fill the upload dialog with dates
 * and pictures picked on ActPicCheck, and then check the rows shown and the JSON records TestEnv
 * reports as stored. The helpers run in a fixed order: add picks a type and calls upload, which
 * sets dates through pickDate and hands the picker's result back to the calling activity. idle
 * flushes the main looper so that posted work has run before the next check.
 */
package com.seldevan.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.common.util.MyUtils;
import com.seldevan.water.WaterJobsTest;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Certificates: the shop adds its own from Me, with pictures picked on the device, and changes a type. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {

	/**
	 * Runs every task queued on the paused main looper, so dialogs and results posted by clicks
	 * exist before the test looks for them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A picture file in the device's public folder dir (Pictures, DCIM), as a camera leaves it. */
	private static String pic(String dir, String name) throws Exception {
		// mkdirs creates the Camera subfolder on the first call; later calls find it already
		// there.
		File d = new File(Environment.getExternalStoragePublicDirectory(dir), "Camera");
		d.mkdirs();
		File f = new File(d, name);
		FileOutputStream out = new FileOutputStream(f);
		// The bytes are never read by these tests; the file only has to exist under its name.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return f.getAbsolutePath();
	}

	private static void pickDate(AlertDialog dg, int id, Calendar cld) {
		dg.findViewById(id).performClick();
		// The date field opens a DatePickerDialog, taken as the newest dialog; it is set and
		// confirmed, then idle lets the field take the date.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Fills the open upload dialog: dates, then the pictures checked in this order on ActPicCheck
	 * (which lists the device's pictures only), and saves it.
	 */
	private static void upload(Activity act, AlertDialog dg, String... pics) throws Exception {
		// Granted before the picker starts, so ActPicCheck can read external storage.
		shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		// begin is a month ago and end two years ahead, so the certificate is current whenever the
		// test runs.
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.MONTH, -1);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 2);
		pickDate(dg, R.id.cdu_et_begin, begin);
		pickDate(dg, R.id.cdu_et_end, end);
		// The add view starts ActPicCheck for a result; the test builds that activity itself from
		// the captured intent.
		dg.findViewById(R.id.cd_tv_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		ActPicCheck picker = Robolectric.buildActivity(ActPicCheck.class, started.intent).setup().get();
		GridView gv = picker.findViewById(R.id.cal_gv);
		// Callers write exactly two picture files, so any other file, such as notes.txt, must not
		// be listed.
		assertEquals("the device's pictures, not its other files", 2, gv.getAdapter().getCount());
		// The click order sets the order of the result: pics b, a must come back as [b, a].
		for (String p : pics) {
			for (int i = 0; i < gv.getAdapter().getCount(); i++) {
				if (p.equals(gv.getAdapter().getItem(i))) {
					gv.performItemClick(null, i, 0);
				}
			}
		}
		picker.findViewById(R.id.wtb_tv_right).performClick();
		Intent data = shadowOf(picker).getResultIntent();
		assertArrayEquals(pics, data.getStringArrayExtra(ActPicCheck.RS_PICS));
		// The result is delivered by hand because the picker was built by the test, not started by
		// the activity; the dialog's grid then has one cell per picture.
		shadowOf(act).receiveResult(started.intent, shadowOf(picker).getResultCode(), data);
		assertEquals(pics.length, ((GridView) dg.findViewById(R.id.cd_gv_pic)).getAdapter().getCount());
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Picks a type in the certificate type list that "add" opens, then uploads with the given pictures. */
	private static void add(Activity act, int type, String... pics) throws Exception {
		// The type list must already be open; type is the row index clicked.
		AlertDialog types = TestEnv.dialog();
		shadowOf(types).clickOnItem(type);
		idle();
		AlertDialog up = TestEnv.dialog();
		// A new dialog must have replaced the type list, or upload would fill the wrong one.
		assertTrue(up != types);
		upload(act, up, pics);
	}

	private static String name(ListView lv, int i) {
		// Builds a fresh row, without recycling, and reads its certificate name.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ci_tv_cer)).getText().toString();
	}

	@Test
	public void addTwoFromMeAndRetype() throws Exception {
		String a = pic(Environment.DIRECTORY_PICTURES, "a.jpg");
		String b = pic(Environment.DIRECTORY_DCIM, "b.png");
		pic(Environment.DIRECTORY_DCIM, "notes.txt");
		ActMain main = TestEnv.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_bt_certificate).performClick();
		ActCertificateNew act = TestEnv.next(main, ActCertificateNew.class);
		ListView nav = (ListView) act.findViewById(R.id.can_lv_nav);
		ListView cers = (ListView) act.findViewById(R.id.cdp_lv_cer);
		// The nav loads asynchronously; waitFor polls until it has at least one entry.
		TestEnv.waitFor("own entry", () -> nav.getAdapter() != null && nav.getAdapter().getCount() > 0);
		idle();
		// the nav and the detail panel share the screen's width: "Add certificate" can be seen
		View panel = act.findViewById(R.id.cdp_sv), add = act.findViewById(R.id.cdp_tv_cer_add);
		assertTrue(nav.getWidth() > 0 && panel.getWidth() > 0);
		// The two widths add up to the window width, so neither part is pushed off screen.
		assertEquals(act.getWindow().getDecorView().getWidth(), nav.getWidth() + panel.getWidth());
		assertTrue(add.isShown() && add.getWidth() > 0 && add.getHeight() > 0);
		assertEquals(0, cers.getAdapter().getCount());

		add.performClick();
		// Row 0 is clicked, with pictures checked b before a.
		add(act, 0, b, a); // Business licence, two pictures in the order checked
		TestEnv.waitFor("first listed", () -> cers.getAdapter().getCount() == 1);
		add.performClick();
		add(act, 1, a); // Food permit
		TestEnv.waitFor("second listed", () -> cers.getAdapter().getCount() == 2);
		assertEquals("Business licence", name(cers, 0));
		assertEquals("Food permit", name(cers, 1));
		List<JSONObject> stored = TestEnv.stored("certificate");
		assertEquals(2, stored.size());
		// The stored type is the row index plus one: row 0 gives type 1, row 1 (Food permit) gives
		// type 2.
		assertEquals(ShopBean.getIns().getId(), stored.get(0).getLong("fk"));
		assertEquals(1, stored.get(0).getInt("rqT"));
		assertEquals(1, stored.get(0).getInt("type"));
		// Each picture is stored as digits, an underscore and its file name, joined by commas in
		// the order checked.
		assertTrue(stored.get(0).getString("pic").matches("\\d+_b\\.png,\\d+_a\\.jpg"));
		assertEquals(2, stored.get(1).getInt("type"));

		// long press: the licence becomes a food permit
		cers.getAdapter().getView(0, null, cers).performLongClick();
		// The long press opens an options dialog; its neutral button opens the type list, where
		// row 1 is Food permit.
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		shadowOf(TestEnv.dialog()).clickOnItem(1);
		TestEnv.waitFor("type shown", () -> "Food permit".equals(name(cers, 0)));
		assertEquals(2, TestEnv.stored("certificate").get(0).getInt("type"));

		// opened again, the screen lists what the server holds
		ActCertificateNew again = Robolectric.buildActivity(ActCertificateNew.class).setup().get();
		ListView cers2 = (ListView) again.findViewById(R.id.cdp_lv_cer);
		// A new screen instance loads from the server, so the changed name shows the retype was
		// stored, not only shown.
		TestEnv.waitFor("listed again", () -> cers2.getAdapter() != null && cers2.getAdapter().getCount() == 2);
		assertEquals("Food permit", ((CertificateDOBase) cers2.getAdapter().getItem(0)).getName());
	}

	/** The older screen, opened from the supplier editor: lists the shop's certificates and adds one. */
	@Test
	public void addOnOwnCertificates() throws Exception {
		String a = pic(Environment.DIRECTORY_PICTURES, "a.jpg");
		pic(Environment.DIRECTORY_DCIM, "b.png");
		TestEnv.login();
		ActCertificate act = Robolectric.buildActivity(ActCertificate.class).setup().get();
		act.setTheme(R.style.AppTheme);
		ListView cers = (ListView) act.findViewById(R.id.ca_lv_cer);
		TestEnv.waitFor("loaded", () -> cers.getAdapter() != null);
		// Counted before adding, since this screen may already list certificates.
		int before = cers.getAdapter().getCount();
		act.findViewById(R.id.ca_v_cer).performClick();
		add(act, 1, a); // Food permit
		TestEnv.waitFor("certificate listed", () -> cers.getAdapter().getCount() == before + 1);
		assertEquals(2, TestEnv.stored("certificate").get(0).getInt("type"));
	}

	/**
	 * A wholesaler logs in: the notice of its licence that runs out in 10 days shows over its orders
	 * tab. Its contract: each missing or wrong input is refused on the spot and nothing is sent.
	 */
	@Test
	public void contractRefusesIncompleteInput() throws Exception {
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 10);
		// The server answers with one notice: a type 1 certificate of the shop that ends on the
		// day computed above, 10 days from today.
		TestEnv.startServer("{\"msg.notice\":[{\"id\":49546860,\"sid\":49546860,\"name\":\"Test Shop\","
				+ "\"notices\":[{\"type\":1,\"typeCer\":1,\"end\":" + MyUtils.getDay(end) + "}]}]}");
		WaterJobsTest.loginAs(8, false);
		TestEnv.waitFor("notice", () -> TestEnv.dialog() != null);
		AlertDialog notice = TestEnv.dialog();
		ListView groups = (ListView) notice.findViewById(R.id.dlv);
		View own = groups.getAdapter().getView(0, null, groups);
		// Notices are grouped by owner; the shop's own group comes first and holds one notice.
		assertEquals("Own (1)", ((TextView) own.findViewById(R.id.odng_tv_name)).getText().toString());
		ListView cers = (ListView) own.findViewById(R.id.odng_lv_cers);
		assertEquals("Business licence expires in 10 days", ((TextView) cers.getAdapter().getView(0, null, cers)
				.findViewById(R.id.odni_tv_content)).getText().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The notice must be gone before the certificate screen opens.
		assertFalse(notice.isShowing());
		ActCertificateNew act = Robolectric.buildActivity(ActCertificateNew.class).setup().get();
		ListView nav = (ListView) act.findViewById(R.id.can_lv_nav);
		TestEnv.waitFor("own entry", () -> nav.getAdapter() != null && nav.getAdapter().getCount() > 0);
		idle();
		View add = act.findViewById(R.id.cdp_tv_contract_add);
		assertTrue(add.isShown() && add.getWidth() > 0);
		add.performClick();
		AlertDialog dg = TestEnv.dialog();
		// Saving with nothing filled in: the first refusal names the contract maker as empty.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.contract_maker) + act.getString(com.seldevan.common.R.string.t_cannot_null),
				ShadowToast.getTextOfLatestToast());

		((EditText) dg.findViewById(R.id.cdu_et_bname)).setText("Green farm");
		Calendar past = Calendar.getInstance();
		past.add(Calendar.YEAR, -2);
		// Begin and end are both two years ago, so the end has passed and the save is refused as
		// expired.
		pickDate(dg, R.id.cdu_et_begin, past);
		pickDate(dg, R.id.cdu_et_end, past);
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.certificate_t_expired), ShadowToast.getTextOfLatestToast());

		((CheckBox) dg.findViewById(R.id.cdu_cb_permanent)).setChecked(true);
		// Once marked permanent, the expiry check no longer refuses, and the missing pictures are
		// refused next.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(act.getString(R.string.certificate_t_no_pic), ShadowToast.getTextOfLatestToast());
		// The dialog stays open after each refusal.
		assertTrue(dg.isShowing());
		idle();
		// Even after queued work has run, no certificate is stored.
		assertTrue(TestEnv.stored("certificate").isEmpty());
	}
}
