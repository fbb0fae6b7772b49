package com.seldevan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.certificate.CertificateDO;
import com.seldevan.certificate.CertificateUploadDialog;
import com.seldevan.certificate.ContractDO;
import com.seldevan.certificate.ICertificates;
import com.seldevan.common.activity.ActUs;
import com.seldevan.common.pic.ActPicCheck;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The base library's own screens: picking pictures, the course list and "about us". */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

	private static String pic(String dir, String name) throws Exception {
		File d = new File(Environment.getExternalStoragePublicDirectory(dir), "Camera");
		d.mkdirs();
		File f = new File(d, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return f.getAbsolutePath();
	}

	/** Pictures of the device checked in the picker go back, in the order checked, to the upload dialog. */
	@Test
	public void checkPictures() throws Exception {
		TestEnv.login();
		String a = pic(Environment.DIRECTORY_PICTURES, "a.jpg");
		String b = pic(Environment.DIRECTORY_DCIM, "b.png");
		pic(Environment.DIRECTORY_DCIM, "notes.txt");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setTheme(R.style.AppTheme);
		shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		new CertificateUploadDialog(host).showContract(new ICertificates() {
			public String getName() { return "Farm"; }
			public long getCerOwnerId() { return 5L; }
			public List<CertificateDO> getCers() { return null; }
			public List<ContractDO> getContracts() { return null; }
		}, 5L, null, null);
		AlertDialog dg = TestEnv.dialog();
		dg.findViewById(R.id.cd_tv_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();

		ActPicCheck act = Robolectric.buildActivity(ActPicCheck.class, started.intent).setup().get();
		GridView gv = act.findViewById(R.id.cal_gv);
		assertEquals(2, gv.getAdapter().getCount());
		gv.performItemClick(null, indexOf(gv, b), 0);
		gv.performItemClick(null, indexOf(gv, a), 0);
		act.findViewById(R.id.wtb_tv_right).performClick();
		Intent data = shadowOf(act).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertArrayEquals(new String[] { b, a }, data.getStringArrayExtra(ActPicCheck.RS_PICS));

		CertificateUploadDialog.onActivityResult(started.requestCode, Activity.RESULT_OK, data);
		assertEquals(2, ((GridView) dg.findViewById(R.id.cd_gv_pic)).getAdapter().getCount());
	}

	private static int indexOf(GridView gv, String pic) {
		for (int i = 0; i < gv.getAdapter().getCount(); i++) {
			if (pic.equals(gv.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** The main screen's course tab lists the videos: a tap plays one, a long press copies its link. */
	@Test
	public void courseList() throws Exception {
		ActMain main = MyInfoJobsTest.next(TestEnv.login(), ActMain.class);
		main.findViewById(R.id.id_tab_bottom_personal).performClick();
		TestEnv.waitFor("course tab", () -> main.findViewById(R.id.cf_lv) != null);
		ListView lv = main.findViewById(R.id.cf_lv);
		assertEquals(13, lv.getAdapter().getCount());
		assertEquals(main.getString(R.string.title_new_user), lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(AppContext.utils.URL_NEW_USER, play.getDataString());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ClipboardManager cbm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(AppContext.utils.URL_NEW_USER, cbm.getText().toString());
		assertTrue(TestEnv.dialog() != null);
	}

	/** "About us" of the "me" tab shows the app's name and its version. */
	@Test
	public void aboutUs() throws Exception {
		ActMain main = MyInfoJobsTest.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_bt_about_us).performClick();
		ActUs us = MyInfoJobsTest.next(main, ActUs.class);
		String text = ((TextView) us.findViewById(R.id.cal_tv)).getText().toString();
		assertEquals(us.getString(R.string.app_name) + "\n" + us.getString(R.string.us_version, "1.0"), text);
	}
}
