/*
 * Holds one org-buy cooperation: ids, name, status and signed running balance parsed from JSON,
 * plus worker and bill lists filled in later. AdapterOrgBuy changes status and balance in place
 * after server replies. charge keeps an already loaded bill list in step with the balance.
 */
package com.seldevan.mer.shop.orgBuy;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.verify.BeanDepartment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BeanOrgBuy {
	
	private BeanDepartment department;
	private Long did;
	private Long sobid;
	private String name;
	private int status;
	private int total;
	
	private boolean isInitedWorker;
	private List<BeanWorker> listWorker;
	private List<BeanItemBill> listBill;
	
	BeanOrgBuy(JSONObject jo, BeanDepartment department) {
		// The did field is read from the JSON key obid.
		did = BbgJSONUtil.getLong(jo, "obid");
		sobid = BbgJSONUtil.getLong(jo, "sobid");
		name = BbgJSONUtil.getString(jo, "name");
		// status defaults to 1 and total to 0 when their keys are missing.
		status=BbgJSONUtil.getInt(jo, "status", 1);
		total=BbgJSONUtil.getInt(jo, "total", 0);
	}

	Long getDid() {
		return did;
	}
	
	Long getSobid() {
		return sobid;
	}

	String getName() {
		return name;
	}

	int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status=status;
	}

	int getTotal() {
		return total;
	}
	
	// 充值  收款、退款  流水账单
	void charge(int total, int payMethod) {
		// The amount is signed and added to the balance. A bill entry is appended only when a bill
		// list has been loaded; otherwise only the balance changes.
		this.total = this.total + total;
		if (isInitedBill()) {
			listBill.add(new BeanItemBill(total, payMethod));
		}
	}

	List<BeanWorker> getListWorker() {
		return listWorker;
	}
	
	void setListWorker(List<BeanWorker> listWorker) {
		// isInitedWorker becomes true only here, even when the list passed in is null.
		isInitedWorker=true;
		this.listWorker = listWorker;
	}

	List<BeanItemBill> getListBill() {
		return listBill;
	}
	
	void setListBill(List<BeanItemBill> listBill) {
		this.listBill = listBill;
	}
	
	/**
	 * Replaces any existing worker list with a one-element list holding cap; isInitedWorker is
	 * left unchanged.
	 */
	void setCap(BeanWorker cap) {
		listWorker=new ArrayList<BeanWorker>();
		listWorker.add(cap);
	}
	
	/**
	 * Returns null until a non-empty worker list is set. Otherwise returns its first element.
	 */
	BeanWorker getCap() {
		BeanWorker cap = null;
		if (listWorker!=null && !listWorker.isEmpty())
			cap = listWorker.get(0);
		return cap;
	}
	
	boolean isInitedWorker() {
		return isInitedWorker;
	}
	
	boolean isInitedBill() {
		// A bill list counts as loaded as soon as setListBill stores a non-null list, even an
		// empty one.
		return listBill!=null;
	}

}
