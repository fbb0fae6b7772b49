package com.seldevan.common.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open screens. Screens add themselves when created and leave when destroyed;
 * finishAllActivity closes every screen still open (logout, exit).
 */
public final class AppManager {
	private static AppManager _ins;

	private final List<Activity> _stack = new ArrayList<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (_ins == null) {
			_ins = new AppManager();
		}
		return _ins;
	}

	public synchronized void addActivity(Activity activity) {
		if (!_stack.contains(activity)) {
			_stack.add(activity);
		}
	}

	/** Takes the screen off the stack and finishes it if it is not finishing already. */
	public synchronized void finishActivity(Activity activity) {
		if (activity != null && _stack.remove(activity) && !activity.isFinishing()) {
			activity.finish();
		}
	}

	/** Finishes every screen on the stack, newest first, and empties it. */
	public synchronized void finishAllActivity() {
		List<Activity> all = new ArrayList<Activity>(_stack);
		_stack.clear();
		for (int i = all.size() - 1; i >= 0; i--) {
			Activity a = all.get(i);
			if (!a.isFinishing()) {
				a.finish();
			}
		}
	}
}
