/*
 * Holds a unit with a local id, a server id, a name and a number, loaded from JSON or from a
 * cursor whose columns 0 to 3 are idloc, id, name and num.
 */
package com.seldevan.ct.store.goods1;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

public final class BeanUnit implements Cloneable {
	private long idloc;
	private long id;
	private String name;
	private int num;
	
	public BeanUnit(JSONObject jo) {
		this.id = BbgJSONUtil.getLong(jo, "id", 0L);
		this.name = BbgJSONUtil.getString(jo, "name");
		this.num = BbgJSONUtil.getInt(jo, "num", 0);
	}
	public BeanUnit(Cursor cur) {
		this.idloc = cur.getLong(0);
		this.id = cur.getLong(1);
		this.name = cur.getString(2);
		this.num = cur.getInt(3);
	}
	BeanUnit(String name) {
		this.name = name;
	}
	
	public final long getIdloc() {
		return idloc;
	}
	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}
	public long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public int getNum() {
		return num;
	}
	
	void setNum(int num) {
		this.num = num;
	}
	void setName(String name) {
		this.name = name;
	}
	/**
	 * Returning num keeps hashCode consistent with equals, because equal units have equal num.
	 */
	@Override
	public int hashCode() {
		return num;
	}
	@Override
	public boolean equals(Object o) {
		// Only name and num are compared and ids are ignored. This object's name must be non-null.
		if (o instanceof BeanUnit) {
			return name.equals(((BeanUnit) o).name) && num == ((BeanUnit) o).num;
		}
		return false;
	}
	@Override
	protected BeanUnit clone() {
		BeanUnit obj = null;
		try {
			obj = (BeanUnit) super.clone();
		} catch (CloneNotSupportedException e) {
			obj = new BeanUnit(name);
			obj.id = id;
			obj.num = num;
		}
		return obj;
	}
}
