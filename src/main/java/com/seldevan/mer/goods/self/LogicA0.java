/*
 * Drives the first attribute section of the goods editor: an attribute-group widget backed by
 * AdapterGa0 and a list of per-attribute prices, where each row has a radio button, a price widget
 * and a status spinner. The title click saves every row's price, then opens ActGoodsAttr with the
 * widget id as request code, and onActivityResult refreshes both adapters and the sell-price
 * visibility. packRq checks the prices, then writes "aps" and "a0s" into the request. The separate
 * sell-price module is shown only while there are no attribute prices.
 */
package com.seldevan.mer.goods.self;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.seldevan.common.widget.ListViewBBG;
import com.seldevan.mer.goods.ActGoodsAttr;
import com.seldevan.mer.goods.AdapterGa0;
import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.WgAttr;
import com.seldevan.mer.goods.WgPrice;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicA0 extends LogicBase<BeanGoods> {

    private WgAttr _wa;
    private ListViewBBG _lvAps;

    private LayoutInflater _inflater;
    private LogicPriceSell _logicPriceSell;

    private ModuleUnitBase _logicUnit;

    /**
     * Price rows shown by _lvAps; when this is empty the separate sell-price block is shown
     * instead.
     */
    private ArrayList<BeanAttrPrice> _attrPrices;
    private BaseAdapter _adapterGap;
    private ArrayList<BeanGa> _attrGroups0;
    private AdapterGa0 _adapterGa0;

    /**
     * Runs after LogicBase has already called init and notifyTemplChanged, so _wa and _lvAps exist
     * here, but _logicPriceSell and both lists were still null during those calls.
     */
    LogicA0(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet,
            LogicPriceSell logicPriceSell, ModuleUnitBase logicUnit) {
        super(act, templ, goods, isSet);

        _inflater = LayoutInflater.from(act);
        _logicPriceSell = logicPriceSell;
        _logicUnit = logicUnit;

        // Lists taken from the goods once; reset and the attribute screen's result work on these
        // same references through the adapters.
        _attrPrices = goods.getAps();
        _attrGroups0 = goods.getA0s();

        _adapterGa0 = new AdapterGa0(act, _attrGroups0);
        _wa.setAdapter(_adapterGa0);

        _adapterGap = getAdapterAps();
        _lvAps.setAdapter(_adapterGap);

        // Without the goods permission the title cannot be clicked and the unit watcher is not
        // registered.
        if (ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS)) {
            _wa.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the price typed in every row before leaving, so the values survive the
                    // adapter refresh in onActivityResult.
                    int len = _attrPrices.size();
                    for (int i = 0; i < len; i++) {
                        saveApPrice(i);
                    }

                    Intent intent = new Intent(act, ActGoodsAttr.class);
                    intent.putExtra(ActGoodsAttr.INTENT_TAG, 2);
                    act.startActivityForResult(intent, _wa.getId());
                }
            });
            // When the unit changes, only the row views that currently exist in the list are told,
            // through the price widget in each row.
            logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
                @Override
                public void notifyUnitChanged(String unitNew) {
                    ListViewBBG lv = _lvAps;
                    int countChild = lv.getChildCount();
                    for (int i = 0; i < countChild; i++) {
                        ((WgPrice) lv.getChildAt(i).findViewById(R.id.wa0_wd_price))
                               .notifyUnitChagned(unitNew);
                    }
                }
            });
        }

        // The template check during the superclass constructor skipped this update because
        // _logicPriceSell was still null, so it is done here once the fields are set.
        if (isSet && _wa.getVisibility() == View.VISIBLE) {
            notifyLogicPriceSellVisibilty();
        }

    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        // Called from the LogicBase constructor before this class's constructor body, so these
        // fields must not get initializers, which would overwrite them afterwards.
        _wa = (WgAttr) act.findViewById(R.id.ga_wa0);
        _lvAps = (ListViewBBG) act.findViewById(R.id.ga_aps);
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        // The request code is the widget id used in the title click, so only that result is
        // handled here.
        if (requestCode == _wa.getId()) {
            _adapterGa0.notifyDataSetChanged();
            notifyLogicPriceSellVisibilty();
            _adapterGap.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    private void notifyLogicPriceSellVisibilty() {
        // Example: with three attribute prices the sell-price block is GONE; with none it is
        // VISIBLE.
        _logicPriceSell.setVisibilty(_attrPrices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        // A hidden attribute widget means the template has no attribute prices, so nothing is sent
        // and no error is raised.
        if (_wa.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (_attrPrices.isEmpty()) {
            // On an edit that removed every attribute price, both arrays are sent empty so the
            // stored ones are cleared; a new goods item with none sends nothing.
            if (isSet) {
                if (goodsOrig.getAps().size() > 0) {
                    rqMap.put("aps", new Object[0]);
                    rqMap.put("a0s", new Object[0]);
                }
            }
        } else {
            // A row without a price aborts the whole request with true, after fillData's toast.
            if (fillData()) {
                return true;
            }
            if (isSet) {
                // On an edit the arrays are sent only when the prices differ from the original,
                // and "a0s" is added only when the groups also differ.
                if (isApsChanged(goodsOrig)) {
                    packRqAddAps(rqMap);
                    if (!_attrGroups0.equals(goodsOrig.getA0s())) {
                        packRqAddA0s(rqMap);
                    }
                }
            } else {
                packRqAddAps(rqMap);
                packRqAddA0s(rqMap);
            }
            // Both tags are added whenever any attribute price exists, whether or not anything was
            // sent.
            _act.addGoodsTag(TAG_ALERT);
            _act.addGoodsTag(TAG_ATTR0);
        }
        return false;
    }

    /**
     * Saves each row's price into its bean, then stops at the first bean with a null price and
     * shows its name followed by the t_price_null text. Example: with rows A, B, C and B's price
     * missing, A and B are saved, the toast names B, and true is returned.
     */
    private boolean fillData() {
        int len = _attrPrices.size();
        for (int i = 0; i < len; i++) {
            BeanAttrPrice ap = _attrPrices.get(i);
            saveApPrice(i);
            if (ap.getPrice() == null) {
                Toast.makeText(
                        _act,
                        new StringBuilder(ap.getName()).append(" ")
                                .append(_act.getResources().getString(R.string.t_price_null)),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    private void packRqAddAps(Map<String, Object> rqMap) {
        int len = _attrPrices.size();
        List<Map<String, Object>> jaPrice = new ArrayList<Map<String, Object>>(len);
        for (int i = 0; i < len; i++) {
            BeanAttrPrice ap = _attrPrices.get(i);
            jaPrice.add(ap.getRqJo());
            // The checked row also supplies the default price through the sell-price module.
            if (ap.isChecked()) {
                _logicPriceSell.packRqFromApDef(rqMap, ap);
            }
        }
        rqMap.put("aps", jaPrice);
    }

    private void packRqAddA0s(Map<String, Object> rqMap) {
        List<Map<String, Object>> jaAttr = new ArrayList<Map<String, Object>>(_attrGroups0.size());
        for (BeanGa ga : _attrGroups0) {
            jaAttr.add(ga.getJoAttr0());
        }
        rqMap.put("a0s", jaAttr);
    }

    /**
     * 判断属性值是否改变
     *
     * @param goodsOrig 原商品
     * @return true-变了 false-没变
     */
    private boolean isApsChanged(BeanGoods goodsOrig) {
        int len = _attrPrices.size();
        ArrayList<BeanAttrPrice> apsOrig = goodsOrig.getAps();
        // A different count means changed; otherwise beans are compared pairwise in list order, so
        // a reordering also counts as a change.
        if (len != apsOrig.size()) {
            return true;
        }
        for (int i = 0; i < len; i++) {
            BeanAttrPrice ap = _attrPrices.get(i);
            if (!ap.equals(apsOrig.get(i))) {
                return true; // 属性值改变
            }
        }
        // 属性值没变,属性组合可不一定
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        // Writes the edited lists back into the goods after a successful request.
        goods.setA0s(_attrGroups0);
        goods.setAps(_attrPrices);
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        // These six templates show the attribute widget. The null check matters because this also
        // runs from the LogicBase constructor, before _logicPriceSell is assigned.
        switch (templ.getTemplateId()) {
            case TYPE_G0_BIT:
            case TYPE_G1_BIT:
            case TYPE_G2_BIT:
            case TYPE_G8_BIT:
            case TYPE_G9_BIT:
            case TYPE_G10_BIT:
                if (_logicPriceSell != null) {
                    notifyLogicPriceSellVisibilty();
                }
                _wa.setVisibility(View.VISIBLE);
                break;
            // Any other template hides the attribute widget and always shows the sell-price block.
            default:
                if (_logicPriceSell != null) {
                    _logicPriceSell.setVisibilty(View.VISIBLE);
                }
                _wa.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    void reset() {
        // Clears both lists in place and refreshes their adapters, then shows the sell-price block
        // because no attribute prices remain.
        _attrGroups0.clear();
        _attrPrices.clear();
        _adapterGa0.notifyDataSetChanged();
        _adapterGap.notifyDataSetChanged();
        _logicPriceSell.setVisibilty(View.VISIBLE);
    }

    /**
     * Reads the price widget in the i-th child view of the list and stores its value in that row's
     * bean.
     */
    private void saveApPrice(int i) {
        ((WgPrice) _lvAps.getChildAt(i).findViewById(R.id.wa0_wd_price)).savePrice();
    }

    /**
     * Row adapter over _attrPrices; the row views are reused through a ViewHolder stored as the
     * view's tag.
     */
    private BaseAdapter getAdapterAps() {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return _attrPrices.size();
            }

            @Override
            public Object getItem(int position) {
                return _attrPrices.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row position serves as the id, because the beans supply none here.
                return position;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                ViewHolder holder;
                // A new row is inflated only when no recycled view is given; otherwise the holder
                // is read from the view's tag.
                if (v == null) {
                    v = _inflater.inflate(R.layout.goods_item_gap, null);
                    holder = new ViewHolder();
                    holder.rbAttr = (RadioButton) v.findViewById(R.id.wa0_rb);
                    holder.wdPrice = (WgPrice) v.findViewById(R.id.wa0_wd_price);
                    holder.spStatus = (Spinner) v.findViewById(R.id.ia_sp_status);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                final BeanAttrPrice attr0DO = _attrPrices.get(position);
                holder.wdPrice.init(attr0DO, _logicUnit);
                // Status 0 selects the first spinner entry, and any other status selects the
                // second.
                holder.spStatus.setSelection(attr0DO.getStatus() == 0 ? 0 : 1);
                holder.rbAttr.setText(attr0DO.getName());
                holder.rbAttr.setChecked(attr0DO.isChecked());
                holder.rbAttr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts like a radio group across rows: clicking the checked row does
                        // nothing; otherwise every row's price is saved and unchecked, this row is
                        // checked and the list is rebound.
                        if (attr0DO.isChecked()) {
                            return;
                        } else {
                            int len = _attrPrices.size();
                            for (int i = 0; i < len; i++) {
                                saveApPrice(i);
                                _attrPrices.get(i).setChecked(false);
                            }
                            attr0DO.setChecked(true); // 选择的属性值
                            notifyDataSetChanged();
                        }
                    }
                });
                // The listener handles no selection, so the status choice is not written back to
                // the bean.
                holder.spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                            long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                return v;
            }

            class ViewHolder {
                private RadioButton rbAttr;
                private WgPrice wdPrice;
                private Spinner spStatus;
            }
        };

    }
}
