/*
 * Holds one shop's point rule: its record id, minimum award, maximum award and maximum pay. It is
 * read from a JSON object and updated through its setters after a save.
 */
package com.seldevan.mer.shop.point;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanPoint {
	private Long                       id;
	private int                        awardMin;
	/**
	 * The 32000 defaults survive only when the constructor gets null JSON; with an object, any
	 * missing key reads as 0 instead.
	 */
	private int                        awardMax     = 32000;
	private int                        payMax       = 32000;

	BeanPoint(JSONObject jo) {
		if (jo != null) {
			id = BbgJSONUtil.getLong(jo, "id");
			awardMax = BbgJSONUtil.getInt(jo, "awardMax", 0);
			awardMin = BbgJSONUtil.getInt(jo, "awardMin", 0);
			payMax = BbgJSONUtil.getInt(jo, "payMax", 0);
		}
	}
	Long getId() {
		return id;
	}
	int getAwardMax() {
		return awardMax;
	}
	int getAwardMin() {
		return awardMin;
	}
	int getPayMax() {
		return payMax;
	}
	void setId(Long id) {
		this.id = id;
	}
	void setAwardMax(int awardMax) {
		this.awardMax = awardMax;
	}
	void setAwardMin(int awardMin) {
		this.awardMin = awardMin;
	}
	void setPayMax(int payMax) {
		this.payMax = payMax;
	}
}
