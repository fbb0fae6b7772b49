/*
 * Tests each shop settings screen as a logged-in shop. Every test edits a screen, saves through
 * the top bar's right-hand text (save), then checks both the server's first stored shop record and
 * the ShopBean singleton. Waits poll until the asynchronous save has landed, and catch read errors
 * while the record is still incomplete. listIn finds the image picker's list so one picture can be
 * chosen.
 */
package com.vellerix.mer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shop's own settings, each saved from its screen and then held by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopSetJobsTest {

	@Before
	public void login() throws Exception {
		TestEnv.login();
	}

	private static JSONObject shop() throws Exception {
		return TestEnv.stored("shop").get(0);
	}

	private static void save(android.app.Activity act, int topBar) {
		// Finds the right-hand text inside the given top bar and clicks it, which is how these
		// screens save.
		act.findViewById(topBar).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
	}

	@Test
	public void baseInfoSaved() throws Exception {
		ActShopBaseInfo act = Robolectric.buildActivity(ActShopBaseInfo.class).setup().get();
		((EditText) act.findViewById(R.id.asbi_et_addr)).setText("2 Harbour Road");
		((TextView) act.findViewById(R.id.asbi_tv_tel)).setText("13800000001");
		// Ticking these two boxes stores payMethod 4, as checked below.
		act.findViewById(R.id.asbi_cb_wechat).performClick();
		act.findViewById(R.id.asbi_cb_taken).performClick();
		save(act, R.id.asbi_wtb);
		TestEnv.waitFor("saved", act::isFinishing);
		assertEquals("2 Harbour Road", shop().getString("addr"));
		assertEquals(4, shop().getInt("payMethod"));
		assertEquals("13800000001", shop().getString("tel"));
		assertEquals("2 Harbour Road", ShopBean.getIns().getAddr());
	}

	@Test
	public void tagSaved() throws Exception {
		// a wholesale shop (type 10) keeps its account management as a tag
		java.lang.reflect.Field type = ShopBean.class.getDeclaredField("type");
		type.setAccessible(true);
		type.setByte(ShopBean.getIns(), (byte) 10);
		ActShopTag act = Robolectric.buildActivity(ActShopTag.class).setup().get();
		((RadioGroup) act.findViewById(R.id.ast_v_accout_manage)).check(R.id.ast_rb_manage_by_customer);
		TestEnv.waitFor("saved", () -> {
			try {
				// Reading fields the record does not have yet throws, so errors count as not saved
				// yet.
				return shop().optInt("tag") == 2 && shop().getBoolean("open") && ShopBean.getIns().getTag2() == 2;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void tagBoxesSavedAndCleared() throws Exception {
		ActShopTag act = Robolectric.buildActivity(ActShopTag.class).setup().get();
		// The search box is bit 1: the stored tag becomes 1 and hasTag(1) turns true.
		act.findViewById(R.id.id_st_cb_search).performClick();
		save(act, R.id.ast_wtb);
		TestEnv.waitFor("set", () -> ShopBean.getIns().hasTag(1));
		assertEquals(1, shop().getInt("tag"));

		// opened again, the box shows the saved bit; unticked and saved, the bit is cleared
		ActShopTag again = Robolectric.buildActivity(ActShopTag.class).setup().get();
		android.widget.CheckBox search = again.findViewById(R.id.id_st_cb_search);
		assertTrue(search.isChecked());
		search.performClick();
		save(again, R.id.ast_wtb);
		// Unticking and saving must bring both the stored tag and ShopBean back to 0.
		TestEnv.waitFor("cleared", () -> {
			try {
				return shop().getInt("tag") == 0 && ShopBean.getIns().getTag2() == 0;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(again.isFinishing());
	}

	@Test
	public void picturePickedCroppedAndSaved() throws Exception {
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
		// A 64 by 64 PNG is written to the public pictures folder, so the picker has one image to
		// list.
		java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(dir, "front.png"))) {
			android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		ActShopPic act = Robolectric.buildActivity(ActShopPic.class).setup().get();
		android.widget.GridView grid = act.findViewById(R.id.sap_gv_pic);
		// populateItems lays out the grid's children, so child 0 exists to click.
		shadowOf(grid).populateItems();
		grid.getChildAt(0).performClick();

		// the picker, then the cropper, each hands its result back
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		android.app.Activity picker = Robolectric.buildActivity(me.nereo.multi_image_selector.MultiImageSelectorActivity.class, pick.intent).setup().get();
		// The picker's first list row is the written picture, and clicking it sets the picker's
		// result.
		shadowOf(listIn(picker.getWindow().getDecorView())).performItemClick(0);
		// Results are handed back by hand, first the picker's, then the cropper's.
		shadowOf(act).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		// the user keeps the whole picture: the cropper writes it where it was asked to
		android.net.Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The picture is copied to the cropper's EXTRA_OUTPUT path, as a cropper keeping the whole
		// image would.
		java.nio.file.Files.copy(new java.io.File(dir, "front.png").toPath(), new java.io.File(out.getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(act).receiveResult(crop.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out));
		save(act, R.id.sap_wtb);
		TestEnv.waitFor("saved", act::isFinishing);
		org.json.JSONArray pics = shop().getJSONArray("picList");
		assertEquals(1, pics.length());
		// uploaded first: the shop keeps the server's name, not the local one
		assertEquals(1, TestEnv.stored("file").size());
		assertTrue(!pics.getString(0).startsWith("_"));
	}

	/**
	 * Searches the view tree depth-first and returns the first ListView found, or null when there
	 * is none.
	 */
	private static android.widget.ListView listIn(android.view.View v) {
		if (v instanceof android.widget.ListView) {
			return (android.widget.ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.widget.ListView lv = listIn(((android.view.ViewGroup) v).getChildAt(i));
				if (lv != null) {
					return lv;
				}
			}
		}
		return null;
	}
}
