/*
 * Shows an array of BeanSub entries as rows, each pairing the entry's type label with its fee
 * shown as a deduction, and uses the usual ViewHolder cache for recycled rows.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public final class AdapterSub extends BaseAdapter {
    private BeanSub[] _listSub;
    private LayoutInflater _inflater;

    public AdapterSub(Context context, BeanSub[] listSub) {
        _listSub = listSub;
        _inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _listSub.length;
    }

    @Override
    public Object getItem(int position) {
        return _listSub[position];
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
            v = _inflater.inflate(R.layout.order_item_sub, null);

            holder.tvCont = (TextView) v.findViewById(R.id.ois_tv_cont);
            holder.tvNum = (TextView) v.findViewById(R.id.ois_tv_num);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        BeanSub sub = _listSub[position];
        holder.tvCont.setText(sub.getTypeResid());
        // A minus sign is prefixed to whatever MyUtils.getMoneyWithLabel returns for the fee, so
        // every row reads as an amount subtracted from the order.
        holder.tvNum.setText(new StringBuilder("-").append(MyUtils
                .getMoneyWithLabel(sub.getFee())));

        return v;
    }

    private class ViewHolder {
        TextView tvCont, tvNum;
    }
}
