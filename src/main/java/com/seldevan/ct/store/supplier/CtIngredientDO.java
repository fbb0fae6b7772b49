/*
 * Ingredient record parsed from a server JSON object, with getters and setters for each field.
 */
package com.seldevan.ct.store.supplier;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/** 食材 */
final class CtIngredientDO {
	/** ID */
	private long id;
	/** 名称 */
	private String name;
	/** 英文名称 */
	private String ename;
	/** 最小单位 */
	private String unitMin;
	/** 零售单位 */
	private String unitSell;
	/** 倍数 */
	private int numUnit;

	/**
	 * Not read from JSON; it stays null until setFk is called.
	 */
	private Long fk;

	/**
	 * A missing id defaults to 0, and a missing numUnit defaults to 1 so the unit multiple is
	 * never zero by default.
	 */
	CtIngredientDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		ename = BbgJSONUtil.getString(jo, "ename");
		unitMin = BbgJSONUtil.getString(jo, "unitMin");
		unitSell = BbgJSONUtil.getString(jo, "unitSell");
		numUnit = BbgJSONUtil.getInt(jo, "numUnit", 1);
	}

	/**
	 * The primitive id is boxed to Long on return, and setId unboxes, so passing null there throws
	 * NullPointerException.
	 */
	public final Long getId() {
		return id;
	}

	public final void setId(Long id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getEname() {
		return ename;
	}

	public final void setEname(String ename) {
		this.ename = ename;
	}

	public final Long getFk() {
		return fk;
	}

	public final void setFk(Long fk) {
		this.fk = fk;
	}

	public final String getUnitMin() {
		return unitMin;
	}

	public final void setUnitMin(String unitMin) {
		this.unitMin = unitMin;
	}

	public final String getUnitSell() {
		return unitSell;
	}

	public final void setUnitSell(String unitSell) {
		this.unitSell = unitSell;
	}

	public final Integer getNumUnit() {
		return numUnit;
	}

	/**
	 * Unboxes into the int field, so a null argument throws NullPointerException.
	 */
	public final void setNumUnit(Integer numUnit) {
		this.numUnit = numUnit;
	}
}
