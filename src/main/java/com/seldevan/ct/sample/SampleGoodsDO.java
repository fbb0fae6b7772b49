/*
 * One goods entry on the sample screen, with an id, a name, a checked flag that can be set or
 * flipped, and a short value g. It is built either from a server JSON object or from given values.
 * g falls back to the default passed to the constructor.
 */
package com.seldevan.ct.sample;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import org.json.JSONObject;

public final class SampleGoodsDO implements BaseName {
	private long id;
	private String name;
	private boolean checked;
	private short g;

	/**
	 * If the JSON has no id, the id is 0. A gDef equal to Short.MAX_VALUE is not copied, which
	 * leaves g at 0, while the other constructor copies gDef as given.
	 */
	SampleGoodsDO(JSONObject jo, short gDef){
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		this.name = BbgJSONUtil.getString(jo, "name");
		if(gDef < Short.MAX_VALUE){
			this.g = gDef;
		}
	}

	SampleGoodsDO(long id, String name, short gDef){
		this.id = id;
		this.name = name;
		this.g = gDef;
	}

	final long getId() {
		return id;
	}

	@Override
	public final String getName() {
		return name;
	}
	final void setName(String name) {
		this.name = name;
	}

	final boolean isChecked() {
		return checked;
	}
	final void setChecked(boolean checked) {
		this.checked = checked;
	}
	final void exchangeChecked() {
		this.checked = !this.checked;
	}

	final short getG() {
		return g;
	}
	final void setG(short g) {
		this.g = g;
	}
}
