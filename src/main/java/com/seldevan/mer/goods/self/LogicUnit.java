/*
 * Edits the sales unit of the goods, either as one free-text unit or as a list of units, depending
 * on the template's unitMulti flag. _isUnitDef tracks whether the unit is still the template
 * default, so a template switch may replace it. Once the user has typed or changed a unit, the
 * flag turns off and the edit is kept. packRq sends the unit or unit list, and rqSuc writes the
 * result back to the goods, including server-assigned ids for the list.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanGoods;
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
	private AdapterUnit _adapterUnit;
	private List<BeanUnit> _listUnit;
	private String _unit;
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
				if(hasFocus) return;
				String unitNew = _etUnit.getText().toString().trim();
				// A unit is committed only when the field loses focus and the trimmed text differs
				// from the current one. This also stops treating it as the template default.
				if(!unitNew.equals(_unit)) {
					_isUnitDef = false;
					_unit = unitNew;
					notifyUnitChanged(unitNew);
				}					
			}
		});
		_listUnit = new ArrayList<BeanUnit>();
		if(isSet) {
			_isUnitDef = false;
			_unit = goods.getUnit();
			_etUnit.setText(_unit);
			// Each stored unit is cloned, so list edits don't touch the goods object before a
			// successful save.
			if(goods.getUnits() != null) 
				for(int i = 0;i < goods.getUnits().size(); i++) 
					_listUnit.add(goods.getUnits().get(i).clone());
		} else {
			_unit = _act.getString(_templ.unitDefResid());
			_etUnit.setText(_unit);
		}
		_adapterUnit = new AdapterUnit(act, this, _listUnit);
		_lvUnit.setAdapter(_adapterUnit);
	}
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override
	public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		if(_templ.unitMulti()) {
			List<BeanUnit> listNew = _listUnit;
			int lenNew = listNew.size();
			// In multi mode the last list entry gives the single "unit" value, so the list must
			// hold at least one unit here.
			rqMap.put("unit", listNew.get(lenNew-1).getName());
			List<BeanUnit> listOrig = goodsOrig.getUnits();
			// When editing and the list equals the stored units, "units" is left out and only
			// "unit" is sent.
			if(isSet && MyUtils.equalCollection(listNew, listOrig)) return false;
			List<Map<String, Object>> units = new ArrayList<Map<String,Object>>(listNew.size());
			for(int i = 0; i < lenNew; i++) {
				Map<String, Object> mapUnit = new HashMap<String, Object>();
				units.add(mapUnit);
				BeanUnit unit = listNew.get(i);
				mapUnit.put("name", unit.getName());
				mapUnit.put("id", unit.getId());
				// "num" is sent only when it is positive; an entry with 0 or less goes without it.
				if(unit.getNum() > 0) mapUnit.put("num", unit.getNum());
			}
			rqMap.put("units", units);
		} else {
			// Single mode reads the field directly, so text typed without losing focus is still
			// saved.
			_unit = _etUnit.getText().toString();
			rqMap.put("unit", _unit);
		}
		return false;
	}
	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setUnit(_unit);
		if(_templ.unitMulti()) {
			goods.setUnit(_listUnit.get(_listUnit.size()-1).getName());
			JSONArray guids = BbgJSONUtil.getJSONArray(jo, "guids");
			if(guids == null) return;
			List<BeanUnit> listUnit = _listUnit;
			for(int i = 0, len = listUnit.size(); i < len; i++) 
				try {
					// The returned guids are matched to units by position. An index the array
					// lacks throws JSONException and leaves that unit's id unchanged.
					listUnit.get(i).setId(guids.getLong(i));
				} catch(JSONException e) {
					//不作处理
				}
			// Skipped when the response has no guids, because the method returns early above.
			goods.setUnits(_listUnit);
		}
	}
	@Override
	void notifyTemplChanged(TemplBase templ) {
		if(templ.unitMulti()) {
			_etUnit.setVisibility(View.GONE);
			_lvUnit.setVisibility(View.VISIBLE);
			// Switching to multi mode with no units seeds the list with the template's default
			// unit.
			if(_listUnit.isEmpty()) {
				String unitNew = _act.getString(templ.unitDefResid());
				_unit = unitNew;
				_listUnit.add(new BeanUnit(unitNew));
				_adapterUnit.notifyDataSetChanged();
			} else if(_isUnitDef) {
				String unitNew = _act.getString(templ.unitDefResid());
				if(!unitNew.equals(_unit)) {
					// Only the first entry is renamed, and only while the unit has never been
					// edited.
					_listUnit.get(0).setName(unitNew);
					_unit = unitNew;
					notifyUnitChanged(unitNew);
					_adapterUnit.notifyDataSetChanged();
				}
			}
		} else {
			_etUnit.setVisibility(View.VISIBLE);
			_lvUnit.setVisibility(View.GONE);
			if(_isUnitDef) {
				String unitNew = _act.getString(templ.unitDefResid());
				if(!unitNew.equals(_unit)) {
					_etUnit.setText(unitNew);
					_unit = unitNew;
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
	
	void unuseUnitDefOfMulti() {_isUnitDef = false;}
	void notifyUnitSmallestChanged(String unitNew) {
		unuseUnitDefOfMulti();
		notifyUnitChanged(unitNew);
	}
}
