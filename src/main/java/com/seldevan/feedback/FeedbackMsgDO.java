/*
 * Holds one message of a feedback thread, built from server JSON, locally for a message this user
 * sends, or for a batch of pictures not yet uploaded.
 */
package com.seldevan.feedback;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.MsgType;
import com.vellerix.mer.app.ShopBean;

import org.json.JSONObject;

public final class FeedbackMsgDO implements MsgType {
	private long id;
	private long uid;
	private String msg;
	private byte type;// 0 为文字, 32 为电话, 否则为图片
	private long time;
	private boolean isRead;
	private String[] pics;
	private String name;
	private byte notice;
	/**
	 * One flag per entry of pics, true while that picture is unsent; AdapterChat uses it to pick a
	 * local path and to show the unsent marker.
	 */
	private boolean[] unsend;

	FeedbackMsgDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		type = (byte) BbgJSONUtil.getInt(jo, "type", 0);
		// Type 0 is text. Type 32, the phone call reply, has no msg. Any other type treats "msg" as
		// comma-separated picture names and leaves msg null.
		if (type == 0) {
			msg = BbgJSONUtil.getString(jo, "msg");
		} else if (type != 32) {
			pics = BbgJSONUtil.getString(jo, "msg").split(",");
			unsend = new boolean[pics.length];
		}
		isRead = BbgJSONUtil.getBoolean(jo, "isRead", false);
		time = BbgJSONUtil.getLong(jo, "time", 0);
		name = BbgJSONUtil.getString(jo, "name");
	}

	/**
	 * A message from the current user, stamped with the current time.
	 */
	FeedbackMsgDO(long id, String msg, byte type) {
		this.id = id;
		this.uid = ShopBean.getIns().getUid();
		this.msg = msg;
		this.type = type;
		time = System.currentTimeMillis();
	}

	/**
	 * Type 1 marks a picture message; every flag starts true, marking all pictures unsent, and msg
	 * stays null, which AdapterChat reads as a picture message.
	 */
	FeedbackMsgDO(String[] pics) {
		this.uid = ShopBean.getIns().getUid();
		this.pics = pics;
		type = 1;
		time = System.currentTimeMillis();

		unsend = new boolean[pics.length];
		for (int i = 0, len = pics.length; i < len; i++) {
			unsend[i] = true;
		}
	}

	final long getId() {
		return id;
	}

	final void setId(long id) {
		this.id = id;
	}

	long getUid() {
		return uid;
	}

	String getMsg() {
		return msg;
	}

	final String[] getPics() {
		return pics;
	}

	byte getType() {
		return type;
	}

	long getTime() {
		return time;
	}

	final boolean isRead() {
		return isRead;
	}

	final String getName() {
		return name;
	}

	final byte getNotice() {
		return notice;
	}

	final void setWxNoticed() {
		notice = 1;
	}

	final boolean[] getUnsend() {
		return unsend;
	}

	final void setUnsend(boolean[] unsend) {
		this.unsend = unsend;
	}
}
