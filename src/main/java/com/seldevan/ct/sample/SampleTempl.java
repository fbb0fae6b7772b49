/*
 * Byte flags with single-bit values from 0x1 to 0x40; SAMPLE_G_FIX is 0.
 */
package com.seldevan.ct.sample;

public interface SampleTempl {
	byte SAMPLE_MAKER = 0x40;
	byte SAMPLE_LABEL_TITLE = 0x10;
	byte SAMPLE_G_REAL = 0x2;
	byte SAMPLE_G_FIX = 0;
	byte SAMPLE_LABEL_G = 0x4;
	byte SAMPLE_LABEL_EXPIRATION = 0x8;
	byte SAMPLE_PRINT_IMM = 0x1;
}
