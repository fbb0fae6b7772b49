/*
 * Holds one customer address: phone, name and address text, plus a row id, a separate id, a time
 * and a use counter. It is built from user input with the current time, from a cursor row read by
 * column position, or from a JSON object. Equality and hashing use only userAddrId. toString
 * supplies the text shown in the address list.
 */
package com.seldevan.mer.buy.addr;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONObject;

public final class BeanUserAddr {
	/**
	 * Identity for equals and hashCode. It is read from cursor column 0, but the other two
	 * constructors leave it 0 until setUserAddrId is called, so two such beans compare equal.
	 */
	private long userAddrId;
	private long id;

	private String tel;
	private String addr;
	private String name;
	private String aids;

	private long time;
	private int num;

	public BeanUserAddr(String contact, String name, String addr) {
		this.tel = contact;
		this.name = name;
		this.addr = addr;
		this.time = System.currentTimeMillis();
	}

	/**
	 * Reads columns by position: 0 userAddrId, 1 id, 2 tel, 3 name, 4 addr, 5 time, 6 num. The
	 * query must select them in that order.
	 */
	BeanUserAddr(Cursor mCursor) {
		userAddrId = mCursor.getInt(0);
		id = mCursor.getInt(1);
		tel = mCursor.getString(2);
		name = mCursor.getString(3);
		addr = mCursor.getString(4);
		time = mCursor.getLong(5);
		num = mCursor.getInt(6);
	}

	/**
	 * A missing time defaults to 0. userAddrId and num stay 0.
	 */
	BeanUserAddr(JSONObject jo) {
		this.id = JSONUtil.getLong(jo, "id");
		this.tel = JSONUtil.getString(jo, "tel");
		this.addr = JSONUtil.getString(jo, "addr");
		this.name = JSONUtil.getString(jo, "name");
		this.time = BbgJSONUtil.getLong(jo, "time", 0L);
	}

	// 获取 /设置
	public long getUserAddrId() {
		return userAddrId;
	}

	void setUserAddrId(long userAddrId) {
		this.userAddrId = userAddrId;
	}

	long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	public String getTel() {
		return tel;
	}

	public String getAddr() {
		return addr;
	}

	public String getName() {
		return name;
	}

	public String getAids() {
		return aids;
	}

	void setTel(String tel) {
		this.tel = tel;
	}

	void setAddr(String addr) {
		this.addr = addr;
	}

	void setName(String name) {
		this.name = name;
	}

	long getTime() {
		return time;
	}

	int getNum() {
		return num;
	}

	int addNum() {
		// Increments first and returns the new value; a count of 2 becomes 3 and 3 is returned.
		return ++num;
	}

	@Override
	public int hashCode() {
		// Equal ids give equal hashes, which keeps this consistent with equals.
		return (int) userAddrId;
	}

	@Override
	public boolean equals(Object o) {
		return this.userAddrId == ((BeanUserAddr) o).userAddrId;
	}

	@Override
	public String toString() {
		// Joins name, phone and address with no separator, skipping nulls; "Li", "138" and "X"
		// give "Li138X". ArrayAdapter rows show this text.
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append(name);
		}
		if (tel != null) {
			sb.append(tel);
		}
		if (addr != null) {
			sb.append(addr);
		}
		return sb.toString();
	}

	CharSequence getCont() {
		// Builds the same text as toString but returns the builder itself.
		StringBuilder sb = new StringBuilder();
		if (name != null) {
			sb.append(name);
		}
		if (tel != null) {
			sb.append(tel);
		}
		if (addr != null) {
			sb.append(addr);
		}
		return sb;
	}
}
