/*
 * Goods type flags, each a single bit, so several can be combined with OR and tested with AND.
 */
package com.seldevan.mer.goods;

public interface ConstGoodsType {
	int TYPE_G0_BIT = 1;
	int TYPE_G1_BIT = 2;
	int TYPE_G2_BIT = 4;
	int TYPE_G3_BIT = 8;
	int TYPE_G4_BIT = 16;
	int TYPE_G5_BIT = 32;

	int TYPE_G8_BIT = 256;

	int TYPE_G9_BIT = 512;
	int TYPE_G10_BIT = 1024;
	int TYPE_G11_BIT = 2048;
	int TYPE_G12_BIT = 4096;
	int TYPE_G13_BIT = 8192;
}
