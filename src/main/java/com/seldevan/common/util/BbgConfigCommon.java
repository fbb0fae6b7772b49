package com.seldevan.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.seldevan.common.course.BeanCourse;

/**
 * What the base library needs to know of the app and its build: names, the server's addresses,
 * the database, the preferences, the main data object and the login screen. The app has one
 * instance (the first made), which {@link #getIns()} returns; BbgApplication ties it to the
 * application at start.
 */
public abstract class BbgConfigCommon {

	private static BbgConfigCommon ins;

	private Application application;
	private SharedPrefBase sharedPref;
	private DBAccountBase dbAccount;

	protected BbgConfigCommon() {
		if (ins == null) {
			ins = this;
		}
	}

	public static BbgConfigCommon getIns() {
		return ins;
	}

	/** Opens the preferences and the account database for the application. */
	final void init(Application application) {
		this.application = application;
		sharedPref = initSharedPref(application);
		dbAccount = initDBAccount(application);
	}

	final Application getApplication() {
		return application;
	}

	// ------------------------------------------------------------------ the build

	/** When the rules that the user agreed to took effect (ms). */
	public abstract long ruleEffectiveDate();

	public abstract boolean isProd();

	/** The server's address, e.g. "https://host" (no closing slash). */
	public abstract String getIp();

	/** The address of the pages that customers open. */
	public abstract String getDomainName();

	/** The file server's address, closing with a slash. */
	public abstract String getUrlOss();

	/** Where the installable packages lie, closing with a slash. */
	public abstract String getApkServer();

	/** The name part of this build's packages ("official", "test"). */
	public abstract String getApkPre();

	/** String resource of the server's name. */
	public abstract int getServerName();

	/** Tells the servers' rows apart in the local tables. */
	public abstract short getHostId();

	// ------------------------------------------------------------------ the app

	/** String resource of the app's name. */
	public abstract int getAppName();

	public abstract String getAppNameEn();

	/** The kind of terminal this app is, sent with orders. */
	public abstract byte getTerm();

	/** Authority of the app's FileProvider. */
	public abstract String getFileProvider();

	public abstract Class<?> getActLogin();

	public abstract MainDOBase getMainDO();

	/** The address of a help video or article of the course tag. */
	public abstract String getVideoUrl(int tag);

	/** The help videos and articles that the course list shows. */
	public abstract BeanCourse[] getCourse();

	protected abstract SQLiteOpenHelper getDbHelper(Context context, String dbName);

	protected abstract SharedPrefBase initSharedPref(Application application);

	protected abstract DBAccountBase initDBAccount(Application application);

	// ------------------------------------------------------------------ common

	/** The installed version code, 0 when unknown. */
	public final int getVersion() {
		if (application == null) {
			return 0;
		}
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** The account last logged in, or null. */
	public final String getAccount() {
		return sharedPref == null ? null : sharedPref.getAccount();
	}

	public final SharedPrefBase getSharedPref() {
		return sharedPref;
	}

	public final DBAccountBase getDBAccount() {
		return dbAccount;
	}

	/** Opens the course's video or article in a viewer. */
	public final void openVideo(Context context, int tag) {
		final Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(getVideoUrl(tag)));
		if (!(context instanceof Activity)) {
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			Log.w("BbgConfigCommon", "no viewer", e);
		}
	}

	/**
	 * Logs the account out: its logout watchers run and its data is dropped. Its password stays
	 * stored, for switching back to it, but the app does not log it in by itself again.
	 */
	public void loginOut(Activity activity) {
		if (sharedPref != null) {
			sharedPref.saveLoggedOut();
		}
		getMainDO().loginOut();
	}
}
