package com.seldevan.mer.buy.goods;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches the visible height of a window's decor view and reports when the system soft keyboard
 * opens or closes. A shrink of more than 200 px counts as the keyboard showing, a growth of more
 * than 200 px as it hiding.
 */
public final class SoftKeyBoardListener {

	public interface OnSoftKeyBoardChangeListener {
		void keyBoardShow();

		void keyBoardHide();
	}

	private final View _rootView;
	private int _heightVisible;
	private OnSoftKeyBoardChangeListener _listener;

	private SoftKeyBoardListener(Window window) {
		_rootView = window.getDecorView();
		_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				_rootView.getWindowVisibleDisplayFrame(r);
				int height = r.height();
				if (_heightVisible == 0) {
					_heightVisible = height;
				} else if (_heightVisible - height > 200) {
					_heightVisible = height;
					if (_listener != null) {
						_listener.keyBoardShow();
					}
				} else if (height - _heightVisible > 200) {
					_heightVisible = height;
					if (_listener != null) {
						_listener.keyBoardHide();
					}
				}
			}
		});
	}

	public static void setListener(Window window, OnSoftKeyBoardChangeListener listener) {
		new SoftKeyBoardListener(window)._listener = listener;
	}
}
