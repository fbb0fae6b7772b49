/*
 * Status codes for a print outcome: success, error or partial.
 */
package com.vellerix.mer.device.printer;

public interface IPrintStatus {
	
	final int PRINT_STATUS_SUC = 0x00;
	final int PRINT_STATUS_ERROR = 0x01;
	final int PRINT_STATUS_PART = 0x02;

}
