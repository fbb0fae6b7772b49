/*
 * Meal codes as single bits (1, 2, 4), so meals can be combined in one byte.
 */
package com.seldevan.ct.sample;

/**
 * 餐次
 */
public interface Meal {

	byte BREAKFAST = 1;
	byte LUNCH = 1 << 1;
	byte DINNER = 1 << 2;

}
