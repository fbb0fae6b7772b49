/*
 * Pay-method picker that wraps one Spinner from its layout. The selected row position is turned
 * into the numeric code defined by this widget.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.seldevan.cons.PayMethod;
import com.vellerix.mer.R;

public final class WdPayMethod extends LinearLayout implements PayMethod {
	
	private Spinner sp;
	
	public WdPayMethod(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater lf=LayoutInflater.from(context);
		View layout=lf.inflate(R.layout.wd_paymehod, this, true);
		sp=(Spinner) layout.findViewById(R.id.wpay_sp);
	}
	
	/** 将下拉框的选中位置映射为支付方式代码，未匹配时为1 */
	public int getPayMethod(){
		int rs=1;
		
		switch (sp.getSelectedItemPosition()) {
		case 0:
			rs=4;
			break;
		case 1:
			rs=2;
			break;
		case 2:
			rs=16;
			break;
		case 3:
			rs=32;
			break;
		case 4:
			rs=64;
			break;
		// Position 5 has no case, so it and any other unlisted position keep the default of 1.
		case 6:
			rs=128;
			break;
		default:
			break;
		}
		
		return rs;
	}
}
