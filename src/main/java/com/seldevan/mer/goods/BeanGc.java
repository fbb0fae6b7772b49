/*
 * Holds one goods entry that belongs to a BeanGcc. It can be built from a database row, from a
 * JSON object or from plain values. Identity is the id alone: equals and hashCode ignore every
 * other field, so two entries with the same id match in sets and lists. isFound is not set by any
 * constructor, so it starts false and changes only through setFound.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;
import com.vellerix.mer.bean.BaseSn;

import org.json.JSONObject;

final public class BeanGc implements GoodsStatus, BaseName, Cloneable, BaseSn {
	private BeanGcc gcc;
	private long id;
	private int sn;

	private long idloc;

	private String name;
	private int status;
	private Integer stock;
	private String unit;
	private String pic;

	private boolean isFound;

	BeanGc(long id, int sn, String name, String unit, String pic, BeanGcc gcc, int status, Integer stock) {
		this.id = id;
		this.sn = sn;
		this.name = name;
		this.unit = unit;
		this.pic = pic;
		this.status = status;
		this.gcc = gcc;
		this.stock = stock;
	}

	/**
	 * Column order is fixed: 0 idloc, 1 id, 2 sn, 3 name, 4 status, 5 stock, 6 unit, 7 pic.
	 * Changing the query means changing these indexes too.
	 */
	public BeanGc(Cursor cur, BeanGcc gcc) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		sn = cur.getInt(2);
		name = cur.getString(3);
		status = cur.getInt(4);
		// A NULL stock column leaves stock null rather than 0.
		if (!cur.isNull(5))
			stock = cur.getInt(5);
		unit = cur.getString(6);
		pic = cur.getString(7);
		this.gcc = gcc;
	}

	/**
	 * idloc is not read here and stays 0.
	 */
	BeanGc(JSONObject jo, BeanGcc gcc) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		name = BbgJSONUtil.getString(jo, "name");
		// The byte cast keeps only the low 8 bits, so a status of 300 would be stored as 44.
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
		stock = BbgJSONUtil.getInt(jo, "stock");
		unit = BbgJSONUtil.getString(jo, "unit");
		pic = BbgJSONUtil.getString(jo, "pic");
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		this.gcc = gcc;
	}

	void setData(String name, String unit, Integer stock, String pic, BeanGcc gcc) {
		this.name = name;
		this.unit = unit;
		this.stock = stock;
		this.pic = pic;
		this.gcc = gcc;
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

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public String getUnit() {
		return unit;
	}

	public String getPic() {
		return pic;
	}

	/**
	 * Scans the whole array linearly against id and returns true on the first match.
	 */
	boolean isChecked(long[] idsChecked) {
		for (int i = 0; i < idsChecked.length; i++) {
			if (idsChecked[i] == id)
				return true;
		}
		return false;
	}

	public Integer getStock() {
		return stock;
	}

	void setStock(Integer stock) {
		this.stock = stock;
	}

	BeanGcc getGcc() {
		return gcc;
	}

	boolean isFound() {
		return isFound;
	}

	void setFound(boolean isFound) {
		this.isFound = isFound;
	}

	public int hashCode() {
		// Takes only the low 32 bits of id.
		return (int) id;
	}

	public boolean equals(Object o) {
		return (o instanceof BeanGc && id == ((BeanGc) o).id);
	}

	@Override
	protected BeanGc clone() {
		BeanGc g = null;
		try {
			g = (BeanGc) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return g;
	}

	public String toString() {
		return name;
	}
}
