/*
 * Sets up the shared buy screen from FragmentBuyBase for the in-shop mode. It supplies the
 * keyboard layout, the title and description strings, the mode constant, an in-shop cart bound to
 * the base views, and the default order type, and it has no course. Key presses go to the base
 * handler first; then the in-shop and taken keys each add goods by mark with their own order type.
 */
package com.seldevan.mer.buy.goods;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.ModeBuy;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.vellerix.mer.R;

import java.util.List;

/**堂食*/
public final class FragmentShop extends FragmentBuyBase {
	
	public FragmentShop(ActBuy actBuy, List<FragmentBase> listMode) {
		super(actBuy, listMode);
	}

	@Override
	protected void initView() {
		super.initView();
	}
	
	@Override
	protected int getKeyboardXmlResid() {
		return R.xml.keyboard_buy_inshop;
	}
	
	@Override
	public int getModeName() {
		return R.string.abuy_title_shop;
	}
	
	@Override
	public int getModeDescr() {
		return R.string.abuy_descr_shop;
	}
	
	@Override
	public String getCourse() {
		return null;
	}
	
	@Override
	protected int getMode() {
		return ModeBuy.MODE_INSHOP;
	}
	
	@Override
	protected boolean isInshop() {
		return true;
	}
	
	@Override
	protected void initCart() {
		_cart = new CartInshop(this, _lvCart, _tvAmount, _tvTotal);
	}
	
	@Override
	protected int getOrderTypeDef() {
		return OrderTypeNew.TYPE_CT_INSHOP_OFF;
	}
	
	@Override
	protected void handleKeyBoard(int what) {
		super.handleKeyBoard(what);
		
		// Runs after the base class has handled the same code. Only these two codes add anything
		// here; any other code falls through to the default branch and does nothing.
		switch (what) {
		case WdBuyKeyboard.CODE_IN_SHOP:
			addGoodsByMark(OrderTypeNew.TYPE_CT_INSHOP_OFF);
			break;
		case WdBuyKeyboard.CODE_TAKEN:
			addGoodsByMark(OrderTypeNew.TYPE_CT_TAKEN_OFF);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected char getTermSn() {
		return '2';
	}
	
}
