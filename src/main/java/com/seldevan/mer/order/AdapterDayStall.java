/*
 * Adapter for stall orders grouped by day. Each row shows the date, the count and total of
 * successful orders, a struck-through count and total of cancelled ones, and a nested order list.
 * Tapping the cancel or success area calls the day's matching method and redraws that row's nested
 * list, while the refresh tap is passed to the owning fragment. The last row's date is drawn in
 * red.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterDayStall extends BaseAdapter {

    private LayoutInflater _inflater;
    private FgOrderStall _logic;
    private List<BeanDayStall> _listDay;

    private int _cRed;
    private int _cBlack;

    AdapterDayStall(Context mContext, FgOrderStall logic, List<BeanDayStall> listDay) {
        _inflater = LayoutInflater.from(mContext);

        _listDay = listDay;
        _logic = logic;

        // Colors are resolved once here rather than on each bind.
        _cRed = mContext.getResources().getColor(R.color.red);
        _cBlack = mContext.getResources().getColor(R.color.text_def);
    }

    @Override
    public int getCount() {
        return _listDay.size();
    }

    @Override
    public Object getItem(int position) {
        return _listDay.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            v = _inflater.inflate(R.layout.order_item_day_stall, null);
            v.setTag(holder);
            holder.tvDay = (TextView) v.findViewById(R.id.oid_tv_day);
            holder.tvNum = (TextView) v.findViewById(R.id.oid_tv_num);
            holder.tvRefresh = (TextView) v.findViewById(R.id.oid_tv_refresh);
            holder.vSuc = v.findViewById(R.id.oid_v_suc);
            holder.tvTotal = (TextView) v.findViewById(R.id.oid_total);
            holder.tvCancel = (TextView) v.findViewById(R.id.oid_cancel);
            // Done once at inflation; the strike flag is OR'd onto the existing paint flags so
            // other text styles are kept.
            holder.tvCancel.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | holder.tvCancel.getPaintFlags());
            holder.lvOrder = (ListView) v.findViewById(R.id.oid_lv_order);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        final BeanDayStall day = _listDay.get(position);
        holder.tvDay.setText(MyUtils.getFormatDateNoTime(day.getTime()));
        holder.tvNum.setText(Integer.toString(day.getNumSuc()));
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(day.getTotalSuc()));
        // The cancel count is followed directly by the money label with no separator; for example,
        // a count of 3 gives "3" followed by the formatted cancel total.
        holder.tvCancel.setText(new StringBuffer().append(day.getNumCancel()).append(MyUtils.getMoneyWithLabel(day.getTotalCancel())));

        // A fresh nested adapter over the day's current list is built on each bind. The click
        // handlers below keep this instance, so their notify reaches the list now shown.
        final AdapterOrderStall adapterOrder = new AdapterOrderStall(_inflater.getContext(), day.getListCur());
        holder.lvOrder.setAdapter(adapterOrder);

        holder.tvRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _logic.refresh(day);
            }
        });

        holder.tvCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // After showCancel, notifying the nested adapter makes it redraw from
                // day.getListCur().
                day.showCancel();
                adapterOrder.notifyDataSetChanged();
            }
        });

        holder.vSuc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                day.showSuc();
                adapterOrder.notifyDataSetChanged();
            }
        });

        // 列表最后一项的日期为红色
        holder.tvDay.setTextColor(position < this.getCount() - 1 ? _cBlack : _cRed);

        // With 4 rows, the color test gives black for positions 0 to 2 and red for position 3; a
        // single row is red.
        return v;
    }

    private class ViewHolder {
        TextView tvDay;
        TextView tvNum;
        TextView tvRefresh;
        View vSuc;
        TextView tvTotal;
        TextView tvCancel;
        ListView lvOrder;
    }

}
