package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The counter screens a shop can start on: phone lookup, courier dispatch, box dispatch. */
@RunWith(RobolectricTestRunner.class)
public class DispatchJobsTest {

	@Before
	public void login() throws Exception {
		TestEnv.login();
	}

	private static Intent noUpdate() {
		return new Intent().putExtra(LoginActivity.INTENT_AUTO_LOGIN, false);
	}

	@Test
	public void phoneFindsOrderAndDials() throws Exception {
		ActPhone act = Robolectric.buildActivity(ActPhone.class, noUpdate()).setup().get();
		// the orders whose contact holds the digits typed so far
		((EditText) act.findViewById(R.id.id_p_et)).setText("1111");
		ListView lv = act.findViewById(R.id.id_p_lv);
		TestEnv.waitFor("orders", () -> lv.getAdapter().getCount() == 1);
		shadowOf(lv).performItemClick(0);
		Intent dial = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13911112222", dial.getDataString());
	}

	@Test
	public void callKeyDialsTheTypedNumberWhenNoRowIsTapped() throws Exception {
		ActPhone act = Robolectric.buildActivity(ActPhone.class, noUpdate()).setup().get();
		// a whole number that is also part of an order's contact
		((EditText) act.findViewById(R.id.id_p_et)).setText("91111222");
		ListView lv = act.findViewById(R.id.id_p_lv);
		TestEnv.waitFor("orders", () -> lv.getAdapter().getCount() == 1);
		TestEnv.press(act.findViewById(R.id.id_p_keyboardview), 4006);
		assertEquals("tel:91111222", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void orderDispatchedToCourier() throws Exception {
		TestEnv.post("add_worker", "sbid=" + com.vellerix.mer.app.ShopBean.getIns().getId() + "&job=5&uid=30201&mark=7&name=Bob");
		ActCourDispatch act = Robolectric.buildActivity(ActCourDispatch.class, noUpdate()).setup().get();
		android.widget.AdapterView<?> cours = act.findViewById(R.id.id_cd_lv);
		TestEnv.waitFor("couriers", () -> cours.getAdapter().getCount() == 1 && cours.getChildCount() == 1);
		((EditText) act.findViewById(R.id.id_cd_et_order_no)).setText("13911112222");
		ListView lv = act.findViewById(R.id.id_cd_lv_order);
		TestEnv.waitFor("orders", () -> lv.getAdapter().getCount() == 1);
		// the dispatch key of the screen's own keyboard
		android.inputmethodservice.KeyboardView.OnKeyboardActionListener keys = org.robolectric.util.ReflectionHelpers
				.callInstanceMethod(act.findViewById(R.id.id_cd_keyboardview), "getOnKeyboardActionListener");
		android.widget.TextView numOrder = cours.getChildAt(0).findViewById(R.id.id_icd_tv_num_order);
		// no courier has mark 9: the order is not sent
		((EditText) act.findViewById(R.id.id_cd_et_cour)).setText("9");
		assertEquals(act.getString(R.string.cd_t_no_cour), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		keys.onKey(4000, null);
		assertEquals("0", numOrder.getText().toString());
		((EditText) act.findViewById(R.id.id_cd_et_cour)).setText("7");
		keys.onKey(4000, null);
		assertEquals("1", numOrder.getText().toString());
		assertEquals("Sent to 7: next order", ((EditText) act.findViewById(R.id.id_cd_et_order_no)).getHint().toString());
	}

	@Test
	public void orderGoesIntoBox() throws Exception {
		ActDispatchCour act = Robolectric.buildActivity(ActDispatchCour.class, noUpdate()).setup().get();
		android.widget.GridView gv = act.findViewById(R.id.ad_gv);
		// the box, and the row that adds one
		TestEnv.waitFor("boxes", () -> gv.getAdapter().getCount() == 2);
		((EditText) act.findViewById(R.id.ad_et_order_sn)).setText("SN9201");
		act.findViewById(R.id.ad_bt).performClick();
		TestEnv.waitFor("stored", () -> ((EditText) act.findViewById(R.id.ad_et_order_sn)).getText().length() == 0);
		JSONObject put = TestEnv.stored("order_box").get(0);
		assertEquals(7501L, put.getLong("bid"));
		assertEquals(9201L, put.getLong("orderId"));
	}

	@Test
	public void tappedCourierRowGetsTheOrder() throws Exception {
		String sbid = "sbid=" + com.vellerix.mer.app.ShopBean.getIns().getId();
		TestEnv.post("add_worker", sbid + "&job=5&uid=30201&mark=7&name=Bob");
		TestEnv.post("add_worker", sbid + "&job=5&uid=30202&mark=8&name=Cy");
		ActCourDispatch act = Robolectric.buildActivity(ActCourDispatch.class, noUpdate()).setup().get();
		android.widget.AdapterView<?> cours = act.findViewById(R.id.id_cd_lv);
		TestEnv.waitFor("couriers", () -> cours.getChildCount() == 2);
		((EditText) act.findViewById(R.id.id_cd_et_order_no)).setText("13911112222");
		ListView lv = act.findViewById(R.id.id_cd_lv_order);
		TestEnv.waitFor("orders", () -> lv.getAdapter().getCount() == 1);
		// the courier marked 8 is tapped, not typed, then the dispatch key
		int row = "8".equals(TestEnv.text(cours.getChildAt(0), R.id.id_icd_tv_no)) ? 0 : 1;
		cours.performItemClick(cours.getChildAt(row), row, row);
		TestEnv.press(act.findViewById(R.id.id_cd_keyboardview), 4000);
		assertEquals("1", TestEnv.text(cours.getChildAt(row), R.id.id_icd_tv_num_order));
		assertEquals("0", TestEnv.text(cours.getChildAt(1 - row), R.id.id_icd_tv_num_order));
	}

	@Test
	public void printedBoxTakesNoMoreOrders() throws Exception {
		TestEnv.startServer("{box:[{id:7502,sn:B02,status:0,sbid:49546860,orderList:[]}],item:[{id:9202,sn:SN9202,"
				+ "sbid:49546860,name:Cy,contact:'13911113333',addr:'6 Hill St',amount:800}]}");
		com.vellerix.mer.app.ShopBean.getIns().loginOut();
		TestEnv.logIn();
		ActDispatchCour act = Robolectric.buildActivity(ActDispatchCour.class, noUpdate()).setup().get();
		android.widget.GridView gv = act.findViewById(R.id.ad_gv);
		TestEnv.waitFor("boxes", () -> gv.getAdapter().getCount() == 3);
		EditText sn = act.findViewById(R.id.ad_et_order_sn);
		sn.setText("SN9201");
		act.findViewById(R.id.ad_bt).performClick();
		TestEnv.waitFor("stored", () -> sn.getText().length() == 0);
		// the box it went into is printed, which closes it
		gv.getAdapter().getView(0, null, gv).findViewById(R.id.id_bt_print).performClick();
		android.widget.Spinner boxes = act.findViewById(R.id.ad_sp_box_sn);
		TestEnv.waitFor("printed", () -> boxes.getCount() == 1);
		sn.setText("SN9202");
		act.findViewById(R.id.ad_bt).performClick();
		TestEnv.waitFor("stored", () -> sn.getText().length() == 0);
		JSONObject put = TestEnv.stored("order_box").get(1);
		assertEquals(9202L, put.getLong("orderId"));
		assertEquals(7502L, put.getLong("bid"));
	}
}
