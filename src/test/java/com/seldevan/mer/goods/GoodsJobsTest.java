package com.seldevan.mer.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.pic.ActPicPreView;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.widget.WgInput;
import com.vellerix.mer.R;
import com.vellerix.mer.TestEnv;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * Jobs of the goods part beyond adding goods: the sale time picked on the date and time pickers,
 * taking goods offline and back online from the goods tab, the goods picture picked, uploaded and
 * previewed, a number limit checked, automatic stock kept when goods is edited.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {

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

	@Test
	public void pickSaleTime() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Cakes");
		ActGoods goods = MainFgGoodsTest.openAddGoods(main);
		goods.findViewById(R.id.ga_cb_time).performClick();
		goods.findViewById(R.id.ga_v_time).performClick();
		ShadowActivity.IntentForResult it = shadowOf(goods).getNextStartedActivityForResult();
		assertEquals(ActDisTime.class.getName(), it.intent.getComponent().getClassName());
		ActDisTime act = Robolectric.buildActivity(ActDisTime.class, it.intent).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.bal_lv);
		// The footer under the listed times adds one: a date, then a time of day.
		int footer = lv.getAdapter().getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, 0);
		Calendar cld = Calendar.getInstance();
		int year = cld.get(Calendar.YEAR) + 1;
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, Calendar.MARCH, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("time saved", () -> !collection("dis_time").isEmpty());
		cld.setTimeInMillis(collection("dis_time").get(0).getLong("time"));
		assertEquals(year, cld.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, cld.get(Calendar.MONTH));
		assertEquals(7, cld.get(Calendar.DAY_OF_MONTH));
		assertEquals(14, cld.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, cld.get(Calendar.MINUTE));
		TestEnv.waitFor("time listed", () -> lv.getAdapter().getCount() == footer + 2);

		// The first time added is checked; saving hands it back to the goods screen.
		act.findViewById(R.id.bal_wtb).findViewById(com.seldevan.common.R.id.wtb_tv_right).performClick();
		long id = collection("dis_time").get(0).getLong("id");
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals(id, shadowOf(act).getResultIntent().getLongExtra(ActDisTime.INTENT_EXTRA_GTDID, 0));
		shadowOf(goods).receiveResult(it.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
		String shown = ((TextView) goods.findViewById(R.id.ga_tv_time)).getText().toString();
		assertTrue(shown, shown.contains("14:30"));
	}

	/** A listed sale time is modified: a new date, then a new time of day; both are saved. */
	@Test
	public void modifySaleTime() throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Pies"));
		goods.findViewById(R.id.ga_cb_time).performClick();
		goods.findViewById(R.id.ga_v_time).performClick();
		ActDisTime act = Robolectric.buildActivity(ActDisTime.class, shadowOf(goods).getNextStartedActivityForResult().intent).setup().get();
		ListView lv = (ListView) act.findViewById(R.id.bal_lv);
		int added = lv.getAdapter().getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(added, null, lv), added, 0);
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, Calendar.MARCH, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("time listed", () -> lv.getAdapter().getCount() == added + 2);

		// A long press on it offers to modify it: the date is changed, then the time of day.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(added, null, lv), added, 0);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog set = TestEnv.dialog();
		set.findViewById(R.id.gdsdt_date_v).performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, Calendar.APRIL, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		set.findViewById(R.id.gdsdt_time_v).performClick();
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Calendar cld = Calendar.getInstance();
		TestEnv.waitFor("time changed", () -> {
			cld.setTimeInMillis(collection("dis_time").get(0).optLong("time"));
			return cld.get(Calendar.HOUR_OF_DAY) == 9;
		});
		assertEquals(Calendar.APRIL, cld.get(Calendar.MONTH));
		assertEquals(9, cld.get(Calendar.DAY_OF_MONTH));
		assertEquals(15, cld.get(Calendar.MINUTE));
		// Deleted again: the device keeps its sale times, and the next test's server numbers its
		// own from the same ids.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(added, null, lv), added, 0);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestEnv.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestEnv.waitFor("time deleted", () -> lv.getAdapter().getCount() == added + 1);
	}

	@Test
	public void takeGoodsOfflineAndOnline() throws Exception {
		ActMain main = MainFgGoodsTest.openTabAndAdd("Snacks", "Chips");
		BeanCata cata = (BeanCata) ((ListView) main.findViewById(R.id.gm_lv_cata)).getAdapter().getItem(0);
		BeanGoods chips = cata.getListNormal().get(0);
		// A long press on the goods offers to take it off the shelf; the offline tab then holds it.
		longPressFirst(goodsList(main, 0));
		TestEnv.waitFor("goods offline", () -> cata.getListOffline().contains(chips));
		assertTrue(cata.getListNormal().isEmpty());
		assertEquals(1, goodsList(main, 1).getAdapter().getCount());
		assertFalse(collection("goods").get(0).getBoolean("normal"));

		longPressFirst(goodsList(main, 1));
		TestEnv.waitFor("goods online", () -> cata.getListNormal().contains(chips));
		assertTrue(cata.getListOffline().isEmpty());
		assertTrue(collection("goods").get(0).getBoolean("normal"));
	}

	@Test
	public void addGoodsPicture() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Fruit");
		ActGoods goods = MainFgGoodsTest.openAddGoods(main);
		pickPicture(goods);
		((WgInput) goods.findViewById(R.id.ga_wi_name)).setText("Pear");
		((EditText) goods.findViewById(R.id.gvp_et_price)).setText("2");
		((EditText) goods.findViewById(R.id.ga_et_unit)).setText("kg");
		goods.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods saved", () -> !collection("goods").isEmpty());
		// Uploaded first: the goods keeps the server's name of the picture.
		assertEquals(1, collection("file").size());
		String pic = collection("goods").get(0).getString("pic");
		assertFalse(pic, pic.isEmpty() || pic.contains("/"));
	}

	@Test
	public void previewDeletesTwiceThenUses() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Herbs");
		ActGoods goods = MainFgGoodsTest.openAddGoods(main);
		pickPicture(goods);
		// The preview deletes the picture, delete is tapped again on none, then use takes the empty list.
		goods.findViewById(R.id.ga_iv_main).performClick();
		ShadowActivity.IntentForResult it = shadowOf(goods).getNextStartedActivityForResult();
		ActPicPreView pre = Robolectric.buildActivity(ActPicPreView.class, it.intent).setup().get();
		pre.findViewById(R.id.app_tv_del).performClick();
		pre.findViewById(R.id.app_tv_del).performClick();
		pre.findViewById(R.id.app_tv_use).performClick();
		assertTrue(pre.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pre).getResultCode());
	}

	@Test
	public void previewDeletesPicture() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Herbs");
		ActGoods goods = MainFgGoodsTest.openAddGoods(main);
		pickPicture(goods);
		// A tap on the picture previews it; the preview deletes it and saves.
		goods.findViewById(R.id.ga_iv_main).performClick();
		ShadowActivity.IntentForResult it = shadowOf(goods).getNextStartedActivityForResult();
		assertEquals(ActPicPreView.class.getName(), it.intent.getComponent().getClassName());
		ActPicPreView pre = Robolectric.buildActivity(ActPicPreView.class, it.intent).setup().get();
		android.support.v4.view.ViewPager vp = pre.findViewById(R.id.app_vp);
		assertEquals(1, vp.getAdapter().getCount());
		pre.findViewById(R.id.app_tv_del).performClick();
		assertEquals(0, vp.getAdapter().getCount());
		pre.findViewById(R.id.app_tv_save).performClick();
		assertTrue(pre.isFinishing());
		shadowOf(goods).receiveResult(it.intent, shadowOf(pre).getResultCode(), shadowOf(pre).getResultIntent());
		// With no picture left, a tap on it picks a new one.
		goods.findViewById(R.id.ga_iv_main).performClick();
		assertEquals(me.nereo.multi_image_selector.MultiImageSelectorActivity.class.getName(),
				shadowOf(goods).getNextStartedActivity().getComponent().getClassName());
	}

	/** A number limit beyond what a discount holds (127) is refused with a notice, and nothing is saved. */
	@Test
	public void refuseNumberLimitAbove127() throws Exception {
		ActGoods goods = MainFgGoodsTest.openAddGoods(MainFgGoodsTest.openTabWithCategory("Tea"));
		((WgInput) goods.findViewById(R.id.ga_wi_name)).setText("Green tea");
		((EditText) goods.findViewById(R.id.gvp_et_price)).setText("4");
		goods.findViewById(R.id.ga_cb_num_limit).performClick();
		((EditText) goods.findViewById(R.id.ga_et_num_limit)).setText("200");
		goods.findViewById(R.id.ga_bt_save).performClick();
		assertEquals(goods.getString(R.string.ag_t_num_limit_null), ShadowToast.getTextOfLatestToast());
		assertTrue(collection("goods").isEmpty());
	}

	/** Goods of automatic stock (0), opened from the goods tab and saved untouched, keep it: not sold out. */
	@Test
	public void editKeepsAutomaticStock() throws Exception {
		ActMain main = MainFgGoodsTest.openTabWithCategory("Soups");
		ActGoods goods = MainFgGoodsTest.openAddGoods(main);
		((WgInput) goods.findViewById(R.id.ga_wi_name)).setText("Broth");
		((EditText) goods.findViewById(R.id.gvp_et_price)).setText("5");
		goods.findViewById(R.id.gvs_cb_stock).performClick();
		((EditText) goods.findViewById(R.id.gvs_et_stock)).setText("0");
		goods.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods added notice", () -> TestEnv.dialog() != null);
		TestEnv.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(0, collection("goods").get(0).getInt("stock"));

		ListViewGoods lv = goodsList(main, 0);
		TestEnv.waitFor("goods listed", () -> lv.getAdapter().getCount() == 1);
		TestEnv.pick(lv, 0);
		ActGoods edit = TestEnv.next(main, ActGoods.class);
		edit.findViewById(R.id.ga_bt_save).performClick();
		TestEnv.waitFor("goods saved notice", () -> TestEnv.dialog() != null);
		assertEquals(0, collection("goods").get(0).getInt("stock"));
	}

	/** Picks a picture from the phone's pictures on the goods screen and keeps it whole when cropping. */
	private static void pickPicture(ActGoods goods) throws Exception {
		java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		java.io.File png = new java.io.File(dir, "goods.png");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
			android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(goods.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
		goods.findViewById(R.id.ga_tv_add_pic_main).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(goods).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(me.nereo.multi_image_selector.MultiImageSelectorActivity.class, pick.intent).setup().get();
		ListView lv = (ListView) find(picker.getWindow().getDecorView(), ListView.class).get(0);
		shadowOf(lv).performItemClick(0);
		shadowOf(goods).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowActivity.IntentForResult crop = shadowOf(goods).getNextStartedActivityForResult();
		android.net.Uri out = crop.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.nio.file.Files.copy(png.toPath(), new java.io.File(out.getPath()).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(goods).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out));
	}

	/** The goods list of the tab's pager: 0 the goods on the shelf, 1 those taken off. */
	private static ListViewGoods goodsList(ActMain main, int which) {
		return (ListViewGoods) find(main.getWindow().getDecorView(), ListViewGoods.class).get(which);
	}

	/** The views of a type under a view, in breadth-first order. */
	private static java.util.List<android.view.View> find(android.view.View root, Class<?> type) {
		java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<android.view.View>();
		q.add(root);
		java.util.List<android.view.View> found = new java.util.ArrayList<android.view.View>();
		while (!q.isEmpty()) {
			android.view.View v = q.poll();
			if (type.isInstance(v)) {
				found.add(v);
			} else if (v instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
					q.add(((android.view.ViewGroup) v).getChildAt(i));
				}
			}
		}
		return found;
	}

	/** A long press on the first goods, then the first choice of its menu (off or on the shelf). */
	private static void longPressFirst(ListView lv) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		AlertDialog d = TestEnv.dialog();
		shadowOf(d).clickOnItem(0);
	}

	static java.util.List<JSONObject> collection(String name) {
		try {
			return StubServer.collection(name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
