/*
 * Empty LinearLayout used as the purchase screen's goods page; it only calls super.
 */
package com.seldevan.purchase;

import android.content.Context;
import android.widget.LinearLayout;

final class ViewGoods extends LinearLayout {

    public ViewGoods(Context context) {
        super(context);
    }
}
