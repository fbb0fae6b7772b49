/*
 * Reuses the shared list layout with the grid hidden, and shows the app's name above the installed
 * version name.
 */
package com.seldevan.common.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.widget.WdTopBar;

/** About us: the app's name and the version installed. */
public final class ActUs extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_act_lv);
		((WdTopBar) findViewById(R.id.cal_wtb)).setText(R.string.title_us);
		findViewById(R.id.cal_gv).setVisibility(View.GONE);
		String version;
		try {
			// versionName from the package manager.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unfound package shows an empty version.
			version = "";
		}
		((TextView) findViewById(R.id.cal_tv)).setText(new StringBuilder(getString(BbgConfigCommon.getIns().getAppName()))
				.append('\n').append(getString(R.string.us_version, version)));
	}
}
