/*
 * Supply order type that adds a serial number, a total change amount and a text of item names to
 * SupplyOrderDO. It can be built three ways: as a new local order dated today and stamped with the
 * current time, from a full JSON order, or through getInsStat as a light statistics entry. Its
 * meal text is the serial number.
 */
package com.seldevan.supply;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import java.sql.Time;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/** 进货单 */
public final class SupplyOrderWsDO extends SupplyOrderDO {
	private int sn;
	private int totalChanged;
	private String ogNames;
	public SupplyOrderWsDO(long id, int sn, int total, List<SupplyOgDO> ogs) {
		// A new local order takes today's day value, and its order time is the moment of creation.
		super(id, MyUtils.getDay(Calendar.getInstance()), total, ogs);
		this.sn = sn;
		setOrderTime(System.currentTimeMillis());
	}

	public SupplyOrderWsDO(JSONObject jo, byte type) {
		super(jo, type);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		// A missing "totalChanged" leaves the change at 0.
		totalChanged = BbgJSONUtil.getInt(jo, "totalChanged", 0);
	}
	
	private SupplyOrderWsDO(long id, int total, byte status, byte type, int day, Time orderTime, long time) {
		super(id, total, status, type, day, orderTime, time);
	}
	
	/** 用于单据统计 */
	public static SupplyOrderWsDO getInsStat(JSONObject jo, byte type) {
		SupplyOrderWsDO ins = new SupplyOrderWsDO(
				BbgJSONUtil.getLong(jo, "id", 0),
				BbgJSONUtil.getInt(jo, "total", 0),
				BbgJSONUtil.getByte(jo, "status", (byte)0),
				type,
				BbgJSONUtil.getInt(jo, "day", 0),
				new Time(BbgJSONUtil.getLong(jo, "orderTime", 0)),
				BbgJSONUtil.getLong(jo, "time", 0)
				);
		// The private constructor takes neither sn nor the names, so they are filled in here.
		// "ogs" is read as a single string of names.
		ins.sn = BbgJSONUtil.getInt(jo, "sn", 0);
		ins.ogNames = BbgJSONUtil.getString(jo, "ogs");
		return ins;
	}
	
	public final int getSn() {return sn;}
	public final String getOgNames() {return ogNames;}
	@Override final CharSequence getMealText() {return Integer.toString(sn);}
	/**
	 * The year form shows the same text as the plain serial number.
	 */
	@Override CharSequence getMealTextWithYear() {return getMealText();}

	@Override
	public final int getTotalChanged() {return totalChanged;}

	@Override
	CharSequence getTotalChangedText() {
		// Only positive changes get a "+" prefix. Zero and negative values are passed to the
		// formatter as they are.
		return totalChanged > 0 ? new StringBuilder("+").append(MyUtils.getMoneyWithLabel(totalChanged)) : MyUtils.getMoneyWithLabel(totalChanged);
	}
}
