/*
 * Bit flags for print jobs; each value is a distinct bit, so flags combine with OR and are tested
 * with AND.
 */
package com.vellerix.mer.device.printer;

public interface PrintCont {
	
	int BIT_RECEIPT = 0x01;// 0000 0001
	int BIT_ORDER_SHOP = 0x04;// 0000 0100
	int BIT_DISPATCH = 0x08;// 0000 1000
	int BIT_GOODS_LABEL = 0x10;// 0001 0000
	int BIT_COUR = 0x20;// 0010 0000
	int BIT_PART = 0x40;// 0100 0000
	int BIT_SAMPLE = 0x80;

}
