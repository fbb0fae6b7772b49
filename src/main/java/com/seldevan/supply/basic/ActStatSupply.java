/*
 * Shows the shop's supply counterparties and, for a chosen day range, per-counterparty statistics
 * plus an overall count and money total. The counterparty list is loaded once into static caches,
 * from level data for wholesalers or from the buyers endpoint for other shop types, and reused by
 * later instances until loginOut clears it. The day widget calls rqStat, which either reuses the
 * widget's cached result for that range or requests it using the prefix built by initUrl. Result
 * ids missing from both cached lists are fetched by rqGetOrgs into the unbound list before showRs
 * updates both adapters.
 */
package com.seldevan.supply.basic;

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
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.seldevan.supply.WdSupplyStatType;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanStatRs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * _customersUnbind is created at the same moment _customers is first requested, and showCustomers,
 * checkCustomer and showRs read it without a null check, so loginOut resets both together.
 */
public final class ActStatSupply extends BaseAct {
    /** 缓存的供货对象 */
    private static List<CustomerDO> _customers;
    /** 缓存的不可用(已解绑)供货对象 */
    private static List<CustomerDO> _customersUnbind;
    /** 请求统计所需的url前缀 */
    private String _urlPre;
    /** 供货对象adapter */
    private AdapterStatSupply<CustomerDO> _adapter;
    /** 不可用供货对象Adapter */
    private AdapterStatSupply<CustomerDO> _adapterUnbind;
    @InjectView(id = R.id.sas_lv)
    private ListView lv;
    @InjectView(id = R.id.sas_lv_unbind)
    private ListView lvUnbind;
    @InjectView(id = R.id.sas_tv_unbind)
    private TextView tvUnbind;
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

