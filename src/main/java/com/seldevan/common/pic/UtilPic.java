package com.seldevan.common.pic;

import android.content.Context;
import android.util.Log;

import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pictures of the file server kept on the device: each one lies under the app's external files,
 * in the same folders (e.g. "ce") and under the same name as on the server.
 */
public final class UtilPic {
	private static final String TAG = "UtilPic";

	private UtilPic() {
	}

	public interface OnPicLoaded {
		/** path is the local file of the picture, or null when it could not be had. */
		void loaded(String path);
	}

	/** The local file of the picture named name in the folders dirs. */
	public static File getFile(Context context, String[] dirs, String name) {
		return new File(MyUtils.getExternalFilesDir(context, dirs), name);
	}

	/** Hands on the local copy of a picture, fetching it from the file server when there is none. */
	public static void loadPic(Context context, final String[] dirs, final String name, final OnPicLoaded onLoaded) {
		final File f = getFile(context, dirs, name);
		if (f.exists() && f.length() > 0) {
			onLoaded.loaded(f.getAbsolutePath());
			return;
		}
		NetBbg.getPicBbgUi(new NetBbg.GetPicBbg() {
			@Override
			public StringBuilder dirAndName() {
				StringBuilder sb = new StringBuilder();
				for (String d : dirs) {
					sb.append(d).append('/');
				}
				return sb.append(name);
			}

			@Override
			protected String pathLoc() {
				return f.getAbsolutePath();
			}

			@Override
			public void response(boolean isSuc) {
				onLoaded.loaded(isSuc ? f.getAbsolutePath() : null);
			}
		});
	}

	/**
	 * After an upload: copies each local picture (a path on the device) into the public folders dirs
	 * under the name the server gave it, so it shows without being fetched again. The two arrays
	 * pair up by index; extra entries of either are left.
	 */
	public static void copyFilePub(String[] pathsLocal, String[] dirs, String[] names) {
		Context context = com.seldevan.common.util.BbgApplication.getIns();
		int len = Math.min(pathsLocal.length, names.length);
		for (int i = 0; i < len; i++) {
			copy(new File(pathsLocal[i]), getFile(context, dirs, names[i].trim()));
		}
	}

	static boolean copy(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File dir = to.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			Log.w(TAG, "copy " + from + " -> " + to, e);
			if (out != null) to.delete();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				Log.w(TAG, "close", e);
			}
		}
	}
}
