/*
 * Drives the second attribute section, a group widget backed by AdapterGa123 whose groups come
 * from the goods. With the goods permission, its title opens ActGoodsAttr using the widget id as
 * request code, and the result refreshes the adapter. packRq writes the groups as "a1s": every
 * group when adding, only a changed list when editing, and an empty array when an edit removed
 * every group. The template decides whether the widget is shown, and a hidden widget sends
 * nothing.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.ActGoodsAttr;
import com.seldevan.mer.goods.AdapterGa123;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.GaTag;
import com.seldevan.mer.goods.WgAttr;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicA1 extends LogicBase<BeanGoods> {

    private WgAttr _wa;
    private ArrayList<BeanGa> _attrGroups1;
    private AdapterGa123 _adapterGa;

    LogicA1(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        _wa = (WgAttr) act.findViewById(R.id.ga_wa1);
        _attrGroups1 = goods.getA1s();
        _adapterGa = new AdapterGa123(act, _attrGroups1);
        _wa.setAdapter(_adapterGa);
        if (ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS)) {
            _wa.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(act, ActGoodsAttr.class);
                    intent.putExtra(ActGoodsAttr.INTENT_TAG, 4);
                    act.startActivityForResult(intent, _wa.getId());
                }
            });
        }
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        if (requestCode == _wa.getId()) {
            _adapterGa.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        if (_wa.getVisibility() != View.VISIBLE) {
            return false;
        }

        List<Map<String, Object>> jaAttr;

        // No groups: an edit that removed them sends an empty "a1s", and a new item sends nothing.
        if (_attrGroups1.isEmpty()) {
            if (isSet) {
                if (goodsOrig.getA1s().size() > 0) {
                    rqMap.put("a1s", new Object[0]);
                }
            }
            return false;
        }
        // Tags are added before the edit comparison, so they are set even when an unchanged list
        // is left out.
        _act.addGoodsTag(TAG_ATTR1);

        if (isAlert()) {
            _act.addGoodsTag(TAG_ALERT);
        }
        if (isSet) {
            // An unchanged group list on an edit means "a1s" is not sent at all.
            if (_attrGroups1.equals(goodsOrig.getA1s())) {
                return false;
            }
            jaAttr = packRqSet(goodsOrig);
        } else {
            jaAttr = packRqAdd();
        }
        rqMap.put("a1s", jaAttr);
        return false;
    }

    private List<Map<String, Object>> packRqAdd() {

        List<Map<String, Object>> jaAttr = new ArrayList<Map<String, Object>>(_attrGroups1.size());
        for (BeanGa ga : _attrGroups1) {
            jaAttr.add(ga.getJoAttrAdd());
        }
        return jaAttr;
    }

    /**
     * Each current group is matched by id against the original groups; an unmatched group is
     * packed as an addition, and a matched one is packed as a change against its original.
     * Example: original ids {1,2}, current ids {2,3} gives a set entry for 2 and an add entry for
     * 3.
     */
    private List<Map<String, Object>> packRqSet(BeanGoods goodsOrig) {

        List<Map<String, Object>> jaAttr = new ArrayList<Map<String, Object>>(_attrGroups1.size());
        ArrayList<BeanGa> asSource = goodsOrig.getA1s();
        for (BeanGa ga : _attrGroups1) {
            BeanGa gaSource = null;
            for (BeanGa gat : asSource) {
                if (gat.getId() == ga.getId()) {
                    gaSource = gat;
                    break;
                }
            }
            if (gaSource == null) {
                jaAttr.add(ga.getJoAttrAdd());
            } else {
                jaAttr.add(ga.getJoAttrSet(gaSource));
            }

        }
        return jaAttr;
    }

    /**
     * True as soon as one group's tag passes MyUtils.and with GA_TAG_ALERT.
     */
    private boolean isAlert() {
        for (BeanGa ga : _attrGroups1) {
            if (MyUtils.and(ga.getTag(), GaTag.GA_TAG_ALERT)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        goods.setA1s(_attrGroups1);

    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        // These eight templates show the widget; any other hides it, which also makes packRq skip
        // it.
        switch (templ.getTemplateId()) {
            case TYPE_G0_BIT:
            case TYPE_G1_BIT:
            case TYPE_G2_BIT:
            case TYPE_G3_BIT:
            case TYPE_G5_BIT:
            case TYPE_G8_BIT:
            case TYPE_G9_BIT:
            case TYPE_G10_BIT:
                _wa.setVisibility(View.VISIBLE);
                break;
            default:
                _wa.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    void reset() {
        // Clears the group list in place and refreshes the adapter.
        _attrGroups1.clear();
        _adapterGa.notifyDataSetChanged();
    }
}
