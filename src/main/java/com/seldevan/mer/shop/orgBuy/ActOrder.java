/*
 * Shows the orders of one entry in two tabbed pages, one for status 0 and one for status 7,
 * optionally narrowed to a single worker. onCreate resolves the entry and the optional worker from
 * positions in the intent, sets the title, and builds both pages; each page starts its own first
 * load at once. Every load goes through getOrderList, whose successful response is passed to
 * updateData to reset and/or append rows. The isInit flag keeps first loads from calling
 * onRefreshComplete, since no pull gesture is pending then. Pulling on a page runs
 * MyOnRefreshListener, which requests the next page until hasMore reports none left.
 */
package com.seldevan.mer.shop.orgBuy;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.hr.BeanWorker;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.RefreshListViewOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.view.PullToRefreshBase;

import org.json.JSONArray;

/**
 * 联盟商通讯录订单页
 */

public class ActOrder extends BaseAct
{
    /**
     * Key of the extra that holds the worker's position in the entry's worker list; ActWorker sets
     * it, and when it is absent all workers' orders are shown.
     */
    static final String		INTENT_EXTRA_POIS_WORKER	= "B";

    @InjectView(id = R.id.bat_tab)
    private TabLayout		mOrderTab;
    @InjectView(id = R.id.bat_vp)
    private ViewPager		mViewPager;
    @InjectView(id = R.id.bat_wtb)
    private WdTopBar		_wtb;

    /**
     * These status values are sent to the server as "status", one per tab, in the same order as
     * the tab titles.
     */
    final int				TAB_STATUS_NORMAL	= 0;
    final int				TAB_STATUS_CANCEL	= 7;
    /**
     * Page size given to each list view and sent back as "pageSize".
     */
    final int				PAGE_SIZE	= 10;

    private ShopBean		_shop;

    private BeanOrgBuy		_orgBuy;
    private BeanWorker		_worker;


    public ActOrder()
    {
        super();

        _shop = ShopBean.getIns();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_act_tab);

        _orgBuy = _shop.getListOrgBuy().get(this.getIntent().getIntExtra(AdapterOrgBuy.INTENT_EXTRA, 0));

        // The default of -1 means no worker was chosen; only a position of 0 or more selects one.
        int posiWorker = this.getIntent().getIntExtra(INTENT_EXTRA_POIS_WORKER, -1);
        if (posiWorker > -1) {
            _worker = _orgBuy.getListWorker().get(posiWorker);
            // With a worker the title reads "entry name - worker name".
            _wtb.setText(new StringBuilder(_orgBuy.getName()).append(" - ").append(_worker.getName()));
        } else {
            _wtb.setText(_orgBuy.getName());
        }

        initView();
    }


    private void initView()
    {
        //0-新订单 7-取消
        View[] viewList = new View[]{
                getViewOrderList(TAB_STATUS_NORMAL),
                getViewOrderList(TAB_STATUS_CANCEL)
        };

        // The titles come from a string array, so the array's order must match the two pages in
        // viewList.
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList,
                getResources().getStringArray(R.array.tab_order_org_buy));

        mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);

        // This links tab selection to the pager, so tapping a tab turns the page and swiping a
        // page moves the tab.
        mOrderTab.setupWithViewPager(mViewPager);
    }

    private RefreshListViewOrder<BeanItemOrder> getViewOrderList(int status) {

        // The same list instance is handed to both the list view and the adapter.
        List<BeanItemOrder> list = new ArrayList<BeanItemOrder>();
        RefreshListViewOrder<BeanItemOrder> rsVp = new RefreshListViewOrder<BeanItemOrder>(this, list,
                new AdapterOrder(this, list), 2, PAGE_SIZE);
        rsVp.setOnRefreshListener(new MyOnRefreshListener(rsVp, status));
        // First load: refresh true sends offset 0, and isInit true skips onRefreshComplete.
        getOrderList(rsVp, status, true, true);

        return rsVp;
    }


    private void getOrderList(final RefreshListViewOrder<BeanItemOrder> vp, int status, final boolean refresh, final boolean isInit) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sobid", _orgBuy.getSobid());
        // The "uid" parameter is sent only when a worker was chosen; otherwise the request carries
        // just the entry and the status.
        if (_worker != null) {
            map.put("uid", _worker.getUid());
        }
        map.put("status", status);
        // A refresh always starts at offset 0, and a next-page request uses the view's current
        // offset. For example, with pageSize 10 and 10 rows already loaded, the offset is taken
        // from vp.
        map.put("offset", refresh ? 0 : vp.getOffset());
        map.put("pageSize", vp.pageSize);

        String url = MyProperUtil.getUrl(this, "get_list_org_buy");
        DhNet dhNet = new DhNet(url, map);
        dhNet.doGet(new NetTask(this) {

            @Override
            public void doInUI(Response fromHttpResponse, Integer transfer) {
                // 181: order list fetched successfully
                if (BbgJSONUtil.getInt(fromHttpResponse.jSON(), "code").intValue() == 181) {
                    JSONArray ja = BbgJSONUtil.getJSONArray(fromHttpResponse.jSON(), "data");
                    List<BeanItemOrder> orders = new ArrayList<BeanItemOrder>(ja.length());
                    // The shop mode is read once per response and passed to each order, which uses
                    // it when parsing the row.
                    byte flagOrderMode = _shop.getMode();
                    for (int i = 0; i < ja.length(); i++) {
                        orders.add(new BeanItemOrder(BbgJSONUtil.getJSONObjectAt(ja, i), flagOrderMode));
                    }

                    updateData(vp, orders, refresh, isInit);
                } else if (!isInit) {
                    vp.onRefreshComplete();
                }
            }

        });

    }

    /**
     * With refresh set, the old rows are cleared before appending, so a reload replaces the page
     * instead of doubling it.
     */
    private void updateData(RefreshListViewOrder<BeanItemOrder> vp, List<BeanItemOrder> list, boolean refresh, boolean isInit) {
        if (refresh) {
            vp.reset();// 清空列表
        }
        vp.add(list); // 追加数据
        if (!isInit) {
            vp.onRefreshComplete();
        }
    }

    @Override
    protected void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each page has its own listener, holding that page's view and status, so a pull on one tab
     * never loads the other.
     */
    private class MyOnRefreshListener implements PullToRefreshBase.OnRefreshListener
    {
        private int						status;
        private RefreshListViewOrder<BeanItemOrder>	vp;

        MyOnRefreshListener(RefreshListViewOrder<BeanItemOrder> vp, int status)
        {
            super();
            this.status = status;
            this.vp = vp;
        }

        @Override
        public void onRefresh(int direction)
        {
            // The pull direction is ignored: every pull asks for the next page with refresh false,
            // and none reloads from offset 0.
            if (vp.hasMore()) {
                //当有更多时，则进行获取更多请求
                getOrderList(vp, status, false, false);
            } else {
                toast(com.seldevan.common.R.string.load_no_more);
                // Ending the refresh here keeps the indicator from staying on when there is
                // nothing more to load.
                vp.onRefreshComplete();
            }
        }

    }
}
