/*
 * Manages a numbered list of child goods for the template with TYPE_G2_BIT. A WgAttr widget shows
 * each child's name, with "*n" added when its count is above one. For users holding PERM_GOODS,
 * tapping the widget's title opens ActGoodsChild. The child list and the id-to-count map are taken
 * from the goods in init and shared by the adapter, packRq and rqSuc. packRq turns them into the
 * "gcs" request entry, and rqSuc writes the same objects back into the goods after a successful
 * request.
 */
package com.seldevan.mer.goods.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.goods.ActGoodsChild;
import com.seldevan.mer.goods.BeanGc;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.WgAttr;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicChildFix extends LogicBase<BeanGoods> {
    private WgAttr _wa;
    private ArrayList<BeanGc> _as;

    /**
     * Maps child id to count; the adapter and packRq both treat a count of one or less as the
     * default and leave it out.
     */
    private LongSparseArray<Integer> _gcNums;

    private BaseAdapter _adapterGc;

    LogicChildFix(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    @Override
    protected void init(final ActGoodsBase act, final BeanGoods goods, final boolean isSet) {
        _wa = act.findViewById(R.id.ga_wa_gc);
        _as = goods.getGcs();
        _gcNums = goods.getGcNums();

        _adapterGc = getAdapter();
        _wa.setAdapter(_adapterGc);

        if (ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS)) {
            _wa.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The widget's view id doubles as the request code, so onActivityResult can
                    // tell this result apart from those of other logic parts.
                    act.startActivityForResult(new Intent(act, ActGoodsChild.class), _wa.getId());
                }
            });
        }
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        // Claims only its own request code and redraws the list from the current _as and _gcNums;
        // other codes return false for other handlers.
        if (requestCode == _wa.getId()) {
            _adapterGc.notifyDataSetChanged();
            return true;
        }

        return false;
    }

    @Override
    boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        // A hidden widget means the current template has no fixed children, so nothing is packed
        // and false lets the save go on.
        if (_wa.getVisibility() != View.VISIBLE) {
            return false;
        }

        ArrayList<BeanGc> as = _as;
        // An empty child list blocks the save: returning true tells the caller to stop.
        if (as.isEmpty()) {
            toast(R.string.ag_t_child_null);
            return true;
        }

        // The tag is added before the unchanged check, so it is set even when no "gcs" entry is
        // sent.
        _act.addGoodsTag(TAG_CHILD_FIXED);

        // Both the child list and the counts in _gcNums are compared here.
        if (isSet && as.equals(goodsOrig.getGcs()) && sameNums(as, goodsOrig.getGcNums())) {
            return false;
        }

        List<Map<String, Object>> jaAttr = new ArrayList<>(_as.size());
        int len = as.size();
        for (int i = 0; i < len; i++) {
            Map<String, Object> jo = new HashMap<>();
            jo.put("cid", as.get(i).getId());

            int num = _gcNums.get(as.get(i).getId());
            // Only counts above one are sent; e.g. id 7 with count 3 gives {cid:7, num:3}, while
            // count 1 gives just {cid:7}.
            if (num > 1) {
                jo.put("num", num);
            }

            jaAttr.add(jo);
        }
        rqMap.put("gcs", jaAttr);

        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        goods.setGcs(_as);
        goods.setGcNums(_gcNums);
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        // Only the TYPE_G2_BIT template shows the widget, and packRq reads this visibility to
        // decide whether to pack anything.
        switch (templ.getTemplateId()) {
            case TYPE_G2_BIT:
                _wa.setVisibility(View.VISIBLE);
                break;

            default:
                _wa.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    void reset() {
        // Clears the shared list and map in place rather than replacing them, so the adapter,
        // which reads these fields, shows an empty list after the refresh.
        _as.clear();
        _gcNums.clear();
        _adapterGc.notifyDataSetChanged();
    }

    /**
     * For each child in the current list, checks that its count in _gcNums equals its count in
     * orig, with two missing counts counting as equal. Ids found only in orig are not looked at;
     * the caller first requires equal child lists.
     */
    private boolean sameNums(ArrayList<BeanGc> as, LongSparseArray<Integer> orig) {
        for (BeanGc gc : as) {
            Integer a = _gcNums.get(gc.getId());
            Integer b = orig.get(gc.getId());
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    private BaseAdapter getAdapter() {
        return new BaseAdapter() {
            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tvName;
                if (convertView == null) {
                    // The TextView is kept as the row's tag, so a recycled row skips findViewById.
                    convertView = LayoutInflater.from(_act).inflate(R.layout.goods_item_ge, null);

                    tvName = convertView.findViewById(R.id.we_tv_name);
                    convertView.setTag(tvName);
                } else {
                    tvName = (TextView) convertView.getTag();
                }

                BeanGc gc = _as.get(position);
                tvName.setText(gc.getName());

                int num = _gcNums.get(gc.getId());
                // For a child named A with count 3 the row reads "A*3"; a count of one or less
                // shows the name alone.
                if (num > 1) {
                    tvName.append("*");
                    tvName.append(Integer.toString(num));
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return _as.get(position);
            }

            @Override
            public int getCount() {
                return _as.size();
            }
        };
    }
}
