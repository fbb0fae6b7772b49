/*
 * Byte ids of organization certificate types, checked by equality and, in hasCerTypeAtLeast, by
 * numeric order.
 */
package com.seldevan.certificate;

public interface CerType {
	byte CER_ID = 1;
	byte CER_FOOD_SELL = 3;
	byte CER_FOOD_FACTORY = 4;
	byte CER_FACTORY = 5;
	byte CER_FOOD_WORKSHOP = 6;
	byte CER_CATER_SMALL = 7;
	byte CER_ANIMAL_EPIDEMIC_PREVENTION = 8;
	byte CER_ANIMAL_SLAUGHTER = 9;
	byte CER_PREPACKAGED_FOOD_SALES_FILLIN = 10;
}
