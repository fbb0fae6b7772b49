/*
 * Represents a buyer's storefront linked to a price level, with contact, address and coordinate
 * fields. Instances come from a locally entered form plus a server reply, from server JSON, or
 * from a level_dpm row. update overwrites only the descriptive fields and leaves did, uid, wid,
 * aid and time as they were.
 */
package com.seldevan.common.level;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import org.json.JSONObject;

/**
 * 买家-店面！
 */
public final class LevelDpmDO {

	private long did;// 买家店面的ID！

	private Long uid;// 当前登录者的id！
	private long wid;// 批发商的id，当前登录用户！
	private long idloc, aid;// 地址！
	private String name, no, abbr, abs, liaison, tel, addr;
	private Double lng, lat;// 坐标！

	private long time;// 最后更新的时间！

	public LevelDpmDO(JSONObject joRsAdd, String name, String no, String abbr,
			String abs, String liaison, String tel, String addr, Double lng,
			Double lat) {
		// Only the storefront id is taken from the server reply, under key b. uid, wid and aid
		// keep their defaults.
		this.did = BbgJSONUtil.getLong(joRsAdd, "b", 0L);

		update(name, no, abbr, abs, liaison, tel, addr, lng, lat);

		// time is stamped with the device clock at creation, not taken from the server.
		this.time = System.currentTimeMillis();
	}

	public LevelDpmDO(JSONObject jo) {
		did = BbgJSONUtil.getLong(jo, "b", 0L);
		// Unlike the other id reads, no default is passed here, and the result goes into the
		// nullable Long field.
		uid = BbgJSONUtil.getLong(jo, "auid");
		wid = BbgJSONUtil.getLong(jo, "buid", 0L);
		aid = BbgJSONUtil.getLong(jo, "aid", 0L);
		name = BbgJSONUtil.getString(jo, "bname");
		no = BbgJSONUtil.getString(jo, "no");
		abbr = BbgJSONUtil.getString(jo, "abbr");
		abs = BbgJSONUtil.getString(jo, "abs");
		liaison = BbgJSONUtil.getString(jo, "buname");
		tel = BbgJSONUtil.getString(jo, "butel");
		addr = BbgJSONUtil.getString(jo, "baddr");
		lng = BbgJSONUtil.getDouble(jo, "lng");
		lat = BbgJSONUtil.getDouble(jo, "lat");
		time = BbgJSONUtil.getLong(jo, "time", 0L);
	}

	LevelDpmDO(Cursor cur) {
		// idloc,id,did,uid,wid,name,abbr,abs,no,aid,addr,liaison,tel,lng,lat,time
		idloc = cur.getLong(0);
		// Column 1, the server id, is not read. Every other index must stay in step with the
		// getDpms select list.
		did = cur.getLong(2);
		// isNull keeps a missing uid as null instead of turning it into 0.
		uid = cur.isNull(3) ? null : cur.getLong(3);
		wid = cur.getLong(4);
		name = cur.getString(5);
		abbr = cur.getString(6);
		abs = cur.getString(7);
		no = cur.getString(8);
		aid = cur.getLong(9);
		addr = cur.getString(10);
		liaison = cur.getString(11);
		tel = cur.getString(12);
		lng = cur.getDouble(13);
		lat = cur.getDouble(14);
		time = cur.getLong(15);
	}

	/**
	 * 更新自己！
	 */
	public void update(String name, String no, String abbr, String abs,
			String liaison, String tel, String addr, Double lng, Double lat) {
		this.name = name;
		this.no = no;
		this.abbr = abbr;
		this.abs = abs;
		this.liaison = liaison;
		this.tel = tel;
		this.addr = addr;
		this.lng = lng;
		this.lat = lat;
	}

	final long getIdloc() {
		return idloc;
	}

	final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public long getDid() {
		return did;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public String getNo() {
		return no;
	}

	public String getAbbr() {
		return abbr;
	}

	public String getAbs() {
		return abs;
	}

	public String getLiaison() {
		return liaison;
	}

	public String getTel() {
		return tel;
	}

	final long getAid() {
		return aid;
	}

	public String getAddr() {
		return addr;
	}

	public Double getLng() {
		return lng;
	}

	public Double getLat() {
		return lat;
	}

	public long getWid() {
		return wid;
	}

	public long getTime() {
		return time;
	}

}
