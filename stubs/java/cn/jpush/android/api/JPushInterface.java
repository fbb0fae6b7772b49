// Stand-in for the JPush push service client (cn.jpush.android.api.JPushInterface): a plain stand-in, no push server is reached.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the state the app sets (started, stopped, alias and tags) and answers setAliasAndTags
 * with code 0 on the UI thread, as a push service does once the device is registered.
 */
public final class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static boolean debugMode;
	private static boolean stopped;
	private static String alias;
	private static Set<String> tags = Collections.emptySet();

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		stopped = false;
		log("init");
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void stopPush(Context context) {
		stopped = true;
		log("stopPush");
	}

	public static void resumePush(Context context) {
		stopped = false;
		log("resumePush");
	}

	/** A null alias or tags leaves that one as it was. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = new LinkedHashSet<String>(tags);
		}
		log("alias = " + JPushInterface.alias + ", tags = " + JPushInterface.tags);
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, tags);
				}
			});
		}
	}

	private static void log(String msg) {
		if (debugMode) {
			Log.d(TAG, msg + (stopped ? " (stopped)" : ""));
		}
	}
}
