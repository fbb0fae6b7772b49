/*
 * Empty ListView used as the purchase screen's records page; it only calls super.
 */
package com.seldevan.purchase;

import android.content.Context;
import android.widget.ListView;

final class ViewRecord extends ListView {

    public ViewRecord(Context context) {
        super(context);
    }
}
