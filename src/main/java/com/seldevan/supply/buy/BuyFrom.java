/*
 * Declares purchase-channel flags as powers of two, so they can be OR-combined into one mask.
 */
package com.seldevan.supply.buy;

public interface BuyFrom {
	 /** 批发*/
    byte	BUY_FROM_WHOLESALE	=	1;
    
    /** 市场经理*/
    byte	BUY_FROM_MANAGER	=	2;
    
    /** 进货连锁超市*/
    byte	BUY_FROM_CHAIN_SHOP	=	4;
    
    /** 进货连锁餐厅*/
    byte	BUY_FROM_CHAIN_CANTEEN	=	8;
}
