package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.seldevan.mer.goods.self.ActGoods;
import com.seldevan.mer.shop.ShopLogin;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;
import com.zxing.android.camera.CameraManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.StubServer;

/**
 * The editors that the goods form opens from its section titles: an extra, a pack and an option
 * group, typed into their dialogs, reach the backend stand-in and are listed; a barcode held
 * before the camera of the scan screen lands in the form.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsEditorsTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.startServer();
	}

	@After
	public void tearDown() {
		MainFgGoodsTest.closeMain();
		ShopBean.getIns().loginOut();
		StubServer.stop();
	}

	/** The screen that the title of the given section of the goods form opens. */
	private static <A extends Activity> A openSection(int section, Class<A> cls) throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Meals"));
		goods.findViewById(section).findViewById(R.id.gva_v).performClick();
		Intent it = shadowOf(goods).getNextStartedActivity();
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	@Test
	public void addExtra() throws Exception {
		ActGoodsExtra act = openSection(R.id.ga_wa_ge, ActGoodsExtra.class);
		ListView lv = (ListView) act.findViewById(R.id.gae_lv);
		int before = lv.getAdapter().getCount();
		act.findViewById(R.id.gae_tv_add).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.de_et_name)).setText("Egg");
		((EditText) d.findViewById(R.id.de_et_price)).setText("1.5");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("extra listed", () -> lv.getAdapter().getCount() == before + 1);
		assertEquals("Egg", ((BeanGe) lv.getAdapter().getItem(0)).getName());
		List<JSONObject> extras = StubServer.collection("extra");
		assertEquals(1, extras.size());
		assertEquals("Egg", extras.get(0).getString("name"));
		assertEquals(150, extras.get(0).getInt("price"));
	}

	/** After an extra with a unit, "add again" opens an empty form: the next extra has no unit. */
	@Test
	public void addExtraAgain() throws Exception {
		ActGoodsExtra act = openSection(R.id.ga_wa_ge, ActGoodsExtra.class);
		act.findViewById(R.id.gae_tv_add).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.de_et_name)).setText("Milk");
		((EditText) d.findViewById(R.id.de_et_price)).setText("1");
		((EditText) d.findViewById(R.id.de_et_unit)).setText("cup");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("added", () -> TestEnv.dialog() != null && TestEnv.dialog() != d);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) d.findViewById(R.id.de_et_unit)).getText().toString());
		((EditText) d.findViewById(R.id.de_et_name)).setText("Sugar");
		((EditText) d.findViewById(R.id.de_et_price)).setText("0.5");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("second extra saved", () -> GoodsJobsTest.collection("extra").size() == 2);
		assertEquals("", StubServer.collection("extra").get(1).optString("unit"));
	}

	@Test
	public void addPack() throws Exception {
		ActGoodsPack act = openSection(R.id.ga_wa_pack, ActGoodsPack.class);
		ListView lv = (ListView) act.findViewById(R.id.bal_lv);
		int before = lv.getAdapter().getCount();
		lv.performItemClick(lv.getAdapter().getView(before - 1, null, lv), before - 1, before - 1);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.gpd_et_title)).setText("Box");
		firstEditText(d.findViewById(R.id.gpd_wm_pack)).setText("0.5");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("pack listed", () -> lv.getAdapter().getCount() == before + 1);
		List<JSONObject> packs = StubServer.collection("pack");
		assertEquals(1, packs.size());
		assertEquals("Box", packs.get(0).getString("name"));
		assertEquals(50, packs.get(0).getInt("price"));
		// the new pack is picked; the top bar's right word confirms it for the goods
		TextView right = (TextView) act.findViewById(R.id.wtb_tv_right);
		assertTrue(right.isShown());
		assertEquals("OK", right.getText().toString());
		right.performClick();
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(packs.get(0).getLong("id"), ActGoods.getGoodsSet().getGpid());
	}

	/**
	 * A goods of the template with a fixed list of options: a group and two options are added,
	 * each kept with the id the server gave it, both are picked and saved with the goods.
	 */
	@Test
	public void addOptionGroup() throws Exception {
		ActGoods goods = openGoodsWithFixedOptions();
		goods.findViewById(R.id.ga_wa_gc).findViewById(R.id.gva_v).performClick();
		Intent it = shadowOf(goods).getNextStartedActivityForResult().intent;
		ActGoodsChild act = Robolectric.buildActivity(ActGoodsChild.class, it).setup().get();

		ListView lv = (ListView) act.findViewById(R.id.gac_lv_cata);
		int before = addGroupSides(act, lv);
		assertEquals("Sides", ((BeanGcc) lv.getAdapter().getItem(before)).getName());
		List<JSONObject> groups = StubServer.collection("gcc");
		assertEquals(1, groups.size());
		assertEquals("Sides", groups.get(0).getString("name"));
		TestEnv.pick(lv, before);

		// Rice, then "add another" on the added notice, Soup
		act.findViewById(R.id.gac_tv_add_goods).performClick();
		ListView lvOptions = (ListView) ((ViewGroup) act.findViewById(R.id.gac_vp)).getChildAt(0);
		for (String name : new String[] { "Rice", "Soup" }) {
			AlertDialog dGc = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dGc.findViewById(R.id.dgc_et_name)).setText(name);
			dGc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			int n = name.equals("Rice") ? 1 : 2;
			TestEnv.waitFor(name + " listed", () -> lvOptions.getAdapter().getCount() == n);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
					n == 1 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		List<JSONObject> options = StubServer.collection("gc");
		assertEquals(2, options.size());
		assertEquals(options.get(1).getLong("id"), ((BeanGc) lvOptions.getAdapter().getItem(0)).getId());
		assertEquals(options.get(0).getLong("id"), ((BeanGc) lvOptions.getAdapter().getItem(1)).getId());
		assertEquals(View.GONE, lvOptions.getAdapter().getView(0, null, lvOptions).findViewById(R.id.igc_tv_offline).getVisibility());

		// both picked, kept for the goods, which is saved with them
		TestEnv.pick(lvOptions, 0);
		TestEnv.pick(lvOptions, 1);
		TestEnv.waitFor("both listed as picked", () -> ((ListView) act.findViewById(R.id.gac_lv_checked)).getChildCount() == 2);
		act.findViewById(R.id.gac_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		assertTrue(act.isFinishing());
		shadowOf(goods).receiveResult(it, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		((WgInput) goods.findViewById(R.id.ga_wi_name)).setText("Rice and soup");
		((EditText) goods.findViewById(R.id.gvp_et_price)).setText("12");
		goods.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods saved", () -> !ShopLogin.stored("goods").isEmpty());
		// the device keeps the goods once the form has its answer and says so
		TestEnv.waitFor("goods added notice", () -> TestEnv.dialog() != null);
		JSONObject saved = StubServer.collection("goods").get(0);
		assertEquals(4, saved.getInt("type"));
		assertEquals(options.get(1).getLong("id"), saved.getJSONArray("gcs").getJSONObject(0).getLong("cid"));
		assertEquals(options.get(0).getLong("id"), saved.getJSONArray("gcs").getJSONObject(1).getLong("cid"));

		// the next start reads the goods back from the device, with its options
		MainFgGoodsTest.closeMain();
		ShopBean.getIns().loginOut();
		ActMain main = MainFgGoodsTest.login();
		main.findViewById(R.id.id_tab_bottom_goods).performClick();
		TestEnv.waitFor("goods tab", () -> main.findViewById(R.id.gm_lv_cata) != null);
		BeanCata meals = (BeanCata) ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter().getItem(0);
		assertEquals("Meals", meals.getName());
		List<BeanGc> gcs = meals.getListNormal().get(0).getGcs();
		assertEquals(2, gcs.size());
		assertEquals("Soup", gcs.get(0).getName());
		assertEquals("Rice", gcs.get(1).getName());
	}

	/**
	 * More options picked than the list of picked ones shows at once: the count typed on the first
	 * stays when the list is scrolled to the last, whose box is then unticked; the other options are
	 * kept with their counts.
	 */
	@Test
	public void pickMoreOptionsThanShown() throws Exception {
		ActGoods goods = openGoodsWithFixedOptions();
		goods.findViewById(R.id.ga_wa_gc).findViewById(R.id.gva_v).performClick();
		Intent it = shadowOf(goods).getNextStartedActivityForResult().intent;
		ActGoodsChild act = Robolectric.buildActivity(ActGoodsChild.class, it).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.gac_lv_cata);
		int before = addGroupSides(act, lv);
		TestEnv.pick(lv, before);

		// eight options, each added with "add another" on the added notice but the last
		act.findViewById(R.id.gac_tv_add_goods).performClick();
		ListView lvOptions = (ListView) ((ViewGroup) act.findViewById(R.id.gac_vp)).getChildAt(0);
		for (int n = 1; n <= 8; n++) {
			AlertDialog dGc = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			((EditText) dGc.findViewById(R.id.dgc_et_name)).setText("Side " + n);
			dGc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			int added = n;
			TestEnv.waitFor("option listed", () -> lvOptions.getAdapter().getCount() == added);
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(
					n < 8 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < 8; i++) {
			TestEnv.pick(lvOptions, i);
		}
		ListView lvChecked = (ListView) act.findViewById(R.id.gac_lv_checked);
		TestEnv.waitFor("picked listed", () -> lvChecked.getChildCount() > 0);
		lvChecked.setSelection(0);
		TestEnv.waitFor("first picked shown", () -> lvChecked.getFirstVisiblePosition() == 0 && lvChecked.getChildCount() > 0);
		assertTrue("all picked shown at once", lvChecked.getChildCount() < 8);
		BeanGc first = (BeanGc) lvChecked.getAdapter().getItem(0);
		((EditText) lvChecked.getChildAt(0).findViewById(R.id.gigc_et_num)).setText("3");
		lvChecked.setSelection(7);
		TestEnv.waitFor("last picked shown", () -> lvChecked.getLastVisiblePosition() == 7);
		BeanGc last = (BeanGc) lvChecked.getAdapter().getItem(7);
		lvChecked.getChildAt(7 - lvChecked.getFirstVisiblePosition()).findViewById(R.id.gigc_cb).performClick();

		act.findViewById(R.id.gac_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		assertTrue(act.isFinishing());
		assertEquals(7, ActGoods.getGoodsSet().getGcs().size());
		assertTrue(!ActGoods.getGoodsSet().getGcs().contains(last));
		assertEquals(3, ActGoods.getGoodsSet().getGcNums().get(first.getId()).intValue());
		assertEquals(1, ActGoods.getGoodsSet().getGcNums().get(((BeanGc) lvChecked.getAdapter().getItem(6)).getId()).intValue());
	}

	/** The add-goods screen of a new category Meals, with the template of a fixed list of options picked. */
	private static ActGoods openGoodsWithFixedOptions() throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Meals"));
		AlertDialog templ = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView lvTempl = (ListView) templ.findViewById(R.id.gdt_lv);
		for (int i = 0; i < lvTempl.getAdapter().getCount(); i++) {
			TextView rb = (TextView) lvTempl.getAdapter().getView(i, null, lvTempl).findViewById(R.id.uim_rb);
			if (goods.getString(R.string.goods_template2).equals(rb.getText().toString())) {
				rb.performClick();
			}
		}
		templ.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return goods;
	}

	/** Adds the option group Sides on the options screen; returns the group list's count before it. */
	private static int addGroupSides(ActGoodsChild act, ListView lv) throws Exception {
		int before = lv.getAdapter().getCount();
		act.findViewById(R.id.gac_tv_add_cata).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.det)).setText("Sides");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("group listed", () -> lv.getAdapter().getCount() == before + 1);
		return before;
	}

	@Test
	public void scanBarcode() throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Food"));
		shadowOf(goods.getApplication()).grantPermissions("android.permission.CAMERA");
		goods.findViewById(R.id.ga_tv_scan).performClick();
		Intent it = shadowOf(goods).getNextStartedActivity();
		ActivityController<com.seldevan.mer.goods.self.ActGoodsScan> scan =
				Robolectric.buildActivity(com.seldevan.mer.goods.self.ActGoodsScan.class, it).setup();

		assertTrue(feed("6901234567892"));
		TestEnv.waitFor("code read", () -> scan.get().isFinishing());
		shadowOf(goods).receiveResult(it, Activity.RESULT_OK, shadowOf(scan.get()).getResultIntent());
		assertEquals("6901234567892", ((EditText) goods.findViewById(R.id.ga_et_barcode)).getText().toString());
	}

	/**
	 * The batch scan: nothing in the app opens it, so it is started directly, with the extra that
	 * its code reads ("A": the goods go on the shelf). Each code read is listed; the next screen
	 * lists them to be named, priced and added.
	 */
	@Test
	public void batchScanAndAdd() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Drinks");
		shadowOf(main.getApplication()).grantPermissions("android.permission.CAMERA");
		Intent it = new Intent(main, ActGoodsScan.class).putExtra("A", false);
		ActGoodsScan scan = Robolectric.buildActivity(ActGoodsScan.class, it).setup().get();
		assertTrue(feed("6901234567892"));
		TestEnv.waitFor("code listed", () -> "1".equals(((TextView) scan.findViewById(R.id.gascan_tv_num)).getText().toString()));
		scan.findViewById(R.id.gascan_tv_next).performClick();
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(ActGoodsScanAdd.class.getName(), next.getComponent().getClassName());

		ActGoodsScanAdd add = Robolectric.buildActivity(ActGoodsScanAdd.class, next).setup().get();
		ListView lv = (ListView) add.findViewById(R.id.gasa_lv);
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		((EditText) row.findViewById(R.id.gib_et_name)).setText("Cola");
		((EditText) row.findViewById(R.id.gvp_et_price)).setText("3");
		row.findViewById(R.id.gib_bt_add).performClick();
		TestEnv.waitFor("row added", () -> lv.getAdapter().getCount() == 0);
		JSONObject goods = StubServer.collection("goods").get(0);
		assertEquals("Cola", goods.getString("name"));
		assertEquals(300, goods.getInt("price"));
		assertEquals("6901234567892", goods.getJSONObject("barcode").getString("barcode"));
		// Off the shelf, as the extra said.
		assertEquals(2, goods.getInt("status"));
	}

	/** An EAN-13 code held before the camera of the scan screen in front. */
	private static boolean feed(String code) throws Exception {
		BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 300, 60);
		byte[] frame = new byte[m.getWidth() * m.getHeight()];
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		return CameraManager.get().feedFrame(frame, m.getWidth(), m.getHeight());
	}

	private static EditText firstEditText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText et = firstEditText(((ViewGroup) v).getChildAt(i));
				if (et != null) {
					return et;
				}
			}
		}
		return null;
	}
}
