// Stand-in for the dhroid library's HTTP client (net.duohuo.dhroid.net.DhNet), written from its callers; real HTTP over okhttp.
package net.duohuo.dhroid.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.IocContainer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * One request to the URL the caller gives, with its map of parameters. doGet sends them in the
 * query string, doPost as a form (application/x-www-form-urlencoded), uploadFileList as
 * multipart/form-data with each added file in a part named "file". The parameters are read when
 * the request starts, so the caller may reuse its map. The reply goes to the {@link NetTask} as
 * that class describes; the InDialog forms show the bound {@link IDialog}'s progress dialog on an
 * activity until the reply is in.
 */
public class DhNet {
	private static final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(60, TimeUnit.SECONDS).build();
	private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "DhNet");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private String url;
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private final List<File> files = new ArrayList<File>();

	public DhNet() {
	}

	public DhNet(String url, Map<String, Object> params) {
		this.url = url;
		if (params != null) {
			this.params.putAll(params);
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** Replaces the parameters. */
	public void setParams(Map<String, Object> params) {
		this.params.clear();
		if (params != null) {
			this.params.putAll(params);
		}
	}

	/** Drops the parameters and the files. */
	public void clear() {
		params.clear();
		files.clear();
	}

	public void addFileListFile(File file) {
		files.add(file);
	}

	public void clearFileListFile() {
		files.clear();
	}

	public void doGet(NetTask task) {
		execute(buildGet(), task, null, null);
	}

	public void doPost(NetTask task) {
		execute(buildPost(), task, null, null);
	}

	/** With inDialog, as doGetInDialog. */
	public void doGet(boolean inDialog, NetTask task) {
		doGet(inDialog, null, task);
	}

	/** With inDialog, as doGetInDialog with the dialog saying msg. */
	public void doGet(boolean inDialog, String msg, NetTask task) {
		execute(buildGet(), task, inDialog ? showDialog(task, msg) : null, null);
	}

	public void doGetInDialog(NetTask task) {
		execute(buildGet(), task, showDialog(task, null), null);
	}

	public void doPostInDialog(NetTask task) {
		doPostInDialog(null, task);
	}

	/** The dialog says msg. */
	public void doPostInDialog(String msg, NetTask task) {
		execute(buildPost(), task, showDialog(task, msg), null);
	}

	/** Posts the added files with the parameters; the reply's bundle holds uploading, length, total. */
	public void uploadFileList(NetTask task) {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() != null) {
				body.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		long total = 0;
		for (File file : files) {
			total += file.length();
			body.addFormDataPart("file", file.getName(), RequestBody.create(mediaType(file), file));
		}
		execute(new Request.Builder().url(url).post(body.build()).build(), task, null, total);
	}

	private static MediaType mediaType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".png")) {
			return MediaType.parse("image/png");
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return MediaType.parse("image/jpeg");
		}
		return MediaType.parse("application/octet-stream");
	}

	private Request buildGet() {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() != null) {
				sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
				sep = '&';
			}
		}
		return new Request.Builder().url(sb.toString()).get().build();
	}

	private Request buildPost() {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() != null) {
				form.add(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return new Request.Builder().url(url).post(form.build()).build();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Dialog showDialog(NetTask task, String msg) {
		Context context = task.context;
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return null;
		}
		IDialog dialog = IocContainer.getShare().get(IDialog.class);
		return dialog == null ? null : dialog.showProgressDialog(context, msg);
	}

	private static void execute(final Request request, final NetTask task, final Dialog dialog, final Long uploadTotal) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Response response;
				int what;
				try {
					okhttp3.Response reply = client.newCall(request).execute();
					try {
						ResponseBody body = reply.body();
						response = new Response(body == null ? null : body.string());
						what = reply.isSuccessful() ? 0 : NetTask.TRANSFER_ERROR;
					} finally {
						reply.close();
					}
				} catch (IOException e) {
					response = new Response(null);
					what = NetTask.TRANSFER_ERROR;
				}
				if (uploadTotal != null) {
					response.addBundle("uploading", false);
					response.addBundle("total", uploadTotal);
					response.addBundle("length", what == 0 ? uploadTotal : 0L);
				}
				if (what == 0) {
					task.doInBackground(response);
				}
				final Response result = response;
				final int transfer = what;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						task.transfer(result, transfer);
					}
				});
			}
		});
	}
}
