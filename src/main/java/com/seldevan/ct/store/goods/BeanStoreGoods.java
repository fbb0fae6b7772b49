/*
 * Goods item model read from one server JSON object. Absent numeric fields default to 0, and the
 * item also records which of its catalog's two lists it was placed in.
 */
package com.seldevan.ct.store.goods;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class BeanStoreGoods{
	
	private long id;
	private String name,ename;
	private int sn;
	private byte unit;
	private String unitSell;
	private short num;
	private boolean isInNormalList;//<--true 上架列表，false 下架列表
	
	BeanStoreGoods(JSONObject jo,boolean isInNormalList){
		id=BbgJSONUtil.getLong(jo, "id", 0);
		name=BbgJSONUtil.getString(jo, "name");
		ename=BbgJSONUtil.getString(jo, "ename");
		// Casts narrow the int: a num of 40000 becomes the short -25536, and unit keeps only its
		// low byte.
		unit=(byte) BbgJSONUtil.getInt(jo, "unit", 0);
		unitSell=BbgJSONUtil.getString(jo, "unitSell");
		num=(short)BbgJSONUtil.getInt(jo, "num", 0);
		sn=BbgJSONUtil.getInt(jo, "sn", 0);
		this.isInNormalList=isInNormalList;
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getEname() {
		return ename;
	}

	public final byte getUnit() {
		return unit;
	}

	public final String getUnitSell() {
		return unitSell;
	}

	public final short getNum() {
		return num;
	}

	public final int getSn() {
		return sn;
	}

	final boolean isInNormalList() {
		return isInNormalList;
	}
	
}
