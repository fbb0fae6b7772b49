/*
 * Attribute tag flags as distinct single bits: 1, 2, 4 and 8.
 */
package com.seldevan.mer.goods;

public interface GaTag {
	byte GA_TAG_PRICE = 1;
	byte GA_TAG_NECE = GA_TAG_PRICE << 1;
	byte GA_TAG_ALERT = GA_TAG_PRICE << 2;
	byte GA_TAG_MAKE = GA_TAG_PRICE << 3;
}
