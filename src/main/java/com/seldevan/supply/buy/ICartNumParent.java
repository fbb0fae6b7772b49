/*
 * Declares four count operations for implementers: step up by one, step down by one, add a given
 * amount and reset.
 */
package com.seldevan.supply.buy;

interface ICartNumParent {
	void addOne();

	void subOne();

	void addNum(int num);

	void resetNum();
}
