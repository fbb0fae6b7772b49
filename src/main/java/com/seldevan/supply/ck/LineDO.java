/*
 * Models a delivery line: an id, a name that serves as its category label through
 * AdapterCata.Cata, and its customer list. It also caches summary data for each TimeDO. The JSON
 * constructor leaves the customer list null until setCustomers is called. The id-and-name
 * constructor starts it empty.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.adapter.AdapterCata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class LineDO implements AdapterCata.Cata {
	private long id;
	private String name;
	private List<CustomerDO> customers;
	/**
	 * HashMap lookups here depend on TimeDO's equals and hashCode.
	 */
	private Map<TimeDO, SumDO> mapSum = new HashMap<TimeDO, LineDO.SumDO>();

	LineDO() {
	}

	LineDO(long id, String name) {
		this.id = id;
		this.name = name;
		customers = new ArrayList<CustomerDO>();
	}

	LineDO(JSONObject jo) {
		this.id = BbgJSONUtil.getLong(jo, "id", 0L);
		this.name = BbgJSONUtil.getString(jo, "name");
	}

	final long getId() {
		return id;
	}

	@Override
	public final String getName() {
		return name;
	}

	final List<CustomerDO> getCustomers() {
		return customers;
	}

	final void setCustomers(List<CustomerDO> customers) {
		this.customers = customers;
	}

	/**
	 * The entry is created on first request, so this never returns null, and repeated calls with
	 * the same time return the same SumDO.
	 */
	final SumDO getSum(TimeDO time) {
		SumDO sumDO = mapSum.get(time);
		if (sumDO == null) {
			sumDO = new SumDO();
			mapSum.put(time, sumDO);
		}
		return sumDO;
	}

	class SumDO {
		private int num;
		private JSONArray jaOgs;
		private long timeSum;
		private OrderDO[] orders;
		private long timeGetOrders;

		final void setNum(int num) {
			this.num = num;
		}

		final void setJaOgs(JSONArray jaOgs) {
			this.jaOgs = jaOgs;
			// The load time is stamped together with the data, so callers can tell how old the
			// order-goods array is.
			this.timeSum = System.currentTimeMillis();
		}

		final int getNum() {
			return num;
		}

		final long getTimeSum() {
			return timeSum;
		}

		final JSONArray getJaOgs() {
			return jaOgs;
		}

		final OrderDO[] getOrders() {
			return orders;
		}

		final void setOrders(OrderDO[] orders) {
			this.orders = orders;
			// The fetch time of the orders is recorded separately from timeSum.
			this.timeGetOrders = System.currentTimeMillis();
		}
	}
}
