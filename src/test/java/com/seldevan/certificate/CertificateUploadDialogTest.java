package com.seldevan.certificate;

import static com.seldevan.mer.shop.ShopLogin.OK;
import static com.seldevan.mer.shop.ShopLogin.click;
import static com.seldevan.mer.shop.ShopLogin.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** The upload dialog: a contract typed, dated and given a picture is saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class CertificateUploadDialogTest {

	private Activity act;
	private final List<ContractDO> contracts = new ArrayList<ContractDO>();
	private CertificateDOBase saved;
	private int savedIndex;

	private final ICertificates owner = new ICertificates() {
		public String getName() { return "Farm"; }
		public long getCerOwnerId() { return 5L; }
		public List<CertificateDO> getCers() { return null; }
		public List<ContractDO> getContracts() { return contracts; }
	};

	@Before
	public void setUp() throws Exception {
		ShopLogin.login();
		act = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		act.setTheme(R.style.AppTheme);
	}

	private CertificateUploadDialog.Callback callback() {
		return new CertificateUploadDialog.Callback() {
			@Override
			public void onSuccess(CertificateDOBase cer, byte rqT, int replaceIndex) {
				saved = cer;
				savedIndex = replaceIndex;
			}
		};
	}

	/** Clicks a date field and picks the date in the picker that opens. */
	private static void pickDate(AlertDialog dg, int id, Calendar cld) {
		dg.findViewById(id).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Picks a picture through the picker screen and hands its result back as the activity would. */
	private void pickPicture(AlertDialog dg) throws Exception {
		dg.findViewById(R.id.cd_tv_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(ActPicCheck.class.getName(), started.intent.getComponent().getClassName());
		File pic = File.createTempFile("cer", ".jpg");
		FileOutputStream out = new FileOutputStream(pic);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Intent data = new Intent().putExtra(ActPicCheck.RS_PICS, new String[] { pic.getPath() });
		assertTrue(CertificateUploadDialog.onActivityResult(started.requestCode, Activity.RESULT_OK, data));
	}

	@Test
	public void addContract() throws Exception {
		new CertificateUploadDialog(act).showContract(owner, owner.getCerOwnerId(), null, callback());
		AlertDialog dg = dialog();
		((EditText) dg.findViewById(R.id.cdu_et_bname)).setText("Green farm");
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, -10);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.YEAR, 1);
		pickDate(dg, R.id.cdu_et_begin, begin);
		pickDate(dg, R.id.cdu_et_end, end);
		pickPicture(dg);
		click(dg, OK);
		TestEnv.waitFor("contract saved", () -> saved != null);

		ContractDO c = (ContractDO) saved;
		assertEquals("Green farm", c.getBname());
		assertEquals(-1, savedIndex);
		assertTrue(c.getId() > 0);
		assertEquals(com.seldevan.common.util.MyUtils.getDay(end), c.getEnd());
		JSONObject rec = null;
		for (JSONObject jo : StubServer.collection("certificate")) {
			if (jo.optLong("id") == c.getId()) {
				rec = jo;
			}
		}
		assertNotNull("the server holds the contract", rec);
		assertEquals("Green farm", rec.optString("bname"));
		assertEquals(5L, rec.optLong("fk"));
		assertEquals(2, rec.optInt("rqT"));
	}

	/** Each missing or wrong input is refused on the spot and nothing is sent. */
	@Test
	public void refusesIncompleteInput() throws Exception {
		new CertificateUploadDialog(act).showContract(owner, owner.getCerOwnerId(), null, callback());
		AlertDialog dg = dialog();
		click(dg, OK);
		assertEquals(act.getString(R.string.contract_maker) + act.getString(com.seldevan.common.R.string.t_cannot_null),
				ShadowToast.getTextOfLatestToast());

		((EditText) dg.findViewById(R.id.cdu_et_bname)).setText("Green farm");
		Calendar past = Calendar.getInstance();
		past.add(Calendar.YEAR, -2);
		pickDate(dg, R.id.cdu_et_begin, past);
		pickDate(dg, R.id.cdu_et_end, past);
		click(dg, OK);
		assertEquals(act.getString(R.string.certificate_t_expired), ShadowToast.getTextOfLatestToast());

		((CheckBox) dg.findViewById(R.id.cdu_cb_permanent)).setChecked(true);
		click(dg, OK);
		assertEquals(act.getString(R.string.certificate_t_no_pic), ShadowToast.getTextOfLatestToast());
		assertTrue(dg.isShowing());
		assertNull(saved);
	}
}
