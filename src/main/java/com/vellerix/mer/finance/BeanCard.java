/*
 * Holds one payout card's id, number, type, holder name, id number, company and status, and
 * renders the number plus a provider line for display. The constructors chain: the seven-argument
 * one adds name and idNo after the five-argument one, which adds status after the four-argument
 * base; fields not passed keep null or 0.
 */
package com.vellerix.mer.finance;

import android.content.res.Resources;

import com.vellerix.mer.R;

class BeanCard {
	private long id;
	private String no;
	/**
	 * Compared against CardType constants in getCardItem.
	 */
	private int type;
	private String name;
	private String idNo;
	private String company;
	private int status;

	BeanCard(long id, String no, int type, String name, String idNo,
			String company, int status) {
		this(id, no, type, company, status);
		this.name = name;
		this.idNo = idNo;
	}

	BeanCard(long id, String no, int type, String company, int status) {
		this(id, no, type, company);
		this.status = status;
	}

	BeanCard(long id, String no, int type, String company) {
		this.id = id;
		this.no = no;
		this.type = type;
		this.company = company;
	}

	long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	String getNo() {
		return no;
	}

	void setNo(String no) {
		this.no = no;
	}

	int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	String getIdNo() {
		return idNo;
	}

	void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	String getCompany() {
		return company;
	}

	void setCompany(String company) {
		this.company = company;
	}

	int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Builds the number, a newline, then the company for bank cards or the pay_method_ali string
	 * for Alipay cards; any other type leaves the second line empty. A null number throws when the
	 * builder is created.
	 */
	String getCardItem(Resources mResources) {
		StringBuilder strBuilder = new StringBuilder(no);
		strBuilder.append("\n");

		switch (type) {
		case CardType.CARD_TYPE_BANK:
			strBuilder.append(company);
			break;

		case CardType.CARD_TYPE_ALIPAY:
			strBuilder.append(mResources.getString(R.string.pay_method_ali));
			break;
		}

		return strBuilder.toString();
	}

}
