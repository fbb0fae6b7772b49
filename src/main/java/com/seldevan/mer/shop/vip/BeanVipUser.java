/*
 * Adds three longs, time, expire and wid, to the buyer model. The parent constructor reads its own
 * fields from the same JSON first, and each of the three longs defaults to 0.
 */
package com.seldevan.mer.shop.vip;

import com.seldevan.buyer.BeanBuyer;
import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class BeanVipUser extends BeanBuyer {
	private long time;
	private long expire;
	private long wid;

	BeanVipUser(JSONObject jo) {
		super(jo);

		time = BbgJSONUtil.getLong(jo, "time", 0L);
		expire = BbgJSONUtil.getLong(jo, "expire", 0L);
		wid = BbgJSONUtil.getLong(jo, "wid", 0L);
	}

	long getTime() {
		return time;
	}

	long getExpire() {
		return expire;
	}

	long getWid() {
		return wid;
	}

}
