/*
 * Edits the goods unit in one of two modes chosen by the template: a single free-text unit in an
 * EditText, or a list of units shown through AdapterUnit. _unit holds the current unit name.
 * _isUnitDef records whether that name is still the template's default, so template switches may
 * replace it; user edits clear it. packRq and rqSuc write the unit, and in list mode the unit
 * list, into the request and back into the goods once saving succeeds.
 */
package com.seldevan.wholesale.goods;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LogicUnit extends ModuleUnitBase<BeanGoods> {
    private EditText _etUnit;
    private ListViewBBG _lvUnit;
    private String _unit;
    private List<BeanUnit> _listUnit;
    private AdapterUnit _adapterUnit;
    /**
     * True only while the unit is the template default; new goods start this way.
     */
    private boolean _isUnitDef = true;

    LogicUnit(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        _etUnit = (EditText) act.findViewById(R.id.ga_et_unit);
        _lvUnit = (ListViewBBG) act.findViewById(R.id.ga_lv_unit);

        _etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The edit is committed on focus loss. An unchanged text leaves the default flag
                // alone.
                if (!hasFocus) {
                    String unitNew = _etUnit.getText().toString().trim();
                    if (!unitNew.equals(_unit)) {
                        _isUnitDef = false;
                        _unit = unitNew;
                        notifyUnitChanged(unitNew);
                    }
                }
            }
        });

        _listUnit = new ArrayList<>();

        // Existing goods never count as default. Their units are added through clone() into a list
        // separate from goods.getUnits().
        if (isSet) {
            _isUnitDef = false;
            _unit = goods.getUnit();
            _etUnit.setText(_unit);

            if (goods.getUnits() != null) {
                for (int i = 0; i < goods.getUnits().size(); i++) {
                    _listUnit.add(goods.getUnits().get(i).clone());
                }
            }
        } else {
            // New goods start with the current template's default unit text.
            _unit = _act.getString(_templ.unitDefResid());
            _etUnit.setText(_unit);
        }
        // The adapter works on _listUnit itself, so list changes show after notifyDataSetChanged.
        _adapterUnit = new AdapterUnit(act, this, _listUnit);
        _lvUnit.setAdapter(_adapterUnit);
    }

    @Override
    boolean onActivityResult(int requestCode, Intent data) {
        return false;
    }

    @Override
    public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
        // Needs a non-empty list; the last entry is sent as the unit. For example, with the list
        // [box, piece], unit is "piece".
        if (_templ.unitMulti()) {
            List<BeanUnit> listNew = _listUnit;
            int lenNew = listNew.size();
            rqMap.put("unit", listNew.get(lenNew - 1).getName());

            List<BeanUnit> listOrig = goodsOrig.getUnits();
            // The full unit list is sent only when MyUtils.equalCollection reports a difference
            // from the original.
            if (!MyUtils.equalCollection(listNew, listOrig)) {
                List<Map<String, Object>> units = new ArrayList<>(listNew.size());
                for (int i = 0; i < lenNew; i++) {
                    Map<String, Object> mapUnit = new HashMap<>();
                    units.add(mapUnit);

                    BeanUnit unit = listNew.get(i);
                    mapUnit.put("name", unit.getName());
                    mapUnit.put("id", unit.getId());
                    // A num entry is added only for positive counts.
                    if (unit.getNum() > 0) {
                        mapUnit.put("num", unit.getNum());
                    }
                }
                rqMap.put("units", units);
            }
        } else {
            // Reads the EditText directly, so text not yet committed by a focus change is still
            // sent.
            _unit = _etUnit.getText().toString();
            rqMap.put("unit", _unit);
        }

        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        goods.setUnit(_templ.unitMulti() ? _listUnit.get(_listUnit.size() - 1).getName() : _unit);

        if (_templ.unitMulti()) {
            // With no guids in the reply, the ids stay as they were and the goods keeps its old
            // unit list.
            JSONArray guids = BbgJSONUtil.getJSONArray(jo, "guids");
            if (guids == null) {
                return;
            }
            List<BeanUnit> listUnit = _listUnit;
            int len = listUnit.size();
            // Guid i is assigned to unit i by position; a missing index is skipped and leaves that
            // unit's id unchanged.
            for (int i = 0; i < len; i++) {
                try {
                    listUnit.get(i).setId(guids.getLong(i));
                } catch (JSONException e) {
                }
            }
            // The goods receives the working list itself, not a copy.
            goods.setUnits(_listUnit);
        }
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        if (templ.unitMulti()) {
            _etUnit.setVisibility(View.GONE);
            _lvUnit.setVisibility(View.VISIBLE);

            // Switching to list mode with no units seeds one unit holding the template default.
            if (_listUnit.isEmpty()) {
                _unit = _act.getString(templ.unitDefResid());
                _listUnit.add(new BeanUnit(_unit));
                _adapterUnit.notifyDataSetChanged();
            } else if (_isUnitDef) {
                String unitNew = _act.getString(templ.unitDefResid());
                if (!unitNew.equals(_unit)) {
                    _listUnit.get(0).setName(unitNew);
                    _unit = unitNew;
                    notifyUnitChanged(unitNew);
                    _adapterUnit.notifyDataSetChanged();
                }
            }
        } else {
            _etUnit.setVisibility(View.VISIBLE);
            _lvUnit.setVisibility(View.GONE);

            // In single mode, the default text is replaced only if the user has not typed their
            // own unit.
            if (_isUnitDef) {
                String unitNew = _act.getString(templ.unitDefResid());
                if (!unitNew.equals(_unit)) {
                    _unit = unitNew;
                    _etUnit.setText(unitNew);
                    notifyUnitChanged(unitNew);
                }
            }
        }
    }

    @Override
    void reset() {
    }

    @Override
    public String getUnit() {
        return _unit;
    }

    List<BeanUnit> getListUnit() {
        return _listUnit;
    }

    /**
     * Lets callers mark the list as user-edited, so template switches stop renaming its first
     * unit.
     */
    void unuseUnitDefOfMulti() {
        _isUnitDef = false;
    }

    /**
     * Marks the unit as user-edited before passing on the new smallest unit.
     */
    void notifyUnitSmallestChanged(String unitNew) {
        unuseUnitDefOfMulti();
        notifyUnitChanged(unitNew);
    }
}
