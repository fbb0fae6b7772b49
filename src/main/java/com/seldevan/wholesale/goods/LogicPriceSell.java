/*
 * Handles the sell-price section of a goods edit screen through a WgPrice view. init looks up the
 * view, and the constructor binds it to the edited goods. packRq saves the entered price and
 * writes price and priceOrig into the request map. rqSuc copies both values onto the goods passed
 * in after a successful request.
 */
package com.seldevan.wholesale.goods;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.IGoods;
import com.seldevan.mer.goods.WgPrice;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

final public class LogicPriceSell<T extends WgPrice.IPrice> extends
		LogicBase<T> {
	public interface IPrice extends IGoods {
		Integer getPrice();

		void setPrice(Integer price);

		Integer getPriceOrig();

		void setPriceOrig(Integer priceOrig);
	}

	private WgPrice _wp;

	private T _goods;

	public LogicPriceSell(ActGoodsBase act, TemplBase templ, T goods,
			boolean isSet, ModuleUnitBase logicUnit) {
		super(act, templ, goods, isSet);
		_goods = goods;
		// _wp is assigned only in init, so init must already have run when this line executes.
		_wp.init(goods, logicUnit);
	}

	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
		_wp = (WgPrice) act.findViewById(R.id.ga_wp);
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	public boolean packRq(Map<String, Object> rqMap, T goodsOrig) {
		// A hidden price view adds nothing to the map and never blocks the request.
		if (_wp.getVisibility() == View.VISIBLE) {
			_wp.savePrice();
			if (_goods.getPrice() == null) {
				toast(R.string.t_price_null);
				// Returning true reports a missing price after the toast; false lets packing
				// continue.
				return true;
			} else {
				packRq(rqMap);
			}
		}
		return false;
	}
	

	/**
	 * Overwrites the edited goods' price and original price with the default attribute price
	 * before packing.
	 */
	void packRqFromApDef(Map<String, Object> rqMap, BeanAttrPrice apDef) {
		_goods.setPrice(apDef.getPrice());
		_goods.setPriceOrig(apDef.getPriceOrig());

		packRq(rqMap);
	}
	
	private void packRq(Map<String, Object> rqMap) {
		rqMap.put("price", _goods.getPrice());
		// priceOrig is left out when null, while price is always put, even when it is null.
		if (_goods.getPriceOrig() != null) {
			rqMap.put("priceOrig", _goods.getPriceOrig());
		}
	}

	@Override
	void rqSuc(T goods, JSONObject jo) {
		// Copies onto the goods passed in, which may be a different object from the edited _goods.
		goods.setPrice(_goods.getPrice());
		goods.setPriceOrig(_goods.getPriceOrig());
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		_wp.setTitlePrice(templ.getTitlePriceSell());
	}

	@Override
	void reset() {
		_wp.reset();
	}

	void setVisibilty(int visibility) {
		_wp.setVisibility(visibility);
	}
}
