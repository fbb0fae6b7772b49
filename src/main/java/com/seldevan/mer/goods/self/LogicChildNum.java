/*
 * Edits how many of each catalogue item make up a goods item, for the template with TYPE_G1_BIT. A
 * grid lists the shop's whole catalogue; it is fetched over the network first if the shop has not
 * loaded it yet. Each row has a checkbox and a number field, and the typed text is kept per item
 * id in _nums. packRq merges that text with the saved numbers into the "gccs" request entry and
 * skips sending it when an edit changes nothing. rqSuc then stores the packed map in the goods.
 * With PERM_GOODS, a button opens ActGoodsChild, and the grid is redrawn when it returns.
 */
package com.seldevan.mer.goods.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.util.LongSparseArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.mer.goods.ActGoodsChild;
import com.seldevan.mer.goods.BeanGcc;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.NetUtilGoods;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicChildNum extends LogicBase<BeanGoods> {
    private View _v;
    private View _vBt;

    private GridView gvChildren;

    /**
     * Maps saved catalogue item id to number. It starts as the goods' own map, packRq replaces it
     * with the newly packed map, and rqSuc stores that map.
     */
    private LongSparseArray<Integer> _gccs;

    /**
     * Holds the text typed for each catalogue item id, written by each row's TextWatcher. In
     * packRq it takes precedence over _gccs.
     */
    private LongSparseArray<String> _nums;

    private BaseAdapter _adapterChildren;

    LogicChildNum(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    @Override
    protected void init(final ActGoodsBase act, BeanGoods goods, boolean isSet) {
        _v = act.findViewById(R.id.ga_v_child_cata);
        _vBt = act.findViewById(R.id.ga_tv_child);
        gvChildren = act.findViewById(R.id.gf_gv_children);

        _gccs = goods.getGccs();
        _nums = new LongSparseArray<>();

        initGcc(act);

        if (ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS)) {
            _vBt.setVisibility(View.VISIBLE);
            _vBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act, ActGoodsChild.class);
                    intent.putExtra("A", false);

                    // The clicked view is _vBt, so its id is the request code that
                    // onActivityResult matches.
                    act.startActivityForResult(intent, v.getId());
                }
            });
        }
    }

    private void initGcc(final ActGoodsBase act) {
        ShopBean shop = ShopBean.getIns();
        List<BeanGcc> gccs = shop.getListGcc();
        // Until the shop's catalogue is loaded there is no adapter, so _adapterChildren stays null
        // and is null-checked elsewhere. The request's success callback calls this method again to
        // bind the adapter.
        if (gccs != null) {
            _adapterChildren = getAdapter(gccs);
            gvChildren.setAdapter(_adapterChildren);
        } else {
            NetUtilGoods.getGc(act, shop, new NetUtilGoods.HandlerNetRqSuc() {
                @Override
                public void rqSuc() {
                    initGcc(act);
                }
            });
        }
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        if (requestCode == _vBt.getId()) {
            if (_adapterChildren != null) {
                _adapterChildren.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * 打包系附表
     *
     * @return true 异常，中断后续逻辑
     */
    @Override
    boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        if (_v.getVisibility() != View.VISIBLE) {
            return false;
        }

        List<BeanGcc> gccsAll = ShopBean.getIns().getListGcc();
        LongSparseArray<Integer> gccs = new LongSparseArray<>();
        // Numbers typed in rows are kept per catalogue item, so rows that are off screen count
        // too. Only the typed number counts; the checkbox state is not
        // read.
        for (int i = 0; i < gvChildren.getCount(); i++) {
            // For each catalogue item the typed text wins, then the saved number, else empty. E.g.
            // item 12 with saved 2 and typed "5" gives 12→5; an empty or "0" value drops the item.
            String sNum = _nums.get(gccsAll.get(i).getId());
            if (sNum == null) {
                Integer n = _gccs.get(gccsAll.get(i).getId());
                sNum = n == null ? "" : n.toString();
            }
            if (sNum.length() <= 0 || sNum.equals("0")) {
                continue;
            }
            gccs.put(gccsAll.get(i).getId(), Integer.valueOf(sNum));
        }
        // Returning true stops the save when no item has a number.
        if (gccs.size() == 0) {
            toast(R.string.ag_t_child_null);
            return true;
        }

        // Both tags are added before the unchanged check, so they are set even when no "gccs"
        // entry is sent.
        _act.addGoodsTag(TAG_ALERT);
        _act.addGoodsTag(TAG_CHILD);

        // 比较下是否一致，一致无需提交
        if (isSet && isGccUnchanged(gccs, goodsOrig.getGccs())) {
            return false;
        }

        List<Map<String, Object>> array = new ArrayList<>(gccs.size());
        for (int i = 0; i < gccs.size(); i++) {
            Map<String, Object> jo = new HashMap<>();
            jo.put("ccid", gccs.keyAt(i));
            jo.put("num", gccs.valueAt(i));
            array.add(jo);
        }
        rqMap.put("gccs", array);
        // Kept so that rqSuc stores exactly what was sent; when the unchanged check returns early,
        // the old map stays.
        _gccs = gccs;

        return false;
    }

    /**
     * LongSparseArray keeps its keys sorted, so the two maps can be compared index by index. E.g.
     * {5:2, 9:1} against {5:2, 9:3} differs at index 1 and gives false; maps of different sizes
     * give false at once.
     */
    private boolean isGccUnchanged(LongSparseArray<Integer> gccsSet, LongSparseArray<Integer> gccsOrig) {
        if (gccsSet.size() == gccsOrig.size()) {
            for (int i = 0; i < gccsSet.size(); i++) {
                if (gccsSet.keyAt(i) != gccsOrig.keyAt(i) || gccsSet.valueAt(i).intValue() != gccsOrig.valueAt(i).intValue()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        goods.setGccs(_gccs);
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        switch (templ.getTemplateId()) {
            // Only the TYPE_G1_BIT template shows this section, and packRq reads its visibility to
            // decide whether to pack anything.
            case TYPE_G1_BIT:
                _v.setVisibility(View.VISIBLE);

                break;

            default:
                _v.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    void reset() {
        // Empties both maps in place; the adapter reads them through the fields, so the refresh
        // shows every row unchecked and blank.
        _gccs.clear();
        _nums.clear();
        if (_adapterChildren != null) {
            _adapterChildren.notifyDataSetChanged();
        }
    }

    private BaseAdapter getAdapter(final List<BeanGcc> listGcc) {
        return new BaseAdapter() {
            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = LayoutInflater.from(_act).inflate(R.layout.goods_item_g1c, null);
                    holder.etNum = convertView.findViewById(R.id.igg_et_num);
                    holder.cbName = convertView.findViewById(R.id.igg_cb_gcc);
                    // One watcher is attached per row view. It writes under holder.gccId, which
                    // each bind updates, so a recycled row records text for the item it currently
                    // shows.
                    holder.etNum.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            _nums.put(holder.gccId, s.toString());
                        }
                    });

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final BeanGcc gcc = listGcc.get(position);
                // Must be set before the setText calls below, because setText fires the watcher.
                // Binding therefore copies the saved number, or "" for an item without one, into
                // _nums under this item's id.
                holder.gccId = gcc.getId();
                // Detached so that the setChecked calls below don't run the validity check and
                // show its toast.
                holder.cbName.setOnCheckedChangeListener(null);
                holder.cbName.setText(gcc.getName());

                if (_gccs.get(gcc.getId()) != null) {
                    // 有分点，选中，并显值
                    holder.etNum.setText(Integer.toString(_gccs.get(gcc.getId())));
                    holder.cbName.setChecked(true);
                } else {
                    holder.cbName.setChecked(false);

                    holder.etNum.setText("");
                }

                // Tapping the number field checks the row's box, which runs the validity check
                // below.
                holder.etNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.cbName.setChecked(true);
                    }
                });

                // 需要判断此次规格是否可选
                holder.cbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking an item whose noValidGoods() is true shows a toast and unchecks
                        // the box again; the number field keeps its text.
                        if (isChecked && gcc.noValidGoods()) {
                            Toast.makeText(_act, R.string.ag_t_child, Toast.LENGTH_SHORT).show();
                            holder.cbName.setChecked(false);
                        }
                    }
                });

                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return listGcc.get(position);
            }

            @Override
            public int getCount() {
                return listGcc.size();
            }

            // Row views built by this adapter, stored as the convertView tag so that recycling
            // reuses the same field, checkbox and watcher.
            final class ViewHolder {
                EditText etNum;
                CheckBox cbName;
                long gccId;
            }
        };
    }
}
