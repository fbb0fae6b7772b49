/*
 * Checks the server for a newer package of this app and, when there is one, offers it, downloads
 * it and opens the installer. checkNewVersion sends the request. A successful answer whose version
 * is above the configured one leads to showDialogUpdate. Confirming there calls download, and a
 * successful download calls install. A failure shows a toast, but during the check only when
 * showNewest is set.
 */
package com.seldevan.common.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.seldevan.common.R;

import org.json.JSONObject;

import java.io.File;

/**
 * Asks the server for the newest package of this app (GET apk/getNew?term=..&pre=.., answer data
 * {version, file, descr}); when it is newer than the installed one, offers it, fetches
 * getApkServer() + file and hands it to the installer.
 */
public final class UpdateManager {

	private final Context _context;

	public UpdateManager(Context context) {
		_context = context;
	}

	/** showNewest: also say so when the installed version is the newest. */
	public void checkNewVersion(final boolean showNewest) {
		final BbgConfigCommon config = BbgConfigCommon.getIns();
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("apk/getNew?term=").append(config.getTerm()).append("&pre=")
						.append(config.getApkPre());
			}

			@Override
			public void response(JSONObject jo) {
				// A null answer means no network. Otherwise the server's msg is shown. Both stay
				// silent unless showNewest is set, so a background check shows nothing.
				if (!NetBbg.isSuc(jo)) {
					if (showNewest) {
						Toast.makeText(_context, jo == null ? _context.getString(R.string.t_no_net)
								: BbgJSONUtil.getString(jo, "msg", ""), Toast.LENGTH_SHORT).show();
					}
					return;
				}
				final JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
				final String file = BbgJSONUtil.getString(data, "file");
				// A missing file, or a missing version (read as 0), counts as nothing newer. With
				// installed version 11, a server version of 12 offers the update, while 11 does
				// not.
				if (file != null && BbgJSONUtil.getInt(data, "version", 0) > config.getVersion()) {
					showDialogUpdate(file, BbgJSONUtil.getString(data, "descr", ""));
				} else if (showNewest) {
					Toast.makeText(_context, R.string.util_t_newest, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void showDialogUpdate(final String file, String descr) {
		new AlertDialog.Builder(_context).setTitle(R.string.update).setMessage(descr)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(file);
					}
				}).show();
	}

	private void download(final String file) {
		// Only the last part of file names the local copy: "pkg/app.apk" is saved as app.apk under
		// the "apk" folder. The full file path is appended to the server address.
		final File apk = new File(MyUtils.getExternalFilesDir(_context, new String[] { "apk" }),
				new File(file).getName());
		Toast.makeText(_context, R.string.util_t_downloading, Toast.LENGTH_SHORT).show();
		NetBbg.fetchUi(BbgConfigCommon.getIns().getApkServer() + file, apk.getAbsolutePath(), new NetBbg.GetPicBbg() {
			@Override
			public StringBuilder dirAndName() {
				return new StringBuilder(file);
			}

			@Override
			protected String pathLoc() {
				return apk.getAbsolutePath();
			}

			@Override
			public void response(boolean isSuc) {
				if (isSuc) {
					install(apk);
				} else {
					Toast.makeText(_context, R.string.t_no_net, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void install(File apk) {
		final Intent it = new Intent(Intent.ACTION_VIEW);
		final Uri uri = Build.VERSION.SDK_INT >= 24
				? FileProvider.getUriForFile(_context, BbgConfigCommon.getIns().getFileProvider(), apk)
				: Uri.fromFile(apk);
		it.setDataAndType(uri, "application/vnd.android.package-archive");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			_context.startActivity(it);
		} catch (ActivityNotFoundException e) {
			// When no app handles package files, the failure is only logged.
			Log.w("UpdateManager", "no installer", e);
		}
	}
}
