/*
 * Lets the user pick a goods category with two linked spinners, one listing the top-level
 * categories and one listing the children of the chosen category, and keeps the current pick in
 * _cata. The spinner listeners update _cata as the selections change. When a request is built,
 * packRq adds the category id and a status derived from that category. After a successful reply,
 * rqSuc moves the goods into the chosen category and updates each ancestor's checked position.
 */
package com.seldevan.wholesale.goods;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class LogicCata extends LogicBase<BeanGoods> {

	private Spinner _spCata1, _spCata2;
	private BeanCata _cata;
	private List<BeanCata> _listCata1, _listCata2;
	private ArrayAdapter<BeanCata> _adapterSpinner2;
	private boolean _isSet;

	LogicCata(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act, templ, goods, isSet);
		_isSet = isSet;
	}

	@Override
	void reset() {
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_spCata1 = (Spinner) act.findViewById(R.id.ga_sp_cata1);
		_spCata2 = (Spinner) act.findViewById(R.id.ga_sp_cata2);
		_listCata2 = new ArrayList<BeanCata>();
		_listCata1 = LogicGoods.getIns().getCatas();
		ArrayAdapter<BeanCata> adapterSpinner1 = new ArrayAdapter<BeanCata>(
				act, android.R.layout.simple_spinner_dropdown_item, _listCata1);
		_spCata1.setAdapter(adapterSpinner1);
		_adapterSpinner2 = new ArrayAdapter<BeanCata>(act,
				android.R.layout.simple_spinner_dropdown_item, _listCata2);
		_spCata2.setAdapter(_adapterSpinner2);
		BeanCata cata = goods.getCata();
		// getPosi gives the category's index path; a path with a single index means a top-level
		// category, so the second spinner is hidden.
		int[] posiCata = cata.getPosi();
		_spCata1.setSelection(posiCata[0]);
		if (posiCata.length < 2)
			_spCata2.setVisibility(View.INVISIBLE);
		else
			showSpCata2(_listCata1.get(posiCata[0]));
		_cata = cata;
		_spCata1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BeanCata cata = _listCata1.get(position);
				// The identity check makes the callback do nothing when the selected top-level
				// item is already the current pick, for example for a top-level category right
				// after init.
				if (cata == _cata)
					return;
				// A leaf becomes the choice at once; otherwise _cata takes the father's checked child
				// and then follows the second spinner's selection.
				if (cata.isLast()) {
					_cata = cata;
					_spCata2.setVisibility(View.INVISIBLE);
					return;
				}
				showSpCata2(cata);
				_cata = _listCata2.get(cata.getCataCheckedPosi());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		_spCata2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BeanCata cata = _listCata2.get(position);
				if (_cata == cata)
					return;
				_cata = cata;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The child list is refilled in place because the adapter holds that same list; the father's
	 * last checked child is then selected.
	 */
	private void showSpCata2(BeanCata cata) {
		_spCata2.setVisibility(View.VISIBLE);
		_listCata2.clear();
		_listCata2.addAll(cata.getCatas());
		_adapterSpinner2.notifyDataSetChanged();
		_spCata2.setSelection(cata.getCataCheckedPosi());
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		rqMap.put("cid", _cata.getId());
		rqMap.put("status", calStatus(goodsOrig.getStatus()));
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		// The ids are compared by longValue because == on boxed Long objects would compare
		// references.
		if (goods.getCata().getId().longValue() == _cata.getId().longValue()) {
			if (_isSet)
				return;
			_cata.addGoodsTop(goods);
		} else {
			goods.getCata().removeGoods(goods);
			_cata.addGoodsTop(goods);
			// walk up the parents, marking each level's checked position
			ICata cata = _cata;
			// With posi [2, 5], the father of _cata gets checked position 5 and its father gets 2.
			// The loop stops at the first ICata that is not a BeanCata.
			int[] posis = _cata.getPosi();
			for (int i = posis.length; cata instanceof BeanCata;) {
				cata = ((BeanCata) cata).getFather();
				cata.setCataCheckedPosi(posis[--i]);
			}
		}
		goods.setCata(_cata);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
	}

	private int calStatus(int status) {
		// Bit 0 of the status follows the category. With status 6, a category whose status is 0
		// gives 6, and any other category gives 7.
		return _cata.getStatus() == 0 ? status & (~1) : status | 1;
	}

}
