/*
 * Byte codes for the inspection form, purchase order and fund approval types.
 */
package com.seldevan.verify;

public interface VerifyType {
	/** 走验货单审批就用这个 */
	public byte VERIFY_TYPE_FORM = 1;
	/** 走采单审批就用这个*/ 
	public byte VERIFY_TYPE_ORG_BUY = 2;
	/** 走基金审批就用这个. */
	public byte VERIFY_TYPE_FUND = 4;
}
