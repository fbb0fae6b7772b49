package com.vellerix.mer;

import android.os.Looper;
import android.os.SystemClock;

import java.util.function.BooleanSupplier;

import stub.server.StubServer;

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
		System.setProperty("bbg.mqtt", "tcp://127.0.0.1:1883");
		return port;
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
