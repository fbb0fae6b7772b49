/*
 * Lets a wholesaler shop pick the warehouse and type the shelf location for a goods item, then
 * sends the chosen shelf when it differs from the saved one. The constructor takes a copy of the
 * goods' shelf record when editing, or a new one otherwise. initShelves shows the shelf field and,
 * when there is more than one warehouse, a spinner that switches the current warehouse. packRq
 * parses the typed code into a column and row of that warehouse. rqSuc stores the record on the
 * goods, giving it the id from the response when it is new.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.IGoods;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.seldevan.mer.goods.shelves.ShelvesDO;
import com.seldevan.mer.goods.shelves.ShelvesGoodsDO;
import com.seldevan.mer.goods.shelves.WareHouseDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class ModuleShelves<T extends ModuleShelves.IShelves> extends LogicBase<T> {
	/**
	 * Set by packRq when a shelf change is packed, telling rqSuc to store the record on the goods.
	 */
	private boolean _isShelvesChanged = false;
	private EditText _etShelves;
	private ShelvesGoodsDO _shelvesGoods;
	/**
	 * Stays null for other shop types or when no warehouse exists, which turns packRq into a
	 * no-op.
	 */
	private WareHouseDO _wareHouseChecked;

	public ModuleShelves(ActGoods act, TemplBase templ, T goods, boolean isSet) {
		super(act, templ, goods, isSet);

		if (ShopBean.getIns().getType() != ShopType.TYPE_WHOLESALER)
			return;
		
		act.findViewById(R.id.ga_v_putin).setVisibility(View.VISIBLE);
		if (isSet)
			_shelvesGoods = goods.getShelves().clone();
		else
			_shelvesGoods = new ShelvesGoodsDO(goods);

		initShelves(act);
	}

	private void initShelves(ActGoods act) {
		final List<WareHouseDO> listWareHouse = LogicShelves.getIns().getListWareHouse();
		// With no warehouses the shelf view stays hidden and nothing is selected.
		if (listWareHouse.size() > 0) {
			act.findViewById(R.id.ga_v_shelves).setVisibility(View.VISIBLE); 
			_etShelves = (EditText) act.findViewById(R.id.ga_et_shelves);
			
			ShelvesDO shelves = this._shelvesGoods.getShelves();
			if (shelves != null) {
				_wareHouseChecked = shelves.getWarehouse();
				// The field shows the shelf name and, if present, the detail joined by "-", e.g.
				// shelf "B12" with detail "3" gives "B12-3", the same form packRq parses.
				StringBuilder sbShelves = new StringBuilder(shelves.getName());
				if(this._shelvesGoods.getDetail() != null){
					if(sbShelves.length() > 0) sbShelves.append("-");
					sbShelves.append(this._shelvesGoods.getDetail());
				}
				
				_etShelves.setText(sbShelves);
			} else {
				// Without a saved shelf the first warehouse is preselected.
				_wareHouseChecked = listWareHouse.get(0); 
			}
			
			// A warehouse without shelves hides the field; packRq then takes its first shelf.
			if(_wareHouseChecked.noShelves()){
				_etShelves.setVisibility(View.GONE);
			}	

			if (listWareHouse.size() > 1) {
				Spinner spWarehouse = (Spinner) act.findViewById(R.id.ga_sp_warehouse);
				spWarehouse.setVisibility(View.VISIBLE);
				spWarehouse.setAdapter(new ArrayAdapter<WareHouseDO>(act, android.R.layout.simple_spinner_dropdown_item, listWareHouse));
				spWarehouse.setSelection(_wareHouseChecked.getIndex());
				spWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						_wareHouseChecked = listWareHouse.get(position);
						_etShelves.setVisibility(_wareHouseChecked.noShelves() ? View.GONE : View.VISIBLE);
					}
				});
			}
		}
	}

	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet) {
		if (this._wareHouseChecked == null)
			return false;

		String shDetail = null;
		ShelvesDO shelvesDO;
		// When the field is hidden, the first shelf of the current warehouse is used and no detail
		// is sent.
		if (_etShelves.getVisibility() != View.VISIBLE) {
			shelvesDO = _wareHouseChecked.getListShelves().get(0);
		} else {
			// 获取货架号
			String shelves = _etShelves.getText().toString().trim().toUpperCase();
			if (shelves.length() <= 0) {
				toast(R.string.ga_t_shelve_error);
				return true;
			}

			// 没有"-"时整个输入即为货架号
			int indexFirstSplit = shelves.indexOf("-");
			// Text after the first "-" is a free detail, e.g. input "b12-3" becomes "B12-3" and
			// splits into code "B12" and detail "3".
			String sColumnRow = indexFirstSplit < 0 ? shelves : shelves.substring(0, indexFirstSplit);
			
			char column = shelves.charAt(0);
			String row;
			int iClm;
			int iRow;
			if (this._wareHouseChecked.getColumnNum() > 1) {
				// 表示为双次元货架
				if ((column < 'A') || (column > 'Z')) {
					toast(R.string.ga_t_shelve_error);
					return true;
				}
				// Letters map to columns from 1 ('A' is 65, so 'A' gives 1 and 'Z' gives 26), and
				// the rest of the code is the row, e.g. "B12" gives column 2 and row "12".
				iClm = column - 64;
				row = sColumnRow.substring(1);
			} else {
				// A single-column warehouse takes no letter, so the column is 0 and the whole code
				// is the row.
				iClm = 0;
				row = sColumnRow;
			}

			if (this._wareHouseChecked.getRowNum() > 1) {
				// 表示为多行货架，获取行
				try {
					// An empty or non-numeric row, such as "B" or "BX", is rejected.
					iRow = Integer.parseInt(row);
				} catch (NumberFormatException e) {
					toast(R.string.ga_t_shelve_error);
					return true;
				}
			} else {
				// In a single-row warehouse nothing may remain for the row, and the row index is
				// 0.
				if (row.length() > 0) {
					toast(R.string.ga_t_shelve_error);
					return true;
				}
				iRow = 0;
			}

			// Null when the warehouse has no shelf at that column and row.
			shelvesDO = this._wareHouseChecked.getShelves(iClm, iRow);
			if (shelvesDO == null) {
				toast(R.string.ga_t_shelve_error);
				return true;
			}
			
			// A trailing "-" gives no detail, so "B12-" is treated like "B12".
			if(indexFirstSplit >= 0 && indexFirstSplit < shelves.length() - 1){
				shDetail = shelves.substring(indexFirstSplit + 1);
			}
		}

		ShelvesGoodsDO shelvesGoodsOrig = goodsOrig.getShelves();
		// Shelf fields go into the request only when no shelf was saved, the shelf id differs, or
		// the detail differs; "shgid" names the saved record being replaced.
		if (shelvesGoodsOrig == null || shelvesGoodsOrig.getShelves().getId() != shelvesDO.getId() || MyUtils.unequal(shelvesGoodsOrig.getDetail(), shDetail)) {
			rqMap.put("shid", shelvesDO.getId());
			rqMap.put("shelveDetail", shDetail);
			if (shelvesGoodsOrig != null)
				rqMap.put("shgid", shelvesGoodsOrig.getId());

            _shelvesGoods.setShevles(shelvesDO);
            _shelvesGoods.setDetail(shDetail);
			this._isShelvesChanged = true;
		}

		return false;
	}

	@Override
	void rqSuc(T goods, JSONObject jo) {
		if (this._isShelvesChanged) {
			// A new record takes its id from "shgid" in the response, staying 0 if that key is
			// absent.
			if(_shelvesGoods.getId() == 0L)
				_shelvesGoods.setId(BbgJSONUtil.getLong(jo, "shgid", 0L));
			goods.setShelves(_shelvesGoods);
		}
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {

	}

	@Override
	void reset() {
	}

	public static interface IShelves extends IGoods {
		ShelvesGoodsDO getShelves();
		void setShelves(ShelvesGoodsDO shelves);
		
        /**
         * <p>最小单位</p>
         */
        String getUnitMin();
        /**
         * <p>商品名称</p>
         */
        String getName();

	}
}
