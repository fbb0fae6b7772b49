/*
 * Holds the order fields shared by subclasses. set fills the ids, term and serial number from
 * JSON, and any missing key becomes 0. status changes only through setStatus.
 */
package com.seldevan.base;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.bean.BaseSn;

import org.json.JSONObject;

/**订单基本信息类*/
public abstract class OrderBuyerDOBase implements BaseSn, OrderStatusNew {
	private long id, tid, fid;
	/**用户ID*/
	protected long uid;
	/**订单流水号*/
	private int sn;
	/**场景模式*/
	private short scene;
	private byte term;
	/**订单状态*/
	private int status;

	/**
	 * Protected, so subclasses call it from their own parsing; status and scene are not read here.
	 */
	protected void set(final JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		tid = BbgJSONUtil.getLong(jo, "tid", 0);
		// Read as an int and cast to byte, so values outside -128..127 wrap around.
		term = (byte) BbgJSONUtil.getInt(jo, "term", 0);
		fid = BbgJSONUtil.getLong(jo, "fid", 0);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
	}

	public final long getId() {
		return id;
	}

	@Override
	public final int getSn() {
		return sn;
	}

	public final long getUid() {
		return uid;
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int statu) {
		status = statu;
	}

	public final short getScene() {
		return scene;
	}

	public final byte getTerm() {
		return term;
	}

	public final long getTid() {
		return tid;
	}

	public final long getFid() {
		return fid;
	}

	@Override
	public void setSn(final int sn) {
		this.sn = sn;
	}
}
