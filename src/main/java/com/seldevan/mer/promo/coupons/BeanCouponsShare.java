/*
 * One share reward setting, either parsed from JSON with id and radio or made locally with only a
 * radio; BeanCoupons groups these by reward type and share type.
 */
package com.seldevan.mer.promo.coupons;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class BeanCouponsShare {
	public static final byte REWARD_TYPE_RADIO = 1;
	private Long id;
	private Integer radio;

	BeanCouponsShare(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		radio = BbgJSONUtil.getInt(jo, "radio");
	}

	BeanCouponsShare(Integer radio) {
		this.radio = radio;
	}

	Long getId() {
		return id;
	}

	Integer getRadio() {
		return radio;
	}
}
