/*
 * Holds byte codes that tell notice kinds apart. Certificate, contract and worker-document expiry
 * use 1 to 3, and the goods expiry kinds use 100 to 103.
 */
package com.seldevan.certificate;

public interface NoticeConstType {

	/** 证书过期 */
	public final static byte TYPE_CERTIFICATE = 1;
	/** 合同过期 */
	public final static byte TYPE_CONTRACT = 2;
	/** 工人证件过期 */
	public final static byte TYPE_WORKER = 3;

	/** 作坊商品过期 */
	public final static byte TYPE_GOODS_WORKSHOP = 101;
	/** 工厂商品过期 */
	public final static byte TYPE_GOODS_FACTORY = 100;
	/** 供货商商品过期 */
	public final static byte TYPE_GOODS_SUPPLIER = 103;
	/** 供应链商品过期 */
	public final static byte TYPE_GOODS_CHAIN = 102;
	
}
