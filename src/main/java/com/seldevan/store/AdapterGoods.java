package com.seldevan.store;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods list for one tab. In check mode each row shows an input for the counted quantity.
 */
final class AdapterGoods extends BaseAdapter {
    private List<BeanGoods> _goodses = new ArrayList<>();
    private Context _context;
    private LayoutInflater _inf;

    AdapterGoods(Context context) {
        _context = context;
        _inf = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _goodses.size();
    }

    @Override
    public BeanGoods getItem(int position) {
        return _goodses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            // Rows are recycled through the tag. The holder is created once per inflated view.
            v = _inf.inflate(R.layout.store_goods_item, null);
            holder = new ViewHolder();
            v.setTag(holder);
            holder.tvName = (TextView) v.findViewById(R.id.sgi_tv_name);
            holder.tvNum = (TextView) v.findViewById(R.id.sgi_tv_num);
            holder.tvUnit = (TextView) v.findViewById(R.id.sgi_tv_unit);
            holder.etNum = (EditText) v.findViewById(R.id.sgi_et_num);
            final ViewHolder h = holder;
            // The count is stored in the goods the row shows as it is typed, so a row rebound to
            // other goods before its field loses focus loses none.
            holder.etNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String sNum = s.toString();
                    h.goods.setNumCheck(sNum.length() > 0 ? Integer.parseInt(sNum) : null);
                }
            });

        } else {
            holder = (ViewHolder) v.getTag();
        }
        final BeanGoods goods = _goodses.get(position);
        holder.goods = goods;

        holder.tvName.setText(goods.getName());
        holder.tvNum.setText(Integer.toString(goods.getNum()));
        holder.tvUnit.setText(goods.getUnit());
        if (_isCheckMode) {
            holder.etNum.setVisibility(View.VISIBLE);
            // An empty field means no count was entered. It maps to a null numCheck.
            holder.etNum.setText(goods.getNumCheck() != null ? goods.getNumCheck().toString() : "");
            final ViewHolder holderForFocus = holder;
            // The listener is replaced on each bind, so it always writes to the goods currently
            // shown in this row.
            holder.etNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Remembers the field so uploadCheck can force its value to be committed.
                        _etHasForcus = holderForFocus.etNum;
                    } else { // 失去焦点，设置值
                        String sNum = holderForFocus.etNum.getText().toString();
                        // The value was stored as it was typed; it is stored again here. Empty
                        // text gives null. parseInt throws on text that is not a decimal int, such
                        // as a value over 2147483647.
                        goods.setNumCheck(sNum.length() > 0 ? Integer.parseInt(sNum) : null);
                    }
                }
            });
        } else holder.etNum.setVisibility(View.GONE);
        return v;
    }

    void setCheckMode(boolean checkMode) {
        _isCheckMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * Only the list is copied. The BeanGoods objects are shared with the store, so counts and
     * checkFinish changes remain when the store is selected again.
     */
    void setGoodses(List<BeanGoods> goodses) {
        _goodses.clear();
        _goodses.addAll(goodses);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvNum;
        TextView tvUnit;
        EditText etNum;
        BeanGoods goods; // the goods shown, which a typed count goes to
    }

    private boolean _isCheckMode;
    private EditText _etHasForcus;

    /**
     * clearFocus triggers the focus listener on the last edited field, which writes its text into
     * numCheck once more. Every field's count was already stored as it was typed.
     */
    void uploadCheck() {
        if (_etHasForcus != null) {
            _etHasForcus.clearFocus();
        }
    }
}
