/*
 * Holds the price and original price of one combination of attribute values, read from a cursor
 * row whose third column lists the value ids separated by commas.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import java.util.Arrays;

final class BeanBuyGoodsPrice {

    private long id;
    private int price, status, priceOrig;
    private int stock;
    private long[] avids;// 具体属性值 组合 的规格 id

    BeanBuyGoodsPrice(Cursor mCursor) {
        price = mCursor.getInt(0);
        priceOrig = mCursor.getInt(1);
        // For example "3,7" becomes {3, 7}; a non-numeric part makes Long.parseLong throw.
        String[] sAvids = mCursor.getString(2).split(",");

        avids = new long[sAvids.length];
        for (int i = 0; i < avids.length; i++)
            avids[i] = Long.parseLong(sAvids[i]);
    }

    long getId(){
        return id;
    }

    int getStatus() {
        return status;
    }

    int getPrice() {
        return price;
    }

    int getPriceOrig() {
        return priceOrig;
    }

    /**
     * Order matters: {3, 7} matches {3, 7} but not {7, 3}.
     */
    boolean equals(long[] avidsTarget) {
        return Arrays.equals(avids, avidsTarget);
    }

    long[] getAvids() {
        return avids;
    }

}
