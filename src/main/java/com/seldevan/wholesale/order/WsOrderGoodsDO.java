package com.seldevan.wholesale.order;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * One goods line of a wholesale order detail ("ogs"); absent fields become 0 or null.
 */
final class WsOrderGoodsDO {
	private final String name;
	private final int num;
	private final int price;
	private final String unit;

	WsOrderGoodsDO(JSONObject jo) {
		name = BbgJSONUtil.getString(jo, "name");
		num = BbgJSONUtil.getInt(jo, "num", 0);
		price = BbgJSONUtil.getInt(jo, "price", 0);
		unit = BbgJSONUtil.getString(jo, "unit");
	}

	final String getName() {
		return name;
	}

	final int getNum() {
		return num;
	}

	final Integer getPrice() {
		return price;
	}

	final String getUnit() {
		return unit;
	}
}
