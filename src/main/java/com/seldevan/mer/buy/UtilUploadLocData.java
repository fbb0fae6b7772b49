/*
 * Keeps a set of upload requests that other code registers. upload runs every queued request at
 * most once per 6000 ms, and only when AppContext reports production. needUpload reports whether
 * any request still has data to send.
 */
package com.seldevan.mer.buy;

import com.vellerix.mer.app.AppContext;

import java.util.HashSet;
import java.util.Set;

public final class UtilUploadLocData {

	private static UtilUploadLocData ins;
	/**
	 * A HashSet, so adding an equal request twice keeps one entry.
	 */
	private Set<UploadRequest> _setQueue = new HashSet<UploadRequest>();

	private UtilUploadLocData() {
	}

	private static long timeUpload;

	public static boolean upload() {
		// Before anything is queued, ins is null and nothing runs. Example: a call at 10000 ms
		// after one at 5000 ms is refused, while a call at 11001 ms runs; the time is stored
		// before the requests run.
		if (ins != null && AppContext.utils.isProd() && System.currentTimeMillis() - timeUpload > 6000) {
			timeUpload = System.currentTimeMillis();
			for (UploadRequest uploadRequest : ins._setQueue) {
				uploadRequest.upload();
			}
			return true;
		}
		return false;
	}

	static boolean needUpload() {
		if (ins != null) {
			for (UploadRequest uploadRequest : ins._setQueue) {
				if (uploadRequest.needUpload())
					return true;
			}
		}
		return false;
	}

	public static void addToUploadQueue(UploadRequest uploadRequest) {
		if (ins == null)
			ins = new UtilUploadLocData();
		ins._setQueue.add(uploadRequest);
	}

	public static interface UploadRequest {
		/**
		 * 触发网络请求数据上传
		 */
		void upload();

		boolean needUpload();
	}
}
