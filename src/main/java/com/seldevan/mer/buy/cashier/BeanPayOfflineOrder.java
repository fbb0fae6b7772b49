/*
 * Holds one offline order, built either from an add-order response or from a list entry. Its
 * setters for uid, status and method are changed by the cashier screen after polling or a status
 * update. getResPayStatus maps the status code to a string resource for the list row.
 */
package com.seldevan.mer.buy.cashier;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.PayStatus;
import com.vellerix.mer.R;

import java.util.Date;

import org.json.JSONObject;

final class BeanPayOfflineOrder {
	private long id, uid, wid;

	@SuppressWarnings("unused")
	private int sn, total, feeSub, totalPay, totalRefund, payMethod, payStatus;
	private Date time;

	/**
	 * Only id, sn and time come from the response; the amount and method are passed in, the status
	 * starts at 2, and uid stays 0 until a poll sets it.
	 */
	BeanPayOfflineOrder(JSONObject joAddRs, int total, int payMethod) {// add
		id = BbgJSONUtil.getLong(joAddRs, "id", 0L);
		sn = BbgJSONUtil.getInt(joAddRs, "sn", 0);
		this.total = total;
		this.payMethod = payMethod;
		payStatus = 2;
		// A missing time defaults to the current clock.
		time = new Date(BbgJSONUtil.getLong(joAddRs, "time", System.currentTimeMillis()));
	}

	BeanPayOfflineOrder(JSONObject jo) {// list
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		uid = BbgJSONUtil.getLong(jo, "uid", 0L);
		total = BbgJSONUtil.getInt(jo, "total", 0);
		feeSub = BbgJSONUtil.getInt(jo, "feeSub", 0);
		totalPay = BbgJSONUtil.getInt(jo, "totalPay", 0);
		totalRefund = BbgJSONUtil.getInt(jo, "totalRefund", 0);
		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		payStatus = BbgJSONUtil.getInt(jo, "payStatus", 0);
		time = new Date(BbgJSONUtil.getLong(jo, "time", System.currentTimeMillis()));
	}

	void setUid(long uid) {
		this.uid = uid;
	}

	int getPayStatus() {
		return payStatus;
	}

	void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}

	long getId() {
		return id;
	}

	long getUid() {
		return uid;
	}

	long getWid() {
		return wid;
	}

	int getSn() {
		return sn;
	}

	int getTotal() {
		return total;
	}

	int getFeeSub() {
		return feeSub;
	}

	int getTotalPay() {
		return totalPay;
	}

	int getTotalRefund() {
		return totalRefund;
	}

	int getPayMethod() {
		return payMethod;
	}

	/**
	 * Unpaid and paid each get their own string; every other status code shows as paying.
	 */
	int getResPayStatus() {
		int resId;
		switch (payStatus) {
		case PayStatus.PAY_STATUAS_UNPAID:
			resId = R.string.unpaid;
			break;
		case PayStatus.PAY_STATUAS_PAID:
			resId = R.string.ss_paid;
			break;
		default:
			resId = R.string.paying;
			break;
		}
		return resId;
	}

	Date getTime() {
		return time;
	}
}
