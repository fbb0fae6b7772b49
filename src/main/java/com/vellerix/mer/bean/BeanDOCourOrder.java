/*
 * Mutable record of one courier order line: local order id, amount, recipient name and contact,
 * address parts, optional aid, time and courier worker id. Its three constructors each fill a
 * different subset and leave the rest at Java defaults.
 */
package com.vellerix.mer.bean;

import java.util.Date;

public class BeanDOCourOrder {

	private int		sn;
	/**
	 * Every constructor assigns amount, so this 1 is always replaced.
	 */
	private int		amount	= 1;
	private long	oidloc;
	private String	name;
	private String	contact;
	/**
	 * Boxed, so it stays null when a constructor leaves it out; unboxing getAid() into a long
	 * would then throw NullPointerException.
	 */
	private Long	aid;
	private String	addrPre;
	private String	addr;
	private Date	time;
	private long	courWorkerId;

	public BeanDOCourOrder(long oidloc, int amount, String name, String contact, Long aid, String addrPre, String addr,
			Date time) {
		this.oidloc = oidloc;
		this.amount = amount;
		this.name = name;
		this.contact = contact;
		this.aid = aid;
		this.addrPre = addrPre;
		this.addr = addr;
		this.time = time;
	}

	/**
	 * Leaves aid and time null and courWorkerId 0.
	 */
	public BeanDOCourOrder(long oidloc, int amount, String name, String contact, String addrPre, String addr) {
		this.oidloc = oidloc;
		this.amount = amount;
		this.name = name;
		this.contact = contact;
		this.addrPre = addrPre;
		this.addr = addr;
	}

	/**
	 * The first two parameters are both long, so swapping courWorkerId and oidloc still compiles;
	 * time stays null here.
	 */
	public BeanDOCourOrder(long courWorkerId, long oidloc, int amount, String name, String contact, Long aid,
			String addrPre, String addr) {
		this.courWorkerId = courWorkerId;
		this.oidloc = oidloc;
		this.amount = amount;
		this.name = name;
		this.contact = contact;
		this.aid = aid;
		this.addrPre = addrPre;
		this.addr = addr;
	}

	public long getCourWorkerId() {
		return courWorkerId;
	}

	public void setCourWorkerId(long courWorkerId) {
		this.courWorkerId = courWorkerId;
	}

	public long getOidloc() {
		return oidloc;
	}

	public void setOidloc(long orderid) {
		this.oidloc = orderid;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public Long getAid() {
		return aid;
	}

	public void setAid(Long aid) {
		this.aid = aid;
	}

	public String getAddrPre() {
		return addrPre;
	}

	public void setAddrPre(String addrPre) {
		this.addrPre = addrPre;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public Date getTime() {
		// Returns the stored Date itself, so a caller that changes it changes this record.
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
