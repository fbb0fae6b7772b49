package com.seldevan.pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.base.FgOrderBase;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The school canteen's main screen: its centre opens the class list, its order tab the order pages. */
@RunWith(RobolectricTestRunner.class)
public class PupilJobsTest {

	private ActPupilMain main;

	@Before
	public void setUp() throws Exception {
		LoginActivity login = TestEnv.login();
		// as LoginActivity opens it for a school shop after a typed login
		Intent it = new Intent(login, ActPupilMain.class).putExtra(LoginActivity.INTENT_AUTO_LOGIN, false);
		main = Robolectric.buildActivity(ActPupilMain.class, it).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void classListFromCentre() throws Exception {
		main.findViewById(R.id.pfc_bt_school).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActPupilClas.class.getName(), it.getComponent().getClassName());
		ActPupilClas clas = Robolectric.buildActivity(ActPupilClas.class, it).setup().get();
		ListView lv = (ListView) clas.findViewById(R.id.pac_lv_clas);
		TestEnv.waitFor("classes", () -> lv.getAdapter() != null);
		assertEquals("2024", ((TextView) clas.findViewById(R.id.pac_tv_year)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("3 grade, 2 class", ((TextView) row.findViewById(R.id.pic_tv_clas)).getText().toString());
		assertEquals("30", ((TextView) row.findViewById(R.id.pic_tv_num)).getText().toString());
		assertEquals("32", ((TextView) row.findViewById(R.id.pic_tv_num_all)).getText().toString());
	}

	@Test
	public void orderPagesFromTab() throws Exception {
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		FgOrderBase fg = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FgOrderBase && f.isVisible()) {
				fg = (FgOrderBase) f;
			}
		}
		assertNotNull("the order fragment shows", fg);
		TabLayout tabs = (TabLayout) fg.getView().findViewById(R.id.bat_tab);
		assertTrue(tabs.getTabCount() > 0);
		View bar = fg.getView().findViewById(R.id.bat_wtb);
		assertEquals(main.getString(R.string.order),
				((TextView) bar.findViewById(com.seldevan.common.R.id.wtb_tv_title)).getText().toString());
		// the owner holds the statistics permission: the bar's right button opens them
		bar.findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		assertEquals(com.seldevan.mer.order.ActStat.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
