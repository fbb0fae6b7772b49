/*
 * Parses one order JSON object into ids, customer name, phone, lend and return times, and an array
 * of BeanOrderGoods built from its "ogs" array. Numeric fields default to 0 when absent. Only
 * getters are exposed, so an order does not change after it is built.
 */
package com.seldevan.mer.lend;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeanOrder {

	private long id;
	private long uid;
	private String name;
	private String tel;
	private long timeLend;
	private long timeReturn;

	private BeanOrderGoods[] goodses;

	public BeanOrder(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		tel = BbgJSONUtil.getString(jo, "tel");
		name = BbgJSONUtil.getString(jo, "name");

		timeLend = BbgJSONUtil.getLong(jo, "timeLend", 0);
		// AdapterOrder treats a timeReturn of 0 as no return time and hides that label.
		timeReturn = BbgJSONUtil.getLong(jo, "timeReturn", 0);

		initGoodses(BbgJSONUtil.getJSONArray(jo, "ogs"));
	}

	private void initGoodses(JSONArray jaGoods) {
		// The array is sized to the JSON length and filled in order, so the goods keep the
		// server's order.
		int len = jaGoods.length();
		goodses = new BeanOrderGoods[len];

		for (int i = 0; i < len; i++) {
			goodses[i] = new BeanOrderGoods(BbgJSONUtil.getJSONObjectAt(jaGoods, i));
		}
	}

	/******************** getter ********************/
	long getId() {
		return id;
	}

	long getUid() {
		return uid;
	}

	String getName() {
		return name;
	}

	String getTel() {
		return tel;
	}

	long getTimeLend() {
		return timeLend;
	}

	long getTimeReturn() {
		return timeReturn;
	}

	BeanOrderGoods[] getGoodses() {
		return goodses;
	}

	/************** 内部类 ********************/
	class BeanOrderGoods {

		private int num;
		private long id;
		private long gid;
		private String name;

		/**
		 * This is an inner, non-static class, so each goods entry keeps a reference to the
		 * BeanOrder that parsed it.
		 */
		BeanOrderGoods(JSONObject jo) {
			// When "num" is absent the quantity is 0, which AdapterOrderItemGoods shows as the
			// amount.
			num = BbgJSONUtil.getInt(jo, "num", 0);
			id = BbgJSONUtil.getLong(jo, "id", 0);
			gid = BbgJSONUtil.getLong(jo, "gid", 0);
			name=BbgJSONUtil.getString(jo, "name");
		}

		/******************** getter *******************/
		int getNum() {
			return num;
		}

		long getId() {
			return id;
		}

		long getGid() {
			return gid;
		}

		String getName() {
			return name;
		}

	}
}
