/*
 * Receives the choice made in PricePickDialog for one row. Filling stores the formatted suggestion
 * in the draft and the row and turns off direct editing; the other option makes the field
 * editable.
 */
package com.seldevan.ws.basic.goods;

import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.setNormsPriceDirectEditable;
import static com.seldevan.ws.basic.goods.GoodsNormsAllDialog.writePrice;

import android.widget.EditText;

import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.ViewHolderNormsRow;
import com.vellerix.mer.app.MyUtils;

class NormsPricePickCallback implements PricePickDialog.Callback {
    final NormsPriceOnClick prev;
    final NormsDraft draft;
    final ViewHolderNormsRow h;
    final EditText etPrice;
    final String[] priceLive;

    NormsPricePickCallback(NormsPriceOnClick prev, NormsDraft draft, ViewHolderNormsRow h, EditText etPrice, String[] priceLive) {
        this.prev = prev;
        this.draft = draft;
        this.h = h;
        this.etPrice = etPrice;
        this.priceLive = priceLive;
    }

    /**
     * getMoneyNum formats the integer suggestion. The text goes into both price and priceManual,
     * and into the dialog's main price field only when the row's often option is checked.
     */
    @Override
    public void onFill(int suggest) {
        String ps = MyUtils.getMoneyNum(suggest).toString();
        this.draft.price = ps;
        this.draft.priceManual = ps;
        this.h.etPrice.setText(ps);
        if (this.h.rbOften.isChecked()) {
            writePrice(this.etPrice, this.priceLive, ps);
        }

        setNormsPriceDirectEditable(this.h, false);
    }

    @Override
    public void onOther() {
        setNormsPriceDirectEditable(this.h, true);
    }
}
