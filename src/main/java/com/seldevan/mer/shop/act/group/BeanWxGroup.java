/*
 * Represents one entry of the group list. name and userName are settable because ActWxGroup fills
 * them in after parsing, and userName is not read from the JSON.
 */
package com.seldevan.mer.shop.act.group;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanWxGroup{
	private Long id, uid;
	private String name, num, userName;
	private long time;
	
	BeanWxGroup(JSONObject jo){
		id = BbgJSONUtil.getLong(jo, "id");
		name = BbgJSONUtil.getString(jo, "name");
		// A missing time falls back to the moment of parsing.
		time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());
		uid = BbgJSONUtil.getLong(jo, "uid");
		num = BbgJSONUtil.getString(jo, "num");
	}
	
	Long getId() {
		return id;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	long getTime() {
		return time;
	}

	Long getUid() {
		return uid;
	}

	String getNum() {
		return num;
	}

	String getUserName() {
		return userName;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}
	
}
