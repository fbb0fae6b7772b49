/*
 * Category parsed from a JSON object with a name and a goods array; each element becomes a
 * BeanSupplyGoodsWsBasic with this category as parent. It keeps a cart count that its goods can
 * raise, lower or reset through ICartNumParent.
 */
package com.seldevan.supply.buy;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * cata
 * 
 *
 */
public final class BeanCataWsBasic implements ICartNumParent {
	/** cata name */
	private String name;
	/** List goods */
	private List<BeanSupplyGoodsWsBasic> goodses;

	/** cartNum */
	private int num;

	/**
	 * cata
	 * 
	 * @param jo
	 *            JSONObject
	 */
	BeanCataWsBasic(JSONObject jo) {
		name = BbgJSONUtil.getString(jo, "name");

		// catas
		BbgJSONUtil.getJSONArray(jo, "catas");

		// goods
		JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goods");
		// A missing goods array yields an empty list, so getGoodses never returns null.
		if (jaGoods != null) {
			int lenGoods = jaGoods.length();
			List<BeanSupplyGoodsWsBasic> goodses = new ArrayList<>(lenGoods);
			this.goodses = goodses;
			for (int i = 0; i < lenGoods; i++) {
				goodses.add(new BeanSupplyGoodsWsBasic(BbgJSONUtil
						.getJSONObjectAt(jaGoods, i), this));
			}
		} else {
			this.goodses = new ArrayList<>();
		}
	}

	public String getName() {
		return name;
	}

	public final List<BeanSupplyGoodsWsBasic> getGoodses() {
		return goodses;
	}

	/**
	 * add num for this cata
	 */
	@Override
	public void addOne() {
		num++;

	}

	@Override
	public void subOne() {
		// The counter is not clamped, so subOne or sub can drive num below 0; AdaCWsBasic then
		// hides the badge.
		num--;
	}
	
	@Override
	public void addNum(int num) {
		this.num += num;
	}
	

	void sub(int num) {
		this.num -= num;
	}

	int getNum() {
		return this.num;
	}

	@Override
	public void resetNum() {
		num = 0;
	}
}
