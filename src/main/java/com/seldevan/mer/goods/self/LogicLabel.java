/*
 * Binds the goods label to one text input. init fills the input from the goods, and packRq reads
 * the text into the request as "label" and keeps it. rqSuc then writes that kept text back onto
 * the goods, so packRq must run before rqSuc.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.WgInput;

import java.util.Map;

import org.json.JSONObject;

public final class LogicLabel<T extends LogicLabel.ILabel> extends LogicBase<T>{
	public interface ILabel extends IGoods{
		String getLabel();
		void setLabel(String label);
	}
	
	private WgInput _wi;
	private String _label;
	public LogicLabel(ActGoodsBase act, TemplBase templ, T goods, boolean isSet){
		super(act,templ,goods,isSet);
	}
	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
		_wi=(WgInput) act.findViewById(R.id.ga_wi_label);
		if(goods.getLabel()!=null)_wi.setText(goods.getLabel());
	}
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override
	boolean packRq(Map<String,Object> rqMap, T goodsOrig,boolean isSet) {
		// The text is cached so that rqSuc stores exactly what was sent, even if the input changes
		// afterwards.
		_label=_wi.getText();
		if(_label!=null)rqMap.put("label",_label);
		return false;
	}
	@Override
	void rqSuc(T goods, JSONObject jo) {
		goods.setLabel(_label);
	}
	@Override
	void notifyTemplChanged(TemplBase templ) {
		// Template G11 hides the label input; every other template shows it.
		_wi.setVisibility(templ.getTemplateId()==TYPE_G11_BIT?View.GONE:View.VISIBLE);
	}
	@Override
	void reset() {
		_wi.setText("");
	}
}
