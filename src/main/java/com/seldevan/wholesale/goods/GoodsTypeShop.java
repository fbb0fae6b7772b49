/*
 * Defines two goods-type bit flags, 1 and 2, that combine in one int.
 */
package com.seldevan.wholesale.goods;

public interface GoodsTypeShop
{
	public static final int TYPE_G0_BIT = 1 << 0;
	public static final int TYPE_G1_BIT = 1 << 1;
}
