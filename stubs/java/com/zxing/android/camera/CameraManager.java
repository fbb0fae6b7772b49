package com.zxing.android.camera;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

/**
 * Stand-in for the device camera used by the scan screens (com.zxing.android.ActCapture).
 * There is no camera here: frames come from whoever has them (the host or a test) through
 * feedFrame/feedBitmap, and each goes to the one callback that requested the next preview
 * frame, as a camera preview does. The decoding of the frames is zxing's own.
 */
public final class CameraManager {

	public interface PreviewCallback {
		/** data: luminance plane first (NV21 / Y800), width x height bytes */
		void onPreviewFrame(byte[] data, int width, int height);
	}

	private static final CameraManager INS = new CameraManager();

	private SurfaceHolder _holder;
	private boolean _open, _previewing;
	private PreviewCallback _callback;

	public static CameraManager get() {
		return INS;
	}

	public synchronized void openDriver(SurfaceHolder holder) {
		_holder = holder;
		_open = true;
	}

	public synchronized boolean isOpen() {
		return _open;
	}

	public synchronized void startPreview() {
		if (_open) {
			_previewing = true;
		}
	}

	public synchronized void stopPreview() {
		_previewing = false;
		_callback = null;
	}

	public synchronized void closeDriver() {
		stopPreview();
		_open = false;
		_holder = null;
	}

	/** The next frame (one only) goes to callback. */
	public synchronized void requestPreviewFrame(PreviewCallback callback) {
		if (_previewing) {
			_callback = callback;
		}
	}

	/** Hands one frame to the waiting callback; false when no preview is asking for one. */
	public boolean feedFrame(byte[] data, int width, int height) {
		PreviewCallback cb;
		synchronized (this) {
			cb = _previewing ? _callback : null;
			_callback = null;
		}
		if (cb == null) {
			return false;
		}
		cb.onPreviewFrame(data, width, height);
		return true;
	}

	/** A picture in front of the lens: its grey levels as one frame. */
	public boolean feedBitmap(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		byte[] y = new byte[w * h];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			y[i] = (byte) ((((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000);
		}
		return feedFrame(y, w, h);
	}
}
