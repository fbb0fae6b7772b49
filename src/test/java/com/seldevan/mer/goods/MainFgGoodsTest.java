package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.activity.LoginActivity;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.widget.WgInput;
import com.seldevan.mer.goods.self.ActGoods;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;

/**
 * The goods tab of the main screen, after logging in with the seeded account: a category typed
 * into the add dialog reaches the backend stand-in and shows in the category list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFgGoodsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	static ActMain login() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.al_et_account)).setText("13800000000");
		((EditText) login.findViewById(R.id.al_et_passwd)).setText("123456");
		login.findViewById(R.id.al_bt_login).performClick();
		final Intent[] next = new Intent[1];
		TestEnv.waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ActMain.class, next[0]).setup().get();
	}

	@Test
	public void addCategory() throws Exception {
		ActMain main = login();
		// The goods were loaded from the server lately, so the tab opens on the local tree.
		DBAccount.getIns().setTimeRefreshGoods();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_tv_add_cata) != null);
		main.findViewById(R.id.gm_tv_add_cata).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.det)).setText("Drinks");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView lvCata = (ListView) main.findViewById(R.id.gm_lv_cata);
		TestEnv.waitFor("category listed", () -> lvCata.getAdapter() != null && lvCata.getAdapter().getCount() == 1);
		assertEquals("Drinks", ((BeanCata) lvCata.getAdapter().getItem(0)).getName());
		List<JSONObject> catas = StubServer.collection("goods.cata");
		assertEquals(1, catas.size());
		assertEquals("Drinks", catas.get(0).getString("name"));

		// Goods typed into the add screen are filed under the checked category.
		main.findViewById(R.id.gm_tv_add_goods).performClick();
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(ActGoods.class.getName(), it.getComponent().getClassName());
		ActGoods act = Robolectric.buildActivity(ActGoods.class, it).setup().get();
		((WgInput) act.findViewById(R.id.ga_wi_name)).setText("Lemonade");
		((EditText) act.findViewById(R.id.gvp_et_price)).setText("3.5");
		((EditText) act.findViewById(R.id.ga_et_unit)).setText("cup");
		act.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods saved", () -> !collection("goods").isEmpty());
		JSONObject goods = collection("goods").get(0);
		assertEquals("Lemonade", goods.getString("name"));
		assertEquals(catas.get(0).getLong("id"), goods.getLong("cid"));
		TestEnv.waitFor("goods listed", () -> ((BeanCata) lvCata.getAdapter().getItem(0)).getListNormal().size() == 1);
		assertEquals("Lemonade", ((BeanCata) lvCata.getAdapter().getItem(0)).getListNormal().get(0).getName());
	}

	private static List<JSONObject> collection(String name) {
		try {
			return StubServer.collection(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
