/*
 * Edits which customers belong to one route. The left list shows every customer group, and the
 * right list shows the chosen group's customers. Their check states live in a boolean matrix with
 * one row per group, seeded from the route's current customers. Save compares the checked set with
 * the route's list to get ids to add and remove, posts them, and on success replaces the route's
 * customer list and finishes with RESULT_OK.
 */
package com.seldevan.supply.ck;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterCata;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * description:   绑定指定路线的客户端用户
 */
public final class CustomActBind extends BaseAct{

	@InjectView(id = R.id.cca_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.cca_lv_search) private ListView lvSearch;
	@InjectView(id = R.id.cca_et_search) private EditText etSearch;
	@InjectView(id = R.id.cca_v_customer) private View vCustomer;
	@InjectView(id = R.id.cca_lv_cata) private ListView lvCata;
	@InjectView(id = R.id.cca_lv_customer) private ListView lvCustomer;
	
	private List<CustomerFatherDO> _fathers;	//二级层级结构
	private LineDO _lineDO;						//客户端用户所在的路线
	private boolean[][] _arrChecked;			//客户端用户的选择状态
	private AdapterCata<CustomerFatherDO> _adapterFather;
	private CustomerAdapter _adapterCustomer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ck_custom_act_bind);
		
		_fathers = LogicCk.getIns().getCustomers();
		// With no groups loaded the screen stays without title, save button or adapters.
		if(_fathers.isEmpty()){return;}
		
		// The route is picked by index from intent extra "A", which defaults to 0.
		_lineDO = LogicCk.getIns().getLines().get(getIntent().getIntExtra("A", 0));
		wtb.setText(_lineDO.getName());
		wtb.setTextRight(com.seldevan.common.R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSave();
			}
		});
		
		// Needs _lineDO already set, and must run before the adapters below are given rows of
		// _arrChecked.
		initArrChecked();
			
		// Row i of the matrix goes with group i's customers; getCustomersChecked later reads these
		// same row arrays.
		_adapterCustomer = new CustomerAdapter(this, _fathers.get(0).getCustomers(), 
				_arrChecked[0]);
		_adapterFather = new AdapterCata<CustomerFatherDO>(this, _fathers, 
				new AdapterCata.OnCataSelectedListener<CustomerFatherDO>() {
			@Override
			public void onItemSelected(CustomerFatherDO t, int posi) {
				_adapterCustomer.replaceCustomers(t.getCustomers(), _arrChecked[posi]);
			}
		});
		lvCata.setAdapter(_adapterFather);
		lvCustomer.setAdapter(_adapterCustomer);
	}
	
	private void initArrChecked(){
		final List<CustomerFatherDO> fathers = _fathers;
		final List<CustomerDO> customersLine = _lineDO.getCustomers();
		final int leni = fathers.size();
		// Cell [i][j] matches customer j of group i. For example, groups of 3 and 1 customers give
		// rows of length 3 and 1.
		final boolean[][] arrChecked = new boolean[leni][];
		_arrChecked = arrChecked;
		for (int i = 0; i < leni; i++) {
			final List<CustomerDO> customers = fathers.get(i).getCustomers();
			final int lenj = customers.size();
			arrChecked[i] = new boolean[lenj];
			for (int j = 0; j < lenj; j++) {
				// A cell starts checked when a customer with the same id is already on the route.
				arrChecked[i][j] = isExist(customersLine, customers.get(j).getId());
			}
		}
	}
	
	/**
	 * description:   保存
	 */
	private void clickSave(){
		final List<CustomerDO> customersChecked = getCustomersChecked();
		
		final List<CustomerDO> customersLine = _lineDO.getCustomers();
		final int lenInLine = customersLine.size();
		
		final List<CustomerDO> customersSame = new ArrayList<CustomerDO>(lenInLine);
		final List<CustomerDO> customersDel = new ArrayList<CustomerDO>(lenInLine);
		
		CustomerDO tmpCustomer;
		// Route customers still checked are kept and removed from customersChecked; unchecked ones
		// go to customersDel. For example, route {1,2} with checked {2,3} gives same {2}, del {1},
		// and leaves {3} as the ids to add.
		for (int i = 0; i < lenInLine; i++) {	//同步路线中客户端用户和界面结果相同的客户端数据
			tmpCustomer = customersLine.get(i);
			if(removeExist(customersChecked, tmpCustomer.getId())){
				customersSame.add(tmpCustomer);
			}else{
				customersDel.add(tmpCustomer);
			}
		}
		//剩下的都是本次新增的客户端用户
		final int lenChecked = customersChecked.size();
		final long[] idsAdd = new long[lenChecked];
		for (int i = 0; i < lenChecked; i++) {
			idsAdd[i] = customersChecked.get(i).getId();
		}
		//剩下的都是要删除的客户的用户
		final int lenDel = customersDel.size();
		final long[] idsDel = new long[lenDel];
		for (int i = 0; i < lenDel; i++) {
			idsDel[i] = customersDel.get(i).getId();
		}
		//同步服务器和界面客户端数据
		final Map<String, Object> rqMap = new HashMap<String, Object>();
		rqMap.put("fk", _lineDO.getId());
		rqMap.put("b", ShopBean.getIns().getId());
		rqMap.put("idsAdd", idsAdd);
		rqMap.put("idsDel", idsDel);
		// Kept customers followed by the added ones make the route's new list, {2,3} in the
		// example above.
		customersSame.addAll(customersChecked);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				// On failure nothing is changed and the screen stays open.
				if(NetBbg.isSuc(jo)){
					//修改为界面客户列表
					_lineDO.setCustomers(customersSame);
					setResult(RESULT_OK);
					finish();
				}
			}
			
			@Override
			public Map<String, Object> request() {
				return rqMap;
			}
			
			@Override
			public String urlPath() {
				return "ck/addShop";
			}
		});
	}
	
	/**
	 * description:   提取本次选择的客户端用户
	 */
	private List<CustomerDO> getCustomersChecked(){
		// The result lists customers group by group, in list order within each group.
		final boolean[][] arrChecked = _arrChecked;
		final List<CustomerFatherDO> fathers = _fathers;
		final List<CustomerDO> customersNew = new ArrayList<CustomerDO>();
		List<CustomerDO> customersTmp;
		final int leni = arrChecked.length;
		for (int i = 0; i < leni; i++) {
			final boolean[] children = arrChecked[i];
			final int lenj = children.length;
			for (int j = 0; j < lenj; j++) {
				if(children[j]){
					customersTmp = fathers.get(i).getCustomers();
					customersNew.add(customersTmp.get(j));
				}
			}
		}
		return customersNew;
	}
	
	/**
	 * description:   判断customerId的用户是否在指定的用户列表中，如果在，则从中移除
	 * @return  true 在指定的用户列表中
	 */
	private boolean removeExist(List<CustomerDO> customersChecked, long customerId){
		// Only the first matching entry is removed; clickSave depends on this call changing the
		// list it is given.
		final int len = customersChecked.size();
		for (int i = 0; i < len; i++) {
			if(customersChecked.get(i).getId() == customerId){
				customersChecked.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * description:   判断指定的用户id是否在指定的用户列表中
	 */
	private boolean isExist(List<CustomerDO> customersChecked, long customerId){
		// Linear scan by id; an empty list gives false.
		final int len = customersChecked.size();
		for (int i = 0; i < len; i++) {
			if(customersChecked.get(i).getId() == customerId){
				return true;
			}
		}
		return false;
	}
}
