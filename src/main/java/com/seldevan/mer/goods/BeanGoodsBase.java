/*
 * Abstract base for goods that keeps id, name, abs and pic. Price text, category name, tag, status
 * text and detail handling are left to subclasses. An id of 0, which is the default when none is
 * read, counts as not set.
 */
package com.seldevan.mer.goods;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

public abstract class BeanGoodsBase implements Cloneable, IGoods, BaseName {
	private long id;
	private String name;

	private String abs;
	private String pic;

	protected BeanGoodsBase() {
	}

	protected BeanGoodsBase(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
		name = BbgJSONUtil.getString(jo, "name");
		abs = BbgJSONUtil.getString(jo, "abs");
		pic = BbgJSONUtil.getString(jo, "pic");
	}

	final public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Only a positive id counts as set; 0 and negative ids return false.
	 */
	public boolean isSet() {
		return id > 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	/**
	 * Copies just "id" from the given JSON, defaulting to 0. isSet turns true once the response
	 * holds a positive id.
	 */
	public void addSuc(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0l);
	}

	public String getAbs() {
		return abs;
	}

	public void setAbs(String abs) {
		this.abs = abs;
	}

	protected abstract CharSequence getPriceText();

	protected abstract CharSequence getCataName();

	public abstract int getTag();

	public abstract void setTag(int tag);

	public abstract int getStatus();

	protected abstract CharSequence getStatusText(Resources res);

	protected abstract CharSequence getStatusTextForSearch(Resources res);

	public abstract boolean hasDetail();

	public abstract void updatePriceText();

	@Override
	public BeanGoodsBase clone() {
		BeanGoodsBase g = null;
		try {
			g = (BeanGoodsBase) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return g;
	}
}
