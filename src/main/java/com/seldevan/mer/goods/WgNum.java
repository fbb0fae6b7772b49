/*
 * Holds a minimum and a maximum number field that share one unit label, mapping between Integer
 * values and text where null stands for an empty field.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

public final class WgNum extends LinearLayout {
	
	private EditText mEdtMin;
	private EditText mEdtMax;
	
	private TextView mTvUnitMax;
	private TextView mTvUnitMin;
	
	public WgNum(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View v = LayoutInflater.from(context).inflate(R.layout.goods_v_num, this, true);
		
		mEdtMin = (EditText) v.findViewById(R.id.gvn_et_min);
		mEdtMax = (EditText) v.findViewById(R.id.gvn_et_max);
		
		mTvUnitMin = (TextView) v.findViewById(R.id.gvn_tv_min_unit);
		mTvUnitMax = (TextView) v.findViewById(R.id.gvn_tv_max_unit);
	}
	
	/**
	 * 设置单位
	 * @param text
	 */
	public void setUnit(CharSequence text) {
		// Both unit labels always show the same text.
		mTvUnitMax.setText(text);
		mTvUnitMin.setText(text);
	}
	
	/**
	 * 设置最小数量
	 * @param numMin
	 */
	public void setNumMin(Integer numMin) {
		// A null minimum clears the field, and getNumMin turns an empty field back into null.
		mEdtMin.setText(numMin == null ? "" : numMin.toString());
	}
	
	/**
	 * 设置最大数量
	 * @param numMax
	 */
	public void setNumMax(Integer numMax) {
		mEdtMax.setText(numMax == null ? "" : numMax.toString());
	}

	/**
	 * 获取最小数量
	 */
	public Integer getNumMin() {
		Editable cont = mEdtMin.getText();
		// Integer.valueOf throws NumberFormatException for text that is not a whole int, such as a
		// lone "-" or a value too large for an int.
		return cont.length() < 1 ? null : Integer.valueOf(cont.toString());
	}
	
	/**
	 * 获取最大数量
	 */
	public Integer getNumMax() {
		Editable cont = mEdtMax.getText();
		return cont.length() < 1 ? null : Integer.valueOf(cont.toString());
	}
}
