/*
 * Inserts a new draft directly after the row at its index. The current draft's small value moves
 * into the new draft and is cleared on the current one, then the rebuild reruns.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.canInsertAfterLocked;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.view.View;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;

import java.util.List;

class NormsInsertOnClick implements View.OnClickListener {
    final NormsRebuildRunnable rebuildAll;
    final List holderList;
    final List draftList;
    final int index;
    final Runnable[] rebuildAllRef;

    NormsInsertOnClick(NormsRebuildRunnable rebuildAll, List holderList, List draftList, int index, Runnable[] rebuildAllRef) {
        this.rebuildAll = rebuildAll;
        this.holderList = holderList;
        this.draftList = draftList;
        this.index = index;
        this.rebuildAllRef = rebuildAllRef;
    }

    @Override
    public void onClick(View v) {
        syncNormsDrafts(this.holderList, this.draftList);
        // Rechecked at click time on the synced list, because the button was created from the list
        // as it stood during the rebuild.
        if (canInsertAfterLocked(this.draftList, this.index)) {
            NormsDraft cur = (NormsDraft) this.draftList.get(this.index);
            String insertBig = cur.small;
            // Clearing cur.small leaves the moved value on one draft only.
            cur.small = "";
            NormsDraft added = new NormsDraft("", "", insertBig, "", false, false, true, false);
            this.draftList.add(this.index + 1, added);
            this.rebuildAllRef[0].run();
        }

    }
}
