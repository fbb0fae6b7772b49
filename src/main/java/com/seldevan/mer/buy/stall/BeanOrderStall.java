/*
 * Holds one stall order loaded from a local cursor, parsed from JSON or built in code, with
 * amounts kept as integer hundredths. A store view can fold several stall rows that share an order
 * time and user into one order through addItem, which keeps each row as an Item and sums the
 * totals that share a status. Status values map to string resources for display. clone gives a
 * shallow copy, and if cloning fails it builds a default order that still takes this order's user
 * id and status.
 */
package com.seldevan.mer.buy.stall;

import android.database.Cursor;

import com.seldevan.common.R;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.PayMethod;
import com.seldevan.mer.buy.BeanOrderBase;
import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.app.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BeanOrderStall extends BeanOrderBase implements Cloneable {
	public static final short STATUS_DEL = 0x10;
	static final short STATUS_PRINTED = 0x04;
	static final short STATUS_UNPRINTED = 0x00;

	private BeanStall stall;

	/**
	 * One stall's share of a combined order; it uses the outer order's status-to-text mapping, so
	 * items and orders resolve labels the same way.
	 */
	public class Item {
		protected int total;
		protected short status;
		private BeanStall stall;

		public Item(JSONObject jo, BeanStall stallItem) {
			total = BbgJSONUtil.getInt(jo, "total", 0);
			status = BbgJSONUtil.getShort(jo, "status", STATUS_PRINTED);
			stall = stallItem;
		}

		private Item(BeanOrderStall orderMain) {
			total = orderMain.total;
			status = orderMain.status;
			stall = orderMain.stall;
		}

		public int getTotal() {
			return total;
		}

		public short getStatus() {
			return status;
		}

		public BeanStall getStall() {
			return stall;
		}

		public int getStatusResId() {
			return BeanOrderStall.this.getStatusResId(status);
		}
	}

	private List<Item> listOrder;

	BeanOrderStall() {
		status = STATUS_PRINTED;
		uid = AppContext.uid;
	}

	/**
	 * Reads a row laid out as idloc, total, order_time, pay_method, sobid, status, then optionally
	 * uid and time; sobid is kept only for the org-buy pay method.
	 */
	BeanOrderStall(Cursor mCursor, BeanStall stall) {
		idLoc = mCursor.getLong(0);
		total = mCursor.getInt(1);
		orderTime = mCursor.getLong(2);
		payMethod = mCursor.getInt(3);
		if (payMethod == PayMethod.PAYMETHOD_ORG_BUY)
			sobid = mCursor.getLong(4);
		status = mCursor.getShort(5);
		// User and time are read only when the cursor has eight or more columns: the seven-column
		// list query puts stall_id at index 6, so that value must not be read as uid.
		if (mCursor.getColumnCount() > 7) {
			uid = mCursor.getLong(6);
			time = mCursor.getLong(7);
		}
		this.stall = stall;
	}

	public BeanOrderStall(JSONObject jo, BeanStall stall) {
		total = BbgJSONUtil.getInt(jo, "total", 0);
		payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
		orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
		sobid = BbgJSONUtil.getLong(jo, "sobid");
		status = BbgJSONUtil.getShort(jo, "status", STATUS_PRINTED);
		uid = BbgJSONUtil.getLong(jo, "uid");
		this.stall = stall;
	}

	void set(BeanStall stall, float total) {
		this.stall = stall;
		// Converts a decimal amount into hundredths, e.g. 12.5 becomes 1250.
		this.total = Math.round(100 * total);
	}

	void set(int payMethod, long orderTime) {
		this.payMethod = payMethod;
		this.orderTime = orderTime;
	}

	void combine(BeanOrderStall order) {
		total += order.total;
	}

	/**
	 * The first call seeds the list with an Item copying this order, so its own row stays listed.
	 * A new row with the same status adds its total. A deleted head takes over the new row's total
	 * and status. Any other mismatch leaves the head's total unchanged.
	 */
	void addItem(BeanOrderStall orderNew) {
		if (listOrder == null) {
			listOrder = new ArrayList<Item>();
			listOrder.add(new Item(this));
		}

		Item item = new Item(orderNew);
		if (item.status == status)
			total += orderNew.total;
		else if (status == STATUS_DEL) {
			total = item.total;
			status = item.status;
		}
		listOrder.add(new Item(orderNew));
	}

	boolean isSameOrder(BeanOrderStall order) {
		return orderTime == order.orderTime && uid.longValue() == order.uid.longValue();
	}

	public String getName() {
		return stall.getName();
	}

	public String getStallAddr() {
		return stall.getAddr();
	}

	public long getStallId() {
		return stall.getId();
	}

	BeanStall getStall() {
		return stall;
	}

	public List<Item> getListOrder() {
		return listOrder;
	}

	@Override
	public int getStatusResId() {
		return getStatusResId(status);
	}

	private int getStatusResId(int status) {
		int resId = R.string.empty;
		switch (status) {
		case STATUS_UNPRINTED:
			resId = com.vellerix.mer.R.string.buy_order_stall_status_print_error;
			break;
		case STATUS_DEL:
			resId = com.vellerix.mer.R.string.buy_order_stall_status_del;
			break;
		default:
			break;
		}
		return resId;
	}

	@Override
	protected BeanOrderStall clone() {
		BeanOrderStall obj;
		try {
			obj = (BeanOrderStall) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			obj = new BeanOrderStall();
		}
		obj.uid = uid;
		obj.status = status;
		return obj;
	}
}
