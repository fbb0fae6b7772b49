/*
 * Binds the goods of one order to list rows, one row per goods item. Each row takes one of three
 * forms depending on how many comps the item has. With none, it shows amount, unit and name. With
 * one, it appends that comp's text to the name. With more, it shows a nested list built by
 * getAdapterComp, with one row per comp. Taken or in-shop suffixes appear only when the adapter
 * was built with isShop. A long press on a nested list hands the whole order back to the owner's
 * showDialogOpt.
 */
package com.seldevan.mer.buy.goods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterOrderGoods extends BaseAdapter {

    /**
     * Kept so that a long press in any nested comp list can pass the whole order, not just one
     * goods item, to the owner.
     */
    private BeanOrderBaseWithGoods _order;
    private AdapterOrder _owner;
    private List<BeanOrderBaseWithGoods.ItemGoods> _listGoods;
    private LayoutInflater _layoutInflater;
    /**
     * Both stay null unless isShop is true, and getView tests _taken for null to decide whether to
     * append a suffix. Each starts with a space so it reads apart from the name it follows.
     */
    private StringBuilder _taken, _inshop;

    // 当不为 null，则要显示 “自取” 里 的 内容
    AdapterOrderGoods(Context mContext, AdapterOrder owner, BeanOrderBaseWithGoods order, boolean isShop) {
        // getCount, getItem and getView all index this one list taken from the order at
        // construction.
        _listGoods = order.getListGoods();
        _order = order;
        _owner = owner;
        _layoutInflater = LayoutInflater.from(mContext);

        if (isShop) {
            _taken = new StringBuilder(" ").append(mContext.getResources().getString(R.string.taken));
            _inshop = new StringBuilder(" ").append(mContext.getResources().getString(R.string.inshop));
        }
    }

    @Override
    public int getCount() {
        return _listGoods.size();
    }

    @Override
    public Object getItem(int position) {
        return _listGoods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        // Rows are recycled: a fresh view is inflated and its child views are looked up once, then
        // later calls reuse the holder stored in the tag. Because one layout serves all three row
        // forms, every branch below must set visibility itself, or a recycled row keeps the
        // previous form's visibility.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = _layoutInflater.inflate(R.layout.order_item_goods, null);

            holder.tvAmount = (TextView) convertView.findViewById(R.id.oig_tv_amount);
            holder.tvUnit = (TextView) convertView.findViewById(R.id.oig_tv_unit);
            holder.tvName = (TextView) convertView.findViewById(R.id.oig_tv_name);
            holder.lvComp = (ListView) convertView.findViewById(R.id.oig_lv_comp);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();


        BeanOrderBaseWithGoods.ItemGoods goods = _listGoods.get(position);
        List<BeanOrderBaseWithGoods.ItemComp> listComp = goods.getListComp();
        // No comps gives a plain row with amount and unit visible and the nested list hidden (0 is
        // View.VISIBLE, 8 is View.GONE).
        if (listComp == null || listComp.isEmpty()) {
            setVisibilityAmount(holder, 0, 8);
            holder.tvName.setText(goods.getName());
            holder.tvAmount.setText(Integer.toString(goods.getAmount()));
            holder.tvUnit.setText(goods.getUnit());
            // append is used so the suffix follows the name just set; in-shop items get the
            // in-shop text and all others get the taken text.
            if (_taken != null)
                holder.tvName.append(goods.isInshop() ? _inshop : _taken);

        } else if (listComp.size() == 1) {
            // Exactly one comp is shown inline, e.g. a name "Noodles" with comp "Large" becomes
            // "Noodles Large"; no taken or in-shop suffix is added in this case.
            setVisibilityAmount(holder, 0, 8);
            holder.tvAmount.setText(Integer.toString(goods.getAmount()));
            holder.tvUnit.setText(goods.getUnit());
            holder.tvName.setText(new StringBuilder(goods.getName())
                    .append(" ")
                    .append(goods.getListComp().get(0).getComp()));
        } else {
            // Several comps: the goods-level amount and unit are hidden, since each comp row in
            // the nested list shows its own amount with the goods' unit.
            setVisibilityAmount(holder, 8, 0);
            holder.tvName.setText(goods.getName());
            holder.lvComp.setAdapter(getAdapterComp(goods.getListComp(), goods.getUnit()));

            // A new listener is set on every bind, replacing the one from the view's previous use.
            // It ignores which comp was pressed and always opens the dialog for the whole order.
            holder.lvComp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    _owner.showDialogOpt(_order);
                    return true;
                }
            });
        }

        return convertView;
    }

    /**
     * Applies one visibility to both amount and unit and another to the nested list; callers pass
     * opposite values so the two modes never show together.
     */
    private void setVisibilityAmount(ViewHolder holder, int visibilityAmount, int visibilityComp) {
        holder.tvAmount.setVisibility(visibilityAmount);
        holder.tvUnit.setVisibility(visibilityAmount);
        holder.lvComp.setVisibility(visibilityComp);
    }

    /**
     * Builds a separate adapter over one goods' comps. listComp and unit are captured by the
     * anonymous class, which is why they are final.
     */
    private BaseAdapter getAdapterComp(final List<BeanOrderBaseWithGoods.ItemComp> listComp, final String unit) {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                return listComp.size();
            }

            @Override
            public Object getItem(int position) {
                return listComp.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // The unit is the same for every row of this adapter, so it is written only when a
                // row is inflated; name and amount change per position and are set on every bind.
                if (convertView == null) {
                    convertView = _layoutInflater.inflate(R.layout.order_item_comp, null);

                    holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.tvAmount = (TextView) convertView.findViewById(R.id.oic_tv_amount);
                    holder.tvUnit = (TextView) convertView.findViewById(R.id.oic_tv_unit);
                    holder.tvName = (TextView) convertView.findViewById(R.id.oic_tv_name);
                    holder.tvUnit.setText(unit);
                } else
                    holder = (ViewHolder) convertView.getTag();

                BeanOrderBaseWithGoods.ItemComp comp = listComp.get(position);
                holder.tvName.setText(comp.getComp());
                holder.tvAmount.setText(Integer.toString(comp.getAmount()));

                return convertView;
            }
        };
    }

    /**
     * Shared by both row layouts; comp rows leave lvComp unset.
     */
    private class ViewHolder {
        TextView tvName, tvUnit, tvAmount;
        ListView lvComp;
    }
}
