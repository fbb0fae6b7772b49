/*
 * A QR code transaction record, built either from a server JSON object with zero defaults for
 * missing keys or from the create constructor for a new entry. Getters expose every field, and
 * setClientSuc swaps the client id with its backup.
 */
package com.seldevan.mer.payCode;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

final class QrcodePayDO {// 二维码交易记录
	private long id;
	private long qrid;
	private byte sn;
	private byte status;
	private long clientId;
	private Long clientIdBak;
	private long editor;
	private long time;

	QrcodePayDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		qrid = BbgJSONUtil.getLong(jo, "qrid", 0);
		sn = BbgJSONUtil.getByte(jo, "sn", (byte) 0);
		status = BbgJSONUtil.getByte(jo, "status", (byte) 0);
		clientId = BbgJSONUtil.getLong(jo, "clientId", 0);
		// Kept boxed, with 0 as the JSON default, because it is the value that setClientSuc copies
		// into clientId.
		clientIdBak = BbgJSONUtil.getLong(jo, "clientIdBak", 0l);
		editor = BbgJSONUtil.getLong(jo, "editor", 0);
		time = BbgJSONUtil.getLong(jo, "time", 0);
	}

	/**
	 * Status and clientId keep their zero defaults, and time is stamped with the current clock in
	 * milliseconds.
	 */
	QrcodePayDO(long id, long qrid, byte sn, long editor) {// 新建
		this.id = id;
		this.qrid = qrid;
		this.sn = sn;
		this.editor = editor;
		time = System.currentTimeMillis();
	}

	final long getId() {
		return id;
	}

	final long getQrid() {
		return qrid;
	}

	final byte getSn() {
		return sn;
	}

	final byte getStatus() {
		return status;
	}

	final long getClientId() {
		return clientId;
	}

	/**
	 * Toggles the client id. With clientId 0 and clientIdBak 5 the result is 5, and calling it
	 * again with clientId 5 gives 0.
	 */
	final void setClientSuc() {
		clientId = clientId == 0 ? clientIdBak : 0l;
	}

	final Long getClientIdBak() {
		return clientIdBak;
	}

	final long getEditor() {
		return editor;
	}

	final long getTime() {
		return time;
	}
}
