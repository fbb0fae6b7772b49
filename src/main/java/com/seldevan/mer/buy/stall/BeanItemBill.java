/*
 * One stall's bill row with stall name, money total and quantity, built from either a server JSON
 * object or a database cursor.
 */
package com.seldevan.mer.buy.stall;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.shop.stall.LogicStall;

import org.json.JSONObject;

/**
 * 摊口对账
 */
final class BeanItemBill {

	private String name;
	/** 总金额 */
	private int total;
	/** 总数量 */
	private int amount;

	BeanItemBill(JSONObject jo) {
		// The name is looked up from stallId. The keys total and num fill total and amount.
		this.name = LogicStall.getIns().getStall(BbgJSONUtil.getLong(jo, "stallId", 0L)).getName();
		this.total = BbgJSONUtil.getInt(jo, "total", 0);
		this.amount = BbgJSONUtil.getInt(jo, "num", 0);
	}
	
	BeanItemBill(Cursor mCursor) {
		// Cursor columns must be stall id, total and amount, in that order.
		this.name = LogicStall.getIns().getStall(mCursor.getLong(0)).getName();
		this.total = mCursor.getInt(1);
		this.amount = mCursor.getInt(2);
	}

	String getName() {
		return name;
	}

	int getTotal() {
		return total;
	}

	int getAmount() {
		return amount;
	}

}
