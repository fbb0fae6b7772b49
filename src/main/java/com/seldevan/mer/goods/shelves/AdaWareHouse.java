/*
 * List adapter for warehouse names that highlights one selected row: the selected row has
 * app-coloured text on white, the others white text on brown.
 */
package com.seldevan.mer.goods.shelves;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdaWareHouse extends BaseAdapter {
    private List<WareHouseDO> _listWareHouse;
    /**
     * Selected position, 0 until setItemSelected is called, so the first warehouse starts
     * highlighted.
     */
    private int posiCur;

    private LayoutInflater _inf;

    private Resources mResources;
    private int ctApp;
    private int ctWhite;

    /**
     * Text colours are resolved once here, while backgrounds are set per row by resource id.
     */
    AdaWareHouse(Context mContext, List<WareHouseDO> listWareHouse) {
        _inf = LayoutInflater.from(mContext);
        mResources = mContext.getResources();
        ctApp = mResources.getColor(R.color.app_style);
        ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
        _listWareHouse = listWareHouse;
    }

    @Override
    public int getCount() {
        return _listWareHouse.size();
    }

    @Override
    public Object getItem(int position) {
        return _listWareHouse.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"ResourceAsColor", "InflateParams", "ViewHolder"})
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = _inf.inflate(R.layout.goods_item_cata, null);
            holder = new ViewHolder();

            holder.vAll = v.findViewById(R.id.gicata_v);
            holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        WareHouseDO wareHouse = _listWareHouse.get(position);
        holder.tv.setText(wareHouse.getName());

        // Each branch sets both text colour and background because a recycled row may still carry
        // the other state.
        boolean isChecked = position == posiCur;
        if (isChecked) {
            holder.tv.setTextColor(ctApp);
            holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
        } else {
            holder.vAll.setBackgroundResource(R.color.brown1);
            holder.tv.setTextColor(ctWhite);
        }

        return v;
    }

    /**
     * 点击不同的item调用不同的背景
     */
    void setItemSelected(int posiSelected) {
        // notifyDataSetChanged redraws the rows so both the old and the new selection update.
        posiCur = posiSelected;
        notifyDataSetChanged();
    }

    int getPosiCur() {
        return posiCur;
    }

    private class ViewHolder {
        TextView tv;
        View vAll;
    }
}
