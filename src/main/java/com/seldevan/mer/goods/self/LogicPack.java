/*
 * Ties the goods to a pack through an attribute widget backed by an AdapterPack over the same
 * goods object. Clicking the title, which is offered only with the PERM_GOODS permission, starts
 * ActGoodsPack using the widget id as the request code. onActivityResult recognises that code and
 * refreshes the adapter. packRq sends the pack id as "gpid", and rqSuc copies the pack from the
 * held goods onto the result goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.seldevan.mer.goods.ActGoodsPack;
import com.seldevan.mer.goods.AdapterPack;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.WgAttr;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

final class LogicPack extends LogicBase<BeanGoods>{
	private WgAttr _wa;
	private AdapterPack _adpaterPack;
	/**
	 * This is the same object that init hands to AdapterPack; packRq and rqSuc read its pack.
	 */
	private BeanGoods _goods;
	
	LogicPack(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act,templ,goods,isSet);
		_goods=goods;
	}
	
	@Override
	protected void init(final ActGoodsBase act, BeanGoods goods,boolean isSet) {
		_wa=(WgAttr) act.findViewById(R.id.ga_wa_pack);
		_adpaterPack=new AdapterPack(act,goods);
		_wa.setAdapter(_adpaterPack);
		if(ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS))_wa.setOnTitleClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.startActivityForResult(new Intent(act, ActGoodsPack.class),_wa.getId());
			}
		});
	}
	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		// Only the widget's own request code is consumed; any other code returns false.
		if(requestCode==_wa.getId()){
			Log.d(this.getClass().getSimpleName(),"onActivityResult-requestCode="+requestCode);
			_adpaterPack.notifyDataSetChanged();
			return true;
		}else return false;
	}
	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig,boolean isSet) {
		if(_wa.getVisibility()==View.VISIBLE){
			// No "gpid" key is sent while the widget is hidden or when no pack is set.
			if(_goods.getBeanPack()!=null)rqMap.put("gpid",_goods.getBeanPack().getId());
		}
		return false;
	}
	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setBeanPack(_goods.getBeanPack());
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		switch(templ.getTemplateId()){
		case TYPE_G0_BIT:case TYPE_G1_BIT:case TYPE_G3_BIT:case TYPE_G5_BIT:
			_wa.setVisibility(View.VISIBLE);
			break;
		default:
			_wa.setVisibility(View.GONE);
		}
	}

	@Override
	void reset() {
		_adpaterPack.notifyDataSetChanged();
	}
}
