/*
 * Holds one put-in record parsed from a server JSON object. Its goods list starts empty, and
 * LogicPutIn appends to it after each successful add.
 */
package com.seldevan.mer.bgypsl;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BeanPutIn {
	private long id;
	private int sn;
	private long time;
	private int total;

	private List<BeanGoodsPutIn> goodses = new ArrayList<BeanGoodsPutIn>();

	BeanPutIn(final JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		// A missing time falls back to the moment of parsing.
		time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());
		total = BbgJSONUtil.getInt(jo, "total", 0);
	}

	public long getId() {
		return id;
	}

	int getSn() {
		return sn;
	}

	long getTime() {
		return time;
	}

	public List<BeanGoodsPutIn> getGoodses() {
		return goodses;
	}

}
