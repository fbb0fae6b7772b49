/*
 * Picks a single category for goods from a spinner and keeps the goods listed under the right
 * category after a save. The constructor does all setup: it fills the spinner, preselects the
 * goods' current category by id and tracks later picks in _cata. packRq sends the category id and
 * a status whose bit 0 follows the category. rqSuc moves or inserts the goods in the category
 * lists.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.seldevan.mer.goods.BeanCataBase;
import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ModuleCataSingle<T extends ModuleCataSingle.ICataSingle> extends LogicBase<T> {
	private List<? extends BeanCataBase> _catas;
	private BeanCataBase _cata;
	private boolean _isSet;
	private Spinner _spCata1;
	
	public ModuleCataSingle(ActGoodsBase act, TemplBase templ, T goods, List<? extends BeanCataBase> catas, boolean isSet) {
		super(act, templ, goods, isSet);
		_isSet = isSet;
		_catas = catas;
		_spCata1 = (Spinner) act.findViewById(R.id.ga_sp_cata1);
		
		_spCata1.setAdapter(new ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, catas));
		BeanCataBase<T> cata = goods.getCata();
		long cid = cata.getId();
		for(int i = 0, len = catas.size(); i < len; i++) {
			// Matching is by id, not by identity. If no id matches, _cata still starts as the
			// goods' own category object.
			if(catas.get(i).getId() != cid) continue;
			_spCata1.setSelection(i);
			break;
		}
		_cata = cata;
		_spCata1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				BeanCataBase<T> cata = (BeanCataBase<T>) _catas.get(position);
				// An identity check, so picking an equal but different object still replaces
				// _cata.
				if(cata == _cata) return;
				_cata = cata;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override protected void init(ActGoodsBase act, T goods, boolean isSet) {
	}
	@Override boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}
	@Override boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet) {
		rqMap.put("cid", _cata.getId());
		rqMap.put("status", calStatus(goodsOrig.getStatus()));
		return false;
	}
	@Override void rqSuc(T goods, JSONObject jo) {
		// Edited goods that stay in the same category are left where they are. New goods go to the
		// top of the chosen category.
		if(goods.getCata().getId() == _cata.getId()) {
			if(goods.isSet()) return;
			_cata.addGoodsTop(goods);
		} else if(goods.isSet()) {
			// Edited goods that changed category are moved: removed from the old one and inserted
			// by sn in the new one.
			goods.getCata().removeGoods(goods);
			_cata.addGoodsBySn(goods);
		} else {
			_cata.addGoodsTop(goods);
		}
		goods.setCata(_cata);
	}
	@Override void notifyTemplChanged(TemplBase templ) {
	}
	@Override void reset() {
	}
	
	private int calStatus(int status) {
		// Bit 0 is cleared when the category status is 0 and set otherwise, and other bits are
		// kept. For example, status 6 gives 6 under a category with status 0 and 7 under any
		// other; status 5 gives 4 and 5.
		return _cata.getStatus() == 0 ? status & ~1 : status | 1;
	}
	
	/**
	 * The goods type handled here must expose its category and status and let the category be
	 * replaced after a save.
	 */
	public interface ICataSingle extends IGoods {
		BeanCataBase getCata();
		int getStatus();
		void setCata(BeanCataBase cata);
	}
}
