/*
 * Lets the user pick the goods' category with two cascading spinners: the first lists top
 * categories from LogicGoods, the second the children of a non-leaf choice. _cata tracks the
 * current choice and is what packRq sends as "cid", with the status's lowest bit set from that
 * category. After a successful request, rqSuc moves the goods into the chosen category and stores
 * the path in each ancestor's checked position so the spinners reopen there.
 */
package com.seldevan.ct.store.goods1;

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

	private Spinner _spCata1;
	private Spinner _spCata2;
	private List<BeanCata> _listCata2;
	private List<BeanCata> _listCata1;
	private BeanCata _cata;
	private ArrayAdapter<BeanCata> _adapterSpinner2;
	private boolean _isSet;

	LogicCata(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act, templ, goods, isSet);

		// Assigned after super returns, so init reads the isSet parameter instead; only rqSuc
		// reads this field.
		_isSet = isSet;
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
		_spCata1 = (Spinner) act.findViewById(R.id.ga_sp_cata1);

		_spCata2 = (Spinner) act.findViewById(R.id.ga_sp_cata2);
		_listCata2 =  new ArrayList<>();
		_listCata1 =  LogicGoods.getIns().getCatas();
		_spCata1.setAdapter(new ArrayAdapter<>(act,
				android.R.layout.simple_spinner_dropdown_item, _listCata1));
		_adapterSpinner2 = new ArrayAdapter<>(act,
				android.R.layout.simple_spinner_dropdown_item, _listCata2);
		_spCata2.setAdapter(_adapterSpinner2);

		BeanCata cata = goods.getCata();

		// Index path from the top level; a single entry means a top-level leaf, so the second
		// spinner is hidden.
		int[] posiCata = cata.getPosi();
		_spCata1.setSelection(posiCata[0]);
		if (posiCata.length < 2) {
			_spCata2.setVisibility(View.INVISIBLE);
		} else {
			showSpCata2(_listCata1.get(posiCata[0]));
		}

		_cata = cata;

		_spCata1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BeanCata cata = _listCata1.get(position);
                if (cata == _cata) {
                    return;
                }

                // A leaf is chosen at once; otherwise _cata takes the father's checked child and
                // then follows the second spinner's selection.
                if (cata.isLast()) {
                    _cata = cata;
                    _spCata2.setVisibility(View.INVISIBLE);
                } else {
                    showSpCata2(cata);
                    _cata = _listCata2.get(cata.getCataCheckedPosi());
                }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		_spCata2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				BeanCata cata = _listCata2.get(position);
				if (_cata == cata) {
					return;
				}
				_cata = cata;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

	}

	/**
	 * Refills the shared list in place so the existing adapter sees the change, then selects the
	 * child index the category remembers.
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
		// No request code belongs to this section.
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		rqMap.put("cid", _cata.getId());
		rqMap.put("status", calStatus(goodsOrig.getStatus()));

		// This section never reports invalid input.
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject j) {
		if (goods.getCata().getId().longValue() == _cata.getId().longValue()) {
			// Same category: an edit leaves it in place, while new goods go to the top.
			if (_isSet) {
				return;
			}
			_cata.addGoodsTop(goods);
		} else {
			goods.getCata().removeGoods(goods);
			_cata.addGoodsTop(goods);
			ICata cata = _cata;
			int[] posis = _cata.getPosi();
			// Walks up the fathers and gives each the child index on the path. Example: posis [2,
			// 5] gives the first-level father 5 and its father 2; the loop stops at the first
			// father that is not a BeanCata, so the path length must match that depth.
			for (int i = posis.length; cata instanceof BeanCata;) {
				cata = ((BeanCata) cata).getFather();
				cata.setCataCheckedPosi(posis[--i]);
			}
		}
		goods.setCata(_cata);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) { }

	@Override
	void reset() { }

	/**
	 * Example: status 6 (binary 110) stays 6 when the category status is 0 and becomes 7
	 * otherwise; status 7 under category status 0 becomes 6.
	 */
	private int calStatus(int status) {
		// 按新分类的状态清除或设置最低位
		return _cata.getStatus() == 0 ? status & ~1 : status | 1;
	}

}
