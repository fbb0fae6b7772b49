/*
 * Represents a priced goods entry with an optional original price and optional stock. It is read
 * from JSON, from a database row, or from plain values. Equality and hashing use only id.
 * isChecked starts true only in the value constructor; the JSON and cursor constructors leave it
 * false.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

final public class BeanGe implements GoodsStatus, BaseName, Cloneable {
	private long idloc;

	private long id;
	private String name;
	private int status;
	private String unit;
	private String pic;
	private int price;
	private Integer priceOrig;
	private Integer stock;
	private boolean isChecked;

	private int sn;

	/**
	 * idloc stays 0, and sn is the caller's index.
	 */
	public BeanGe(JSONObject jo, int index) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		name = BbgJSONUtil.getString(jo, "name");
		sn = index;
		unit = BbgJSONUtil.getString(jo, "unit");
		pic = BbgJSONUtil.getString(jo, "pic");
		price = BbgJSONUtil.getInt(jo, "price", 0);
		// priceOrig and stock use the getInt form without a default and are stored as Integer.
		priceOrig = BbgJSONUtil.getInt(jo, "priceOrig");
		stock = BbgJSONUtil.getInt(jo, "stock");
		// The byte cast keeps only the low 8 bits of status.
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
	}

	/**
	 * Columns are 0 idloc, 1 id, 2 name, 3 status, 4 unit, 5 price, 6 priceOrig, 7 stock, 8 pic. A
	 * NULL in column 6 or 7 leaves that field null.
	 */
	public BeanGe(Cursor cur, int index) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);
		name = cur.getString(2);
		status = (byte) cur.getInt(3);
		unit = cur.getString(4);
		price = cur.getInt(5);
		if (!cur.isNull(6))
			priceOrig = cur.getInt(6);
		if (!cur.isNull(7))
			stock = cur.getInt(7);
		pic = cur.getString(8);
	}

	/**
	 * status and sn stay 0 here.
	 */
	BeanGe(long id, String name, String unit, String pic, int price, Integer priceOrig, Integer stock) {
		this.id = id;
		setInfo(name, unit, pic, price, priceOrig, stock);
		isChecked = true;
	}

	void setInfo(String name, String unit, String pic, int price, Integer priceOrig, Integer stock) {
		this.name = name;
		this.unit = unit;
		this.pic = pic;
		this.price = price;
		this.priceOrig = priceOrig;
		this.stock = stock;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	final public long getIdloc() {
		return idloc;
	}

	final public void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	boolean isChecked() {
		return isChecked;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Maps GOODS_STATUS_NORMAL to the empty string resource and GOODS_STATUS_OFFLINE to the
	 * offline label. Any other value maps to the unknown label.
	 */
	public int getStatusResid() {
		return status == GOODS_STATUS_NORMAL ? R.string.empty
				: status == GOODS_STATUS_OFFLINE ? com.vellerix.mer.R.string.goods_status_offline
						: com.vellerix.mer.R.string.unknown;
	}

	void setStatus(int status) {
		this.status = status;
	}

	public String getUnit() {
		return unit;
	}

	public String getPic() {
		return pic;
	}

	public int getPrice() {
		return price;
	}

	public Integer getPriceOrig() {
		return priceOrig;
	}

	void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public Integer getStock() {
		return stock;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public int hashCode() {
		return (int) id;
	}

	public boolean equals(Object o) {
		return (o instanceof BeanGe && id == ((BeanGe) o).id);
	}

	@Override
	public BeanGe clone() {
		BeanGe ge = null;
		try {
			ge = (BeanGe) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return ge;
	}
}
