package com.vellerix.mer.bean;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class TaxDO {
	private long	id;
	private Integer	orderType;
	private byte	taxType;
	private Integer	taxBase;
	private Float	taxRadio;
	private Integer	taxMin;
	private Integer	taxMax;
	private Long	pid;

	/**
	 * Each key is read through BbgJSONUtil with a zero of the matching type as the fallback
	 * argument; taxRadio is the only fractional value.
	 */
	public TaxDO(JSONObject jo) {
		this.id = BbgJSONUtil.getLong(jo, "id", 0L);
		this.orderType = BbgJSONUtil.getInt(jo, "orderType", 0);
		this.taxType = BbgJSONUtil.getByte(jo, "taxType", (byte) 0);
		this.taxBase = BbgJSONUtil.getInt(jo, "taxBase", 0);
		this.taxRadio = BbgJSONUtil.getFloat(jo, "taxRadio", 0f);
		this.taxMin = BbgJSONUtil.getInt(jo, "taxMin", 0);
		this.taxMax = BbgJSONUtil.getInt(jo, "taxMax", 0);
		this.pid = BbgJSONUtil.getLong(jo, "pid", 0L);
	}

	public final long getId() {
		return id;
	}

	public final Integer getOrderType() {
		return orderType;
	}

	public final byte getTaxType() {
		return taxType;
	}

	public final Integer getTaxBase() {
		return taxBase;
	}

	public final Float getTaxRadio() {
		return taxRadio;
	}

	public final Integer getTaxMin() {
		return taxMin;
	}

	public final Integer getTaxMax() {
		return taxMax;
	}

	public final Long getPid() {
		return pid;
	}
}
