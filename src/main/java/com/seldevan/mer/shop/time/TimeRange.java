/*
 * Holds one range's id and its begin and end times in millis, either parsed from JSON with
 * defaults or created blank for the add row.
 */
package com.seldevan.mer.shop.time;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * 时间段
 */
public final class TimeRange {
	private Long id;
	private long timeBegin;
	private long timeEnd;

	/**
	 * A blank range has a null id and both times at 0.
	 */
	TimeRange() {}

	TimeRange(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		timeBegin = BbgJSONUtil.getLong(jo, "timeBegin", -28799000L);
		timeEnd = BbgJSONUtil.getLong(jo, "timeEnd", 57599000L);
	}

	Long getId() {
		return id;
	}

	void setId(Long id) {
		this.id = id;
	}

	long getTimeBegin() {
		return timeBegin;
	}

	long getTimeEnd() {
		return timeEnd;
	}

	void setTimeBegin(long timeBegin) {
		// -28800000 is stored as -28799000, the same value used as the JSON default for timeBegin.
		this.timeBegin = timeBegin == -28800000L ? -28799000L : timeBegin;
	}

	void setTimeEnd(long timeEnd) {
		this.timeEnd = timeEnd;
	}

	boolean isLegal() {
		return timeBegin <= timeEnd;
	}
}
