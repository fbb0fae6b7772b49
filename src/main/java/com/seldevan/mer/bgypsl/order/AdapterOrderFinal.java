/*
 * Renders a list of orders as rows, reusing each row's views through a holder kept in the view's
 * tag. Each bind fills the row from the BeanOrder at that position: serial number, money total,
 * short order time and an optional client name. It also attaches fresh listeners that capture that
 * position, and a long press dials the order's telephone through MyUtils.call.
 */
package com.seldevan.mer.bgypsl.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterOrderFinal extends BaseAdapter {
    private Context _activity;
    private List<BeanOrder> mData;
    private LayoutInflater _inflater;

    AdapterOrderFinal(Context mContext, List<BeanOrder> data) {
        mData = data;
        _activity = mContext;
        _inflater = LayoutInflater.from(_activity);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        BeanOrder bean = mData.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.order_item, null);
            holder.tvSn            = (TextView) convertView.findViewById(R.id.iol_tv_sn);
            holder.tvName          = (TextView) convertView.findViewById(R.id.id_order_item_tv_client_name);
            holder.tvAddr          = (TextView) convertView.findViewById(R.id.id_order_item_tv_order_addr);
            holder.tvTime          = (TextView) convertView.findViewById(R.id.id_order_item_tv_date);
            holder.tvTotal         = (TextView) convertView.findViewById(R.id.oi_tv_total);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Converted to text because an int passed to setText would be read as a string resource
        // id.
        holder.tvSn.setText(Integer.toString(bean.getSn()));
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(bean.getTotal()));
        holder.tvTime.setText(bean.getOrderTimeNoYear());
        // A null name hides the field with GONE so it takes no space; a recycled row is made
        // visible again when its next bean has a name.
        if( bean.getName() != null){
            holder.tvName.setText(bean.getName());
            holder.tvName.setVisibility(View.VISIBLE);
        }else{
            holder.tvName.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind so that a recycled row acts on its current
        // position, not the one it was first created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDetail(position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                call(position);
                return true;
            }

        });
        return convertView;
    }

    private void gotoDetail(int position) {
    }

    private void call(int position) {
        MyUtils.call(_activity, mData.get(position).getTel());
    }

    private class ViewHolder {
        TextView tvSn;
        TextView tvAddr;
        TextView tvTime;
        TextView tvName;
        TextView tvTotal;
    }
}
