/*
 * Adapts an entry's bill list to list rows showing the amount, the formatted time, the pay-method
 * label, and an optional title block. It holds the caller's list by reference, so the row count
 * follows that list. getView inflates a row only when no recycled view is given and keeps the
 * looked-up child views in a ViewHolder stored as the row's tag.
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
import com.vellerix.mer.utils.MapUtil;
import com.vellerix.mer.widget.WdTitle;

import java.util.List;

/**
 * 联盟商通讯录账单列表
 */

final class AdapterBill extends BaseAdapter {

    private LayoutInflater          _inflater;
    private List<BeanItemBill>      _listBill;


    AdapterBill(Context mContext, List<BeanItemBill> listBill) {
        super();
        this._inflater = LayoutInflater.from(mContext);
        _listBill = listBill;
    }

    @Override
    public int getCount() {
        return this._listBill.size();
    }

    @Override
    public Object getItem(int position) {
        return this._listBill.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions; the bills supply no stable id.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int posi, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // A null view means nothing can be reused, so the row is inflated and its children are
        // looked up once; recycled rows reuse the holder from their tag.
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the layout's root layout params; the lint warning
            // for this is suppressed above.
            view = _inflater.inflate(R.layout.item_org_buy_bill, null);
            holder.tvTime = (TextView) view.findViewById(R.id.iobb_tv_time);
            holder.tvPayMethod = (TextView) view.findViewById(R.id.iobb_tv_paymethod);
            holder.wt = (WdTitle) view.findViewById(R.id.iobb_wt);
            holder.tvMoney = (TextView) view.findViewById(R.id.iobb_wm);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        BeanItemBill itemBill = _listBill.get(posi);
        holder.tvMoney.setText(MyUtils.getMoneyWithLabel(itemBill.getTotal()));
        holder.tvTime.setText(MyUtils.getFormatDate(itemBill.getTime()));
        holder.tvPayMethod.setText(MapUtil.getInstance().getPaymethod(itemBill.getPayMethod()));
        // Visibility is set in both branches because a recycled row may still carry the previous
        // bill's title state.
        if (itemBill.getTitle() == null) {
            holder.wt.setVisibility(View.GONE);
        } else {
            holder.wt.setVisibility(View.VISIBLE);
            // The whole bill is passed to the title widget, which reads what it needs from it.
            holder.wt.setTitleInfo(itemBill);
        }
        return view;
    }

    private class ViewHolder {
        TextView    tvTime;
        TextView    tvMoney;
        TextView    tvPayMethod;
        WdTitle     wt;
    }
}
