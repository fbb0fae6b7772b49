package com.seldevan.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.pic.ActPicCheck;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Certificates: the shop's own are listed, one is added through the upload dialog and its type changed. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.login();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickDate(AlertDialog dg, int id, Calendar cld) {
		dg.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the open upload dialog with dates and a picture picked on ActPicCheck, and saves it. */
	private static void upload(Activity act, AlertDialog dg) throws Exception {
		shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.MONTH, -1);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 2);
		pickDate(dg, R.id.cdu_et_begin, begin);
		pickDate(dg, R.id.cdu_et_end, end);
		dg.findViewById(R.id.cd_tv_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ActPicCheck.class.getName(), started.intent.getComponent().getClassName());
		File pic = File.createTempFile("cer", ".jpg");
		FileOutputStream out = new FileOutputStream(pic);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra(ActPicCheck.RS_PICS, new String[] { pic.getPath() }));
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static JSONObject storedCer() throws Exception {
		return TestEnv.stored("certificate").get(0);
	}

	@Test
	public void addAndRetypeOnNewScreen() throws Exception {
		ActCertificateNew act = Robolectric.buildActivity(ActCertificateNew.class).setup().get();
		act.setTheme(R.style.AppTheme);
		ListView nav = (ListView) act.findViewById(R.id.can_lv_nav);
		ListView cers = (ListView) act.findViewById(R.id.cdp_lv_cer);
		TestEnv.waitFor("own entry", () -> nav.getAdapter() != null && nav.getAdapter().getCount() > 0);
		assertEquals(0, cers.getAdapter().getCount());

		act.findViewById(R.id.cdp_tv_cer_add).performClick();
		AlertDialog types = TestEnv.dialog();
		shadowOf(types).clickOnItem(0); // Business licence
		idle();
		AlertDialog up = TestEnv.dialog();
		assertTrue(up != types);
		upload(act, up);
		TestEnv.waitFor("certificate listed", () -> cers.getAdapter().getCount() == 1);
		JSONObject rec = storedCer();
		assertEquals(ShopBean.getIns().getId(), rec.getLong("fk"));
		assertEquals(1, rec.getInt("rqT"));
		assertEquals(1, rec.getInt("type"));
		View row = cers.getAdapter().getView(0, null, cers);
		assertEquals("Business licence", ((TextView) row.findViewById(R.id.ci_tv_cer)).getText().toString());

		// long press: change its type to the food permit
		row.performLongClick();
		AlertDialog opt = TestEnv.dialog();
		opt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		shadowOf(TestEnv.dialog()).clickOnItem(1);
		TestEnv.waitFor("type shown", () -> "Food permit".equals(((TextView) cers.getAdapter().getView(0, null, cers)
				.findViewById(R.id.ci_tv_cer)).getText().toString()));
		assertEquals(2, storedCer().getInt("type"));

		// opened again, the screen lists what the server holds
		ActCertificateNew again = Robolectric.buildActivity(ActCertificateNew.class).setup().get();
		ListView cers2 = (ListView) again.findViewById(R.id.cdp_lv_cer);
		TestEnv.waitFor("listed again", () -> cers2.getAdapter() != null && cers2.getAdapter().getCount() == 1);
		assertEquals("Food permit", ((CertificateDOBase) cers2.getAdapter().getItem(0)).getName());
	}

	/** The older screen, opened from the supplier editor: lists the shop's certificates and adds one. */
	@Test
	public void addOnOwnCertificates() throws Exception {
		ActCertificate act = Robolectric.buildActivity(ActCertificate.class).setup().get();
		act.setTheme(R.style.AppTheme);
		ListView cers = (ListView) act.findViewById(R.id.ca_lv_cer);
		TestEnv.waitFor("loaded", () -> cers.getAdapter() != null);
		int before = cers.getAdapter().getCount();
		act.findViewById(R.id.ca_v_cer).performClick();
		AlertDialog types = TestEnv.dialog();
		assertNotNull(types);
		shadowOf(types).clickOnItem(1); // Food permit
		idle();
		upload(act, TestEnv.dialog());
		TestEnv.waitFor("certificate listed", () -> cers.getAdapter().getCount() == before + 1);
		assertEquals(2, storedCer().getInt("type"));
	}
}
