/*
 * Wraps a single multi-line text field for the goods description.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellerix.mer.R;

/**
 * 商品详情
 */
public final class WgDetail extends LinearLayout {

	private EditText _et;

	public WgDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_et = (EditText) LayoutInflater.from(context).inflate(R.layout.goods_v_descr, this, true)
			.findViewById(R.id.gvd_et);
	}
	
	/**
	 * 设置文本
	 */
	public void setText(CharSequence text) {
		_et.setText(text);
	}
	
	/**
	 * 获取文本，为空时返回 null
	 */
	public String getText() {
		// Surrounding whitespace is trimmed, so a field holding only spaces gives null rather than
		// an empty string.
		String descr = _et.getText().toString().trim();
		if (descr.length() <= 0)
			descr = null;
		return descr;
	}
}
