/*
 * List adapter with one text row per shelf, showing the shelf name or a no-shelves placeholder and
 * reusing rows through a view holder.
 */
package com.seldevan.mer.goods.shelves;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdaShelves extends BaseAdapter {
    private List<ShelvesDO> _list;
    private LayoutInflater _inf;

    AdaShelves(Context mContext, List<ShelvesDO> listShelves) {
        _inf = LayoutInflater.from(mContext);
        _list = listShelves;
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
        // Ids are list positions, not shelf ids.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in; the holder kept as the tag
        // saves the view lookup on reuse.
        if (v == null) {
            v = _inf.inflate(R.layout.goods_shelves_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) v.findViewById(R.id.gsi_tv_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
      
        ShelvesDO shelvesDO = _list.get(position);
        // A null entry maps to an empty name, which the check below turns into the placeholder.
        String name = shelvesDO == null ? "" : shelvesDO.getName();
        // An empty name or a grid gap shows the "no shelves" placeholder instead of a blank row.
        holder.tvName.setText(name.length() > 0 ? name : v.getResources().getString(R.string.gsa_t_no_shelves));
        return v;
    }

    private class ViewHolder {
        TextView tvName;
    }
}
