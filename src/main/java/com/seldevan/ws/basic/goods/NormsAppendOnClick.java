/*
 * Handles the add button placed after the last locked base-layer row. After syncing holders into
 * drafts, it lets appendSmallerBelowLocked edit the list and reruns the rebuild through the shared
 * cell.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.appendSmallerBelowLocked;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.view.View;

import java.util.List;

class NormsAppendOnClick implements View.OnClickListener {
    final NormsRebuildRunnable rebuildAll;
    final List holderList;
    final List draftList;
    final String initUnitOffen;
    final Runnable[] rebuildAllRef;

    NormsAppendOnClick(NormsRebuildRunnable rebuildAll, List holderList, List draftList, String initUnitOffen, Runnable[] rebuildAllRef) {
        this.rebuildAll = rebuildAll;
        this.holderList = holderList;
        this.draftList = draftList;
        this.initUnitOffen = initUnitOffen;
        this.rebuildAllRef = rebuildAllRef;
    }

    @Override
    public void onClick(View v) {
        syncNormsDrafts(this.holderList, this.draftList);
        // A false result leaves the list and the rows as they are, so no rebuild is needed.
        if (appendSmallerBelowLocked(this.draftList, this.initUnitOffen)) {
            this.rebuildAllRef[0].run();
        }

    }
}
