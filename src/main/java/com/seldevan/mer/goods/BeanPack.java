/*
 * Represents a named pack with a price. It is read from a database row (0 idloc, 1 id, 2 name, 3
 * price), from JSON, or from plain values.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final public class BeanPack {
	private long id;

	private long idloc;

	private String name;
	private int price;

	public BeanPack(Cursor cur) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
		price = cur.getInt(3);
	}

	BeanPack(long id, String name, int price) {
		this.id = id;
		this.price = price;
		this.name = name;
	}

	/**
	 * idloc is not read from JSON and stays 0. A missing id or price defaults to 0.
	 */
	public BeanPack(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		price = BbgJSONUtil.getInt(jo, "price", 0);
		this.name = BbgJSONUtil.getString(jo, "name");
	}

	final public long getIdloc() {
		return idloc;
	}

	final public void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public long getId() {
		return id;
	}

	public int getPrice() {
		return price;
	}

	void setPrice(int price) {
		this.price = price;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}
}
