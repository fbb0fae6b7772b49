/*
 * One unit of measure for a goods item, with local and server ids, a name and a conversion count.
 * It is built from server JSON, from a local cursor row, or from just a name for a new unit. In a
 * unit list, num says how many of the previous unit make one of this unit, and the smallest unit
 * keeps 0.
 */
package com.seldevan.mer.goods.self;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanUnit implements Cloneable {
	private long idloc;
	private long id;

	private int num;
	private String name;

	public BeanUnit(final JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);

		name = BbgJSONUtil.getString(jo, "name");
		num = BbgJSONUtil.getInt(jo, "num", 0);
	}

	public BeanUnit(final Cursor cur) {
		idloc = cur.getLong(0);
		id = cur.getLong(1);

		name = cur.getString(2);
		num = cur.getInt(3);
	}

	/**
	 * Ids and num stay 0 until they are set.
	 */
	BeanUnit(final String _name) {
		name = _name;
	}

	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(final long idloc) {
		this.idloc = idloc;
	}

	public long getId() {
		return id;
	}

	public final void setId(final long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return 转换数：1{@link #name} = {@link #num}下级单位
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @param num 1{@link #name} = num下级单位
	 */
	void setNum(final int num) {
		this.num = num;
	}

	void setName(final String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		// Equal units always share num, so hashing on num alone agrees with equals.
		return num;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof BeanUnit ? name.equals(((BeanUnit) o).name) && num == ((BeanUnit) o).num : false;
	}

	@Override
	protected BeanUnit clone() {
		BeanUnit unit;
		try {
			unit = (BeanUnit) super.clone();
		} catch (CloneNotSupportedException e) {
			unit = new BeanUnit(name);
			unit.id = id;
			unit.num = num;
		}

		return unit;
	}
}
