/*
 * A row with a label and an EditText, configured from R.styleable.WgInput attributes or from
 * setters. The attributes set the label text, hint, input type and the widths of both views.
 * getText returns the trimmed input, or null when it is blank.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

public final class WgInput extends LinearLayout {

	private TextView _tv;
	private EditText _et;

	private void inflateView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.goods_wg_input,
				this, true);
		_tv = (TextView) v.findViewById(R.id.gwi_tv);
		_et = (EditText) v.findViewById(R.id.gwi_et);
	}

	public WgInput(Context context) {
		super(context);
		inflateView(context);
	}

	public WgInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView(context);

		// Indices are positions in the R.styleable.WgInput array: 0 is the label text, 1 the hint,
		// 2 the input type, 3 the label width and 5 the field width. Index 4 is never read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WgInput);

		String textResId = a.getString(0);
		if (null != textResId) {
			_tv.setText(textResId);
		}

		// A dimension resource id, converted to pixels below; -1 means the attribute is absent.
		int etWidith = a.getResourceId(5, -1);
		if (etWidith > -1) {
			_et.setWidth(context.getResources().getDimensionPixelSize(
					etWidith));
		}

		int tvWidith = a.getResourceId(3, -1);
		if (tvWidith > -1) {
			_tv.setWidth(context.getResources().getDimensionPixelSize(
					tvWidith));
		}

		String hintResId = a.getString(1);
		if (null != hintResId) {
			_et.setHint(hintResId);
		}

		int inputType = a.getInt(2, -1);
		if (inputType > -1) {
			_et.setInputType(inputType);
		}

		// The TypedArray is released once all values are read.
		a.recycle();
	}

	public void setTitle(int resid) {
		_tv.setText(resid);
	}

	public void setText(CharSequence text) {
		// A null text is ignored, so null cannot clear the field.
		if (null != text) {
			_et.setText(text);
		}
	}

	public String getText() {
		String cont = _et.getText().toString().trim();
		// Whitespace-only input such as "  " returns null rather than "".
		return cont.length() > 0 ? cont : null;
	}

	public void setInputType(int inputType) {
		_et.setInputType(inputType);
	}

	public void setUneditable() {
		// Without focus the keyboard never opens, and without a background the field reads as
		// plain text. setText still works.
		_et.setFocusable(false);
		_et.setBackgroundDrawable(null);
	}

	/**
	 * Forwards the listener to the inner EditText, so focus events come from the field rather than
	 * the row.
	 */
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		_et.setOnFocusChangeListener(l);
	}
}
