/*
 * Display contract implemented by BeanItemBill and its Detail lines, with the optType codes their
 * getOptResId switches map to string resources.
 */
package com.vellerix.mer.finance;

interface IItemBill {
	int PARSE_MTYPE_DRAW = 1;
	int PARSE_MTYPE_SHOP_UNIFY = 2;
	int PARSE_MTYPE_SHOP = 3;
	int PARSE_MTYPE_COUR = 4;
	int PARSE_MTYPE_MARKET = 5;
	int PARSE_MTYPE_CARD = 6;
	int PARSE_MTYPE_DRAW_FEE = 7;
	int PARSE_MTYPE_MALL = 8;
	int PARSE_MTYPE_TAX = 9;
	int PARSE_MTYPE_COUR_TAX = 11;
	int PARSE_MTYPE_REFUND_TAX = 12;
	int PARSE_MTYPE_MALL_BASE = 13;
	int PARSE_MTYPE_COUR_BBG = 14;

	StringBuilder getBalance();

	StringBuilder getNum();

	boolean isIncome();

	String getOptTime();

	int getOptResId();

}
