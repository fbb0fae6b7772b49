/*
 * A compound view that pairs a price text with a unit suffix, inflated from its own layout. The
 * last price set is kept as an int so that noticePriceChanged can apply a change to it; for
 * example, with 500 set, a change of -120 shows 380 through the money formatter.
 */
package com.seldevan.mer.buy.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public final class WdPrice extends LinearLayout {
	
	private TextView _tvPrice;
	private TextView _tvUnit;
	private int _price;

	public WdPrice(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		View view = LayoutInflater.from(context).inflate(R.layout.wd_price, this, true);
		_tvPrice = (TextView) view.findViewById(R.id.wp_tv_price);
		_tvUnit = (TextView) view.findViewById(R.id.wp_tv_unit);
	}
	
	public void setPrice(int price) {
		_price = price;
		_tvPrice.setText(MyUtils.getMoneyWithLabel(price));
	}
	
	public void noticePriceChanged(int priceChanged) {
		setPrice(_price + priceChanged);
	}
	
	/**
	 * A null unit clears the suffix; any other unit is shown after a slash, such as "/kg".
	 */
	public void setUnit(String unit) {
		if (unit != null) {
			_tvUnit.setText(new StringBuilder().append("/").append(unit));
		} else {
			_tvUnit.setText("");
		}
	}
	
	public int getPrice() {
		return _price;
	}
}
