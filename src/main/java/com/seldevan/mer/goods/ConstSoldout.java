/*
 * Sold-out modes given as 0, -1 and -2, plus a stock ceiling of 32768.
 */
package com.seldevan.mer.goods;

public interface ConstSoldout {
	int SOLDOUT_AUTO = 0;
	int SOLDOUT_OPT = -1;
	int SOLDOUT_PACK = -2;
	int STOCK_MAX = 32768;
}
