/*
 * Smallest goods contract: an id and whether the goods is set.
 */
package com.seldevan.mer.goods;

public interface IGoods {
	long getId();

	boolean isSet();
}
