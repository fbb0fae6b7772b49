/*
 * Logs the seeded shop in as a school canteen under Robolectric and checks the ActPupilMain screen
 * that the login opens. setUp changes the shop's type on the stub server before logging in, so the
 * login leads to the pupil main screen. Each test then drives that screen's bottom tabs and centre
 * buttons and follows the activities they start. shown reports which fragment a tab switch has
 * left visible.
 */
package com.seldevan.pupil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.base.FgOrderBase;
import com.seldevan.mer.goods.MainFgGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The school canteen's main screen: its centre opens the class list, its order and goods tabs their pages. */
@RunWith(RobolectricTestRunner.class)
public class PupilJobsTest {

	private ActPupilMain main;

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
		// type=5 is set before logging in, and the next line requires that the login then starts
		// ActPupilMain.
		TestEnv.post("shop/setShop", "id=" + TestEnv.stored("shop").get(0).getLong("id") + "&type=5");
		LoginActivity login = TestEnv.logIn();
		main = TestEnv.next(login, ActPupilMain.class);
		// Runs pending main-thread work so the screen's startup tasks finish before any test reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a bottom tab, as a person reads it under its icon. */
	private String label(int tab) {
		ViewGroup v = main.findViewById(tab);
		// Takes the tab's second child as its label text view.
		return ((TextView) v.getChildAt(1)).getText().toString();
	}

	@Test
	public void classListFromCentre() throws Exception {
		assertEquals(main.getString(R.string.order), label(R.id.id_tab_bottom_order));
		assertEquals(main.getString(R.string.goods), label(R.id.id_tab_bottom_goods));
		for (int id : new int[] { R.id.pfc_bt_course, R.id.pfc_bt_info, R.id.pfc_bt_school, R.id.pfc_bt_hr }) {
			View bt = main.findViewById(id);
			// Each centre button must be shown, with a height above zero and below a quarter of
			// the window's height.
			assertTrue(bt.isShown() && bt.getHeight() > 0 && bt.getHeight() < main.getWindow().getDecorView().getHeight() / 4);
		}
		main.findViewById(R.id.pfc_bt_school).performClick();
		ActPupilClas clas = TestEnv.next(main, ActPupilClas.class);
		ListView lv = (ListView) clas.findViewById(R.id.pac_lv_clas);
		TestEnv.waitFor("classes", () -> lv.getAdapter() != null);
		// The year and the single class row come from the stub server's seed; the row must show
		// the class name, then 30 and 32 in its two count fields.
		assertEquals("2024", ((TextView) clas.findViewById(R.id.pac_tv_year)).getText().toString());
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("3 grade, 2 class", ((TextView) row.findViewById(R.id.pic_tv_clas)).getText().toString());
		assertEquals("30", ((TextView) row.findViewById(R.id.pic_tv_num)).getText().toString());
		assertEquals("32", ((TextView) row.findViewById(R.id.pic_tv_num_all)).getText().toString());
	}

	/** The fragment that shows now. */
	private Fragment shown() {
		Fragment fg = null;
		// Keeps the last visible fragment in the manager's list, and returns null if none is
		// visible.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				fg = f;
			}
		}
		return fg;
	}

	@Test
	public void orderAndGoodsTabs() throws Exception {
		main.findViewById(R.id.id_tab_bottom_order).performClick();
		// Lets the fragment change from the tab click run before the test checks what shows.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the order tab shows the orders", shown() instanceof FgOrderBase);
		assertTrue(main.findViewById(R.id.id_btn_tab_bottom_order).isSelected());
		FgOrderBase fg = (FgOrderBase) shown();
		TabLayout tabs = (TabLayout) fg.getView().findViewById(R.id.bat_tab);
		assertTrue(tabs.getTabCount() > 0);
		View bar = fg.getView().findViewById(R.id.bat_wtb);
		assertEquals(main.getString(R.string.order),
				((TextView) bar.findViewById(com.seldevan.common.R.id.wtb_tv_title)).getText().toString());
		// the owner holds the statistics permission: the bar's right button opens them
		bar.findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		// The bar's right button must start the statistics activity.
		assertEquals(com.seldevan.mer.order.ActStat.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Checked apart from the type, so a missing fragment and a wrong one fail in different
		// ways.
		assertNotNull(shown());
		assertTrue("the goods tab shows the goods", shown() instanceof MainFgGoods);
		assertTrue(main.findViewById(R.id.id_btn_tab_bottom_goods).isSelected());
	}
}
