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

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;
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
	}

	@Test
	public void addOptionGroup() throws Exception {
		ActGoodsChild act = openSection(R.id.ga_wa_gc, ActGoodsChild.class);
		ListView lv = (ListView) act.findViewById(R.id.gac_lv_cata);
		int before = lv.getAdapter().getCount();
		act.findViewById(R.id.gac_tv_add_cata).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.det)).setText("Sides");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("group listed", () -> lv.getAdapter().getCount() == before + 1);
		assertEquals("Sides", ((BeanGcc) lv.getAdapter().getItem(before)).getName());
		List<JSONObject> groups = StubServer.collection("gcc");
		assertEquals(1, groups.size());
		assertEquals("Sides", groups.get(0).getString("name"));
	}

	@Test
	public void scanBarcode() throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Food"));
		shadowOf(goods.getApplication()).grantPermissions("android.permission.CAMERA");
		goods.findViewById(R.id.ga_tv_scan).performClick();
		Intent it = shadowOf(goods).getNextStartedActivity();
		ActivityController<com.seldevan.mer.goods.self.ActGoodsScan> scan =
				Robolectric.buildActivity(com.seldevan.mer.goods.self.ActGoodsScan.class, it).setup();

		// An EAN-13 code in front of the camera.
		BitMatrix m = new MultiFormatWriter().encode("6901234567892", BarcodeFormat.EAN_13, 300, 60);
		byte[] frame = new byte[m.getWidth() * m.getHeight()];
		for (int y = 0; y < m.getHeight(); y++) {
			for (int x = 0; x < m.getWidth(); x++) {
				frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		assertTrue(CameraManager.get().feedFrame(frame, m.getWidth(), m.getHeight()));
		TestEnv.waitFor("code read", () -> scan.get().isFinishing());
		shadowOf(goods).receiveResult(it, Activity.RESULT_OK, shadowOf(scan.get()).getResultIntent());
		assertEquals("6901234567892", ((EditText) goods.findViewById(R.id.ga_et_barcode)).getText().toString());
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
