/*
 * Handles the add button that the rebuild places above the rows when no draft is locked. It syncs
 * the row holders into the drafts. It then either builds the first draft from the dialog's unit
 * and price fields or inserts a new draft at the head. Finally it reruns the rebuild through the
 * shared cell and focuses the first row if this click created it.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.enableDialogSoftInput;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.firstConvBig;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.readPrice;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.readUnit;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ViewHolderNormsRow;

import java.util.List;

class NormsAddOnClick implements View.OnClickListener {
    final NormsRebuildRunnable rebuildAll;
    final List draftList;
    final List holderList;
    final EditText etUnit;
    /**
     * One-element arrays act as shared cells, so reads of index 0 see whatever the dialog last
     * stored there.
     */
    final String[] unitLive;
    final boolean showPrice;
    final EditText etPrice;
    final String[] priceLive;
    final Runnable[] rebuildAllRef;
    final AlertDialog[] dlgRef;

    NormsAddOnClick(NormsRebuildRunnable rebuildAll, List draftList, List holderList, EditText etUnit, String[] unitLive, boolean showPrice, EditText etPrice, String[] priceLive, Runnable[] rebuildAllRef, AlertDialog[] dlgRef) {
        this.rebuildAll = rebuildAll;
        this.draftList = draftList;
        this.holderList = holderList;
        this.etUnit = etUnit;
        this.unitLive = unitLive;
        this.showPrice = showPrice;
        this.etPrice = etPrice;
        this.priceLive = priceLive;
        this.rebuildAllRef = rebuildAllRef;
        this.dlgRef = dlgRef;
    }

    @Override
    public void onClick(View ignored) {
        // Captured before syncing so the focus step below runs only when this click creates the
        // first row.
        boolean wasEmpty = this.draftList.isEmpty();
        syncNormsDrafts(this.holderList, this.draftList);
        if (this.draftList.isEmpty()) {
            String big = readUnit(this.etUnit, this.unitLive);
            // Without the price UI the price is empty, which also makes the seventh constructor
            // argument true.
            String priceStr = this.showPrice ? readPrice(this.etPrice, this.priceLive) : "";
            this.draftList.add(new NormsDraft(big, "", "", priceStr, true, big.length() > 0, priceStr.length() == 0, false));
        } else {
            String prevBig = firstConvBig(this.draftList);
            this.draftList.add(0, new NormsDraft("", "", prevBig, "", true, false, true, false));
        }

        this.rebuildAllRef[0].run();
        if (wasEmpty && !this.holderList.isEmpty()) {
            enableDialogSoftInput(this.dlgRef[0]);
            ViewHolderNormsRow h = (ViewHolderNormsRow) this.holderList.get(0);
            // Focus goes to etNum if it is empty, else to etSmall if that is empty, else to etBig.
            EditText first = h.etNum.getText().length() == 0 ? h.etNum : (h.etSmall.getText().length() == 0 ? h.etSmall : h.etBig);
            first.requestFocus();
        }

    }
}
