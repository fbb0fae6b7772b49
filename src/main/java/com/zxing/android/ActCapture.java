package com.zxing.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zxing.android.camera.CameraManager;
import com.zxing.android.view.ViewfinderView;

import net.duohuo.dhroid.ioc.InjectUtil;

/**
 * Base of the scan screens: the subclass sets its layout (setContentView()), gives the preview
 * and viewfinder views, says which codes it takes (isValid) and handles each one (handleDecode).
 * Preview frames are decoded with zxing while the screen is in front; a code that is not valid
 * is skipped and scanning goes on.
 */
public abstract class ActCapture extends Activity implements CameraManager.PreviewCallback {

	private final MultiFormatReader _reader = new MultiFormatReader();
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _resumed;

	protected abstract void setContentView();

	public abstract ViewfinderView getViewfinderView();

	protected abstract SurfaceView getSurfaceView();

	protected abstract void handleDecode(String barcode);

	protected abstract boolean isValid(String barcode);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		InjectUtil.inject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_resumed = true;
		CameraManager camera = CameraManager.get();
		SurfaceView sv = getSurfaceView();
		camera.openDriver(sv == null ? null : sv.getHolder());
		camera.startPreview();
		camera.requestPreviewFrame(this);
		if (getViewfinderView() != null) {
			getViewfinderView().drawViewfinder();
		}
	}

	@Override
	protected void onPause() {
		_resumed = false;
		CameraManager.get().closeDriver();
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, int width, int height) {
		String text = null;
		try {
			Result rs = _reader.decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
			text = rs.getText();
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			_reader.reset();
		}
		final String code = text;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (code != null && isValid(code)) {
					handleDecode(code);
				}
				if (_resumed && !isFinishing()) {
					CameraManager.get().requestPreviewFrame(ActCapture.this);
				}
			}
		});
	}

	protected boolean isNumeric(String str) {
		for (int i = str.length() - 1; i >= 0; i--) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	protected void log(String s) {
		Log.d(getClass().getSimpleName(), s);
	}
}
