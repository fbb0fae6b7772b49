/*
 * Lists filling orders, one row each with time, goods name, quantity with unit, total and pay
 * status. Rows reuse inflated views through a ViewHolder stored as the view tag, so the five
 * lookups run only when a row is first inflated. Data is read live from the given list by
 * position.
 */
package com.seldevan.mer.filling;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterOrder extends BaseAdapter {
    private List<FillingOrderDO> _listOrder;

    private LayoutInflater _inf;

    AdapterOrder(Context mContext, List<FillingOrderDO> listOrder) {
        _inf = LayoutInflater.from(mContext);
        _listOrder = listOrder;
    }

    @Override
    public int getCount() {
        return _listOrder.size();
    }

    @Override
    public FillingOrderDO getItem(int position) {
        return _listOrder.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inf.inflate(R.layout.filling_item_order, null);
            // The tag can be set before the holder is filled because the same holder object is
            // stored and then filled in place.
            convertView.setTag(holder);

            holder.tvTime = (TextView) convertView.findViewById(R.id.fio_tv_time);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.fio_tv_total);
            holder.tvName = (TextView) convertView.findViewById(R.id.fio_tv_name);
            holder.tvNum = (TextView) convertView.findViewById(R.id.fio_tv_num);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.fio_tv_status);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FillingOrderDO order = _listOrder.get(position);
        holder.tvTime.setText(MyUtils.getFormatDateNoYear(order.getTime()));
        holder.tvName.setText(order.getGname());

        // The quantity is formatted by MyUtils.tranInt3ToString and followed directly by the unit
        // text, with no separator.
        holder.tvNum.setText(new StringBuilder().append(MyUtils.tranInt3ToString(order.getNum()))
                .append(order.getUnit()));
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
        // getResPayStatus returns a string resource id, so this uses the setText overload that
        // looks that resource up.
        holder.tvStatus.setText(order.getResPayStatus());
        return convertView;
    }

    private class ViewHolder {
        TextView tvTime;
        TextView tvName;
        TextView tvNum;
        TextView tvTotal;
        TextView tvStatus;
    }
}
