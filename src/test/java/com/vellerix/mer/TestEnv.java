package com.vellerix.mer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;

import android.inputmethodservice.KeyboardView;
import android.widget.AbsListView;
import android.widget.EditText;

import com.vellerix.mer.activity.LoginActivity;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the backend stand-in in this JVM, with the app pointed at it. */
public final class TestEnv {

	private TestEnv() {
	}

	/** Starts the stand-in afresh from its seed and points the app at it and at the local broker. */
	public static int startServer() throws Exception {
		int port = StubServer.start(0);
		System.setProperty("bbg.ip", "http://127.0.0.1:" + port);
		System.setProperty("bbg.oss", "http://127.0.0.1:" + port + "/f/");
		System.setProperty("bbg.apk", "http://127.0.0.1:" + port + "/");
		System.setProperty("bbg.mqtt", "tcp://127.0.0.1:1883");
		return port;
	}

	/** Starts the stand-in afresh from its seed with these records added (collection: JSON array of records). */
	public static int startServer(String records) throws Exception {
		File dir = Files.createTempDirectory("stub").toFile();
		Files.copy(new File("stubs/server/routes.txt").toPath(), new File(dir, "routes.txt").toPath());
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
		JSONObject add = new JSONObject(records);
		for (java.util.Iterator<String> it = add.keys(); it.hasNext();) {
			String name = it.next();
			JSONArray ja = add.getJSONArray(name), to = seed.optJSONArray(name);
			if (to == null) {
				seed.put(name, to = new JSONArray());
			}
			for (int i = 0; i < ja.length(); i++) {
				to.put(ja.get(i));
			}
		}
		Files.write(new File(dir, "seed.json").toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("bbg.stub.dir", dir.getPath());
		try {
			return startServer();
		} finally {
			System.clearProperty("bbg.stub.dir");
		}
	}

	/** Starts the stand-in, then the seeded owner logs in on the login screen. */
	public static LoginActivity login() throws Exception {
		startServer();
		return logIn();
	}

	/** The seeded owner logs in on the login screen, as a person would; returns it once it has finished. */
	public static LoginActivity logIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.al_et_account)).setText("13800000000");
		((EditText) login.findViewById(R.id.al_et_passwd)).setText("123456");
		login.findViewById(R.id.al_bt_login).performClick();
		waitFor("login", () -> ShopBean.getIns().getId() != 0 && login.isFinishing());
		return login;
	}

	/**
	 * A shop that is no store logs in with one goods (mark 7), and its goods are loaded, as the main
	 * screen's goods tab loads them. No customer display is built into this device.
	 */
	public static void loginWithGoods() throws Exception {
		ShopBean.getIns().loginOut();
		startServer();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		post("goods/add_cata", "name=Noodles&fk=" + sid);
		post("goods/add_goods", "name=Beef noodles&price=1200&status=0&mark=7&cid=" + StubServer.collection("goods.cata").get(0).getLong("id"));
		post("shop/setShop", "id=" + sid + "&mode=0");
		logIn();
		LogicGoods.getIns().initData(RuntimeEnvironment.getApplication(), null);
		waitFor("goods loaded", () -> !LogicGoods.getIns().getCatas().isEmpty());
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
	}

	/** Builds the screen that the given one started last, checking its class. */
	public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> cls) {
		android.content.Intent it = null;
		for (android.content.Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			it = i;
		}
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Opens the main screen that the login screen started, on its "me" tab. */
	public static com.vellerix.mer.activity.ActMain openMe(LoginActivity login) throws Exception {
		com.vellerix.mer.activity.ActMain main = next(login, com.vellerix.mer.activity.ActMain.class);
		main.findViewById(R.id.id_tab_bottom_message).performClick();
		waitFor("me tab", () -> main.findViewById(R.id.mt3_wtb) != null);
		return main;
	}

	/** Taps a row or cell of a list or grid, as a finger does. */
	public static void pick(AbsListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
	}

	/** Taps a key of the on-screen keyboard, as a finger does. */
	public static void press(KeyboardView kv, int code) throws Exception {
		Method m = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
		m.setAccessible(true);
		((KeyboardView.OnKeyboardActionListener) m.invoke(kv)).onKey(code, new int[] { code });
	}

	/** Posts a form to the stand-in, as another user of the backend changes what it holds. */
	public static void post(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bbg.ip") + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	/** The alert dialog on top, as the user sees it (null while none, or a progress dialog, is). */
	public static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	/** The text of a view of a screen or row, found by its id. */
	public static String text(android.view.View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of a view of a screen, found by its id. */
	public static String text(android.app.Activity act, int id) {
		return ((android.widget.TextView) act.findViewById(id)).getText().toString();
	}

	/** What the server holds in a collection. */
	public static List<JSONObject> stored(String collection) throws JSONException {
		return StubServer.collection(collection);
	}

	/** Runs the main looper until the condition holds (the answers of the server arrive there). */
	public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
			SystemClock.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
