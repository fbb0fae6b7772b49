/*
 * Abstract base for goods: it holds id, name, abs and pic, read from JSON keys or set directly,
 * and leaves status, tag, price and status texts to subclasses.
 */
package com.seldevan.ct.store.goods1;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

public abstract class BeanGoodsBase implements Cloneable, IGoods, BaseName {
	private long id;
	private String name;				// 商品的名称
	private String abs;					// 商品的推介语
	private String pic; // 商品的图片

	protected BeanGoodsBase() {}
	protected BeanGoodsBase(JSONObject jo) {
		this.id = BbgJSONUtil.getLong(jo, "id", 0L);
		this.name = BbgJSONUtil.getString(jo, "name");
		this.abs = BbgJSONUtil.getString(jo, "abs");
		this.pic = BbgJSONUtil.getString(jo, "pic");
	}
	
	@Override
	public final long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	@Override
	public boolean isSet(){
		// Only a positive id counts as set, so the 0 given for a missing JSON key reads as not
		// set.
		return this.id > 0;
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
	/**
	 * 新增成功后回填id字段
	 * @param jo
	 */
	public void addSuc(JSONObject jo) {
		// If the response lacks "id", the id becomes 0 and isSet turns false.
		this.id = BbgJSONUtil.getLong(jo, "id", 0L);
	}

	public String getAbs() {
		return abs;
	}
	public void setAbs(String abs) {
		this.abs = abs;
	}

	@Override
	public BeanGoodsBase clone() {
		BeanGoodsBase obj = null;
		try {
			obj = (BeanGoodsBase) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	protected abstract CharSequence getCataName();
	
	public abstract int getStatus();
	public abstract int getTag();
	public abstract void setTag(int tag);
	
	public abstract boolean hasDetail();
	protected abstract CharSequence getPriceText();
	public abstract void updatePriceText();

	protected abstract CharSequence getStatusText(Resources res);
	protected abstract CharSequence getStatusTextForSearch(Resources res);
}
