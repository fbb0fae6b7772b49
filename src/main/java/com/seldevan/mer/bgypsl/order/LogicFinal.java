/*
 * Drives the finished-orders page, grouped by month. It keeps a list of BeanMonth entries, newest
 * at index 0, which starts with the current month. Each entry is filled by a request for that
 * month's orders with status ORDER_STATUS_GOT_GOODS. After a month loads at a position, the month
 * before it is inserted right after it if missing. A date picker jumps to any month, reloading it
 * in place or inserting it where it keeps the order.
 */
package com.seldevan.mer.bgypsl.order;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class LogicFinal {
    private static LogicFinal _insFinish;
    private Context _context;
    private String _urlPre;
    private AdapterDay _adapter;
    private List<BeanMonth> _listDay;
    private int _status;
    private ListView _lv;

    private LogicFinal(int status) {
        _status = status;
        // _urlPre depends on the shop id, so it is rebuilt after every login.
        ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
            @Override
            public void login() {
                initUrl();
            }
        });
        initUrl();
    }

    /**
     * Created once with the got-goods status; later calls return the same instance.
     */
    static LogicFinal getInsFinish() {
        if (_insFinish == null) {
            _insFinish = new LogicFinal(BeanOrder.ORDER_STATUS_GOT_GOODS);
        }
        return _insFinish;
    }

    protected void bindView(ListView lv) {
        _lv = lv;
        _context = lv.getContext();
        // Each bind starts a new list holding only the current month; no request is made here.
        _listDay = new ArrayList<>();
        Calendar cld = Calendar.getInstance();
        _listDay.add(new BeanMonth(cld.get(Calendar.YEAR), cld.get(Calendar.MONTH)));
        _adapter = new AdapterDay(_context, this, _listDay);
        lv.setAdapter(_adapter);
    }

    void showDialogDayCheck(final BeanMonth monthClicked, final int posi) {
        Calendar cld = Calendar.getInstance();
        // Day is set to 1 before year and month because the lenient Calendar would otherwise roll
        // day 31 into the following month when the target month has 30 days.
        cld.set(Calendar.DAY_OF_MONTH, 1);
        cld.set(Calendar.YEAR, monthClicked.getYear());
        cld.set(Calendar.MONTH, monthClicked.getMonth());
        new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Result 0 means the picked month is the clicked one, 1 means it is earlier, and
                // -1 means it is later.
                int compare = monthClicked.compare(year, monthOfYear);
                if (compare == 0) {
                    rqGetAll(monthClicked, posi);
                } else {
                    List<BeanMonth> listMonth = _listDay;
                    int i;
                    // Older months sit at higher indices, so the search runs from the end back
                    // toward the clicked row. An equal month is reloaded, and the first month
                    // newer than the pick gets the new month inserted just after it.
                    if (compare > 0) {
                        for (i = listMonth.size() - 1; i > posi; i--) {
                            BeanMonth month = listMonth.get(i);
                            switch (month.compare(year, monthOfYear)) {
                                case 0:
                                    rqGetAll(month, i);
                                    return;
                                case 1:
                                    addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
                                    return;
                            }
                        }
                        // The loop ends with i equal to posi, so the pick lies between the clicked
                        // month and the next entry.
                        if (i == posi) {
                            addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
                        }
                    } else {
                        // A later pick searches the newer rows above the clicked one, inserting
                        // after the first month that is newer than the pick.
                        for (i = posi - 1; i > -1; i--) {
                            BeanMonth month = listMonth.get(i);
                            switch (month.compare(year, monthOfYear)) {
                                case 0:
                                    rqGetAll(month, i);
                                    return;
                                case 1:
                                    addOtherMonth(new BeanMonth(year, monthOfYear), i + 1);
                                    return;
                            }
                        }
                        // The pick is later than the month at index 0, so nothing is loaded and a
                        // message is shown instead.
                        if (i < 0) {
                            Toast.makeText(_context, R.string.query_later_than_now, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH)).show();
    }

    void refresh(final BeanMonth day) {
        // Index -1 reloads only this month and skips adding the month before it.
        rqGetAll(day, -1);
    }

    private void addOtherMonth(final BeanMonth month, final int posi) {
        _listDay.add(posi, month);
        rqGetAll(month, posi);
    }

    /**
     * For an index of 0 or more, the orders are saved first. Then the month before the loaded one
     * is inserted at index+1 unless that slot already holds it, and the list scrolls there. For
     * example, loading month 0 of year Y at index 2 ensures that month 11 of the prior year sits
     * at index 3.
     */
    void rqGetAll(final BeanMonth month, final int index) {
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    saveOrderToMonth(BbgJSONUtil.getJSONArray(jo, "data"));
                    if (index > -1) {
                        BeanMonth monthNext = month.getMonthNext();
                        int iNext = index + 1;
                        boolean nextNull;
                        if (_listDay.size() == iNext)
                            nextNull = true;
                        else nextNull = false;
                        if (!nextNull) {
                            BeanMonth tmp = _listDay.get(iNext);
                            if (tmp.getYear() != monthNext.getYear() || tmp.getMonth() != monthNext.getMonth()) {
                                nextNull = true;
                            } else {
                                nextNull = false;
                            }
                        }
                        if (nextNull) {
                            _listDay.add(iNext, monthNext);
                            _lv.setSelection(iNext);
                        }
                    }
                    _adapter.notifyDataSetChanged();
                }
            }

            @Override
            public StringBuilder urlPathAndData() {
                // _urlPre ends with "&year=", so the year follows directly; the month is sent as
                // the zero-based index.
                return new StringBuilder(_urlPre)
                        .append(month.getYear())
                        .append("&month=").append(month.getMonth());
            }

            private void saveOrderToMonth(JSONArray ja) {
                int len = ja.length();
                int total = 0;

                List<BeanOrder> list = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    BeanOrder order = new BeanOrder(BbgJSONUtil.getJSONObjectAt(ja, i));
                    addToList(list, order);
                    total += order.getTotal();
                }
                // Replaces any orders and total the month held before.
                month.set(list, total);
            }
        });
    }

    private void initUrl() {
        _urlPre = new StringBuilder("bgypsl")
                .append("/getBgypslOrderShop")
                .append("?sid=").append(ShopBean.getIns().getId())
                .append("&status=").append(_status)
                .append("&year=").toString();
    }

    private void addToList(List<BeanOrder> list, BeanOrder order) {
        // Keeps descending sn order: the order goes before the first entry with a smaller sn,
        // after any equal ones. For example, [9,5] plus 7 gives [9,7,5], while 3 is appended.
        if (!list.isEmpty()) {//找到小的时候并插入
            int sn = order.getSn();
            int i = 0;
            for (BeanOrder or : list) {
                if (or.getSn() < sn) {
                    list.add(i, order);
                    return;
                }
                i++;
            }
            list.add(order);
        } else {
            list.add(order);
        }
    }
}
