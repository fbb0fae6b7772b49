/*
 * Deletes the draft at the row index this listener was built for. After syncing holders into
 * drafts and capturing the unit base, it removes a base-layer draft through deleteBaseNameLayer.
 * Any other draft is removed directly, and its small unit and count are folded into the draft just
 * before it. Both paths clear the holders before rebuilding.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.captureUnitBaseFromHolders;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.deleteBaseNameLayer;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncEnsureMinLayer;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.view.View;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

class NormsDeleteOnClick implements View.OnClickListener {
    final NormsRebuildRunnable rebuildAll;
    final List holderList;
    final List draftList;
    final Byte[] unitBaseDraft;
    final int index;
    final Runnable[] rebuildAllRef;
    final String initUnitOffen;

    NormsDeleteOnClick(NormsRebuildRunnable rebuildAll, List holderList, List draftList, Byte[] unitBaseDraft, int index, Runnable[] rebuildAllRef, String initUnitOffen) {
        this.rebuildAll = rebuildAll;
        this.holderList = holderList;
        this.draftList = draftList;
        this.unitBaseDraft = unitBaseDraft;
        this.index = index;
        this.rebuildAllRef = rebuildAllRef;
        this.initUnitOffen = initUnitOffen;
    }

    @Override
    public void onClick(View v) {
        syncNormsDrafts(this.holderList, this.draftList);
        captureUnitBaseFromHolders(this.holderList, this.unitBaseDraft);
        // Out-of-range indexes and locked drafts are ignored, so clicks on locked rows do nothing.
        if (this.index >= 0 && this.index < this.draftList.size() && !((NormsDraft) this.draftList.get(this.index)).locked) {
            if (((NormsDraft) this.draftList.get(this.index)).baseLayer) {
                deleteBaseNameLayer(this.draftList, this.unitBaseDraft);
                // Emptying holderList makes the rebuild skip its own sync, which would otherwise
                // copy the stale rows back over the edited drafts.
                this.holderList.clear();
                this.rebuildAllRef[0].run();
            } else {
                NormsDraft removed = (NormsDraft) this.draftList.remove(this.index);
                // The draft at index - 1 always takes the removed draft's small value. It takes
                // the product of the counts only when both parse to at least 1: bn 20 and rn 35
                // give 700 / 10 = 70 by integer division.
                if (this.index > 0 && this.index - 1 < this.draftList.size() && !((NormsDraft) this.draftList.get(this.index - 1)).baseLayer) {
                    NormsDraft below = (NormsDraft) this.draftList.get(this.index - 1);
                    below.small = removed.small;
                    int bn = MyUtils.tranStringToInt1(below.num);
                    int rn = MyUtils.tranStringToInt1(removed.num);
                    if (bn >= 1 && rn >= 1) {
                        below.num = MyUtils.getTextDot1(bn * rn / 10).toString();
                    }
                }

                syncEnsureMinLayer(this.draftList, this.initUnitOffen, this.unitBaseDraft);
                this.holderList.clear();
                this.rebuildAllRef[0].run();
            }

        }
    }
}
