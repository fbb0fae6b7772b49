/*
 * Maps a goods type byte to the string resource shown as its label; the type constants are
 * single-bit values from 1 to 64, and getTypeResid matches each one exactly.
 */
package com.seldevan.ws.basic.goods;

import com.vellerix.mer.R;

public final class GoodsTypeSupply {

    /**
     * Only exact constant values match a case, so a combined value such as 3 (1 | 2) or any
     * unknown byte falls to the default and gets the common empty string.
     */
    public static final int getTypeResid(byte type) {
        int resid;
        switch (type) {
            // Simple-processing and other types share one label.
            case TYPE_SIMPLE_MAKE:
            case TYPE_OTHER:
                resid = R.string.food_simple_processing;
                break;

            case TYPE_IMM_MAKE:
                resid = R.string.fresh_food;
                break;

            case TYPE_FRESH_MEAT:
                resid = R.string.fresh_meat;
                break;

            case TYPE_FARM:
                resid = R.string.food_farm;
                break;

            case TYPE_FOOD_FACTORY:
                resid = R.string.food_factory;
                break;

            case TYPE_UNFOOD:
                resid = R.string.tableware;
                break;

            default:
                resid = com.seldevan.common.R.string.empty;
                break;
        }
        return resid;
    }

    //item的类型:食品工厂
    public static final byte TYPE_FOOD_FACTORY = 1;
    //item的类型:农场
    public static final byte TYPE_FARM = 2;
    //item的类型:新鲜肉类
    public static final byte TYPE_FRESH_MEAT = 4;
    //item的类型:即烹即食
    public static final byte TYPE_IMM_MAKE = 8;
    //item的类型:非食品
    public static final byte TYPE_UNFOOD = 16;
    //item的类型:简单加工
    public static final byte TYPE_SIMPLE_MAKE = 32;
    //item的类型:其他
    public static final byte TYPE_OTHER = 64;
}
