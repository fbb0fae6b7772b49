package com.seldevan.mer.order;

import java.util.List;

 final class OrderUtil {
	 /**
	  * Keeps the list in descending sn order. An equal-sn entry with the same id and type blocks
	  * the insert; otherwise the order goes before it. Example: sns [9,5,3] plus a new 5 inserts
	  * at index 1.
	  */
	 static void addToList(List<BeanOrder> list, BeanOrder order) {
		int len = list.size();
		if (len > 0) {
			int sn = order.getSn();
			for (int i = 0; i < len; i++) {
				BeanOrder tmp = list.get(i);
				if (tmp.getSn() > sn)
					continue;
				if (tmp.getSn() < sn) {
					list.add(i, order);
					return;
				}
				if (tmp.getId().longValue() == order.getId().longValue() && tmp.getType() == order.getType())
					return;
				list.add(i, order);
				return;
			}
		}
		list.add(order);
	}
}
