package com.seldevan.mer.buy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellerix.mer.TestEnv;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchTest {
	static void post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("bbg.ip") + "/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append('[').append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void openAll() throws Exception {
		TestEnv.startServer();
		long sid = StubServer.collection("shop").get(0).getLong("id");
		post("shop/setShop", "id=" + sid + "&mode=1");
		TestEnv.login();
		String[] names = System.getProperty("acts", "").split(",");
		for (String n : names) {
			try {
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(n);
				Activity a = Robolectric.buildActivity(c, new Intent()).setup().get();
				for (int i = 0; i < 20; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50);}
				StringBuilder sb = new StringBuilder();
				texts(a.getWindow().getDecorView(), sb);
				System.out.println("OPEN " + n + " : " + sb);
			} catch (Throwable t) {
				System.out.println("FAIL " + n + " : " + t);
				t.printStackTrace(System.out);
			}
		}
	}
}
