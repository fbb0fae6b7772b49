/*
 * Holds one water ticket's bucket count, price and gift. It is built either from values, with id 0
 * until setId records a saved id, or from a JSON object whose absent id, num and price read as 0.
 * set replaces all three values together and keeps the id.
 */
package com.seldevan.water.goods;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * A water ticket of a goods: num buckets for price (fen), with an optional gift. Id 0 until saved.
 */
public final class WaterTicketDO {
	private long id;
	private int num;
	private int price;
	private String gift;

	WaterTicketDO(int num, int price, String gift) {
		this(0L, num, price, gift);
	}

	WaterTicketDO(long id, int num, int price, String gift) {
		this.id = id;
		set(num, price, gift);
	}

	WaterTicketDO(JSONObject jo) {
		this(BbgJSONUtil.getLong(jo, "id", 0L), BbgJSONUtil.getInt(jo, "num", 0),
				BbgJSONUtil.getInt(jo, "price", 0), BbgJSONUtil.getString(jo, "gift"));
	}

	final void set(int num, int price, String gift) {
		this.num = num;
		this.price = price;
		this.gift = gift;
	}

	public final long getId() {
		return id;
	}

	final void setId(long id) {
		this.id = id;
	}

	public final int getNum() {
		return num;
	}

	public final int getPrice() {
		return price;
	}

	public final String getGift() {
		return gift;
	}
}
