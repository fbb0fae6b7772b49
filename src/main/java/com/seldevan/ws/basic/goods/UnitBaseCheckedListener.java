/*
 * Reacts to the unit-base checkbox on the host row by editing the drafts, then schedules a
 * rebuild. Checking stores the chosen unit base and writes its name into the bound field and the
 * min layer. Unchecking removes the base layer and clears a matching small unit from the last
 * conversion draft. Nothing happens while the shared rebuilding flag is set.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ensureMinLayer;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.lastConversionDraft;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.removeBaseLayer;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.widget.EditText;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ViewHolderNormsRow;
import com.vellerix.mer.widget.WdUnitBase;

import java.util.List;

class UnitBaseCheckedListener implements WdUnitBase.OnCheckedChangedListener {
    final boolean[] rebuilding;
    final List holderList;
    final List draftList;
    final ViewHolderNormsRow h;
    final Byte[] unitBaseDraft;
    final EditText etBound;
    final boolean[] syncGuard;
    final boolean onMinFormula;
    final String initUnit;
    final Runnable[] rebuildAllRef;

    UnitBaseCheckedListener(boolean[] rebuilding, List holderList, List draftList, ViewHolderNormsRow h, Byte[] unitBaseDraft, EditText etBound, boolean[] syncGuard, boolean onMinFormula, String initUnit, Runnable[] rebuildAllRef) {
        this.rebuilding = rebuilding;
        this.holderList = holderList;
        this.draftList = draftList;
        this.h = h;
        this.unitBaseDraft = unitBaseDraft;
        this.etBound = etBound;
        this.syncGuard = syncGuard;
        this.onMinFormula = onMinFormula;
        this.initUnit = initUnit;
        this.rebuildAllRef = rebuildAllRef;
    }

    @Override
    public void onCheckedChanged(boolean checked) {
        if (!this.rebuilding[0]) {
            syncNormsDrafts(this.holderList, this.draftList);
            if (checked) {
                Byte ub = this.h.wub.getUnitBase();
                this.unitBaseDraft[0] = ub;
                // Falls back to the field's trimmed text when there is no unit base or its name is
                // empty.
                String bn = ub == null ? "" : WdUnitBase.getUnit(ub);
                if (bn.length() == 0) {
                    bn = this.etBound.getText().toString().trim();
                }

                // syncGuard is raised only for this setText and lowered in finally, even if
                // setText throws.
                this.syncGuard[0] = true;

                try {
                    this.etBound.setText(bn);
                } finally {
                    this.syncGuard[0] = false;
                }

                // On the min formula, the last draft takes the name as its small value when it is
                // the base layer.
                if (this.onMinFormula && !this.draftList.isEmpty() && ((NormsDraft) this.draftList.get(this.draftList.size() - 1)).baseLayer) {
                    ((NormsDraft) this.draftList.get(this.draftList.size() - 1)).small = bn;
                }

                ensureMinLayer(this.draftList, bn, this.initUnit);
            } else {
                String moved = this.etBound.getText().toString().trim();
                // Here the text to match defaults to the last base draft's big value, but a field
                // text that is itself a unit-base name wins.
                if (this.onMinFormula && !this.draftList.isEmpty() && ((NormsDraft) this.draftList.get(this.draftList.size() - 1)).baseLayer) {
                    moved = ((NormsDraft) this.draftList.get(this.draftList.size() - 1)).big;
                    String fromUi = this.etBound.getText().toString().trim();
                    if (WdUnitBase.isUnitBaseName(fromUi)) {
                        moved = fromUi;
                    }
                }

                removeBaseLayer(this.draftList);
                this.unitBaseDraft[0] = null;
                NormsDraft lastAfter = lastConversionDraft(this.draftList);
                // Example: if moved is box and the last conversion draft's small is box, that
                // small is cleared when on the min formula or when box is a unit-base name.
                if (lastAfter != null && moved.length() > 0 && moved.equals(lastAfter.small) && (this.onMinFormula || WdUnitBase.isUnitBaseName(moved))) {
                    lastAfter.small = "";
                }
            }

            // The rebuild is posted to the field's queue instead of run here, because it removes
            // every row view, including the one whose checkbox is dispatching this call.
            this.etBound.post(new UnitBaseRebuildPost(this, this.rebuilding, this.rebuildAllRef));
        }
    }
}
