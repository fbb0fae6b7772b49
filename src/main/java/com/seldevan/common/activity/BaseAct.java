package com.seldevan.common.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.duohuo.dhroid.ioc.InjectUtil;

/**
 * Base of the app's screens. Each screen is kept in AppManager's stack while it lives, so a
 * logout or exit can close all of them. The @InjectView fields of a subclass are bound, with
 * their click callbacks, as soon as its content view is set.
 */
public abstract class BaseAct extends Activity {
	/** This screen, as the context its helpers and dialogs take. */
	protected final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		InjectUtil.inject(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		InjectUtil.inject(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	/** Shows a short toast with the given text resource. */
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/** Writes a debug line tagged with the screen's class name. */
	protected void log(String msg) {
		Log.d(getClass().getSimpleName(), String.valueOf(msg));
	}
}
