/*
 * Edits the minimum order quantity for BeanGoods and shows the current unit beside the number. The
 * unit label is set once in the constructor and then follows each change through a watcher
 * registered on the unit module. packRq turns the text into _numMin, and rqSuc stores it on the
 * goods. The row is hidden only for template G11.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

final class LogicNumMin extends LogicBase<BeanGoods>{
	private View _v;
	private EditText _et;
	private TextView _tvUnit;
	private int _numMin;
	
	LogicNumMin(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet, ModuleUnitBase logicUnit){
		super(act,templ,goods,isSet);
		logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
			@Override
			public void notifyUnitChanged(String unitNew) {
				_tvUnit.setText(unitNew);
			}
		});
		// This relies on init having already found _tvUnit during the superclass constructor call.
		_tvUnit.setText(logicUnit.getUnit());
	}
	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_v=act.findViewById(R.id.ga_v_num_min);
		_et=(EditText) act.findViewById(R.id.ga_et_min);
		_tvUnit=(TextView) act.findViewById(R.id.ga_tv_min_unit);
		// A minimum of 1 is the default and leaves the field blank; for example, a minimum of 3
		// shows "3", and a minimum of 1 shows nothing.
		if(goods.getNumMin()>1){
			_et.setText(Integer.toString(goods.getNumMin()));
		}
	}
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig,boolean isSet) {
		Editable cont=_et.getText();
		// Blank records 1 and sends no "numMin" key unless the original minimum was above 1. Non-numeric text makes parseInt throw.
		if(cont.length()>0){
			_numMin=Integer.parseInt(cont.toString());
			rqMap.put("numMin", _numMin);
		}else{
			_numMin=1;
			if(goodsOrig.getNumMin()>1){
				rqMap.put("numMin", _numMin);
			}
		}
		return false;
	}
	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setNumMin(_numMin);
	}
	@Override
	void notifyTemplChanged(TemplBase templ) {
		switch(templ.getTemplateId()){
		case TYPE_G11_BIT:
			_v.setVisibility(View.GONE);
			break;
		default:
			_v.setVisibility(View.VISIBLE);
		}
	}
	@Override
	void reset() {
		_et.setText("");
	}
}
