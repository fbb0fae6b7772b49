/*
 * Holds one shop notice: id, content text, type and normal (online) flag. It is built either from
 * a server JSON object or locally after a successful add. The screen changes it in place with set
 * and setNormal.
 */
package com.seldevan.mer.shop.notice;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

public class BeanNotice implements BaseName{
	/**
	 * Type codes sent to and read from the server; they match the plain and card radio buttons.
	 */
	static final int TYPE_TEXT = 0, TYPE_CARD = 1;

	/**
	 * Defaults to true so notices created locally start out normal.
	 */
	private boolean normal = true;
	private Long id;
	private String name;
	private int type;

	BeanNotice(Long id, String name, int type) {
		this.id = id;
		set(name, type);
	}

	BeanNotice(JSONObject jo) {
		this.id = BbgJSONUtil.getLong(jo, "id");
		this.name = BbgJSONUtil.getString(jo, "name");
		// A missing type falls back to text and a missing normal flag to true.
		this.type = BbgJSONUtil.getInt(jo, "type", TYPE_TEXT);
		this.normal = BbgJSONUtil.getBoolean(jo, "normal", true);
	}

	void set(String name, int type) {
		this.name = name;
		this.type = type;
	}
	
	void setNormal(boolean normal){
		this.normal = normal;
	}

	Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	int getType() {
		return type;
	}

	boolean isNormal() {
		return normal;
	}

	int getTypeResId() {
		int resId;
		// Any type code other than the two known ones maps to the common empty string resource.
		switch (type) {
		case TYPE_TEXT:
			resId = R.string.ordinary;
			break;
		case TYPE_CARD:
			resId = R.string.pay_method_card;
			break;
		default:
			resId = com.seldevan.common.R.string.empty;
			break;
		}
		return resId;
	}
}
