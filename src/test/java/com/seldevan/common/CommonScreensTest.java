package com.seldevan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.ActUs;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base library's own screens: the course list and "about us". */
@RunWith(RobolectricTestRunner.class)
public class CommonScreensTest {

	/** The main screen's course tab lists the videos: a tap plays one, a long press copies its link. */
	@Test
	public void courseList() throws Exception {
		ActMain main = TestEnv.next(TestEnv.login(), ActMain.class);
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
		ActMain main = TestEnv.openMe(TestEnv.login());
		main.findViewById(R.id.mt3_bt_about_us).performClick();
		ActUs us = TestEnv.next(main, ActUs.class);
		String text = ((TextView) us.findViewById(R.id.cal_tv)).getText().toString();
		assertEquals(us.getString(R.string.app_name) + "\n" + us.getString(R.string.us_version, "1.0"), text);
	}
}
