/*
 * Byte status codes for sample orders, the same values SampleOrderDO declares.
 */
package com.seldevan.ct.sample;

interface SampleStatus {
	byte STATUS_NEW = 0;
	byte STATUS_BOX = 7;
	byte STATUS_TAKEN = 4;
	byte STATUS_CLEAR = 9;
}
