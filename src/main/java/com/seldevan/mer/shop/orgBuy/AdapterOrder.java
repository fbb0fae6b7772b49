/*
 * Adapts an entry's order list to list rows showing the serial number, the total, the time, the
 * status text and the contact details, with freight, discount and remark blocks shown only when
 * the order has them. It holds the caller's list by reference, the same list that ActOrder's
 * paging view fills. getView reuses recycled rows through a ViewHolder stored as the tag, so every
 * optional block has its visibility set on each bind.
 */
package com.seldevan.mer.shop.orgBuy;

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

/**
 * 联盟商通讯录订单列表
 */

final class AdapterOrder extends BaseAdapter {


    private List<BeanItemOrder>	_listOrder;
    private LayoutInflater _inflater;


    AdapterOrder(Context mContext, List<BeanItemOrder> listOrder) {
        super();
        _listOrder = listOrder;

        _inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return _listOrder.size();
    }

    @Override
    public Object getItem(int position) {
        return _listOrder.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int posi, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the layout's root layout params; lint is
            // suppressed for it above.
            view = _inflater.inflate(R.layout.item_org_buy_order, null);
            holder.tvSn = (TextView) view.findViewById(R.id.iobo_tv_sn);
            holder.tvTime = (TextView) view.findViewById(R.id.iobo_tv_time);
            holder.tvStatus = (TextView) view.findViewById(R.id.iobo_tv_status);

            holder.tvName = (TextView) view.findViewById(R.id.iobo_tv_name);
            holder.tvTel = (TextView) view.findViewById(R.id.iobo_tv_tel);
            holder.tvAddr = (TextView) view.findViewById(R.id.iobo_tv_addr);

            holder.tvAct = (TextView) view.findViewById(R.id.iobo_wm_act);
            holder.tvRemark = (TextView) view.findViewById(R.id.iobo_tv_remark);
            holder.tvTotal = (TextView) view.findViewById(R.id.iobo_wm_total);
            holder.tvFreight = (TextView) view.findViewById(R.id.iobo_wm_freight);

            // These are the container views that are shown or hidden, separate from the text views
            // that sit inside them.
            holder.vFreight = view.findViewById(R.id.iobo_v_freight);
            holder.vAct = view.findViewById(R.id.iobo_v_act);
            holder.vRemark = view.findViewById(R.id.iobo_v_remark);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        BeanItemOrder itemOrder = _listOrder.get(posi);
        holder.tvSn.setText(itemOrder.getSn());
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(itemOrder.getTotal()));
        holder.tvTime.setText(MyUtils.getFormatDate(itemOrder.getOrderTime()));

        // The status is set from a string resource id supplied by the order, not from raw text.
        holder.tvStatus.setText(itemOrder.getStatusResId());

        holder.tvName.setText(itemOrder.getName());
        holder.tvTel.setText(itemOrder.getTel());
        holder.tvAddr.setText(itemOrder.getAddr());

        // A null freight hides the whole freight block; the block is shown again explicitly, since
        // a recycled row may have hidden it.
        if (itemOrder.getFreight() == null) {
            holder.vFreight.setVisibility(View.GONE);
        } else {
            holder.vFreight.setVisibility(View.VISIBLE);
            holder.tvFreight.setText(MyUtils.getMoneyWithLabel(itemOrder.getFreight()));
        }

        if (itemOrder.getActTotal() == null) {
            holder.vAct.setVisibility(View.GONE);
        } else {
            holder.vAct.setVisibility(View.VISIBLE);
            // The discount is shown as a negative amount: an actTotal of 5 is passed on as -5.
            holder.tvAct.setText(MyUtils.getMoneyWithLabel(0 - itemOrder.getActTotal()));
        }

        // Both a null remark and an empty remark hide the remark block.
        if (itemOrder.getRemark() == null || itemOrder.getRemark().equals("")) {
            holder.vRemark.setVisibility(View.GONE);
        } else {
            holder.vRemark.setVisibility(View.VISIBLE);
            holder.tvRemark.setText(itemOrder.getRemark());
        }
        return view;
    }

    private class ViewHolder {
        TextView tvSn;
        TextView tvTime;
        TextView tvStatus;
        TextView tvName;
        TextView tvTel;
        TextView tvAddr;
        TextView tvAct;
        TextView tvRemark;
        TextView tvTotal;
        TextView tvFreight;

        View vFreight;
        View vAct;
        View vRemark;
    }
}
