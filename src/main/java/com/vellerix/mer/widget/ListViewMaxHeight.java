/*
 * Caps a list view at a height read from its XML attributes, so the list wraps its content up to
 * that limit and no further.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.vellerix.mer.R;

/**
 * @see android.widget.ListView
 */
public final class ListViewMaxHeight extends ListView {
	private float maxHeight = 10000000;

	public ListViewMaxHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 获得所有相关属性
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bbg);
		maxHeight = a.getDimension(6, maxHeight);
        // 在使用完TypedArray后需要随即调用此方法
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 读取控件中已经声明的高度
		int tmpHeight = MeasureSpec.getSize(heightMeasureSpec);
		// 在声明高度的前提下仍然无法超过最大高度，则使用声明的高度
		if (tmpHeight <= maxHeight) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// When the offered height exceeds the cap, measures with AT_MOST and the cap instead;
			// for example, 1200 offered with a cap of 600 lets the list be at most 600.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Float.valueOf(maxHeight).intValue(), MeasureSpec.AT_MOST));
		}
	}
}
