/*
 * Widget that picks the statistics type: 1 when the "got goods" radio button is checked, 0
 * otherwise. The choice lives in a static flag, so every instance in the process shares it. A
 * newly inflated widget restores it, and each change of the button updates the flag and then
 * informs the listener.
 */
package com.seldevan.supply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.seldevan.cons.RqStatType;
import com.vellerix.mer.R;

public final class WdSupplyStatType extends LinearLayout implements RqStatType {
	
	public static interface OnStatTypeChangedListener {
		void onStatTypeChanged(byte statType);
	}
	
	/**
	 * Static, so the selection is shared across instances rather than held by each one.
	 */
	private static boolean _isGotGoods;
	
	private RadioButton _rbGotGoods;
	
	public WdSupplyStatType(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.supply_wd_stat_type, this, true);
		_rbGotGoods = (RadioButton)findViewById(R.id.swst_rb_finish);
		// Restores the shared selection, so a newly created widget shows the last choice.
		if (_isGotGoods) _rbGotGoods.setChecked(true);
	}
	
	public void setOnStatTypeChangedListener(final OnStatTypeChangedListener listener) {
		// Only the "got goods" button is watched, so the listener fires both when it is checked
		// and when it is unchecked. A second call replaces the earlier listener.
		_rbGotGoods.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is updated before the callback, so getStatType already returns the new
				// value.
				_isGotGoods = isChecked;
				listener.onStatTypeChanged(getStatType());
			}
		});
	}
	
	public byte getStatType() {
		return _isGotGoods ? (byte)1 : (byte)0;
	}
}
