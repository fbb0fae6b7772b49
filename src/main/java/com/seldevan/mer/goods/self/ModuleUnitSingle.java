/*
 * Binds one unit text field to a goods item that holds a single unit. init fills the field from
 * the stored goods when isSet is true, and otherwise from the template's default unit. After that,
 * user edits and template switches update _unit and notify the watchers. packRq puts the field
 * text into the request map under "unit", and rqSuc writes the same value back to the goods after
 * a successful request.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.seldevan.mer.goods.BeanGoodsBase;
import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

public final class ModuleUnitSingle<T extends ModuleUnitSingle.IUnitSingle> 
	extends ModuleUnitBase<T> {
	public interface IUnitSingle extends IGoods {
		String getUnit();
		void setUnit(String unit);
	}
	
	
	private EditText _etUnit;
	private String _unit;
	/**
	 * True while the unit still follows the template default. It is cleared when the user edits
	 * the unit or an existing goods is loaded, so later template switches leave the unit alone.
	 */
	private boolean _isUnitDef = true;

	public ModuleUnitSingle(ActGoodsBase<? extends BeanGoodsBase> act, TemplBase templ, T goods, boolean isSet) {
		super(act, templ, goods, isSet);
	}

	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
		_etUnit = (EditText) act.findViewById(R.id.gvus_et_unit);
		_etUnit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only acts on focus loss, compares the trimmed text, and notifies only if it
				// differs from _unit, so unchanged text raises no event.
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
		
		
		if (isSet) {
			_isUnitDef = false;
			_unit = goods.getUnit();
			
			_etUnit.setText(_unit);
		} else {
			_unit = _act.getString(_templ.unitDefResid());
			_etUnit.setText(_unit);
		}
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	public boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet) {
		_unit = _etUnit.getText().toString();
		rqMap.put("unit", _unit);
		return false;
	}
	
	@Override
	void rqSuc(T goods, JSONObject jo) {
		goods.setUnit(_unit);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		_etUnit.setVisibility(View.VISIBLE);
		// A unit the user typed or loaded is kept across template switches; only the default
		// follows the new template, and the watchers are notified only when that default text
		// differs.
		if (_isUnitDef) {
			String unitNew = _act.getString(templ.unitDefResid());
			if (!unitNew.equals(_unit)) {
				_unit = unitNew;
				_etUnit.setText(unitNew);
				
				notifyUnitChanged(unitNew);
			}
		}
	}

	@Override
	void reset() {}

	@Override
	public String getUnit() {
		return _unit;
	}
}
