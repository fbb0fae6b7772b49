/*
 * Holds one courier parsed from JSON: id, name, address, phone, base fee, rate and status. Numeric
 * fields default to 0 when absent; the id and strings are read without defaults.
 */
package com.seldevan.mer.shop.cour;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public class BeanCour {
	private Long id;
	private String name, addr, tel;
	/**
	 * Status can be changed locally through setStatus after parsing.
	 */
	private int taxBase,status;
	/**
	 * A fraction; the list adapter multiplies it by 100 for display.
	 */
	private float taxRadio;

	public BeanCour(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		name = BbgJSONUtil.getString(jo, "name");
		addr = BbgJSONUtil.getString(jo, "addr");
		tel = BbgJSONUtil.getString(jo, "tel");
		taxBase = BbgJSONUtil.getInt(jo, "taxBase", 0);
		taxRadio = BbgJSONUtil.getFloat(jo, "taxRadio", 0.0F);
		status = BbgJSONUtil.getInt(jo, "status", 0);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public String getTel() {
		return tel;
	}

	public int getTaxBase() {
		return taxBase;
	}

	public float getTaxRadio() {
		return taxRadio;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
}
