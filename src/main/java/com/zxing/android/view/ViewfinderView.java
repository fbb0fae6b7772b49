package com.zxing.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Over the camera preview: darkens all but the scan square (70% of the width, centred, as the
 * scan screens lay out their bands) and outlines it.
 */
public final class ViewfinderView extends View {

	private final Paint _paint = new Paint();
	private final Rect _frame = new Rect();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	public Rect getFramingRect() {
		int w = getWidth(), h = getHeight();
		int side = (int) (w * 0.7f);
		_frame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
		return _frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect f = getFramingRect();
		int w = getWidth(), h = getHeight();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(0x60000000);
		canvas.drawRect(0, 0, w, f.top, _paint);
		canvas.drawRect(0, f.top, f.left, f.bottom, _paint);
		canvas.drawRect(f.right, f.top, w, f.bottom, _paint);
		canvas.drawRect(0, f.bottom, w, h, _paint);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(4);
		_paint.setColor(0xFF00C853);
		canvas.drawRect(f, _paint);
	}
}
