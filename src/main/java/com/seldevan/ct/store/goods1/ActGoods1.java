/*
 * Simpler goods form that edits a goods item's name, selling unit, category and supplier and saves
 * it to the server. The item comes in through the static setGoodsSet. An id above zero means
 * editing, otherwise adding. Category and supplier choices come from the LogicGoods and
 * LogicPurchase singletons and fill spinners whose positions index back into those lists when the
 * request is built. Saving checks for a duplicate name across all categories, then posts
 * store/addGoods or store/setGoods. On success it updates the local item, notifies LogicGoods and
 * closes the activity.
 */
package com.seldevan.ct.store.goods1;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.ct.store.supplier.BeanSeller;
import com.seldevan.ct.store.supplier.LogicPurchase;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActGoods1 extends BaseAct{

	@InjectView(click = "onClickCallback",id = R.id.ga_bt_save)
	private Button btSave;
	@InjectView(click = "onClickCallback",id = R.id.ga_bt_add_similar)
	private Button btAddSimilar;
	@InjectView(id = R.id.sga_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.sga_sv)
	private ScrollView sv;
	@InjectView(id = R.id.sga)
	private View vWhole;
	@InjectView(id = R.id.sga_wi_name)
	private WgInput wiName;
	@InjectView(id = R.id.sga_wi_unit)
	private WgInput wiUnit;
	@InjectView(id = R.id.sga_sp_cata)
	private Spinner spCata;
	@InjectView(id = R.id.sga_sp_supplier)
	private Spinner spSupplier;
	
	private LogicGoods _logic = LogicGoods.getIns();
	
	private List<BeanSeller> _listSupplier;
	private List<BeanCata> _listCata1;
	private static BeanGoods _goodsSet ;
	
	public static void setGoodsSet(BeanGoods g){
		_goodsSet = g;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.store_goods_act);
		
		initData();
	}
	
	/**
	 * Selects the category whose id matches the item's cid; if none matches, the spinner stays on
	 * its first entry.
	 */
	private void initData() {
		List<BeanCata> listCata1 = LogicGoods.getIns().getCatas();
		_listCata1 = listCata1;
		spCata.setAdapter(new ArrayAdapter<BeanCata>(this, android.R.layout.simple_spinner_dropdown_item,_listCata1));
		
		long cid = _goodsSet.getCid();
		int j = 0;
		for(int len = listCata1.size(); j < len; j ++){
			if(listCata1.get(j).getId() == cid){
				spCata.setSelection(j);
				break;
			}
		}
		
		_listSupplier = LogicPurchase.getIns().getSellers();
		spSupplier.setAdapter(new ArrayAdapter<BeanSeller>(this, android.R.layout.simple_spinner_dropdown_item,_listSupplier));
		
		// Only existing items have fields to show; a new item leaves the inputs empty.
		if(_goodsSet.getId()>0){
			showGoods();
		}
	}
	
	private void showGoods(){
		BeanGoods goods = _goodsSet;
		wiName.setText(goods.getName());
		wiUnit.setText(goods.getUnit());
		
		List<BeanSeller> listSupplier = _listSupplier;
		List<BeanGoods.SupplierGoods> supplierGoodses = goods.getSuppliers();
		// Only the first supplier link is shown. For example, with supplier ids [7, 9] and seller
		// ids [3, 7], position 1 is selected. No match leaves the first seller selected.
		if(supplierGoodses.size() > 0){
			long supplierId = goods.getSuppliers().get(0).getSupplier().getId();
			for(int i=0,len = listSupplier.size(); i<len ; i++){
				if(supplierId == listSupplier.get(i).getId()){
					spSupplier.setSelection(i);
					return;
				}
			}
		}
	}
	
	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.ga_bt_save:
			clickSave();
			break;

		default:
			break;
		}
	}

	private void clickSave() {
		String name = wiName.getText();
		// A null name shows a toast and stops the save.
		if(name==null){
			MyUtils.showToastNull(this, R.string.goods_detail_name);
		}else {
			BeanGoods exsit = isExist(name);
			// A matching name blocks saving unless it belongs to this same item, so an item can
			// keep its own name.
			if(exsit!=null&&exsit.getId()!=_goodsSet.getId()){
				toast(R.string.ag_t_name_exist);
			}else {
				String unit = wiUnit.getText();
				if(unit==null){
					MyUtils.showToastNull(this, R.string.goods_unit);
				}else if(_goodsSet.getId()<=0){
					rqAdd(name, unit);
				}else {
					rqSet(name, unit);
				}
			}
		}
	}
	
	/**
	 * Searches each category's normal list and then its offline list, and returns the first goods
	 * whose name equals the given one exactly (case-sensitive, untrimmed). It also refreshes
	 * _listCata1, which rqAdd and getRqMap index by spinner position.
	 */
	private BeanGoods isExist(String name){
		List<BeanCata> listCata1 = LogicGoods.getIns().getCatas();
		_listCata1 = listCata1;
		
		BeanGoods exsit;
		for(int i=0,len=listCata1.size();i<len;i++){
			exsit = isExist(listCata1.get(i).getListNormal(), name);
			if(exsit!=null){
				return exsit;
			}
			exsit = isExist(listCata1.get(i).getListOffline(), name);
			if(exsit!=null){
				return exsit;
			}
		}
		
		return null;
	}

	private BeanGoods isExist(List<BeanGoods> goodses,String name){
		for(int i=0,len=goodses.size();i<len;i++){
			if(goodses.get(i).getName().equals(name)){
				return goodses.get(i);
			}
		}
		
		return null;
	}
	
	private void rqAdd(final String name,final String unit){

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					// Name and unit are copied to the local item only after the server accepts
					// them, so a failed request leaves it unchanged.
					_goodsSet.setName(name);
					_goodsSet.setUnit(unit);
					// The item goes to the top of whichever category the spinner shows when the
					// response arrives.
					_listCata1.get(spCata.getSelectedItemPosition()).addGoodsTop(_goodsSet);
					_logic.notifyAddGoods(_goodsSet);
					finish();
				}
			}
			
			@Override
			public String urlPath() {
				return "store/addGoods";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = getRqMap(name, unit);
				// A new item carries the shop id as fk and the status it was passed in with.
				map.put("fk", ShopBean.getIns().getId());
				map.put("status", _goodsSet.getStatus());
				return map;
			}
		});
	}
	
	private void rqSet(final String name,final String unit){

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					_goodsSet.setName(name);
					_goodsSet.setUnit(unit);
					_logic.notifySetGoods(_goodsSet);
					finish();
				}
			}
			
			@Override
			public String urlPath() {
				return "store/setGoods";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = getRqMap(name, unit);
				// Updates are keyed by the item's own id instead of the shop id.
				map.put("id", _goodsSet.getId());
				return map;
			}
		});
	}
	
	/**
	 * Builds the fields shared by add and set: name, selling unit, the selected category's id and
	 * a one-element list holding the selected seller's id. Both spinners need a selected entry,
	 * because their positions index the lists directly.
	 */
	private Map<String, Object> getRqMap(String name, String unit) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("unitSell", unit);
		map.put("cid", _listCata1.get(spCata.getSelectedItemPosition()).getId());

		List<Long> suppliers = new ArrayList<Long>();
		suppliers.add(_listSupplier.get(spSupplier.getSelectedItemPosition()).getId());
		map.put("suppliers", suppliers);

		return map;
	}
}
