/*
 * Shows each goods item as a square cell whose label gives the name on one line and the money
 * label, price and per-unit suffix on the next, tinted by whether the item is checked. The adapter
 * reads the caller's list directly, so items added, removed or re-checked appear only after the
 * caller calls notifyDataSetChanged. The colours and the money label are read once in the
 * constructor and reused for every cell.
 */
package com.seldevan.mer.filling;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterGoodsPos extends BaseAdapter {
    /**
     * Held by reference, not copied; grid position i is element i of this list.
     */
    private List<FillingGoodsDO> _listGoods;

    private LayoutInflater _inflater;

    AdapterGoodsPos(Context mContext, List<FillingGoodsDO> listGoods) {
        _inflater = LayoutInflater.from(mContext);
        _listGoods = listGoods;

        Resources resources = mContext.getResources();
        _cChecked = resources.getColor(R.color.app_style);
        _cUnChecked = resources.getColor(com.seldevan.common.R.color.blue_light);
        _labelMoney = resources.getString(R.string.money);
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
        TextView view;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.item_stall, null);
            view = (TextView) convertView.findViewById(R.id.is_name);
            final TextView label = view;
            // keep the cell square and scale the text with its width
            label.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener stays registered, so this runs on every layout pass; a 200 px
                    // wide cell becomes 200 px tall with 50 px text.
                    int width = label.getWidth();
                    label.setHeight(width);
                    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.25f);
                }
            });
            // The tag holds the label itself, so a recycled cell skips the lookup and keeps its
            // layout listener.
            convertView.setTag(view);
        } else {
            view = (TextView) convertView.getTag();
        }
        FillingGoodsDO goods = _listGoods.get(position);
        view.setText(new StringBuilder(goods.getName()).append("\n").append(_labelMoney)
                .append(MyUtils.tranInt5ToString(goods.getPrice())).append("/").append(goods.getUnit()));
        view.setBackgroundColor(goods.isChecked() ? _cChecked : _cUnChecked);
        return convertView;
    }

    private int _cUnChecked;
    private int _cChecked;
    private String _labelMoney;
}
