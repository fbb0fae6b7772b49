/*
 * Holds one entry of a goods line's quantity change log, parsed from JSON with 0 for any missing
 * field and time read as epoch milliseconds. SupplyOgDO scans these entries for OP_CHECK ones by
 * the current user.
 */
package com.seldevan.supply;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.Date;

import org.json.JSONObject;

 class SupplyOgNumLogDO
{
	/**
	 * Compared against getOp(), and SupplyOgDO acts only on OP_CHECK.
	 */
	public static final byte OP_HANDOUT = 1, OP_CHECK = 2;

	private long id;
	private short numChanged;
	private byte op;
	private long udid, uid;
	private Date time;

	SupplyOgNumLogDO(JSONObject jo)
	{
		this.id = BbgJSONUtil.getLong(jo, "id", 0);
		this.numChanged = BbgJSONUtil.getShort(jo, "numChanged", (short) 0);
		this.op = BbgJSONUtil.getByte(jo, "op", (byte) 0);
		this.udid = BbgJSONUtil.getLong(jo, "udid", 0);
		this.uid = BbgJSONUtil.getLong(jo, "uid", 0);
		this.time = new Date(BbgJSONUtil.getLong(jo, "time", 0));
	}

	public final long getId()
	{
		return this.id;
	}

	public final short getNumChanged()
	{
		return this.numChanged;
	}

	public final byte getOp()
	{
		return this.op;
	}

	public final long getUdid()
	{
		return this.udid;
	}

	public final long getUid()
	{
		return this.uid;
	}

	public final Date getTime()
	{
		return this.time;
	}

	public final void setTime(Date time)
	{
		this.time = time;
	}
}
