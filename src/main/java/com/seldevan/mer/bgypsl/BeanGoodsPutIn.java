/*
 * Pairs a goods item with the put-in record it is being added to, and holds the price, quantity
 * and stock that are sent to the server. The package constructor copies price and stock from the
 * goods. The JSON constructor reads all three values from a response and defaults each to 0.
 */
package com.seldevan.mer.bgypsl;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanGoods;

import org.json.JSONObject;

public final class BeanGoodsPutIn implements Cloneable {

	private BeanGoods goods;
	private BeanPutIn putIn;

	private int price;
	private int num;
	private int stock;

	private BeanGoodsPutIn(final JSONObject jo) {
		price=BbgJSONUtil.getInt(jo, "price", 0);
		num=BbgJSONUtil.getInt(jo, "num", 0);
		stock=BbgJSONUtil.getInt(jo, "stock", 0);
	}

	BeanGoodsPutIn(final BeanGoods goods, final BeanPutIn putIn) {
		this.goods = goods;
		this.putIn = putIn;
		this.price = goods.getPrice();
		
		// A null stock on the goods is treated as unlimited: stock becomes Integer.MAX_VALUE, and
		// num starts equal to that stock.
		final Integer stockTmp=goods.getStock();
		this.stock = stockTmp != null ? stockTmp : Integer.MAX_VALUE;
		
		this.num = this.stock;
	}

	public void setPrice(final int price) {
		this.price = price;
	}

	public void setNum(final int num) {
		this.num = num;
	}

	public int getPrice() {
		return price;
	}

	public int getNum() {
		return num;
	}

	public int getStock() {
		return stock;
	}

	BeanGoods getGoods() {
		return goods;
	}

	BeanPutIn getPutIn() {
		return putIn;
	}

	@Override
	public BeanGoodsPutIn clone() {
		BeanGoodsPutIn putin;
		try {
			putin = (BeanGoodsPutIn) super.clone();
		} catch (CloneNotSupportedException e) {
			putin = new BeanGoodsPutIn(goods, putIn);
			putin.num = this.num;
			putin.price = this.price;
			putin.stock = this.stock;
		}
		return putin;
	}
}
