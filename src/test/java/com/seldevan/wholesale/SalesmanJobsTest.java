package com.seldevan.wholesale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.wholesale.level.ActSalesman;
import com.seldevan.wholesale.level.ActWsBuyer;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** A salesman's account (first page 7) of a wholesale shop: its buyers and adding one. */
@RunWith(RobolectricTestRunner.class)
public class SalesmanJobsTest {


	/** Login opens the salesman's screen; adding picks a level, and the buyer typed in is added with an account. */
	@Test
	public void addBuyer() throws Exception {
		TestEnv.startServer();
		JSONObject acc = TestEnv.stored("account").get(0);
		TestEnv.post("shop/setShop", "id=" + acc.getLong("sid") + "&type=8");
		TestEnv.post("user/setFirstPage", "id=" + acc.getLong("wid") + "&firstPage=7");
		TestEnv.post("level/addLevel", "name=Gold&rqT=8");
		LoginActivity login = TestEnv.logIn();
		Intent it;
		do {
			it = shadowOf(login).getNextStartedActivity();
		} while (!ActSalesman.class.getName().equals(it.getComponent().getClassName()));
		ActSalesman sales = Robolectric.buildActivity(ActSalesman.class, it).setup().get();

		sales.findViewById(R.id.wsa_bt_add).performClick();
		TestEnv.waitFor("levels", () -> TestEnv.dialog() != null);
		shadowOf((android.app.AlertDialog) TestEnv.dialog()).clickOnItem(0);
		it = shadowOf(sales).getNextStartedActivity();
		assertEquals(ActWsBuyer.class.getName(), it.getComponent().getClassName());
		ActWsBuyer buyer = Robolectric.buildActivity(ActWsBuyer.class, it).setup().get();
		// each field shows its label
		int[] fields = { R.id.wsba_wi_name, R.id.wsba_wi_abbr, R.id.wsba_wi_abs, R.id.wsba_wi_addr, R.id.wsba_wi_liaison, R.id.wsba_wi_tel };
		String[] labels = { "Name", "Abbreviation", "Description", "Address", "Contact", "Phone" };
		for (int i = 0; i < fields.length; i++) {
			assertEquals(labels[i], ((TextView) buyer.findViewById(fields[i]).findViewById(R.id.gwi_tv)).getText().toString());
		}
		((WgInput) buyer.findViewById(R.id.wsba_wi_name)).setText("Canteen B");
		((WgInput) buyer.findViewById(R.id.wsba_wi_tel)).setText("13900000001");
		((EditText) buyer.findViewById(R.id.wlba_et_account)).setText("13900000001");
		int orgs = TestEnv.stored("org").size() + 1;
		buyer.findViewById(R.id.wsba_bt_save).performClick();
		TestEnv.waitFor("buyer added", () -> {
			try {
				return TestEnv.stored("org").size() == orgs;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject org = TestEnv.stored("org").get(orgs - 1);
		assertEquals("Canteen B", org.getString("orgName"));
		assertEquals("13900000001", org.getString("account"));
		assertEquals(acc.getLong("sid"), org.getJSONObject("shop2025").getJSONObject("supplier").getLong("idFrom"));
		// the account is shown to hand on to the buyer
		TestEnv.waitFor("account shown", () -> TestEnv.dialog() != null);

		// a buyer who orders by WeChat only is added without an account; its code is shown to scan
		sales.findViewById(R.id.wsa_bt_add).performClick();
		shadowOf(TestEnv.dialog()).clickOnItem(0);
		ActWsBuyer wx = Robolectric.buildActivity(ActWsBuyer.class, shadowOf(sales).getNextStartedActivity()).setup().get();
		((WgInput) wx.findViewById(R.id.wsba_wi_name)).setText("Canteen C");
		((WgInput) wx.findViewById(R.id.wsba_wi_addr)).setText("3 Low Street");
		((WgInput) wx.findViewById(R.id.wsba_wi_tel)).setText("13900000002");
		((CheckBox) wx.findViewById(R.id.wsba_cb_order_app)).setChecked(false);
		((CheckBox) wx.findViewById(R.id.wsba_cb_order_wx)).setChecked(true);
		wx.findViewById(R.id.wsba_bt_save).performClick();
		TestEnv.waitFor("code shown", () -> TestEnv.dialog() != null
				&& wx.getString(R.string.scan_with_wx).equals(String.valueOf(shadowOf(TestEnv.dialog()).getTitle())));
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestEnv.waitFor("buyer screen closed", wx::isFinishing);

		// the salesman's next session lists that buyer
		ShopBean.getIns().loginOut();
		login = TestEnv.logIn();
		do {
			it = shadowOf(login).getNextStartedActivity();
		} while (!ActSalesman.class.getName().equals(it.getComponent().getClassName()));
		ActSalesman next = Robolectric.buildActivity(ActSalesman.class, it).setup().get();
		ListView lv = (ListView) next.findViewById(R.id.wsa_lv);
		TestEnv.waitFor("buyers listed", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Canteen C", ((TextView) row.findViewById(R.id.wlbi_tv_name)).getText().toString());
		assertEquals("3 Low Street", ((TextView) row.findViewById(R.id.wlbi_tv_addr)).getText().toString());
	}
}
