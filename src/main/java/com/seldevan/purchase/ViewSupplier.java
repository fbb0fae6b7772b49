/*
 * Empty ListView used as the purchase screen's supplier page; it only calls super.
 */
package com.seldevan.purchase;

import android.content.Context;
import android.widget.ListView;

final class ViewSupplier extends ListView {

    public ViewSupplier(Context context) {
        super(context);
    }
}
