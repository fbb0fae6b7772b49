/*
 * Keeps the handled-orders list, which holds orders with status ORDER_STATUS_SEND for the current
 * shop, behind one lazily created instance. bindView starts an empty list, wires it to an
 * AdapterOrder and requests the orders. addOrder later inserts single orders in sn order.
 */
package com.seldevan.mer.bgypsl.order;

import android.widget.ListView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicHandled {
    private static LogicHandled ins;
    private List<BeanOrder> _listOrder;
    private AdapterOrder _adapter;

    static LogicHandled getIns() {
        if (ins == null) {
            ins = new LogicHandled();
        }
        return ins;
    }

    void bindView(ListView lv) {
        _listOrder = new ArrayList<>();
        _adapter = new AdapterOrder(lv.getContext(), _listOrder, 0);
        lv.setAdapter(_adapter);
        rqGetOrder();
    }

    private void rqGetOrder() {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
                    int len = ja.length();
                    List<BeanOrder> listOrder = _listOrder;
                    // Walks the response backward, so its last element ends up first in the list.
                    for (int i = len - 1; i > -1; i--) {//倒序
                        listOrder.add(new BeanOrder(BbgJSONUtil.getJSONObjectAt(ja, i)));
                    }
                    _adapter.notifyDataSetChanged();
                    return;
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("bgypsl/").append("getBgypslOrderShop")
                        .append("?sid=").append(ShopBean.getIns().getId())
                        .append("&status=").append(BeanOrder.ORDER_STATUS_SEND);
            }
        });
    }

    void addOrder(BeanOrder order) {
        int sn = order.getSn();
        int i = 0;
        // Skips every entry whose sn is at least as large, keeping descending sn order with ties
        // after existing ones; for example, [9,7,4] plus 7 gives [9,7,7,4].
        for (int len = _listOrder.size(); i < len && _listOrder.get(i).getSn() >= sn; i++) ;
        _listOrder.add(i, order);
        _adapter.notifyDataSetChanged();
    }
}
