/*
 * Holds one unit's price and original price for a level, plus its local and server ids; a null
 * price means no price is set. Entries come from server JSON or a local cursor row, or are updated
 * in place by setPrice from a cursor. addSuc records the server id assigned after upload.
 */
package com.seldevan.mer.goods.self;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class BeanGoodsUnitPrice implements Cloneable {
	/** idloc */
	private long idloc;
	private long id;

	private com.seldevan.mer.goods.self.BeanUnit unit;
	/**
	 * Boxed so that a missing price stays null; the level's getPriceText skips such entries.
	 */
	private Integer price, priceOrig;

	private BeanGoodsUnitPrice(final BeanUnit _unit) {
		unit = _unit;
	}

	/** @param jo 价格JSON{"id", "price", "priceOrig"}，可为null */
	BeanGoodsUnitPrice(final BeanUnit _unit, final JSONObject jo) {
		unit = _unit;

		if (jo != null) {
			id = BbgJSONUtil.getLong(jo, "id", 0L);

			price = BbgJSONUtil.getInt(jo, "price");
			priceOrig = BbgJSONUtil.getInt(jo, "priceOrig");
		}
	}

	/** 本地数据库 */
	public BeanGoodsUnitPrice(final Cursor cur) {
		idloc = cur.getLong(1);
		id = cur.getLong(2);

		price = cur.getInt(3);

		// A null column leaves priceOrig null instead of 0.
		if (!cur.isNull(4)) {
			priceOrig = cur.getInt(4);
		}
	}

	void addSuc(final JSONObject jo) {
		// jo maps unit server id to the new price id, and 0 is used when the unit is absent.
		id = BbgJSONUtil.getLong(jo, Long.toString(unit.getId()), 0L);
	}

	public final BeanUnit getUnit() {
		return unit;
	}

	void setUnit(final BeanUnit unit) {
		this.unit = unit;
	}

	public final long getId() {
		return id;
	}

	public final void setIdloc(final long idloc) {
		this.idloc = idloc;
	}

	public final void setId(final long id) {
		this.id = id;
	}

	public final Integer getPrice() {
		return price;
	}

	public final Integer getPriceOrig() {
		return priceOrig;
	}

	public final void setPrice(final int price) {
		this.price = price;
	}

	public final void setPriceOrig(final Integer priceOrig) {
		this.priceOrig = priceOrig;
	}

	/** 本地数据库 */
	void setPrice(final Cursor cur) {
		// Columns sit one place later than in the cursor constructor because the caller's column 0
		// holds the unit's local id. A null column 5 leaves priceOrig as it was.
		idloc = cur.getLong(2);
		id = cur.getLong(3);

		price = cur.getInt(4);

		if (!cur.isNull(5)) {
			priceOrig = cur.getInt(5);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BeanGoodsUnitPrice) {
			BeanGoodsUnitPrice target = (BeanGoodsUnitPrice) obj;
			// The unit is not compared, only the id and both prices.
			return id == target.id && MyUtils.equal(price, target.price) && MyUtils.equal(priceOrig, target.priceOrig);
		}

		return false;
	}

	@Override
	protected BeanGoodsUnitPrice clone() {
		BeanGoodsUnitPrice ins;
		try {
			// A shallow copy: the unit object is shared with the original.
			ins = (BeanGoodsUnitPrice) super.clone();
		} catch (CloneNotSupportedException e) {
			ins = new BeanGoodsUnitPrice(unit);

			ins.id = id;
			ins.idloc = idloc;

			ins.price = price;
			ins.priceOrig = priceOrig;
		}
		return ins;
	}
}
