/*
 * Keeps the shop's open lend orders for one pull-to-refresh list view. A single instance, created
 * on the first getIns call, fetches the order array from the server and merges each entry into a
 * shared list kept in descending id order, then notifies the adapter. bindView must run before any
 * refresh, because onRefresh and the response handler both use the bound view. Login and logout
 * watchers on the shop bean rebuild the request path with the new shop id and empty the cached
 * list.
 */
package com.seldevan.mer.lend;

import android.content.Context;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.view.PullToRefreshBase;
import net.duohuo.dhroid.view.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicOrderNew implements PullToRefreshBase.OnRefreshListener {

    private static LogicOrderNew ins;

    /**
     * The context from the first call is kept for the life of the process; later calls ignore
     * their argument.
     */
    public static LogicOrderNew getIns(Context context) {
        if (ins == null) {
            ins = new LogicOrderNew(context);
        }
        return ins;
    }

    private Context _context;

    private AdapterOrder _adapter;

    private String _urlGetAll;
    private PullToRefreshListView _lvNew;
    private ShopBean _shop = ShopBean.getIns();
    /**
     * Set at construction and reset by every request, so it marks the last fetch for the 10-second
     * throttle in onRefresh.
     */
    private long _timeRefresh = System.currentTimeMillis();
    private List<BeanOrder> _listOrder = new ArrayList<BeanOrder>();

    private LogicOrderNew(Context mContext) {
        _context = mContext;
        _urlGetAll = "lend/getShopOrderList?fk=" + _shop.getId();

        ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
            @Override
            public void login() {
                _urlGetAll = "lend/getShopOrderList?fk=" + _shop.getId();
            }
        });

        ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
            @Override
            public void loginOut() {
                _listOrder.clear();
            }
        });
    }

    /**
     * Each bind makes a fresh adapter over the same shared list, so orders loaded earlier show at
     * once. Only the first bind, when no view was bound yet, triggers a fetch.
     */
    void bindView(PullToRefreshListView lvNew) {
        _adapter = new AdapterOrder(lvNew.getContext(), _listOrder);
        lvNew.getRefreshableView().setAdapter(_adapter);
        lvNew.setOnRefreshListener(this);
        if (_lvNew == null) {
            rqGetNew();
        }
        _lvNew = lvNew;
    }

    /** 下拉刷新事件 */
    @Override
    public void onRefresh(int pullDirection) {
        long timeCur = System.currentTimeMillis();
        // Example: with the last fetch at 0 ms and a pull at 4000 ms, 4000 < 10000, so the user is
        // warned and the spinner stops without a request. A pull at 12000 ms fetches.
        if (timeCur - _timeRefresh < 10000) {
            this.toast(R.string.refresh_frequently);
            _lvNew.onRefreshComplete();
        } else {
            _timeRefresh = timeCur;
            this.rqGetNew();
        }
    }

    private void rqGetNew() {
        _timeRefresh = System.currentTimeMillis();
        // The list is cleared only on a successful reply, so a failed fetch keeps the old orders;
        // the refresh indicator is stopped either way.
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    _listOrder.clear();
                    LogicOrderNew.this.parse(BbgJSONUtil.getJSONArray(jo, "data"));
                }
                _lvNew.onRefreshComplete();
            }

            @Override
            public StringBuilder urlPathAndData() {
                // Read when the request is built, so a path rebuilt by the login watcher is the
                // one used.
                return new StringBuilder(_urlGetAll);
            }
        });
    }

    /**
     * An empty array adds nothing to the list, but the adapter is still notified.
     */
    private void parse(JSONArray array) {
        int length = array.length();
        if (length > 0) {
            List<BeanOrder> list = _listOrder;
            for (int i = 0; i < length; i++) {
                LogicOrderNew.this.addToList(BbgJSONUtil.getJSONObjectAt(array, i), list);
            }
        }

        // 通知adapter
        _adapter.notifyDataSetChanged();
    }

    /** 向当前(未完成)订单列表添加一个订单 */
    private void addToList(JSONObject jo, List<BeanOrder> list) {

        int type = BbgJSONUtil.getInt(jo, "type", 0);
        boolean isCancel = type < 0 ? true : false;

        BeanOrder order = new BeanOrder(jo);
        long id = order.getId();

        // Orders are merged only once a view has been bound.
        if (_lvNew != null) {

            // 若订单是取消订单，遍历当前订单列表移除对应订单。
            if (isCancel) {
                // A negative type marks a cancellation: the matching order is dropped and the
                // cancel entry itself is never stored.
                removeCancelOrder(order.getId(), list);
                return;
            }

            // Inserts before the first order with a smaller id, keeping ids descending. With [9,
            // 5, 2] and id 6, the loop stops at 5 (j = 1), giving [9, 6, 5, 2]. An equal id goes
            // after its twin, and an id below all others lands at the end.
            int j = 0;
            for (BeanOrder i : list) {
                if (i.getId() < id) {
                    list.add(j, order);
                    return;
                }
                j++;
            }
            list.add(order);
        }
    }

    /**
     * Removes only the first order with that id; if none matches, the list is left unchanged.
     */
    private void removeCancelOrder(long orderId, List<BeanOrder> list) {
        for (Iterator<BeanOrder> it = list.iterator(); it.hasNext();) {
            BeanOrder order = it.next();
            if (order.getId() == orderId) {
                it.remove();
                break;
            }
        }
    }

    private void toast(int resId) {
        Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
    }

}
