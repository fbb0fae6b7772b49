/*
 * Runs the app by hand rather than as a test: main starts the stub server on a free port, points
 * the app's system properties at it, runs the one Robolectric test in this class through
 * JUnitCore, stops the server and exits with 0 on success or 1 on failure. The test launches
 * whatever activity the manifest names as launcher, prints the visible texts of its view tree
 * depth first, and saves the drawn screen as a PNG.
 */
package com.vellerix.mer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: boots the app from its manifest under Robolectric (the application, then the
 * launcher activity), with the backend stand-in running in this JVM and the MQTT broker on
 * 127.0.0.1:1883, prints the texts on screen and writes a screenshot to target/start.png.
 * Not a test of the suite: run it with `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) throws Exception {
		// Port 0 lets the server take any free port; the returned port builds every address below.
		int port = StubServer.start(0);
		System.setProperty("bbg.ip", "http://127.0.0.1:" + port);
		System.setProperty("bbg.oss", "http://127.0.0.1:" + port + "/f/");
		System.setProperty("bbg.apk", "http://127.0.0.1:" + port + "/");
		// A bbg.mqtt given on the command line is kept; otherwise the local broker is used.
		System.setProperty("bbg.mqtt", System.getProperty("bbg.mqtt", "tcp://127.0.0.1:1883"));
		// The properties are set first, since the app reads them once the runner has built the
		// Android environment.
		Result r = JUnitCore.runClasses(Start.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		StubServer.stop();
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws if the launcher class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(cls, launch).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = act.getWindow().getDecorView();
		System.out.println("Screen: " + cls.getName());
		print(root);
		// createBitmap rejects a zero width or height, which a view that was never laid out
		// reports, so each side is at least 1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect here.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// A view that is not visible is skipped along with all its children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// Empty text falls back to the hint in brackets, so an empty field with hint "Name"
			// prints "[Name]"; no text and no hint gives an empty string, which is not printed.
			String s = tv.getText().length() > 0 ? tv.getText().toString() : String.valueOf(tv.getHint() == null ? "" : "[" + tv.getHint() + "]");
			if (!s.isEmpty()) System.out.println("  " + v.getClass().getSimpleName() + ": " + s);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
