/*
 * Adapter for a list of days, where each row shows the date, the number of orders, the day's total
 * and a nested list of that day's orders. Building the nested adapter and reloading a day are left
 * to the ILogicDay owner. getView asks the owner for the nested adapter on every bind, and each
 * refresh tap calls the owner's refresh.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterDay extends BaseAdapter {

    private LayoutInflater _inflater;

    private List<BeanDay> _listDay;
    private ILogicDay     _logic;

    AdapterDay(Context mContext, ILogicDay logic, List<BeanDay> listDay) {
        _inflater = LayoutInflater.from(mContext);

        _listDay = listDay;
        _logic = logic;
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
            v = _inflater.inflate(R.layout.order_item_day, null);
            // Setting the tag before filling the holder works because the tag holds the same
            // holder object.
            v.setTag(holder);
            holder.tvDay = (TextView) v.findViewById(R.id.oid_tv_day);
            holder.tvNum = (TextView) v.findViewById(R.id.oid_tv_num);
            holder.tvRefresh = (TextView) v.findViewById(R.id.oid_tv_refresh);
            holder.tvTotal = (TextView) v.findViewById(R.id.oid_total);
            holder.lvOrder = (ListView) v.findViewById(R.id.oid_lv_order);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        final BeanDay day = _listDay.get(position);
        holder.tvDay.setText(MyUtils.getFormatDateNoTime(day.getTime()));
        // The count shown is the size of the day's order list, not a separately stored number.
        holder.tvNum.setText(Integer.toString(day.getListOrder().size()));
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(day.getTotal()));
        // The owner's adapter is set on every bind, so a recycled row shows the nested orders of
        // the day now at this position.
        holder.lvOrder.setAdapter(_logic.getAdapter(day));

        // A new listener is attached on each bind so that a recycled row refreshes the day it
        // currently shows, not the day it was first built for.
        holder.tvRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _logic.refresh(day);
            }
        });

        return v;
    }

    private class ViewHolder {
        TextView tvDay;
        TextView tvNum;
        TextView tvRefresh;
        TextView tvTotal;
        ListView lvOrder;
    }

    interface ILogicDay {
        /** @return 此天的订单列表适配器 */
        BaseAdapter getAdapter(BeanDay day);

        /** 刷新此天的数据 */
        void refresh(BeanDay day);
    }
}
