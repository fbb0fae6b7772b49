package com.seldevan.common.util;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application: ties the app's BbgConfigCommon to it at start (preferences and account
 * database), and is the context the base library reads resources with. As the uncaught-exception
 * handler that the app may set, it logs the error and hands it on to the handler that stood
 * before.
 */
public abstract class BbgApplication extends Application implements Thread.UncaughtExceptionHandler {

	private static BbgApplication ins;

	private Thread.UncaughtExceptionHandler handlerBefore;

	public static BbgApplication getIns() {
		return ins;
	}

	protected abstract BbgConfigCommon getBbgConfig();

	@Override
	public void onCreate() {
		super.onCreate();
		ins = this;
		final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		if (h != this) {
			handlerBefore = h;
		}
		getBbgConfig().init(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.e(getClass().getSimpleName(), "uncaught in " + t.getName(), e);
		if (handlerBefore != null) {
			handlerBefore.uncaughtException(t, e);
		}
	}
}
