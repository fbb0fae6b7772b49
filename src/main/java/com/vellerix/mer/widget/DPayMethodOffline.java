/*
 * Builds and shows, straight from the constructor, a titled list dialog of six offline payment
 * methods whose labels come from string resources. Tapping an item turns its position into an
 * integer flag and hands that flag to the caller's callback, so creating the object is all a
 * caller does.
 */
package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.seldevan.cons.PayMethod;
import com.vellerix.mer.R;

/**
 * 离线付款方式选择对话框
 *
 */
public class DPayMethodOffline implements PayMethod {
    /**
     * 选择付款方式后的回调接口
     *
     */
    public interface OnPayMethodChecked {
        /**
         * @param orderPriceFlag int 付款方式
         */
        public void onPayMethodChecked(int orderPriceFlag);
    }

    /**
     * 离线付款方式选择对话框
     *
     * @param onPayMethodChecked 付款方式选择后的逻辑实现
     */
    public DPayMethodOffline(Context mContext, final OnPayMethodChecked onPayMethodChecked) {
        Resources resources = mContext.getResources();
        // Item order here must match the case numbers in the click handler; reordering the labels
        // without the switch would report the wrong flag.
        final CharSequence[] items = new CharSequence[] {
            resources.getString(R.string.pay_method_transfer),// 转帐 
            resources.getString(R.string.pay_method_fund),// 基金账户
            resources.getString(R.string.pay_method_wechat),// 微信
            resources.getString(R.string.pay_method_ali),// 支付宝
            resources.getString(R.string.pay_method_self),// 客户到店自提
            resources.getString(R.string.pay_method_cash) // 现金
        };
        new AlertDialog.Builder(mContext).setTitle(R.string.sob_dt_pay_method).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Starts at 1, which is also what any position without a case yields.
                int orderPriceFlag = 1;
                // Maps list position to flag: for example, tapping the second item (which = 1)
                // reports 256 and tapping the last (which = 5) reports 1.
                switch (which) {
                    case 0:
                        orderPriceFlag = 8;// 转帐
                        break;
                    case 1:
                        orderPriceFlag = 256;// 基金账户
                        break;
                    case 2:
                        orderPriceFlag = 4;// 微信
                        break;
                    case 3:
                        orderPriceFlag = 2;// 支付宝
                        break;
                    case 4:
                        orderPriceFlag = 32;// 客户到店自提
                        break;
                    case 5:
                        orderPriceFlag = 1;// 现金
                        break;
                    case 6:
                        orderPriceFlag = 1;
                        break;
                }
                // Called on every tap; the list dialog closes itself after the selection.
                onPayMethodChecked.onPayMethodChecked(orderPriceFlag);
            }
        }).create().show();
    }
}
