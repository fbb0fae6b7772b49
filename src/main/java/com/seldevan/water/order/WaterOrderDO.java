/*
 * Holds an order parsed from one JSON object, with the base class reading its own fields from the
 * same object first. The constructor reads buyer, payment and time fields, then one of two goods
 * shapes: a single item when gname is present, otherwise an array of Og lines. setDetail adds
 * detail ids and a time later, and the three-argument constructor records the message id used to
 * sort order lists.
 */
package com.seldevan.water.order;

import com.seldevan.base.OrderBuyerDOBase;
import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WaterOrderDO extends OrderBuyerDOBase {
	private long 
		// detailed
		did,
		gid,
		cwid,
		time,
		orderTime,
		/** 订单消息 id */
		msgId;
	private int type;

	private String name, 
		tel, 
		addr,
		gname,
		group;
	
	private int price, 
		payMethod,
		total;
	
	private byte num;
	
	private Og[] ogs;
	
	/**
	 * status is only the fallback used when the JSON has no "status" field.
	 */
	public WaterOrderDO(JSONObject jo, int status) {
		super.set(jo);
		
		type = BbgJSONUtil.getInt(jo, "type", 0);
		cwid = BbgJSONUtil.getLong(jo, "cwid", 0);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		addr = BbgJSONUtil.getString(jo, "addr");

		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		total = BbgJSONUtil.getInt(jo, "total", 0);
		
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0);
		
		setStatus(BbgJSONUtil.getInt(jo, "status", status));

		gname = BbgJSONUtil.getString(jo, "gname");
		// In the single-item form ogs stays null; in the multi-item form group stays null and
		// price and num stay 0.
		if (gname != null) {// 单品
			group = BbgJSONUtil.getString(jo, "group");
			price = BbgJSONUtil.getInt(jo, "price", 0);
			// The cast keeps only the low byte, so a num of 200 would read as -56.
			num = (byte) BbgJSONUtil.getInt(jo, "num", 0);
		} else {// 多品
			JSONArray jaOg = BbgJSONUtil.getJSONArray(jo, "ogs");
			int len = jaOg.length();
			ogs = new Og[len];
			for (int i = 0; i < len; i++) {
				ogs[i] = new Og(BbgJSONUtil.getJSONObjectAt(jaOg, i));
			}
		}
	}
	
	WaterOrderDO(JSONObject jo, int status, long msgId) {
		this(jo, status);
		
		this.msgId = msgId;
	}

	void setDetail(JSONObject jo) {
		did = BbgJSONUtil.getLong(jo, "did",  0);
		gid = BbgJSONUtil.getLong(jo, "gid",  0);
		// A missing time falls back to the current time, not 0.
		time = BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis());
	}

	final long getDid() {
		return did;
	}

	final long getGid() {
		return gid;
	}
	
	final long getCwid() {
		return cwid;
	}

	final String getGname() {
		return gname;
	}

	final String getName() {
		return name;
	}

	final String getTel() {
		return tel;
	}

	final String getAddr() {
		return addr;
	}

	final String getGroup() {
		return group;
	}

	final int getPrice() {
		return price;
	}
	
	final int getPayMethod() {
		return payMethod;
	}

	final int getTotal() {
		return total;
	}

	final byte getNum() {
		return num;
	}
	
	final long getOrderTime() {
		return orderTime;
	}
	
	final long getTime() {
		return time;
	}

	final int getType() {
		return type;
	}

	final long getMsgId() {
		return msgId;
	}
	
	/**
	 * With msgId at 0, descending inserts rank this order below every positive message id.
	 */
	final void delMsgId() {
		msgId = 0;
	}

	final Og[] getOgs() {
		return ogs;
	}


	/**
	 * One goods line of a multi-item order: goods id, name, unit, price, quantity and tag.
	 */
	final class Og {
		private long gid;
		private String name, unit;
		private int price, num, tag;

		Og(JSONObject jo) {
			gid = BbgJSONUtil.getLong(jo, "gid", 0);
			name = BbgJSONUtil.getString(jo, "name");
			price = BbgJSONUtil.getInt(jo, "price", 0);
			num = BbgJSONUtil.getInt(jo, "num", 0);
			unit = BbgJSONUtil.getString(jo, "unit");
			tag = BbgJSONUtil.getInt(jo, "tag", 0);
		}

		final long getGid() {
			return gid;
		}
		
		final String getName() {
			return name;
		}
		
		final int getPrice() {
			return price;
		}
		
		final int getNum() {
			return num;
		}
		
		final String getUnit() {
			return unit;
		}
		
		final int getTag() {
			return tag;
		}
	}
}
