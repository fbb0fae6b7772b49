/*
 * Edits a numeric mark and a text abbreviation for goods, in one section that is shown only for
 * templates G0, G1 and G2. packRq reads both inputs into _mark, _abbr and the request, and rqSuc
 * copies those same values onto the goods. Both steps are skipped while the section is hidden.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.WgInput;

import java.util.Map;

import org.json.JSONObject;

public final class LogicMarkAbbr<T extends LogicMarkAbbr.IMarkAbbr> extends LogicBase<T>{
	public interface IMarkAbbr extends IGoods{
		int getMark();
		String getAbbr();
		void setMark(int mark);
		void setAbbr(String abbr);
	}
	
	private View _v;
	private WgInput _wiMark,_wiAbbr;
	/**
	 * -1 stands for no mark: init leaves the input empty for it, and reset returns to it.
	 */
	private int _mark=-1;
	private String _abbr;
	public LogicMarkAbbr(ActGoodsBase act, TemplBase templ, T goods, boolean isSet){
		super(act,templ,goods,isSet);
	}
	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
		_v=act.findViewById(R.id.v_mark_abbr);
		_wiMark=(WgInput) act.findViewById(R.id.ga_wi_mark);
		_wiAbbr=(WgInput) act.findViewById(R.id.ga_wi_abbr);
		if(isSet){
			if(goods.getMark()>-1)_wiMark.setText(Integer.toString(goods.getMark()));
			_wiAbbr.setText(goods.getAbbr());
		}
	}
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override
	boolean packRq(Map<String,Object> rqMap, T goodsOrig,boolean isSet) {
		if(_v.getVisibility()==View.VISIBLE){
			String mark=_wiMark.getText();
			// When the input yields null, _mark keeps its previous value (-1 after construction or
			// reset), and rqSuc still writes that value onto the goods.
			if(mark!=null){
				_mark=Integer.parseInt(mark);
				rqMap.put("mark",_mark);
			}
			_abbr=_wiAbbr.getText();
			rqMap.put("abbr",_abbr);
		}
		return false;
	}
	@Override
	void rqSuc(T goods, JSONObject jo) {
		if(_v.getVisibility()==View.VISIBLE){
			goods.setMark(_mark);
			goods.setAbbr(_abbr);
		}
	}
	@Override
	void notifyTemplChanged(TemplBase templ) {
		switch(templ.getTemplateId()){
		case TYPE_G0_BIT:
		case TYPE_G1_BIT:
		case TYPE_G2_BIT:
			_v.setVisibility(View.VISIBLE);
			break;
		default:
			_v.setVisibility(View.GONE);
		}
	}
	@Override
	void reset() {
		_mark=-1;
		_abbr=null;
		_wiAbbr.setText("");
		_wiMark.setText("");
	}

}
