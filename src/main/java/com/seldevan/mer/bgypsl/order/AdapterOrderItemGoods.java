/*
 * Lists the goods of one order, one row per entry in its goods array, showing name, amount and
 * unit. Rows reuse their views through a holder kept in the view tag.
 */
package com.seldevan.mer.bgypsl.order;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

final class AdapterOrderItemGoods extends BaseAdapter {
    private LayoutInflater _inflater;
    private BeanOrder.BeanOrderGoods[] _listGoods;

    /**
     * The order must already carry goods (getGoodses non-null, as hasDetail reports), because
     * getCount reads the array's length directly; the adapter keeps the order's own array, so
     * later changes to that array show up here.
     */
    AdapterOrderItemGoods(LayoutInflater inflater, BeanOrder order) {
        _listGoods = order.getGoodses();
        _inflater = inflater;
    }

    @Override
    public int getCount() {
        return _listGoods.length;
    }

    @Override
    public Object getItem(int position) {
        return _listGoods[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _inflater.inflate(R.layout.order_item_goods, null);
            holder.tvAmount             = (TextView) convertView.findViewById(R.id.oig_tv_amount);
            holder.tvUnit               = (TextView) convertView.findViewById(R.id.oig_tv_unit);
            holder.tvName               = (TextView) convertView.findViewById(R.id.oig_tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BeanOrder.BeanOrderGoods goods = _listGoods[position];

        holder.tvName.setText(goods.getName());
        // Converted to text since an int passed to setText would be read as a resource id.
        holder.tvAmount.setText(Integer.toString(goods.getAmount()));
        holder.tvUnit.setText(goods.getUnit());
        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvUnit;
        TextView tvAmount;
    }
}
