/*
 * Money entry built around one EditText. Reading goes through MyUtils.getIntMoney, which returns
 * an Integer, and writing goes through MyUtils.getMoneyNum. The text format is defined by those
 * helpers, not here.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public final class WdMoneyInput extends LinearLayout {
	
	/** 显示价格的输入框 */
	private EditText _et;
	
	public WdMoneyInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater lf=LayoutInflater.from(context);
		View layout=lf.inflate(R.layout.wd_money_input, this, true);
		_et=(EditText) layout.findViewById(R.id.wmi_et);
	}
	
	public Integer getTextIntValue(){
		return MyUtils.getIntMoney(_et);
	}

	/** 设置文本内容 */
	public void setText(Integer intMoney) {
		_et.setText(MyUtils.getMoneyNum(intMoney));
	}

	/** 让文本框获取焦点 */
	public boolean requestFocusEt() {
		// Targets the inner EditText, since focusing the LinearLayout itself would not open
		// typing.
		return _et.requestFocus();
	}

}
