/*
 * Holds one extra read from a cursor row by column position: id, name, unit, price, original price
 * and status. The status is turned into a string resource for display.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.common.R;

final class BeanBuyExtra {
    private long id;
    private String name;
    private String unit;
    private int price;
    private int priceOrig;
    private int status;

    BeanBuyExtra(Cursor mCursor) {
        id = mCursor.getLong(0);
        name = mCursor.getString(1);
        unit = mCursor.getString(2);
        price = mCursor.getInt(3);
        priceOrig = mCursor.getInt(4);
        status = mCursor.getInt(5);
    }

    long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getUnit() {
        return unit;
    }

    int getPrice() {
        return price;
    }

    int getPriceOrig() {
        return priceOrig;
    }

    /**
     * Status 0 maps to the empty string resource, and any other value maps to the offline-status
     * text.
     */
    int getStatusResid() {
        return status == 0 ? R.string.empty : com.vellerix.mer.R.string.goods_status_offline;
    }

}
