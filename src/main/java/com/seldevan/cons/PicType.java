/*
 * Declares int picture-type codes that run without gaps or repeats from PIC_TYPE_BUYER_GOODS 0 to
 * PIC_TYPE_SBACT 7.
 */
package com.seldevan.cons;

/**
 * <b>Application:</b>    PicType.java <br>
 */
public interface PicType {

    // 图片类型：0购方商品图片（注意：有关图片的使用目前只有在生产和UMeng内存分析的时候才会使用，内测和公测都不会使用）
    int PIC_TYPE_BUYER_GOODS = 0;
    int PIC_TYPE_SHOP_GOODS = 1;
    int PIC_TYPE_BRANCH_GOODS = 2;
    int PIC_TYPE_SHOP = 3;
    int PIC_TYPE_BRANCH = 4;
    int PIC_TYPE_USER_AUTH = 5;
    int PIC_TYPE_CO_AUTH = 6;
    
    int PIC_TYPE_SBACT = 7;
}
