/*
 * Shows a shop's goods categories in a list and lets the user add a category through a dialog. The
 * fragment reads the category list cached in the LogicStoreGoods singleton. When none is cached,
 * it requests store/getShop, parses the "data" array into BeanStoreCataShop items, stores them
 * back in the singleton and then builds the list adapter. Adding a category posts store/addCata.
 * Only after the server succeeds does it insert the new entry at the head of either the top-level
 * list or the parent's child list.
 */
package com.seldevan.ct.store.goods;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FgStoreGoodsNew extends Fragment{

	/**
	 * Request-type codes sent as the rqT parameter; rqGet and rqAddCata are both called with
	 * RQ_T_STORE.
	 */
	private final byte RQ_T_IMM = 0;
	private final byte RQ_T_STORE = 1;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_check)
	private TextView tvCheck;
	@InjectView(id = R.id.sgf_et_search)
	private EditText etSearch;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_store)
	private TextView tvStore;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_imm)
	private TextView tvImm;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_add)
	private TextView tvAdd;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_add_cata1)
	private TextView tvAddCata1;
	@InjectView(id = R.id.sgf_lv_cata1)
	private ListView lvCata1;
	@InjectView(id = R.id.sgf_gv_goods)
	private GridView gvGoods;
	@InjectView(click = "onClickCallback",id = R.id.sgf_tv_add_cata2)
	private TextView tvAddCata2;
	
	/**
	 * Shared singleton whose category list outlives this fragment, so reopening the fragment
	 * reuses the cached list instead of requesting it again.
	 */
	private LogicStoreGoods _logic = LogicStoreGoods.getIns();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_goods_fg_new, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, after onCreateView has produced the view, so the @InjectView fields and click
		// bindings are set before initView reads them.
		InjectUtil.inject(this);
		
		initView();
	}
	
	private void initView(){
		// A null list means nothing has been loaded since the last login, because the login
		// watcher clears it. An empty list counts as loaded and is shown without a new request.
		if(_logic.getCatas()==null){
			rqGet(RQ_T_STORE);
		}else {
			showGoods();
		}
	}
	
	/**
	 * Same list object the singleton holds, so insertions made here are visible through the
	 * singleton too.
	 */
	private List<BeanStoreCataShop> _catas;
	
	private AdaC _cataAdapter ;
	
	private void showGoods(){
		_catas = _logic.getCatas();
		
		_cataAdapter = new AdaC(this, _catas,lvCata1,true);
		lvCata1.setAdapter(_cataAdapter);
	}
	
	private void rqGet(final byte rqT){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			
			@Override
			public void response(JSONObject jo) {
				// On failure nothing is stored or shown, and the list stays as it was.
				if(NetBbg.isSuc(jo)){
					JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "data");
					List<BeanStoreCataShop> catas;
					// A missing data array becomes an empty list, so the cached value turns
					// non-null and later opens skip the request.
					if(jaCata!=null){
						int len = jaCata.length();
						catas = new ArrayList<BeanStoreCataShop>(len);
						for(int i = 0; i<len;i++){
							catas.add(new BeanStoreCataShop(BbgJSONUtil.getJSONObjectAt(jaCata, i)));
						}
					}else {
						catas = new ArrayList<BeanStoreCataShop>();
					}
					_logic.setCatas(catas);
					showGoods();
				}
			}
			
			@Override
			public StringBuilder urlPathAndData() {
				// With shop id 12 and RQ_T_STORE this builds store/getShop?id=12&rqT=1, since the
				// byte is appended as a number.
				return new StringBuilder("store/getShop")
				.append("?id=").append(ShopBean.getIns().getId())
				.append("&rqT=").append(rqT);
			}
		});
	}
	
	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.sgf_tv_add_cata1:
			clickAddCata1();
			break;

		default:
			break;
		}
	}

	private void clickAddCata1() {
		showDialogCata(null,null);
	}
	
	/**
	 * cataFather is the parent for a subcategory, or null for a top-level one. cataCur, when
	 * given, pre-fills the name and switches the title to modify. Only cataFather is passed on to
	 * the request.
	 */
	private void showDialogCata(final BeanStoreCataShop cataFather,BeanStoreCataShop cataCur){
		View v = LayoutInflater.from(getContext()).inflate(R.layout.cata_dg, null);
		if(cataFather==null){
			v.findViewById(R.id.cd_v_father).setVisibility(View.GONE);
		}else {
			((TextView)v.findViewById(R.id.cd_tv_father)).setText(cataFather.getName());
		}
		final EditText etCata = (EditText) v.findViewById(R.id.cd_et_cata);
		int titleId;
		if(cataCur==null){
			titleId = R.string.mt2_add_cata;
		}else {
			titleId = R.string.main_tab02_modify_classify;
			etCata.setText(cataCur.getName());
		}
		
		// Both buttons get null listeners here, and the positive one is replaced after show().
		// getButton returns null before show(), and a builder listener would always close the
		// dialog, even on invalid input.
		final AlertDialog dg =  new AlertDialog.Builder(getContext())
		.setTitle(titleId)
		.setView(v)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, null)
		.create();
		
		dg.show();
		
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String cata = etCata.getText().toString().trim();
				// A blank or whitespace-only name keeps the dialog open and shows a toast.
				if(cata.length()<1){
					MyUtils.showToastNull(getContext(), R.string.cata);
				}else {
					rqAddCata(cataFather, cata);
					
					// The dialog closes at once; the list changes only later, when the request
					// succeeds.
					dg.dismiss();
				}
			}
		});
	}
	
	private void rqAddCata(final BeanStoreCataShop cataFather,final String name){
		
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					// The new category takes the id from the response, or 0 if the response has
					// none.
					BeanStoreCataShop cata = new BeanStoreCataShop(BbgJSONUtil.getLong(jo, "id", 0L), name);
					if(cataFather==null){
						// With no list loaded yet, the whole list is fetched again.
						if(_catas==null){
							rqGet(RQ_T_STORE);
							return;
						}
						// Inserted at index 0 so the newest category appears first.
						_catas.add(0, cata);
						_cataAdapter.notifyDataSetChanged();
					}else {
						cataFather.getCatas().add(0, cata);
					}
				}
			}
			
			@Override
			public String urlPath() {
				return "store/addCata";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				// This sends RQ_T_STORE, the same type the list is loaded with.
				map.put("rqT", RQ_T_STORE);
				map.put("name", name);
				map.put("sid", ShopBean.getIns().getId());
				// fk links a subcategory to its parent; top-level categories send no fk.
				if(cataFather!=null){
					map.put("fk", cataFather.getId());
				}
				return map;
			}
		});
	}
}
