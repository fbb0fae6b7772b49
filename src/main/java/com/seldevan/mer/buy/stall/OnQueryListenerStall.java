/*
 * Loads orders for a time range, either from the local order database or from the server, and
 * shows them in an adapter-backed list with valid and cancelled totals. queryLoc reads local rows.
 * queryAll first uploads pending local orders through UtilNetStall; queryServer then fetches the
 * server list, stores it back into DBOrder and refreshes the same list. Both paths end in
 * updateOrderList, which refills _listOrder in place and needs the adapter from initAdapterOrder
 * to exist. Shop mode decides store or stall handling at every step.
 */
package com.seldevan.mer.buy.stall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.buy.OnQueryListenerBase;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OnQueryListenerStall extends OnQueryListenerBase {
    /**
     * Shared with the adapter built in initAdapterOrder, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<BeanOrderStall> _listOrder = new ArrayList<BeanOrderStall>();

    private DBOrder _dbOrder;
    private Context _context;
    private ShopBean _shop = ShopBean.getIns();
    private BaseAdapter _adapter;

    public OnQueryListenerStall(Context mContext) {
        _context = mContext;
        _dbOrder = DBOrder.getInstance(mContext);
    }

    @Override
    public void queryLoc(long timeBegin, long timeEnd) {
        // Store mode reads store rows; any other mode reads stall rows for the same range.
        updateOrderList(_shop.getMode() == ShopMode.MODE_STORE ?
                _dbOrder.getListStore(timeBegin, timeEnd) :
                _dbOrder.getListStall(timeBegin, timeEnd));
    }

    /**
     * Copies into _listOrder instead of assigning it, so the adapter keeps seeing the same list
     * object after every refresh.
     */
    private void updateOrderList(List<BeanOrderStall> listOrder) {
        _listOrder.clear();
        _listOrder.addAll(listOrder);
        _adapter.notifyDataSetChanged();

        // Example: two orders below STATUS_DEL with totals 100 and 250, plus one at or above it
        // with 80, give showTotal(2, 350, 1, 80). An empty list gives all zeros.
        int countValid = 0;
        int sumValid = 0;
        int countCancel = 0;
        int sumCancel = 0;
        for (BeanOrderStall order : listOrder) {
            // status 16 and above counts as cancelled
            if (order.getStatus() < BeanOrderStall.STATUS_DEL) {
                ++countValid;
                sumValid += order.getTotal();
            } else {
                ++countCancel;
                sumCancel += order.getTotal();
            }
        }
        showTotal(countValid, sumValid, countCancel, sumCancel);
    }

    @Override
    public void queryAll(final long timeBegin, final long timeEnd) {
        // Pending local orders are uploaded first, so the server list includes them. The handler
        // is sent once the upload ends, or at once when none is started, so the server query
        // starts either way.
        if (_dbOrder.neddSync(Long.toString(_shop.getId()))) {
            UtilNetStall.getInstance(_context).uploadOrderStall(_context, new Handler() {
                @Override public void handleMessage(Message msg) {
                    queryServer(timeBegin, timeEnd);
                }
            });
        } else {
            queryServer(timeBegin, timeEnd);
        }
    }

    private void queryServer(long timeBegin, long timeEnd) {
        Map<String, Object> params = new HashMap<String, Object>();
        // The server filters by shop id, mode and the same time range that queryLoc uses locally.
        params.put("sid", _shop.getId());
        params.put("mode", _shop.getMode());
        params.put("timeBegin", timeBegin);
        params.put("timeEnd", timeEnd);

        String url = MyProperUtil.getUrl(_context, "loc_get_order_list_stall");
        new DhNet(url, params).doGet(true, new NetTask(_context) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                // Only a response with this code replaces the list; any other response leaves the
                // shown orders as they were.
                if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 695) {
                    _listOrder.clear();
                    JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
                    if (_shop.getMode() == ShopMode.MODE_STORE) {
                        handleModeOfStore(array);
                    } else {
                        handleModeOfStall(array);
                    }
                }
            }

            private void handleModeOfStore(JSONArray array) {
                int length = array.length();
                List<BeanOrderStall> listOrder = new ArrayList<BeanOrderStall>(length);
                // walk backwards and merge consecutive items of the same order
                for (int i = length - 1; i > -1; i--) {
                    JSONObject joOrder = BbgJSONUtil.getJSONObjectAt(array, i);
                    // Each row is resolved to its stall through LogicStall by stallId, which is 0
                    // when the field is absent.
                    BeanOrderStall order = new BeanOrderStall(
                            joOrder,
                            LogicStall.getIns().getStall(
                                    BbgJSONUtil.getLong(joOrder, "stallId", 0L)));
                    // Rows of one order arrive next to each other. The inner loop absorbs earlier
                    // rows while isSameOrder holds, moving i down with j so absorbed rows are not
                    // visited again. Example: rows [A, B1, B2], with B1 and B2 one order, give
                    // head B2, which absorbs B1 (i becomes 1); A then fails the test. The next
                    // pass starts at i=0 with A, so the result is [B, A], reversed from server
                    // order.
                    for (int j = i - 1;; ) {
                        if (j > -1) {
                            JSONObject joItem = BbgJSONUtil.getJSONObjectAt(array, j);
                            BeanOrderStall item = new BeanOrderStall(
                                    joItem,
                                    LogicStall.getIns().getStall(
                                            BbgJSONUtil.getLong(joItem, "stallId", 0L)));
                            if (order.isSameOrder(item)) {
                                order.addItem(item);
                                --j;
                                --i;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    listOrder.add(order);
                }

                // An empty response skips the database write, but updateOrderList still runs and
                // clears the shown list.
                if (listOrder.size() > 0) {
                    _dbOrder.batchInsertOrUpdateFromServerForStore(listOrder);
                }

                updateOrderList(listOrder);
            }

            private void handleModeOfStall(JSONArray array) {
                int length = array.length();
                List<BeanOrderStall> listOrder = new ArrayList<BeanOrderStall>(length);
                JSONObject joOrder = null;
                if (length > 0) {
                    // All stall-mode rows share this one new BeanStall.
                    BeanStall stall = new BeanStall();
                    for (int i = 0; i < length; i++) {
                        joOrder = BbgJSONUtil.getJSONObjectAt(array, i);
                        listOrder.add(new BeanOrderStall(joOrder, stall));
                    }
                    // The shop id is read from the last row parsed, or -1 if that row has no sid.
                    _dbOrder.batchInsertOrUpdateFromServerForStall(
                            listOrder,
                            BbgJSONUtil.getLong(joOrder, "sid", -1L));
                }

                updateOrderList(listOrder);
            }
        });
    }

    @Override
    protected BaseAdapter initAdapterOrder() {
        // updateOrderList calls notifyDataSetChanged on this adapter, so this must run before any
        // query returns.
        _adapter = new AdapterOrderQuery(_context, _listOrder);
        return _adapter;
    }
}
