/*
 * Rebuilds the whole list of unit rows from the draft list and rewires every listener. A run syncs
 * the existing holders into the drafts when allowed and normalises the drafts. It then discards
 * all holders and views and inflates one row per draft, with add, append or insert buttons between
 * rows. Price and edit listeners are bound last, across the full holder list. Handlers keep only a
 * row index and call back in through rebuildAllRef, so each run replaces every holder and
 * listener.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.applyLockedRowUi;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.applyMinRowUi;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.applyNormsSaleableUi;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.bindAllNormsEditWatchers;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.bindNormsPriceRow;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.bindUnitBaseOnEdit;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.canInsertAfterLocked;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.canSyncNormsDrafts;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.captureUnitBaseFromHolders;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.createNormsAddButton;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.enableDialogSoftInput;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.findLastLockedIndex;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.hasAnyLocked;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.hidePriceUi;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.isMinNameOnlyUi;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.rebindNormsAutoConvertListeners;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.rebindNormsOftenListeners;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.rebindNormsSaleableListeners;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.resolveWubHostIndex;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncEnsureMinLayer;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.wireNormsPricePick;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ViewHolderNormsRow;
import com.vellerix.mer.R;

import java.util.List;

class NormsRebuildRunnable implements Runnable {
    /**
     * Shared with UnitBaseCheckedListener and UnitBaseRebuildPost, which both skip their work
     * while it is true.
     */
    final boolean[] rebuilding;
    final List holderList;
    final List draftList;
    /**
     * Index 0 holds the chosen unit base or null; whether it is null gives the baseFmt flag passed
     * to the host row binding.
     */
    final Byte[] unitBaseDraft;
    final String initUnitOffen;
    final LinearLayout vRows;
    final Activity act;
    final CharSequence addText;
    final boolean showPrice;
    final EditText etUnit;
    final EditText etPrice;
    final String[] unitLive;
    final String[] priceLive;
    /**
     * Raised by UnitBaseCheckedListener around its own setText, and handed to the edit watchers
     * bound at the end of a run.
     */
    final boolean[] syncGuard;
    /**
     * Cell through which handlers rerun this rebuild; they read index 0 when they fire.
     */
    final Runnable[] rebuildAllRef;
    final AlertDialog[] dlgRef;

    NormsRebuildRunnable(boolean[] rebuilding, List holderList, List draftList, Byte[] unitBaseDraft, String initUnitOffen, LinearLayout vRows, Activity act, CharSequence addText, boolean showPrice, EditText etUnit, EditText etPrice, String[] unitLive, String[] priceLive, boolean[] syncGuard, Runnable[] rebuildAllRef, AlertDialog[] dlgRef) {
        this.rebuilding = rebuilding;
        this.holderList = holderList;
        this.draftList = draftList;
        this.unitBaseDraft = unitBaseDraft;
        this.initUnitOffen = initUnitOffen;
        this.vRows = vRows;
        this.act = act;
        this.addText = addText;
        this.showPrice = showPrice;
        this.etUnit = etUnit;
        this.etPrice = etPrice;
        this.unitLive = unitLive;
        this.priceLive = priceLive;
        this.syncGuard = syncGuard;
        this.rebuildAllRef = rebuildAllRef;
        this.dlgRef = dlgRef;
    }

    @Override
    public void run() {
        // Guard against re-entrant rebuilds triggered while rows are being recreated
        if (!this.rebuilding[0]) {
            // Set before any view work and cleared in finally, so an exception cannot leave every
            // later rebuild blocked.
            this.rebuilding[0] = true;

            try {
                // Callers that clear holderList first skip this sync, which keeps the drafts they
                // just edited.
                if (!this.holderList.isEmpty() && canSyncNormsDrafts(this.holderList, this.draftList)) {
                    syncNormsDrafts(this.holderList, this.draftList);
                    captureUnitBaseFromHolders(this.holderList, this.unitBaseDraft);
                }

                syncEnsureMinLayer(this.draftList, this.initUnitOffen, this.unitBaseDraft);
                // All holders and views are dropped and recreated below, so the indexes captured
                // by handlers match this run's draft list.
                this.holderList.clear();
                this.vRows.removeAllViews();
                boolean anyLocked = hasAnyLocked(this.draftList);
                // The top add button exists only while no draft is locked; otherwise the append
                // button after the last locked base row takes its place.
                if (!anyLocked) {
                    this.vRows.addView(createNormsAddButton(this.act, this.addText, new NormsAddOnClick(this, this.draftList, this.holderList, this.etUnit, this.unitLive, this.showPrice, this.etPrice, this.priceLive, this.rebuildAllRef, this.dlgRef)));
                }

                int wubHostIdx = resolveWubHostIndex(this.draftList);
                // True only when the host index is in range, the host draft is a base layer, and
                // it is not in the min name-only form.
                boolean wubOnMinFormula = wubHostIdx >= 0 && wubHostIdx < this.draftList.size() && ((NormsDraft) this.draftList.get(wubHostIdx)).baseLayer && !isMinNameOnlyUi((NormsDraft) this.draftList.get(wubHostIdx));
                int lastLocked = findLastLockedIndex(this.draftList);

                for(int i = 0; i < this.draftList.size(); ++i) {
                    final int index = i;
                    NormsDraft draft = (NormsDraft) this.draftList.get(i);
                    // Inflated without attaching and added right after, so each row lands after
                    // any button already added for the previous row.
                    View row = LayoutInflater.from(this.act).inflate(R.layout.ws_basic_unit_row, this.vRows, false);
                    ViewHolderNormsRow h = new ViewHolderNormsRow(this.act, row);
                    boolean baseFmt = this.unitBaseDraft[0] != null;
                    boolean isWubHost = i == wubHostIdx;
                    h.fill(draft);
                    applyMinRowUi(h, draft, isWubHost);
                    this.holderList.add(h);
                    this.vRows.addView(row);
                    if (this.showPrice) {
                        bindNormsPriceRow(index, h, this.holderList, this.draftList, this.etUnit, this.etPrice, this.unitLive, this.priceLive);
                    } else {
                        hidePriceUi(h);
                    }

                    View tvDel = row.findViewById(R.id.wbur_tv_del);
                    // Every row gets a delete listener; NormsDeleteOnClick itself ignores locked
                    // drafts.
                    applyLockedRowUi(h, tvDel, draft, this.draftList, i);
                    tvDel.setOnClickListener(new NormsDeleteOnClick(this, this.holderList, this.draftList, this.unitBaseDraft, i, this.rebuildAllRef, this.initUnitOffen));
                    // Only the host row gets the unit-base binding, which shares the rebuilding
                    // and syncGuard flags.
                    if (isWubHost) {
                        bindUnitBaseOnEdit(h, h.etSmall, this.holderList, this.draftList, this.unitBaseDraft, this.initUnitOffen, this.syncGuard, this.rebuilding, this.rebuildAllRef, baseFmt, wubOnMinFormula);
                    }

                    if (anyLocked && i == lastLocked && draft.baseLayer) {
                        this.vRows.addView(createNormsAddButton(this.act, this.addText, new NormsAppendOnClick(this, this.holderList, this.draftList, this.initUnitOffen, this.rebuildAllRef)));
                    }

                    // No insert button follows a base-layer row or the last row; with three
                    // drafts, only indexes 0 and 1 can get one.
                    if (!draft.baseLayer && i + 1 < this.draftList.size() && canInsertAfterLocked(this.draftList, i)) {
                        this.vRows.addView(createNormsAddButton(this.act, this.addText, new NormsInsertOnClick(this, this.holderList, this.draftList, i, this.rebuildAllRef)));
                    }
                }

                // Price listeners are bound after the loop, once holderList is complete, because
                // each binding receives the whole list.
                if (this.showPrice) {
                    applyNormsSaleableUi(this.holderList, this.draftList);
                    rebindNormsSaleableListeners(this.holderList, this.draftList, this.etUnit, this.etPrice, this.unitLive, this.priceLive);
                    rebindNormsAutoConvertListeners(this.holderList, this.draftList, this.etUnit, this.etPrice, this.unitLive, this.priceLive);
                    rebindNormsOftenListeners(this.holderList, this.draftList, this.etUnit, this.etPrice, this.unitLive, this.priceLive);

                    // Bounded by both sizes so a mismatch cannot index past either list.
                    for(int i = 0; i < this.holderList.size() && i < this.draftList.size(); ++i) {
                        wireNormsPricePick(i, (ViewHolderNormsRow) this.holderList.get(i), this.holderList, this.draftList, this.etPrice, this.priceLive);
                    }
                }

                // Watchers receive the runnable currently in rebuildAllRef[0], not the cell, so a
                // later reassignment of the cell does not reach them.
                bindAllNormsEditWatchers(this.holderList, this.draftList, this.unitBaseDraft, this.initUnitOffen, this.syncGuard, this.rebuildAllRef[0]);
                // Skipped when there are no drafts or the dialog cell is still null.
                if (!this.draftList.isEmpty() && this.dlgRef[0] != null) {
                    enableDialogSoftInput(this.dlgRef[0]);
                }
            } finally {
                this.rebuilding[0] = false;
            }

        }
    }
}
