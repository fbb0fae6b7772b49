/*
 * Collects one day's orders with a running sum of their totals, keeping the list ordered by serial
 * number from highest to lowest.
 */
package com.seldevan.mer.order;

import java.util.ArrayList;
import java.util.List;

/**
 * 某天的所有订单<br>
 * （大时间段的每一天）
 * 
 */
public final class BeanDay {
	private List<BeanOrder> listOrder = new ArrayList<>();
	private int total;
	private long time;

	BeanDay(long time) {
		this.time = time;
	}

	void reset() {
		total = 0;
		listOrder.clear();
	}

	void addOrder(BeanOrder order) {
		total += order.getTotal();
		addToList(order);
	}

	void addOrderStall(BeanOrder order) {
		total += order.getTotal();
		addToList(order);
	}

	/**
	 * Inserts before the first order with a smaller serial, so [9,5,2] plus 6 gives [9,6,5,2];
	 * equal serials go after the existing ones.
	 */
	private void addToList(BeanOrder order) {
		List<BeanOrder> list = listOrder;
		if (list.isEmpty()) {
			list.add(order);
		} else {
			int sn = order.getSn();
			int i = 0;
			for (BeanOrder _bo : list) {
				if (_bo.getSn() < sn) {
					list.add(i, order);
					return;
				}
				i++;
			}
			list.add(order);
		}
	}

	long getTime() {
		return time;
	}

	int getTotal() {
		return total;
	}

	List<BeanOrder> getListOrder() {
		return listOrder;
	}
}
