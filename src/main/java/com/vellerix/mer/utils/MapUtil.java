/*
 * Turns numeric pay-method codes into display labels from the app's string resources, falling back
 * to shop-defined labels from ShopBean's self-pay map. One eagerly created instance is shared.
 * setResources must run before any lookup, since every label read goes through the stored
 * Resources.
 */
package com.vellerix.mer.utils;

import android.content.res.Resources;

import com.seldevan.cons.PayMethod;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

public final class MapUtil {
    private static MapUtil mapUtil = new MapUtil();
    private Resources _resources;

    public void setResources(Resources resources){
        _resources = resources;
    }

    private MapUtil() {
    }

    public static MapUtil getInstance() {
        return mapUtil;
    }

    public String getString(int idStr) {
        return _resources.getString(idStr);
    }

    /**
     * Non-negative codes combine an offline flag with an online method. When
     * MyUtils.and(paymethod, 1) holds, exactly 1 means cash, and any other value gets the
     * pre-offline label plus the online label for the code with its lowest bit cleared, so 5
     * yields that prefix followed by getPayMethodOnline(4). Negative codes are looked up only in
     * the shop's self-pay map.
     */
    public CharSequence getPaymethod(int paymethod) {
        CharSequence ctPaymethod;
        if(paymethod >=0) {
            if (MyUtils.and(paymethod, 1)) {
                if (paymethod == 1) {
                    ctPaymethod = _resources.getString(R.string.pay_method_cash);
                } else {
                    ctPaymethod = _resources.getString(R.string.pay_method_pre_offline)
                            + getPayMethodOnline(paymethod & ~1);
                }
            } else {
                ctPaymethod = getPayMethodOnline(paymethod);
            }
        }else{
             ctPaymethod = (CharSequence) ShopBean.getIns().getPaySelfMap().get(paymethod);
        }
        return ctPaymethod;
    }

    public String getPayMethodOnline(int payMethOnl) {
        String payMethStr;
        switch (payMethOnl) {
            case PayMethod.PAYMETHOD_OFFLINE:
                payMethStr = _resources.getString(R.string.pay_method_offline);
                break;
            case PayMethod.PAYMETHOD_ZHIFUBAO:
                payMethStr = _resources.getString(R.string.pay_method_ali);
                break;
            case PayMethod.PAYMETHOD_WECHAT:
                payMethStr = _resources.getString(R.string.pay_method_wechat);
                break;
            case PayMethod.PAYMETHOD_YINLIAN:
                payMethStr = _resources.getString(R.string.pay_method_yinlian);
                break;
            case PayMethod.PAYMETHOD_UNIFY:
                payMethStr = _resources.getString(R.string.pay_method_unify);
                break;
            case PayMethod.PAYMETHOD_SELF:
                payMethStr = _resources.getString(R.string.pay_method_self);
                break;
            case PayMethod.PAYMETHOD_CARD:
                payMethStr = _resources.getString(R.string.pay_method_card);
                break;
            case PayMethod.PAYMETHOD_ORG_BUY:
                payMethStr = _resources.getString(R.string.pay_method_org_buy);
                break;
            // Codes outside the PayMethod constants are looked up in the shop's self-pay map.
            default:
                payMethStr = ShopBean.getIns().getPaySelfMap().get(payMethOnl);
                break;
        }
        return payMethStr;
    }
}
