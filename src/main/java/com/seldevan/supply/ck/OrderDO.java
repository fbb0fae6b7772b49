/*
 * Holds one order parsed from the server: its id, its status, the customer id under "a", and goods
 * lines from "ogs". The customer object is attached later, once known, and compareTo orders orders
 * by that customer's sn.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.supply.SupplyOgDO;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 具体订单列表页 中显示的单个订单 */
final class OrderDO implements Comparable<OrderDO> {
	private long id;
	private byte status;

	/** 订单所属客户的 id */
	private long customerId;
	/** 订单所属客户，取得客户信息后设置 */
	private CustomerDO customer;
	private List<SupplyOgDO> ogs;

	/**
	 * Missing numbers default to 0, and a goods entry that is not an array is skipped.
	 */
	OrderDO(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);

		customerId = BbgJSONUtil.getLong(jo, "a", 0L);

		JSONArray jaOgs = BbgJSONUtil.getJSONArray(jo, "ogs");
		int len = jaOgs.length();
		ogs = new ArrayList<>(len);
		JSONArray jaOg;
		for (int i = 0; i < len; i++) {
			try {
				jaOg = jaOgs.getJSONArray(i);
				ogs.add(new SupplyOgDO(jaOg));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	final long getId() {
		return id;
	}

	final byte getStatus() {
		return status;
	}

	/**
	 * Maps three statuses to display strings; any other status gives the empty string resource.
	 */
	final int getStatusResid() {
		int i;
		switch (status) {
		case OrderStatusNew.ORDER_STATUS_COUR_ARRIVE:
			i = R.string.order_status_cour_arrive;
			break;
		case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
			i = R.string.order_status_got_goods;
			break;
		case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
			i = R.string.tab_order_canceled;
			break;
		default:
			i = com.seldevan.common.R.string.empty;
			break;
		}

		return i;
	}

	final void setStatus(byte status) {
		this.status = status;
	}

	final List<SupplyOgDO> getOgs() {
		return ogs;
	}

	final long getCustomerId() {
		return customerId;
	}

	final CustomerDO getCustomer() {
		return customer;
	}

	final void setCustomer(CustomerDO customer) {
		this.customer = customer;
	}

	/**
	 * Orders with no customer sort first, and two such orders compare equal. Otherwise orders sort
	 * by sn: sn 2 against sn 5 gives -3, so the order with sn 2 comes first.
	 */
	@Override
	public int compareTo(OrderDO o) {
		return o.customer == null ? ((customer == null) ? 0 : 1) : ((customer == null) ? -1 : customer.getSn() - o.customer.getSn());
	}
}
