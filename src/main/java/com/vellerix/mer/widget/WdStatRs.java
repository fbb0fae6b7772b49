/*
 * Compound view that shows a count with its unit and a money amount, with optional colors and a
 * shared text size read from the bbg styleable attributes.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

final public class WdStatRs extends LinearLayout {

	private TextView tvCount;
	private TextView tvUnit;
	private TextView tvMoney;

	public WdStatRs(Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.wd_stat_rs, this, true);
		tvCount = (TextView) v.findViewById(R.id.wsr_tv_count);
		tvUnit = (TextView) v.findViewById(R.id.wsr_tv_unit);
		tvMoney = (TextView) v.findViewById(R.id.wsr_tv_money);
		
		//字体颜色或字号
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.bbg);
		// The default 0xFFFFFFFF equals -1 as an int, so a missing attribute skips setTextColor;
		// an attribute set to opaque white is skipped the same way.
		int colorCount = ta.getColor(5, 0xFFFFFFFF);
		if (colorCount != -1) {
			tvCount.setTextColor(colorCount);
			tvUnit.setTextColor(colorCount);
		}
		int colorMoney = ta.getColor(4, 0xFFFFFFFF);
		if (colorMoney != -1) {
			tvMoney.setTextColor(colorMoney);
		}
		// A negative default marks absence; a size that is found is applied in pixels to all three
		// labels.
		float size = ta.getDimension(3, -1);
		if (size > 0) {
			tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tvMoney.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		ta.recycle();
	}

	/**
	 * 设置统计结果
	 * 
	 * @param count
	 *            数目
	 * @param money
	 *            金额
	 */
	public void setText(int count, int money) {
		// The unit label keeps the text it had at construction.
		tvCount.setText(Integer.toString(count));
		tvMoney.setText(MyUtils.getMoneyWithLabel(money));
	}
}
