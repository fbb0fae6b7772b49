/*
 * Stall order fragment that lists per-day order summaries, going back one day per load. _timeEnd
 * marks the inclusive end of the next day to fetch. initTimeEnd sets it to one millisecond before
 * today's settlement time. Each successful load of a new day appends a BeanDayStall and moves
 * _timeEnd back by one day. Every request goes through rqGetAll, which writes its time range into
 * the shared _mapRq; that map already holds the shop id and order types set in initView. A USB
 * receiver is registered when the activity is created and unregistered when the view is destroyed.
 */
package com.seldevan.mer.order;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.widget.WdQueryByDay;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

public final class FgOrderStall extends Fragment {
    @InjectView(id = R.id.bal_wtb)
    private WdTopBar _wtb;
    @InjectView(id = R.id.bal_lv)
    private ListView lvDay;

    private ShopBean _shop = ShopBean.getIns();

    private final Map<String, Object> _mapRq = new HashMap<>();
    private String _urlGet;
    private List<BeanDayStall> _listDay;
    private AdapterDayStall _adapter;
    /**
     * This is the inclusive end, in milliseconds, of the next day to load; a day covers the
     * DAY_IN_MILLIS ending here.
     */
    private long _timeEnd;
    private TextView _tvDay;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_act_lv, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Injection has to run before _wtb and lvDay are touched, because the injected fields are
        // null until then.
        InjectUtil.inject(this);

        // A long press on the top bar opens the error-order screen.
        _wtb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(getContext(), ActOrderError.class));
                return true;
            }
        });

        UsbUtil.getIns().registerReceiver(getContext(), new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                OrderPrintUtil.getIns(getContext()).initPrinter(getContext());
            }
        });

        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registerReceiver call in onActivityCreated.
        UsbUtil.getIns().unregisterReceiver(getContext());
    }

    /**
     * Prepares the empty day list and adapter, stores the shop id and order types in the request
     * map, and shows a notice dialog.
     */
    private void initView() {
        _wtb.setGoneBack();
        _wtb.setText(R.string.order);

        _listDay = new ArrayList<>();
        _adapter = new AdapterDayStall(getContext(), FgOrderStall.this, _listDay);
        lvDay.setAdapter(_adapter);

        _mapRq.put("id", _shop.getId());
        _mapRq.put("types", _shop.getRqOrderTypeCtOn());
        MyUtils.showDialogRsNoCodeBbg(getContext(), "暂未开通档口查看订单，如有需要，请联系示例平台开通");
    }

    private void initViewFooter() {
        final WdQueryByDay wqd = new WdQueryByDay(getContext(), new WdQueryByDay.OnQueryByTimeSpan() {
            @Override
            public void query(long timeBegin, long timeEnd, boolean isCustom) {
            }
        });
        lvDay.addFooterView(wqd);
    }

    private void showDialogDayCheck() {
        final Calendar cld = Calendar.getInstance();
        // The picker opens on the day before _timeEnd.
        cld.setTimeInMillis(_timeEnd - DateUtils.DAY_IN_MILLIS);
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only the date changes, so timeChecked keeps the time of day of _timeEnd
                // (settlement minus 1 ms) and can be compared exactly with the end times of loaded
                // days.
                cld.set(year, monthOfYear, dayOfMonth);
                final long timeChecked = cld.getTimeInMillis();
                // An already loaded day is only scrolled to
                if (timeChecked > _timeEnd) {
                    int i = 0;
                    for (final BeanDayStall day : _listDay) {
                        if (day.getTime() == timeChecked) {
                            lvDay.setSelection(i);
                            return;
                        }
                        i++;
                    }
                }
                // Otherwise the 24-hour range ending at the chosen time is requested, with begin =
                // end − 86,399,999 ms. Passing a null day makes it append as a new day.
                rqGetAll(cld.getTimeInMillis() - DateUtils.DAY_IN_MILLIS + 1, cld.getTimeInMillis(), null);
            }
        }, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DAY_OF_MONTH)).show();
    }

    void updateDay() {
        _tvDay.setText(MyUtils.getFormatDateNoTime(_timeEnd));
    }

    /**
     * The current date is combined with the clock part of the settlement time, and 1 ms is
     * subtracted. For example, a 04:00:00 settlement gives today at 03:59:59.999.
     */
    private void initTimeEnd() {
        final long timeBegin = System.currentTimeMillis();
        final Calendar cld = Calendar.getInstance();
        cld.setTimeInMillis(timeBegin);
        final Calendar cldSettle = Calendar.getInstance();
        cldSettle.setTimeInMillis(_shop.getTimeSettle());
        cld.set(Calendar.HOUR_OF_DAY, cldSettle.get(Calendar.HOUR_OF_DAY));
        cld.set(Calendar.MINUTE, cldSettle.get(Calendar.MINUTE));
        cld.set(Calendar.SECOND, cldSettle.get(Calendar.SECOND));
        cld.set(Calendar.MILLISECOND, 0);
        _timeEnd = cld.getTimeInMillis() - 1;
    }

    private void load() {
        // The range runs from _timeEnd − 86,399,999 to _timeEnd, which is exactly one day with
        // both ends inclusive.
        rqGetAll(1 + _timeEnd - DateUtils.DAY_IN_MILLIS, _timeEnd, null);
    }

    public void refresh(final BeanDayStall day) {
        // Reloads an existing day in place over the same one-day range that ends at its time.
        rqGetAll(1 + day.getTime() - DateUtils.DAY_IN_MILLIS, day.getTime(), day);
    }

    /**
     * A null day means a new day is appended and _timeEnd moves to timeBegin − 1, so the next load
     * takes the previous day. A non-null day is reset and refilled. Nothing changes unless the
     * response carries ok == 1.
     */
    private void rqGetAll(final long timeBegin, final long timeEnd, final BeanDayStall day) {
        ((ActMain) getActivity()).delayAutoRestart();

        _mapRq.put("timeBegin", timeBegin);
        _mapRq.put("timeEnd", timeEnd);
        new DhNet(_urlGet, _mapRq).doGetInDialog(new NetTask(getContext()) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    BeanDayStall dayTmp = day;
                    if (dayTmp == null) {
                        dayTmp = new BeanDayStall(timeEnd);
                        _listDay.add(dayTmp);
                        _timeEnd = timeBegin - 1;
                        updateDay();
                    } else {
                        day.reset();
                    }
                    final JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
                    final int length = array.length();
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {

                        }
                        // showSuc is called only when the day returned at least one entry.
                        dayTmp.showSuc();
                    }
                    _adapter.notifyDataSetChanged();
                    // Scrolls to the end of the list, where the newest loaded day is placed.
                    lvDay.setSelection(_listDay.size());
                }
            }
        });
    }
}
