package com.seldevan.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NetBbg against a small HTTP server in the test: the posted map arrives as JSON, the answer
 * reaches the caller on the UI thread, and success is rs 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetBbgTest {

	private HttpServer server;
	private String base;
	private final AtomicReference<String> posted = new AtomicReference<String>();

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Echoes the posted name back as data when it is given, else fails with a code and msg.
		server.createContext("/shop/login", exchange -> {
			final String body = read(exchange.getRequestBody());
			posted.set(body);
			final JSONObject rq;
			final JSONObject rs = new JSONObject();
			try {
				rq = new JSONObject(body);
				if (rq.has("name")) {
					rs.put("rs", 1).put("data", rq.getString("name"));
				} else {
					rs.put("rs", 0).put("code", 23).put("msg", "no name");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			final byte[] out = rs.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void postBbgUi_sendsMapAsJson_andAnswersOnUiThread() throws Exception {
		final AtomicReference<JSONObject> got = new AtomicReference<JSONObject>();
		final AtomicReference<Thread> thread = new AtomicReference<Thread>();
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return base + "shop/login";
			}

			@Override
			public Map<String, Object> request() {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", "Ann");
				map.put("sid", 7L);
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				thread.set(Thread.currentThread());
				got.set(jo);
			}
		});
		waitOnMain(got);
		assertSame(Looper.getMainLooper().getThread(), thread.get());
		assertTrue(NetBbg.isSuc(got.get()));
		assertEquals("Ann", BbgJSONUtil.getString(got.get(), "data"));
		final JSONObject sent = new JSONObject(posted.get());
		assertEquals(7L, sent.getLong("sid"));
	}

	@Test
	public void handlerCall_carriesStatusAndFailure() throws Exception {
		final AtomicReference<Message> got = new AtomicReference<Message>();
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.set(Message.obtain(msg));
			}
		};
		NetBbg.postBbgUi(base + "shop/login", new HashMap<String, Object>(), handler);
		waitOnMain(got);
		assertTrue(NetBbg.isCode200(got.get()));
		assertFalse(NetBbg.isSuc(got.get()));
		assertEquals(23, BbgJSONUtil.getInt((JSONObject) got.get().obj, "code", 0));

		// A server that is not there: no answer object and the no-network code.
		got.set(null);
		final int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		NetBbg.getBbgUi(new StringBuilder("http://127.0.0.1:" + port + "/x"), handler);
		waitOnMain(got);
		assertEquals(NetBbg.CODE_NO_NET, got.get().what);
		assertNull(got.get().obj);
		assertFalse(NetBbg.isSuc(got.get()));
	}

	private static <T> void waitOnMain(AtomicReference<T> ref) throws InterruptedException {
		for (int i = 0; i < 200 && ref.get() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no answer", ref.get());
	}

	private static String read(InputStream in) throws java.io.IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
