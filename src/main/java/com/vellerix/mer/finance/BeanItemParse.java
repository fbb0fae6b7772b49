/*
 * Reads one settlement entry's id, name, amount and settle type from JSON, using 0 for missing
 * numbers and an empty name.
 */
package com.vellerix.mer.finance;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanItemParse {

	private long id;
	/**
	 * AdapterFinanceNew shows the amount and draw-log button only when this equals 4.
	 */
	private byte settleType;
	private String name;
	private int num;

	public BeanItemParse(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name", "");
		num = BbgJSONUtil.getInt(jo, "num", 0);
		settleType = BbgJSONUtil.getByte(jo, "settleType", (byte) 0);
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final int getNum() {
		return num;
	}

	public final byte getSettleType() {
		return settleType;
	}

}
