/*
 * Holds one entry parsed from JSON with an id, name, descr and deadline, plus an optional orderDay
 * used only by toString.
 */
package com.seldevan.mer.shop.time;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public class BeanCourTime {
	private Long id;
	private String name;
	private String descr;
	private int deadline;
	private String orderDay;

	public BeanCourTime() {}

	public BeanCourTime(JSONObject jo) {
		// A missing "id" or "deadline" becomes 0.
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		descr = BbgJSONUtil.getString(jo, "descr");
		deadline = BbgJSONUtil.getInt(jo, "deadline", 0);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	String getDescr() {
		return descr;
	}

	public int getDeadline() {
		return deadline;
	}

	public void setOrderDay(String orderDay) {
		this.orderDay = orderDay;
	}

	@Override
	public String toString() {
		// With an orderDay of "Mon" and a name of "Lunch", this returns "Mon:Lunch". Without an
		// orderDay, it returns just the name.
		return orderDay == null ? name : new StringBuilder(orderDay).append(":").append(name).toString();
	}
}
