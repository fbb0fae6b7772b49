/*
 * Binds card rules to list rows. Each row shows the face value and the total as money text, the
 * validity in days or a permanent label, the sold count and a status label. A row is inflated
 * once, and its text views are cached in a holder stored as the view's tag, so a recycled row
 * skips the lookups. The count and the rows follow the list passed to the constructor as it stands
 * on each call.
 */
package com.seldevan.mer.shop.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterCardRule extends BaseAdapter {

    /**
     * Kept by reference, so getCount, getItem and getView all read the caller's live list.
     */
    private List<BeanItemCardRule> _list;
    private LayoutInflater _inflater;
    private Resources _resources;

    AdapterCardRule(Context mContext, List<BeanItemCardRule> list) {
        _inflater = LayoutInflater.from(mContext);
        _resources = mContext.getResources();

        _list = list;
    }

    @Override
    public int getCount() {
        return _list.size();
    }

    @Override
    public Object getItem(int position) {
        return _list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the rule when the
        // list is reordered.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, which is why the null-root lint warning is suppressed on
            // this method.
            convertView = _inflater.inflate(R.layout.item_card_rule, null);
            holder.tvPar = (TextView) convertView.findViewById(R.id.icr_tv_par);
            holder.tvTotal = (TextView) convertView.findViewById(R.id.icr_tv_total);
            holder.tvValid = (TextView) convertView.findViewById(R.id.icr_tv_valid);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.icr_tv_status);
            holder.tvSell = (TextView) convertView.findViewById(R.id.icr_tv_sell);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder attached when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        BeanItemCardRule itemRule = _list.get(position);
        holder.tvPar.setText(MyUtils.getMoneyWithLabel(itemRule.getPar()));
        holder.tvTotal.setText(MyUtils.getMoneyWithLabel(itemRule.getTotal()));
        // A null day count means the rule never expires.
        if (itemRule.getValid() == null) {
            holder.tvValid.setText(R.string.permanent);
        } else {
            // A rule valid for 30 days shows "30" followed by the localized day unit.
            StringBuilder sb = new StringBuilder();
            sb.append(itemRule.getValid()).append(
                    _resources.getString(R.string.unit_day));
            holder.tvValid.setText(sb);
        }
        holder.tvSell.setText(Integer.toString(itemRule.getSell()));
        // Status 2 maps to the offline label; any other status gets the empty string resource.
        holder.tvStatus.setText(itemRule.getStatusResId());
        return convertView;
    }

    private class ViewHolder {
        TextView tvPar, tvTotal, tvValid, tvStatus, tvSell;
    }

}
