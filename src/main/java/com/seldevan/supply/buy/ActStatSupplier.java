/*
 * Shows supplier statistics for a chosen day range and stat type, in two lists: suppliers returned
 * by LogicSupply and "unbind" suppliers. onCreate loads the supplier list first, and only its
 * success callback creates the adapters and attaches the stat-type and query listeners, so no
 * query runs before both lists exist. A query is answered from WdQueryDay's per-range cache when
 * possible. Otherwise rqStat fetches rows, merges them per supplier id and caches the result. Any
 * ids missing from both lists are resolved through rqGetOrgs and appended to the unbind list
 * before showRs updates the totals and adapters.
 */
package com.seldevan.supply.buy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.seldevan.supply.WdSupplyStatType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanStatRs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供应商统计
 */
public final class ActStatSupplier extends BaseAct {
    /**
     * Built by initUrl from the shop id and current stat type; rqStat appends begin, "&dayEnd="
     * and end to form each request.
     */
    private String _urlPre;
    /**
     * Created only in the rqGetSuppliers callback; showRs dereferences both, so it must not run
     * before that callback.
     */
    private AdapterStatSupply<BeanSupplier> _adapter, _adapterUnbind;
    private List<BeanSupplier> _suppliers, _suppliersUnbind;
    /**
     * Per-stat-type result caches: mapRsFinish belongs to type 1, mapRsNew to any other type;
     * whichever type is inactive is parked here while wdq holds the active one.
     */
    private Map<WdQueryDay.BeanTimeRangeQuery, Object> mapRsNew, mapRsFinish;
    @InjectView(id = R.id.sas_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.sas_wsst)
    private WdSupplyStatType wsst;
    @InjectView(id = R.id.sas_wdq)
    private WdQueryDay wdq;
    @InjectView(id = R.id.sas_tv_num)
    private TextView tvNum;
    @InjectView(id = R.id.sas_tv_total)
    private TextView tvTotal;
    @InjectView(id = R.id.sas_lv)
    private ListView lv;
    @InjectView(id = R.id.sas_lv_unbind)
    private ListView lvUnbind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_act_supplier);

        // All wiring below waits for the supplier list, so the day widget cannot trigger rqStat
        // while _suppliers is still null.
        final LogicSupply logicSupply = LogicSupply.getIns();
        logicSupply.rqGetSuppliers(this, new CallbackBbg() {
            @Override
            public void suc(Object rsObj) {
                _suppliers = (List<BeanSupplier>) rsObj;
                // rqGetOrgs later appends newly resolved suppliers to this list, so checkSupplier
                // finds them on later queries and does not request them again.
                _suppliersUnbind = logicSupply.getSuppliersUnbind();
                _adapterUnbind = new AdapterStatSupply<BeanSupplier>(ActStatSupplier.this, _suppliersUnbind);
                lvUnbind.setAdapter(_adapterUnbind);

                _adapter = new AdapterStatSupply<BeanSupplier>(ActStatSupplier.this, _suppliers);
                lv.setAdapter(_adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(ActStatSupplier.this, ActStatSupplyCustomer.class);
                        intent.putExtra(ActStatSupplyCustomer.INTENT_ID, _adapter.getItem(position).getId());
                        intent.putExtra(ActStatSupplyCustomer.INTENT_IS_SUPPLIER, false);
                        startActivity(intent);
                    }
                });
                lvUnbind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(ActStatSupplier.this, ActStatSupplyCustomer.class);
                        intent.putExtra(ActStatSupplyCustomer.INTENT_ID, _adapterUnbind.getItem(position).getId());
                        intent.putExtra(ActStatSupplyCustomer.INTENT_IS_SUPPLIER, false);
                        startActivity(intent);
                    }
                });

                wsst.setOnStatTypeChangedListener(new WdSupplyStatType.OnStatTypeChangedListener() {
                    @Override
                    public void onStatTypeChanged(byte statType) {
                        // The outgoing type's cache is taken back from wdq and the incoming type's
                        // cache is installed, created empty on its first use, so cached results of
                        // one type never answer a query for the other.
                        if (statType == 1)
                        {
                            mapRsNew = wdq.getAllRs();
                            if (mapRsFinish == null)
                                mapRsFinish = new HashMap<WdQueryDay.BeanTimeRangeQuery, Object>();
                            wdq.replaceAllRs(mapRsFinish);
                        }
                        else
                        {
                            mapRsFinish = wdq.getAllRs();
                            if (mapRsNew == null)
                                mapRsNew = new HashMap<WdQueryDay.BeanTimeRangeQuery, Object>();
                            wdq.replaceAllRs(mapRsNew);
                        }
                        // The URL must carry the new stat value before exeQuery re-runs the
                        // current range.
                        initUrl(statType);
                        wdq.exeQuery();
                    }
                });
                initUrl(wsst.getStatType());
                wdq.setOnQueryListener(new WdQueryDay.OnQueryListener() {
                    @Override
                    public void query(int begin, int end) {
                        rqStat(begin, end);
                    }
                });
            }
        });
    }

    private void initUrl(byte statType) {
        // Example: shop id 7 and stat 1 give "shop/statSupply?a=7&stat=1&dayBegin=", completed by
        // rqStat as "...&dayBegin=3&dayEnd=5" for begin 3 and end 5.
        _urlPre = "shop/statSupply?a=" + ShopBean.getIns().getId() + "&stat=" + statType + "&dayBegin=";
    }

    private void rqStat(final int begin, final int end) {
        // The cast relies on the cache maps holding Rs values, as saved by saveQueryRsCur below.
        Rs rs = (Rs) wdq.getQueryRs(begin, end);
        if (rs != null)
            showRs(rs);
        else {
            NetBbg.getBbgUi(new NetBbg.GetBbg() {
                @Override
                public void response(JSONObject jo) {
                    // On a failed response nothing is shown or cached, so the labels keep their
                    // previous values.
                    if (NetBbg.isSuc(jo)) {
                        JSONObject joData = BbgJSONUtil.getJSONObject(jo, "data");
                        final LongSparseArray<BeanStatRs> mapSupplier = new LongSparseArray<BeanStatRs>();
                        StringBuilder sbUnbind = new StringBuilder();
                        int num = 0, total = 0;
                        // "data" maps each date string to an array of rows; each row is read whole
                        // by BeanStatRs, and its element 4 is the supplier id.
                        Iterator<String> itr = joData.keys();
                        while (itr.hasNext()) {
                            String strDate = itr.next();
                            JSONArray jaItem = BbgJSONUtil.getJSONArray(joData, strDate);
                            int len = jaItem.length();
                            for (int i = 0; i < len; i++) {
                                try {
                                    JSONArray jaData = jaItem.getJSONArray(i);
                                    BeanStatRs rsItem = new BeanStatRs(jaData);
                                    long supplierId = jaData.getLong(4);
                                    // A supplier with rows on several days gets their sum, as the
                                    // totals below do.
                                    BeanStatRs rsSupplier = mapSupplier.get(supplierId);
                                    // Only a supplier's first row is checked, so each unknown id
                                    // enters sbUnbind once. Later rows merge as num sum, smallest
                                    // idBegin, largest idEnd, total sum; e.g. (2,10,15,300) and
                                    // (1,8,12,100) give (3,8,15,400).
                                    if (rsSupplier == null) {
                                        checkSupplier(supplierId, sbUnbind);
                                        rsSupplier = rsItem;
                                    } else
                                        rsSupplier = new BeanStatRs(new JSONArray().put(rsSupplier.getNum() + rsItem.getNum())
                                                .put(Math.min(rsSupplier.getIdBegin(), rsItem.getIdBegin()))
                                                .put(Math.max(rsSupplier.getIdEnd(), rsItem.getIdEnd()))
                                                .put(rsSupplier.getTotal() + rsItem.getTotal()));
                                    mapSupplier.put(supplierId, rsSupplier);
                                    // The overall figures add each row once, independent of the
                                    // per-supplier merge.
                                    num += rsItem.getNum();
                                    total += rsItem.getTotal();
                                } catch (JSONException e) {
                                    // A malformed row is skipped, and the remaining rows still
                                    // count.
                                    e.printStackTrace();
                                }
                            }
                        }

                        final Rs rs = new Rs(num, total, mapSupplier);
                        // Cached before any org lookup, so this range is served from cache later
                        // even if rqGetOrgs fails.
                        wdq.saveQueryRsCur(rs);
                        // With no unknown ids, the result is displayed at once without a second
                        // request.
                        if (sbUnbind.length() == 0) {
                            showRs(rs);
                            return;
                        }

                        rqGetOrgs(rs, sbUnbind);
                    }
                }

                @Override
                public StringBuilder urlPathAndData() {
                    return new StringBuilder(_urlPre).append(begin).append("&dayEnd=").append(end);
                }
            });
        }
    }

    /**
     * Linear scan of both lists; an id found in neither is appended as "," plus id, so sbUnbind
     * reads like ",12,40".
     */
    private void checkSupplier(long supplierId, StringBuilder sbUnbind) {
        List<BeanSupplier> l = _suppliers;
        int i = 0, len = l.size();
        for (; i < len; i++) {
            if (supplierId == l.get(i).getId())
                return;
        }

        for (i = 0, len = _suppliersUnbind.size(); i < len; i++) {
            if (supplierId == _suppliersUnbind.get(i).getId())
                return;
        }

        sbUnbind.append(",").append(supplierId);
    }

    private void rqGetOrgs(final Rs rs, StringBuilder sbUnbind) {
        // The leading comma becomes the query start: ",12,40" turns into "org/getOrgs?ids=12,40".
        sbUnbind.replace(0, 1, "?ids=").insert(0, "org/getOrgs");
        NetBbg.getBbgUi(sbUnbind, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    JSONArray jaData = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
                    int i = 0, len = jaData.length();
                    for (; i < len; i++) {
                        // Each returned org is added to the unbind list with flag 1. On failure
                        // showRs is not called, so the new range is cached but not displayed.
                        _suppliersUnbind.add(new BeanSupplier(BbgJSONUtil.getJSONObjectAt(jaData, i), (byte) 1));
                    }

                    showRs(rs);
                }
            }
        });
    }

    private void showRs(Rs rs) {
        tvNum.setText(Integer.toString(rs.num));
        tvTotal.setText(MyUtils.getMoneyNum(rs.total));
        // Both adapters receive the same id-keyed map; the unbind adapter is updated only when its
        // list has entries.
        _adapter.changeMapRs(rs.mapSupplier);
        if (_suppliersUnbind.size() > 0)
            _adapterUnbind.changeMapRs(rs.mapSupplier);
    }

    /**
     * Cached result for one day range: the row count and money total over all rows, plus the
     * merged row for each supplier id.
     */
    private class Rs {
        int num, total;
        LongSparseArray<BeanStatRs> mapSupplier;

        Rs(int num, int total, LongSparseArray<BeanStatRs> mapSupplier) {
            this.num = num;
            this.total = total;
            this.mapSupplier = mapSupplier;
        }
    }
}
