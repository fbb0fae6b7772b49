/*
 * Keeps the stove section hidden: notifyTemplChanged hides it for every template. packRq adds no
 * keys, and rqSuc and reset change nothing, so the goods are never altered here.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;

import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

final class LogicStove extends LogicBase<BeanGoods>{
	private View _v;
	
	LogicStove(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act,templ,goods,isSet);
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods,boolean isSet) {
		_v=act.findViewById(R.id.ga_v_stove);
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig,boolean isSet) {
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {}
	
	
	@Override
	void notifyTemplChanged(TemplBase templ) {
		// The view is hidden whatever the template id, so this class never shows the section.
		_v.setVisibility(View.GONE);
	}

	@Override
	void reset() {
		
	}
}
