package com.seldevan.ws.basic.goods;

/** 设置商品的操作 */
public interface ConstSetSupplyGoodsOp {
	/** 全部设置 */
	byte OP_SET_ALL = 0;
	/** 设置条码 */
	byte OP_SET_CODE = 1;
	/** 设置规格 */
	byte OP_SET_NORMS = 2;
	/** 设置证件 */
	byte OP_SET_CER = 3;
	/** 设置价格档 */
	byte OP_SET_PRICE_LEVEL = 4;
	/** 设置本地供应商价格 */
	byte OP_SET_PRICE_FROM_BUYER = 5;
	/** 厂家 */
	byte OP_SET_FACTORY = 6;
}
