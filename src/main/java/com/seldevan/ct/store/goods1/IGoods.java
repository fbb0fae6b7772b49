/*
 * Minimal goods contract: an id and whether it is set.
 */
package com.seldevan.ct.store.goods1;

public interface IGoods {
	/**商品的ID*/
	long getId();
	boolean isSet();
}
