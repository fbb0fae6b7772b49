/*
 * Holds an attribute's name and its values as strings keyed by long id; the setter replaces the
 * whole map.
 */
package com.seldevan.mer.buy.goods;

import android.util.LongSparseArray;

final class BeanBuyAttr {
    private String name;
    private LongSparseArray<String> avs = new LongSparseArray<>();

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    LongSparseArray<String> getAvs() {
        return avs;
    }

    void setAvs(LongSparseArray<String> avs) {
        this.avs = avs;
    }
}
