/*
 * Loads and holds the handled-order list for one tab, through two singletons: one for accepted
 * orders and one for cancelled orders. bindView attaches a fresh list and adapter from a
 * ViewHandled and starts the first request. A login watcher registered in the constructor clears
 * and reloads the list after each later login. A response holds one JSON array per enabled order
 * type, and orders are added through OrderUtil.addToList. addOrder and delOrder keep the running
 * _total of order totals in step. onClick allows a manual refresh at most once every ten seconds.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only Singleton
 */
final class LogicHandled implements View.OnClickListener {
    private static LogicHandled insAccept;
    private static LogicHandled insCancel;
    private ViewHandled _vHandled;
    /**
     * Set by getInsAccept or getInsCancel right after construction, and sent as the status
     * parameter in the URL.
     */
    private int _tabStatus;

    private List<BeanOrder> _listOrder;
    private AdapterOrder _adapter;

    private ShopBean _shop = ShopBean.getIns();
    private String _urlGet;
    private Context _context;

    private long _timeRefresh;
    private int _total;
    /**
     * Holds the smallest order sn seen by parse. It starts at MAX_VALUE so the first parsed order
     * lowers it, and clearing the list does not reset it.
     */
    private int _snRq = Integer.MAX_VALUE;

    private LogicHandled() {
        ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
            @Override
            public void login() {
                // The list is null until bindView runs, so a login before any view is bound
                // triggers nothing.
                if (_listOrder != null) {
                    _listOrder.clear();
                    initData();
                }
            }
        });
    }

    static LogicHandled getInsAccept() {
        if (insAccept == null) {
            insAccept = new LogicHandled();
            insAccept._tabStatus = OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT;
        }
        return insAccept;
    }

    static LogicHandled getInsCancel() {
        if (insCancel == null) {
            insCancel = new LogicHandled();
            insCancel._tabStatus = OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS;
        }
        return insCancel;
    }

    void bindView(final Fragment fg, final ViewHandled v) {
        _vHandled = v;
        _listOrder = new ArrayList<>();
        _adapter = new AdapterOrder(fg, _listOrder, false);
        v.getListView().setAdapter(_adapter);
        _context = fg.getContext();
        // Because the refresh time starts at bind time, a refresh click within ten seconds of
        // binding only shows the toast.
        _timeRefresh = System.currentTimeMillis();

        initData();
    }

    private void initData() {
        // With no enabled order types, the URL is not rebuilt and no request is sent.
        if (_shop.getRqOrderTypeCtOn() != null) {
            _urlGet = new StringBuilder("ct/getOrdersShop").append("?fk=").append(_shop.getId())
                    .append("&types=").append(_shop.getRqOrderTypeCtOn())
                    .append("&status=").append(_tabStatus)
                    .toString();
            rqGetAll(null);
        }
    }

    @Override
    public void onClick(final View v) {
        ((ActMain) _context).delayAutoRestart();

        final long timeCur = System.currentTimeMillis();
        // The throttle is 10,000 ms: a click 12 s after the last refresh goes through, while one
        // at 9 s shows the toast and leaves _timeRefresh unchanged.
        if ((timeCur - _timeRefresh) < (1000 * 10)) {
            toast(R.string.refresh_frequently);
        } else {
            _timeRefresh = timeCur;
            final CustomProgressDialog dialogRefresh = new CustomProgressDialog(_context);
            dialogRefresh.setMessage(R.string.mteam_d_update_data);
            dialogRefresh.show();
            rqGetAll(dialogRefresh);
        }
    }

    private void rqGetAll(final CustomProgressDialog dialogRefresh) {
        // The caller's progress dialog is dismissed here even though no request is made, so it
        // does not stay on screen.
        if (_urlGet == null) {
            if (dialogRefresh != null) {
                dialogRefresh.cancel();
            }
            return;
        }
        NetBbg.getBbgUi(new StringBuilder(_urlGet), false, new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                if (NetBbg.isSuc(msg)) {
                    final JSONObject jo = (JSONObject) msg.obj;
                    _listOrder.clear();

                    final JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");

                    // The "data" array is positional: entry i holds the orders for the i-th type
                    // in this array, and missing entries are skipped.
                    final byte[] arrOrderType = _shop.getRqOrderTypeCtOnArr();
                    int total = 0;
                    for (int i = 0, len = arrOrderType.length; i < len; i++) {
                        final JSONArray jaOrder = BbgJSONUtil.getJSONArrayAt(ja, i);
                        if (jaOrder != null) {
                            total += parse(jaOrder, arrOrderType[i]);
                        }
                    }
                    _adapter.notifyDataSetChanged();
                    _vHandled.setTotal(_listOrder.size(), total);
                    if (dialogRefresh != null) {
                        dialogRefresh.cancel();
                    }
                    // The total recomputed from the refreshed list replaces the running total that
                    // addOrder and delOrder adjust.
                    _total = total;
                } else if (dialogRefresh != null) {
                    dialogRefresh.cancel();
                }
            }
        });
    }

    /**
     * An order's total is counted only if addToList actually grew the list, so an order it does
     * not add contributes nothing to the sum returned for this type.
     */
    private int parse(final JSONArray array, final byte type) {
        final List<BeanOrder> list = _listOrder;
        int total = 0;
        int sn = _snRq;
        for (int i = 0, len = array.length(); i < len; i++) {
            final BeanOrder order = BeanOrder.getInsHandled(BbgJSONUtil.getJSONObjectAt(array, i), type);
            if (order.getSn() < sn) {
                sn = order.getSn();
            }
            final int size = list.size();
            OrderUtil.addToList(list, order);
            if (size != list.size()) {
                total += order.getTotal();
            }
        }
        _snRq = sn;
        return total;
    }

    /**
     * Ignored until bindView has run. Like parse, it adds the order's total only when the list
     * grew.
     */
    void addOrder(final BeanOrder order) {
        if (_listOrder != null) {
            final int size = _listOrder.size();
            OrderUtil.addToList(_listOrder, order);
            if (size != _listOrder.size()) {
                _adapter.notifyDataSetChanged();
                _total += order.getTotal();
                _vHandled.setTotal(_listOrder.size(), _total);
            }
        }
    }

    /**
     * Removes every entry with the order's id, then subtracts the given order's total from _total
     * once.
     */
    void delOrder(final BeanOrder order) {
        final long orderId = order.getId();
        final Iterator<BeanOrder> iterator = _listOrder.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == orderId) {
                iterator.remove();
            }
        }
        _adapter.notifyDataSetChanged();
        _total -= order.getTotal();
        _vHandled.setTotal(_listOrder.size(), _total);
    }

    void notifyDataSetChanged() {
        _adapter.notifyDataSetChanged();
    }

    private void toast(final int resId) {
        Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
    }
}
