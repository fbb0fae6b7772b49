/*
 * Holds one VIP norm value and its type, either read from JSON with 0 defaults or set directly.
 * The norm adapter prints type 1 as a plain count and type 2 as money; a missing type reads as 0
 * and matches neither constant.
 */
package com.seldevan.mer.shop.vip;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class BeanVipNorm {
	static final byte NORM_TYPE_AMOUNT = 1;
	static final byte NORM_TYPE_TOTAL = 2;

	private long id;
	private int norm;
	private int type;

	BeanVipNorm(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		norm = BbgJSONUtil.getInt(jo, "norm", 0);
		type = BbgJSONUtil.getInt(jo, "type", 0);
	}

	BeanVipNorm(long id, int norm, int type) {
		this.id = id;
		this.norm = norm;
		this.type = type;
	}

	long getId() {
		return id;
	}

	int getNorm() {
		return norm;
	}

	void setNorm(int norm) {
		this.norm = norm;
	}

	int getType() {
		return type;
	}

}
