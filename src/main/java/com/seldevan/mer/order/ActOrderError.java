/*
 * Lists the shop's orders flagged as wrong within a chosen time range. The query widget supplies
 * begin and end times, and spans of seven days or more are refused with a toast. Otherwise a GET
 * request with the shop id and both times refills the shared list behind the adapter, and an empty
 * result shows the alert text instead. Tapping a row picks a dialog by whether that order has a
 * positive sn.
 */
package com.seldevan.mer.order;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WdQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** 检查有误的订单 */
public final class ActOrderError extends BaseAct {

    @InjectView(id = R.id.oae_wdq)
    private WdQuery         wq;
    @InjectView(id = R.id.oae_lv)
    private ListView        lv;
    @InjectView(id = R.id.aoe_tv_alert)
    private TextView        tvAlert;

    /**
     * Built over _listOrder itself, so the list must be changed in place and then notified rather
     * than replaced.
     */
    private AdapterOrderFinal _adapter;

    private ShopBean           _shop      = ShopBean.getIns();
    private List<BeanOrder> _listOrder = new ArrayList<BeanOrder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_act_error);

        _adapter = new AdapterOrderFinal(this, _listOrder, false);
        lv.setAdapter(_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BeanOrder order = _listOrder.get(position);
                // Orders with sn above zero open the correct dialog; sn of zero or below opens the
                // unpaid one.
                if (order.getSn() > 0) {
                    showDialogCorrect(position);
                } else {
                    showDialogUnpaid(position);
                }
            }
        });

        wq.setOnQueryListener(new WdQuery.OnQueryListener() {
            @Override
            public void query(long timeBegin, long timeEnd) {
                // The limit is 7 × 24 × 60 × 60 × 1000 = 604800000 ms, which fits in an int. A
                // span of exactly seven days is also rejected.
                if (timeEnd - timeBegin >= (7 * 24 * 60 * 60 * 1000)) {
                    Toast.makeText(ActOrderError.this, R.string.order_error_t_time_too_long, Toast.LENGTH_SHORT).show();
                } else {
                    rqGetOrderList(timeBegin, timeEnd);
                }
            }
        });
    }

    /** 查询有误的订单 */
    private void rqGetOrderList(long timeBegin, long timeEnd) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", _shop.getId());
        map.put("timeBegin", timeBegin);
        map.put("timeEnd", timeEnd);
        String url = MyProperUtil.getUrl(this, "get_order_list_error");

        new DhNet(url, map).doGet(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                int ok = BbgJSONUtil.getInt(response.jSON(), "ok", 0);
                // Any reply whose ok is not 1 leaves the list, the alert and the adapter as they
                // were.
                if (ok == 1) {
                    JSONArray ja = BbgJSONUtil.getJSONArray(response.jSON(), "data");
                    int length = ja.length();
                    // Cleared before both branches so that an empty result also removes the
                    // previous query's rows.
                    _listOrder.clear();
                    if (length == 0) {
                        tvAlert.setVisibility(View.VISIBLE);
                    } else {
                        tvAlert.setVisibility(View.GONE);
                        for (int i = 0; i < length; i++) {
                            JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
                            // Each order is built with its type field, which defaults to 0 when
                            // missing, and is merged through OrderUtil.
                            OrderUtil.addToList(_listOrder, BeanOrder.getInsHandled(jo, BbgJSONUtil.getByte(jo, "type", (byte) 0)));
                        }
                    }
                    _adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void showDialogUnpaid(int pos) {

    }

    private void showDialogCorrect(final int pos) {

    }

}
