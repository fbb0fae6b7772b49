/*
 * Offers a member price already converted to fen, with one button to fill that amount and one to
 * choose another price. The choice is passed to the caller through Callback.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

/**
 *  会员价选择对话框
 *
 */
final class PricePickDialog {
    /**
     * onFill receives the same fen value given to show; onOther is for the user entering a
     * different price.
     */
    interface Callback {
        void onFill(int fen);
        void onOther();
    }

    /**
     * Only the static show method is used, so no instances are made.
     */
    private PricePickDialog() {}

    static void show(Activity act, final int convertedFen, final Callback callback) {
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View content = LayoutInflater.from(act).inflate(R.layout.supply_d_price_pick, null);

        TextView tvConverted = content.findViewById(R.id.sdpp_tv_converted);
        // The fen amount is formatted by MyUtils.getMoneyWithLabel before being placed into the
        // message string.
        tvConverted.setText(act.getString(R.string.member_price_converted, MyUtils.getMoneyWithLabel(convertedFen)));

        AlertDialog dg = new AlertDialog.Builder(act)
                .setTitle(R.string.goods_detail_price)
                .setView(content)
                .setPositiveButton(R.string.member_price_fill_this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFill(convertedFen);
                    }
                })
                .setNegativeButton(R.string.member_price_other_price, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOther();
                    }
                }).create();
        dg.show();
    }
}
