/*
 * Shared base for product records, holding id, name, abstract text and main picture, with a JSON
 * constructor that reads those four keys. Subclasses supply category name, price text, status and
 * tag behaviour through the abstract methods.
 */
package com.seldevan.wholesale.goods;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.IGoods;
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
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		abs = BbgJSONUtil.getString(jo, "abs");
		pic = BbgJSONUtil.getString(jo, "pic");
	}

	@Override
	public final long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public boolean isSet() {
		// Only a positive id counts as set, so a new record with id 0 reports false until addSuc
		// stores the server id.
		return id > 0;
	}

	@Override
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

	public void addSuc(JSONObject json) {
		// A reply without "id" resets the id to 0.
		id = BbgJSONUtil.getLong(json, "id", 0L);
	}

	public String getAbs() {
		return abs;
	}

	public void setAbs(String abs) {
		this.abs = abs;
	}

	@Override
	public BeanGoodsBase clone() {
		// The class implements Cloneable, so super.clone does not throw here and the result is a
		// shallow copy.
		BeanGoodsBase obj = null;
		try {
			obj = (BeanGoodsBase) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return obj;
	}

	protected abstract CharSequence getCataName();

	protected abstract CharSequence getPriceText();

	public abstract int getStatus();

	protected abstract CharSequence getStatusText(Resources res);

	protected abstract CharSequence getStatusTextForSearch(Resources res);

	public abstract int getTag();

	public abstract boolean hasDetail();

	public abstract void setTag(int tag);

	public abstract void updatePriceText();
}
