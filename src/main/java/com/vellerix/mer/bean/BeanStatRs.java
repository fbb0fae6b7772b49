/*
 * Reads a four-element JSON array by position into four read-only statistics.
 */
package com.vellerix.mer.bean;

import org.json.JSONArray;
import org.json.JSONException;

public class BeanStatRs {
	private int		num;
	private long	idBegin;
	private long	idEnd;
	private int		total;

	/**
	 * [0]=号码, [1]=初始序列, [2]=结束序列, [3]= 总共订单
	 * 
	 * @param ja
	 */
	public BeanStatRs(JSONArray ja) {
		// On a JSONException the stack trace is printed and later fields stay 0, e.g. a bad
		// element 2 leaves idEnd and total at 0.
		try {
			num = ja.getInt(0);
			idBegin = ja.getLong(1);
			idEnd = ja.getLong(2);
			total = ja.getInt(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final int getNum() {
		return num;
	}

	public final int getTotal() {
		return total;
	}

	public final long getIdBegin() {
		return idBegin;
	}

	public final long getIdEnd() {
		return idEnd;
	}
}
