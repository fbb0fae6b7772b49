/*
 * Reads one draw record's amount and time from JSON, using 0 for either missing key.
 */
package com.vellerix.mer.finance;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanItemDrawLog {

	private int num;
	private long time;

	public BeanItemDrawLog(JSONObject jo) {
		num = BbgJSONUtil.getInt(jo, "num", 0);
		time = BbgJSONUtil.getLong(jo, "time", 0L);
	}

	public final int getNum() {
		return num;
	}

	public final long getTime() {
		return time;
	}

}
