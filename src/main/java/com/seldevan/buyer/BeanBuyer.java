package com.seldevan.buyer;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public class BeanBuyer {
	private long uid;
	private String name;
	private String tel;

	/**
	 * A missing uid becomes 0. The accessors are package-private, so only com.seldevan.buyer reads
	 * them.
	 */
	public BeanBuyer(final JSONObject jo) {
		this.uid = BbgJSONUtil.getLong(jo, "uid", 0);
		this.name = BbgJSONUtil.getString(jo, "name");
		this.tel = BbgJSONUtil.getString(jo, "tel");
	}

	long getUid() {
		return uid;
	}

	String getName() {
		return name;
	}

	String getTel() {
		return tel;
	}
}
