/*
 * Manages the selling price through a WgPrice widget, which init finds and the constructor then
 * initialises with the goods and the unit module. packRq has the widget save its price and stops
 * with a toast if the goods price is still null. packRqFromApDef instead loads both prices from a
 * default attribute price. Both paths write through the private packRq, and rqSuc copies the held
 * prices onto the result goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.IGoods;
import com.seldevan.mer.goods.WgPrice;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

public final class LogicPriceSell<T extends WgPrice.IPrice> extends LogicBase<T>{
	public interface IPrice extends IGoods{
		Integer getPrice();
		void setPrice(Integer price);
		Integer getPriceOrig();
		void setPriceOrig(Integer priceOrig);
	}
	
	private WgPrice _wp;
	private T _goods;
	
	public LogicPriceSell(ActGoodsBase act,TemplBase templ,T goods,boolean isSet, ModuleUnitBase logicUnit){
		super(act,templ,goods,isSet);
		_goods=goods;
		_wp.init(goods,logicUnit);
	}

	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
		_wp=(WgPrice) act.findViewById(R.id.ga_wp);
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	public boolean packRq(Map<String,Object> rqMap, T goodsOrig,boolean isSet) {
		if(_wp.getVisibility()==View.VISIBLE){
			_wp.savePrice();
			if(_goods.getPrice()==null){
				// This is the only path that returns true, after the toast; while the widget is
				// hidden, both the check and the packing are skipped.
				toast(R.string.t_price_null);
				return true;
			}else packRq(rqMap);
		}
		return false;
	}

	void packRqFromApDef(Map<String,Object> rqMap, BeanAttrPrice apDef){
		T goods=_goods;
		// This overwrites the held goods, so a later rqSuc copies these default prices.
		goods.setPrice(apDef.getPrice());
		goods.setPriceOrig(apDef.getPriceOrig());
		packRq(rqMap);
	}
	
	private void packRq(Map<String,Object> rqMap){
		T goods=_goods;
		rqMap.put("price", goods.getPrice());
		// "price" is always put, even when it is null, while "priceOrig" is put only when it is
		// set.
		if(goods.getPriceOrig()!=null)rqMap.put("priceOrig", goods.getPriceOrig());
	}
	
	@Override
	void rqSuc(T goods, JSONObject jo) {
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
	
	void setVisibilty(int visibility){
		_wp.setVisibility(visibility);
	}
}