    /** 存放两种统计类型时不同的查询数据集合 */
    private Map<WdQueryDay.BeanTimeRangeQuery, Object> mapRsNew, mapRsFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stat_act_supplier);

        // The widget passes the begin and end day values of each queried range to rqStat.
        wdq.setOnQueryListener(new WdQueryDay.OnQueryListener() {
            @Override
            public void query(int dayB, int dayE) {
                rqStat(dayB, dayE);
            }
        });

        // 首次进入时获取供货人列表，否则直接显示缓存的列表
        if (_customers == null) {
            // Created before the asynchronous fetch so the unbound list exists by the time
            // showCustomers or a statistics response reads it.
            _customersUnbind = new ArrayList<>();
            // Asynchronous; showCustomers runs from the success callback, and on failure nothing
            // is shown and _customers stays null.
            initCustomers();
        } else {
            // The cached list is reused, but adapters are rebuilt because this activity instance
            // has new list views.
            showCustomers();
        }

        // Each stat type keeps its own result cache in the widget: switching to type 1 stores the
        // current map in mapRsNew and installs mapRsFinish, any other type does the reverse, and a
        // map never filled yet starts empty, so cached ranges of one type are never shown for the
        // other.
        wsst.setOnStatTypeChangedListener(new WdSupplyStatType.OnStatTypeChangedListener() {
            @Override
            public void onStatTypeChanged(byte newStatType) {
                // 切换查询数据
                if (newStatType == 1) {
                    mapRsNew = wdq.getAllRs();
                    if (mapRsFinish == null) {
                        mapRsFinish = new HashMap<>();
                    }
                    wdq.replaceAllRs(mapRsFinish);
                } else {
                    mapRsFinish = wdq.getAllRs();
                    if (mapRsNew == null) {
                        mapRsNew = new HashMap<>();
                    }
                    wdq.replaceAllRs(mapRsNew);
                }

                // 执行新的查询参数
                initUrl(newStatType);
                // initUrl must run before this so the repeated query uses the new stat value.
                wdq.exeQuery();
            }
        });

        // Sets the prefix for the widget's starting type before any query is made.
        initUrl(wsst.getStatType());
    }

    /** 初始化统计的url[前缀] */
    private void initUrl(byte newStatType) {
        ShopBean shop = ShopBean.getIns();
        // The prefix ends with dayBegin= so rqStat only appends the range, e.g. begin 5 and end 9
        // give "...&dayBegin=5&dayEnd=9".
        _urlPre = "shop/statB?b=" + shop.getId() + "&rqT=" + shop.getType() + "&stat=" + newStatType + "&dayBegin=";
    }

    /** 初始化供货对象列表 */
    private void initCustomers() {
        ShopBean shop = ShopBean.getIns();
        // Wholesalers build the list from level groups followed by ungraded entries; other shop
        // types ask the server for their buyers.
        if (shop.getType() == ShopType.TYPE_WHOLESALER) {
            LogicLevel.getIns().getList(new CallbackBbg() {
                @Override
                @SuppressWarnings("unchecked")
                public void suc(Object rs) {
                    List<LevelDO> levels = (List<LevelDO>) rs;

                    List<CustomerDO> customers = new ArrayList<>();
                    _customers = customers;
                    // sn numbers entries consecutively from 1 across all levels and then the
                    // ungraded ones, e.g. levels holding 2 and 1 entries give 1, 2, 3 and the
                    // first ungraded entry gets 4.
                    int sn = 0;
                    int len = levels.size();
                    for (int i = 0; i < len; i++) {
                        List<LevelDpmDO> dpms = levels.get(i).getDpms();
                        if (dpms == null) {
                            // A level without entries is skipped and consumes no number.
                            continue;
                        }
                        for (int j = 0, lenj = dpms.size(); j < lenj; j++) {
                            customers.add(new CustomerDO(dpms.get(j), ++sn));
                        }
                    }

                    List<LevelDpmDO> ungraded = LogicLevel.getIns().getUngradedDpms();
                    if (ungraded != null) {
                        for (int j = 0, lenj = ungraded.size(); j < lenj; j++) {
                            customers.add(new CustomerDO(ungraded.get(j), ++sn));
                        }
                    }

                    // 显示供货人列表
                    showCustomers();
                }
            });
        } else {
            // Requests "org/getBuyers?id=<shop id>&st=<shop type>"; on failure _customers stays
            // null, so the next onCreate fetches again.
            NetBbg.getBbgUi(new StringBuilder("org/getBuyers").append("?id=").append(shop.getId()).append("&st=")
                    .append(shop.getType()), false, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (NetBbg.isSuc(msg)) {
                        JSONObject joBack = (JSONObject) msg.obj;
                        JSONArray ja = BbgJSONUtil.getJSONArray(joBack, "data");
                        int len = ja.length();
                        List<CustomerDO> customers = new ArrayList<>(len);
                        _customers = customers;
                        for (int i = 0; i < len; i++) {
                            // Entries are numbered from 1 in response order.
                            customers.add(new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i), i + 1));
                        }

                        showCustomers();
                    }
                }
            });
        }
    }

    /** 显示供货人列表 */
    private void showCustomers() {
        _adapter = new AdapterStatSupply<>(this, _customers);
        lv.setAdapter(_adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen customer is handed over through a static setter before the detail
                // activity starts.
                ActStatSupplyCustomer.setCustomer(_customers.get(position));
                Intent intent = new Intent(ActStatSupply.this, ActStatSupplyCustomer.class);
                startActivity(intent);
            }
        });

        // 显示不可用
        if (_customersUnbind.size() > 0) {
            // Non-empty only when earlier queries already found unbound ids, e.g. on returning to
            // this screen later in the session.
            showUnbind();
        }
    }

    /** 显示不可用的或者已解绑的 */
    private void showUnbind() {
        // The header is shown once unbound entries exist and is not hidden again here.
        tvUnbind.setVisibility(View.VISIBLE);
        _adapterUnbind = new AdapterStatSupply<>(this, _customersUnbind);
        lvUnbind.setAdapter(_adapterUnbind);
        lvUnbind.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActStatSupplyCustomer.setCustomer(_customersUnbind.get(position));
                Intent intent = new Intent(ActStatSupply.this, ActStatSupplyCustomer.class);
                startActivity(intent);
            }
        });
    }

    /** 请求查询统计 */
    private void rqStat(final int begin, final int end) {
        // A cached result for this exact range skips the network request.
        Rs rs = (Rs) wdq.getQueryRs(begin, end);
        if (rs != null) {
            showRs(rs);
            return;
        }

        NetBbg.getBbgUi(new NetBbg.GetBbg() {

            @Override
            public void response(JSONObject joBack) {
                // Responses arriving before the customer list is loaded are dropped unsaved, so
                // the same range is requested again next time.
                if (!NetBbg.isSuc(joBack) || _customers == null) {
                    return;
                }

                JSONArray ja = BbgJSONUtil.getJSONArray(joBack, "data");
                StringBuilder sbUnbind = new StringBuilder();
                int len = ja.length();
                LongSparseArray<BeanStatRs> mapSupplier = new LongSparseArray<>(len);
                int num = 0, total = 0;
                for (int i = 0; i < len; i++) {
                    try {
                        // Each data row is an array that BeanStatRs parses, with the customer id
                        // at index 4.
                        JSONArray jaItem = ja.getJSONArray(i);
                        BeanStatRs rsItem = new BeanStatRs(jaItem);
                        long customerId = jaItem.getLong(4);
                        checkCustomer(customerId, sbUnbind);
                        // If an id repeats, the later row replaces the earlier one in the map, yet
                        // both rows still add to num and total.
                        mapSupplier.put(customerId, rsItem);
                        num += rsItem.getNum();
                        total += rsItem.getTotal();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 保存查询全rs
                final Rs rs = new Rs(num, total, mapSupplier);
                // Saved before any unbound lookup, so a repeat of this range is answered from the
                // cache even if rqGetOrgs fails.
                wdq.saveQueryRsCur(rs);

                if (sbUnbind.length() == 0) {
                    showRs(rs);
                } else {
                    // Unknown ids are looked up first so their entries exist in the unbound list
                    // before results are displayed.
                    rqGetOrgs(rs, sbUnbind);
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder(_urlPre).append(begin).append("&dayEnd=").append(end);
            }
        });
    }

    /** 检查此statRs的did数据在供货方对象列表是否存在,不存在则统一获取 */
    private void checkCustomer(long customerId, StringBuilder sbUnbind) {
        // Scans both lists linearly for every row, so cost grows with rows times customers.
        List<CustomerDO> customers = _customers;
        for (int i = 0, len = customers.size(); i < len; i++) {
            if (customerId == customers.get(i).getId()) {
                return;
            }
        }

        for (int i = 0, len = _customersUnbind.size(); i < len; i++) {
            if (customerId == _customersUnbind.get(i).getId()) {
                return;
            }
        }
        // Each unknown id is added with a leading comma, e.g. ids 7 and 9 give ",7,9"; an id
        // repeated across rows is added again because the lists change only in rqGetOrgs.
        sbUnbind.append(",").append(customerId);
    }

    /** 请求不存在的did的供货方信息 */
    private void rqGetOrgs(final Rs rs, StringBuilder ids) {
        // Turns ",7,9" into "org/getOrgs?ids=7,9" by replacing the first comma.
        NetBbg.getBbgUi(ids.replace(0, 1, "?ids=").insert(0, "org/getOrgs"), false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
                    int len = ja.length();
                    for (int i = 0; i < len; i++) {
                        // Added to the static list, so later responses containing these ids do not
                        // request them again.
                        _customersUnbind.add(new CustomerDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
                    }

                    // On failure the result is not displayed now, though it is already in the
                    // widget's cache for the next query of this range.
                    showRs(rs);
                }
            }
        });
    }

    /** 显示统计结果 */
    private void showRs(Rs rs) {
        tvNum.setText(Integer.toString(rs.num));
        tvTotal.setText(MyUtils.getMoneyNum(rs.total));

        // Adapters receive rows keyed by customer id and match them against their list entries.
        _adapter.changeMapRs(rs.mapSupplier);
        // The unbound adapter is built lazily the first time unbound entries exist.
        if (_customersUnbind.size() > 0) {
            if (_adapterUnbind != null) {
                _adapterUnbind.changeMapRs(rs.mapSupplier);
            } else {
                showUnbind();
                _adapterUnbind.changeMapRs(rs.mapSupplier);
            }
        }
    }

    /** 退出清空数据 */
    public static void loginOut() {
        // The next onCreate sees null and fetches the list again, also recreating the unbound
        // list.
        _customers = null;
        _customersUnbind = null;
    }

    /** 统计查询结果 */
    private class Rs {
        /**
         * num and total are sums over all readable rows; total is formatted through getMoneyNum
         * for display.
         */
        int num, total;
        LongSparseArray<BeanStatRs> mapSupplier;

        Rs(int num, int total, LongSparseArray<BeanStatRs> mapSupplier) {
            this.num = num;
            this.total = total;
            this.mapSupplier = mapSupplier;
        }
    }
}
