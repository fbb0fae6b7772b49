/*
 * Holds the advance day counts for each certificate or goods notice kind, ranging from 14 for
 * shops to 60 for certificate owners.
 */
package com.seldevan.certificate;

public interface NoticeDay {

	/** 用户类型证书提前 */
	public final static byte DAY_CER_OWNER = 60;
	/** 供应商类型证书 */
	public final static byte DAY_CER_SUPPLIER = 30;
	/** 商铺类型证书提前 */
	public final static byte DAY_SHOP = 14;
	/** 商品类型证书提前 */
	public final static byte DAY_GOODS_OWNER = 24;
	/** 供应商商品类型证书提前 */
	public final static byte DAY_GOODS_SUPPLIER = 18;
	
}
