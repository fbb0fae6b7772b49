/*
 * Handles a click on a row's price field. A filled price simply becomes editable. For an empty
 * price, suggestNormsConvertFen is asked for a value; when one exists, it is offered through
 * PricePickDialog, whose callback writes the choice back to this row.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.isNormsPriceEmpty;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.setNormsPriceDirectEditable;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.suggestNormsConvertFen;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.syncNormsDrafts;

import android.view.View;
import android.widget.EditText;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ViewHolderNormsRow;

import java.util.List;

class NormsPriceOnClick implements View.OnClickListener {
    final List holderList;
    final List draftList;
    final ViewHolderNormsRow h;
    final NormsDraft draft;
    /**
     * Row position fixed when the rebuild created this listener.
     */
    final int index;
    final EditText etPrice;
    final String[] priceLive;

    NormsPriceOnClick(List holderList, List draftList, ViewHolderNormsRow h, NormsDraft draft, int index, EditText etPrice, String[] priceLive) {
        this.holderList = holderList;
        this.draftList = draftList;
        this.h = h;
        this.draft = draft;
        this.index = index;
        this.etPrice = etPrice;
        this.priceLive = priceLive;
    }

    @Override
    public void onClick(View v) {
        // Sync runs first, as in the other row handlers, before the draft is inspected.
        syncNormsDrafts(this.holderList, this.draftList);
        if (!isNormsPriceEmpty(this.h, this.draft)) {
            setNormsPriceDirectEditable(this.h, true);
        } else {
            Integer neu = suggestNormsConvertFen(this.holderList, this.draftList, this.index);
            // With no suggestion the field falls back to direct editing, the same as for a filled
            // price.
            if (neu == null) {
                setNormsPriceDirectEditable(this.h, true);
            } else {
                PricePickDialog.show(this.h.act, neu, new NormsPricePickCallback(this, this.draft, this.h, this.etPrice, this.priceLive));
            }
        }
    }
}
