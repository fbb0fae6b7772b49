/*
 * Handles a kitchen dispatch option with a preset quantity (numPre), labelled with the unit
 * module's current unit. When the dispatch box is checked and the field has text, packRq sends the
 * number as "numPre" and remembers it for rqSuc to store on the goods. Every template change hides
 * the section, and packRq sends nothing while it is hidden.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

final class LogicKitchen extends LogicBase<BeanGoods> implements
		ModuleUnitBase.UnitWatcher {
	private View _v;
	private View _vDispatch;
	private CheckBox _cbDispatch;
	private TextView _tvUnit;
	private EditText _etNumPre;
	private Integer _numPre;

	LogicKitchen(ActGoods act, TemplBase templ, BeanGoods goods,
			boolean isSet, ModuleUnitBase logicUnit) {
		// logicUnit is dereferenced here, so it must not be null. _tvUnit is assigned in init,
		// which must have run during super.
		super(act, templ, goods, isSet);
		logicUnit.addUnitWatcher(this);
		_tvUnit.setText(logicUnit.getUnit());
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_v = act.findViewById(R.id.ga_v_kitchen);
		_cbDispatch = (CheckBox) act.findViewById(R.id.ga_cb_dispatch);
		_vDispatch = act.findViewById(R.id.ga_v_num_pre);
		_etNumPre = (EditText) act.findViewById(R.id.ga_et_num_pre);
		_tvUnit = (TextView) act.findViewById(R.id.ga_tv_num_pre_unit);
		_cbDispatch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						_vDispatch.setVisibility(isChecked ? View.VISIBLE
								: View.GONE);
					}
				});
		if (!isSet)
			return;

		// When editing, a stored numPre is shown. Without one, the dispatch box is unchecked, and
		// the listener hides the field.
		if (goods.getNumPre() != null)
			_etNumPre.setText(goods.getNumPre().toString());
		else
			_cbDispatch.setChecked(false);
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		if (_v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (!_cbDispatch.isChecked()) {
			return false;
		}
		CharSequence s = _etNumPre.getText();
		if (s.length() > 0) {
			// Integer.decode also reads radix prefixes: "0x10" gives 16 and "010" gives 8.
			_numPre = Integer.decode(s.toString());
			rqMap.put("numPre", _numPre);
		}
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		if (_numPre != null)
			goods.setNumPre(_numPre);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		_v.setVisibility(View.GONE);
	}

	@Override
	void reset() {
		_numPre = null;
	}

	@Override
	public void notifyUnitChanged(String unitNew) {
		_tvUnit.setText(unitNew);
	}
}
