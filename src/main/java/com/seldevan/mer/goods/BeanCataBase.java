package com.seldevan.mer.goods;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.self.ModuleCataSingle;

import org.json.JSONObject;

/**
 * A category that goods of type T are filed under: its id, name and status, and the lists of
 * goods that a subclass keeps.
 */
public abstract class BeanCataBase<T extends ModuleCataSingle.ICataSingle> {
	private long id;
	private String name;
	/** 0-正常。1-下线 */
	private int status;

	public BeanCataBase() {
	}

	public BeanCataBase(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		name = BbgJSONUtil.getString(jo, "name");
		status = BbgJSONUtil.getInt(jo, "status", 0);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return name;
	}

	/** Files new goods at the top of its list. */
	public abstract void addGoodsTop(T t);

	/** Files goods at the place its sn gives. */
	public abstract void addGoodsBySn(T t);

	/** Takes goods out of its list. */
	public abstract void removeGoods(T t);
}
