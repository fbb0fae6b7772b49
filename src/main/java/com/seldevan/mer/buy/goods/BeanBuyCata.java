/*
 * Holds a category's id, name, child categories and goods.
 */
package com.seldevan.mer.buy.goods;

/**
 * 分类
 */
public final class BeanBuyCata {

    private long id;
    private String name;
    private BeanBuyCata[] catas;
    private BeanBuyGoods[] goodses;

}
