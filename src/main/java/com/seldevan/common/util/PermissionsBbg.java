package com.seldevan.common.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime permissions. hasPerm tells whether the app holds a permission and, when not, asks for it;
 * the screen hands the answer on (onRequestPermissionsResult), and the watchers waiting for that
 * permission hear it: granted() when it was given, else the text of refused() is shown.
 */
public final class PermissionsBbg {

	public interface WatcherPermission {
		/** String resource telling why the permission is needed. */
		int refused();

		void granted();
	}

	private static final int RQ_CODE = 0x7b6;

	private static final Map<String, List<WatcherPermission>> WATCHERS = new HashMap<String, List<WatcherPermission>>();

	private PermissionsBbg() {
	}

	public static void addWatcherPermission(String permission, WatcherPermission watcher) {
		synchronized (WATCHERS) {
			List<WatcherPermission> list = WATCHERS.get(permission);
			if (list == null) {
				list = new ArrayList<WatcherPermission>();
				WATCHERS.put(permission, list);
			}
			if (!list.contains(watcher)) {
				list.add(watcher);
			}
		}
	}

	/** True when the app holds the permission; else asks for it and returns false. */
	public static boolean hasPerm(Activity act, String permission) {
		return hasPerm(act, new String[] { permission });
	}

	/** True when the app holds all the permissions; else asks for those missing and returns false. */
	public static boolean hasPerm(Activity act, String[] permissions) {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		final List<String> missing = new ArrayList<String>(permissions.length);
		for (String p : permissions) {
			if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		act.requestPermissions(missing.toArray(new String[missing.size()]), RQ_CODE);
		return false;
	}

	/** Hands the screen's answer to the watchers of each permission, who are then forgotten. */
	public static void onRequestPermissionsResult(Activity act, String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			final List<WatcherPermission> list;
			synchronized (WATCHERS) {
				list = WATCHERS.remove(permissions[i]);
			}
			if (list == null) {
				continue;
			}
			for (WatcherPermission w : list) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					w.granted();
				} else {
					Toast.makeText(act, w.refused(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
