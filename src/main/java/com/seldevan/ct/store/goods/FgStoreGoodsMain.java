/*
 * Fragment for a shop's goods screen. It shows top-level catalogs in a horizontal list, taking the
 * catalog list cached in LogicStoreGoods or fetching it from "store/getShop" and caching the
 * result. The add-catalog button opens a name dialog, and rqAddCata posts the new catalog and then
 * puts it at the head of the shared list or of the parent's child list. View fields are filled by
 * InjectUtil in onActivityCreated, which must happen before initView uses them.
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
import net.duohuo.dhroid.view.HorizontalListView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FgStoreGoodsMain extends Fragment{
	
	@InjectView(id=R.id.sgf_tv_store,click="onClickCallback") private TextView tvStore;
	@InjectView(id=R.id.sgf_tv_imm,click="onClickCallback") private TextView tvImm;
	@InjectView(id=R.id.sgf_tv_add,click="onClickCallback") private TextView tvAdd;
	@InjectView(id=R.id.sgf_tv_check,click="onClickCallback") private TextView tvCheck;
	@InjectView(id=R.id.sgf_et_search) private EditText etSearch;
	@InjectView(id=R.id.sgf_lv_cata1) private HorizontalListView lvCata1;
	@InjectView(id=R.id.sgf_tv_add_cata1,click="onClickCallback") private TextView tvAddCata1;
	@InjectView(id=R.id.sgf_gv_goods) private GridView gvGoods;
	@InjectView(id=R.id.sgf_lv_cata2) private ListView lvCata2;
	@InjectView(id=R.id.sgf_tv_add_cata2,click="onClickCallback") private TextView tvAddCata2;
	private AdaC1 _adaC1;
	private List<BeanStoreCataShop> _catas;
	
	/**
	 * Request type codes sent as rqT. Only RQ_T_STORE is sent in this code.
	 */
	private final byte RQ_T_IMM=0,RQ_T_STORE=1;
	/**
	 * Singleton holding the catalog list across fragment instances, so a recreated fragment skips
	 * the fetch.
	 */
	private LogicStoreGoods _logic=LogicStoreGoods.getIns();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.store_goods_fg, null);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Injection must come first: initView and showGoods use the injected list view.
		InjectUtil.inject(this);
		initView();
	}
	
	/**
	 * A null cache means nothing has been loaded yet. An empty cached list still counts as loaded
	 * and is shown without a fetch.
	 */
	private void initView(){
		if(_logic.getCatas()==null)
			rqGet(RQ_T_STORE);
		else
			showGoods();
	}
	/**
	 * The adapter gets the same list object the cache holds, so items added to _catas change the
	 * cache too.
	 */
	private void showGoods(){
		_catas=_logic.getCatas();
		_adaC1=new AdaC1(this,_catas);
		lvCata1.setAdapter(_adaC1);
	}
	private void rqGet(final byte rqT){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					// A missing "data" array yields an empty list, which is cached and shown like
					// any other result.
					JSONArray jaCata=BbgJSONUtil.getJSONArray(jo, "data");
					List<BeanStoreCataShop> catas;
					if(jaCata!=null){
						int len=jaCata.length();
						catas=new ArrayList<BeanStoreCataShop>(len);
						for(int i=0;i<len;i++)
							catas.add(new BeanStoreCataShop(BbgJSONUtil.getJSONObjectAt(jaCata, i)));
					}else{
						catas=new ArrayList<BeanStoreCataShop>();
					}
					_logic.setCatas(catas);
					showGoods();
				}
			}
			
			@Override
			public StringBuilder urlPathAndData() {
				// For shop id 12 and RQ_T_STORE this gives "store/getShop?id=12&rqT=1".
				StringBuilder url=new StringBuilder("");
				url.append("store/getShop")
				.append("?id=")
				.append(ShopBean.getIns().getId())
				.append("&rqT=")
				.append(rqT);
				return url;
			}
		});
	}
	
	/**
	 * Named by the click attribute of the injected views, but only the first-level add button has
	 * an action here; the other ids fall through.
	 */
	public void onClickCallback(View v){
		switch(v.getId()){
			case R.id.sgf_tv_add_cata1:
				clickAddCata1();
				break;
		}
	}
	private void clickAddCata1(){
		showDialogCata(null,null);
	}
	/**
	 * A null cataFather hides the parent row and adds a top-level catalog. A null cataCur means
	 * adding, and otherwise the field is prefilled for editing.
	 */
	private void showDialogCata(final BeanStoreCataShop cataFather,BeanStoreCataShop cataCur){
		View v=LayoutInflater.from(getContext()).inflate(R.layout.cata_dg, null);
		if(cataFather==null)
			v.findViewById(R.id.cd_v_father).setVisibility(View.GONE);
		else
			((TextView)v.findViewById(R.id.cd_tv_father)).setText(cataFather.getName());
		final EditText etCata=(EditText)v.findViewById(R.id.cd_et_cata);
		int titleId;
		if(cataCur==null)
			titleId=R.string.mt2_add_cata;
		else{
			titleId=R.string.main_tab02_modify_classify;
			etCata.setText(cataCur.getName());
		}
		final AlertDialog dg=new AlertDialog.Builder(getContext())
		.setTitle(titleId)
		.setView(v)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, null)
		.create();
		// getButton only returns the button after show, so the listener is replaced afterwards.
		// This keeps the dialog open when input is rejected.
		dg.show();
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Trimming means a name of only spaces, such as "  ", is rejected like an empty
				// one.
				String cata=etCata.getText().toString().trim();
				if(cata.length()<1){
					MyUtils.showToastNull(getContext(), R.string.cata);
					return;
				}
				rqAddCata(cataFather, cata);
				dg.dismiss();
			}
		});
	}
	private void rqAddCata(final BeanStoreCataShop cataFather,final String name){
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			
			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)){
					// The local entry takes the server's "id", 0 when absent, with the name as
					// typed.
					BeanStoreCataShop cata=new BeanStoreCataShop(BbgJSONUtil.getLong(jo, "id", 0),name);
					if(cataFather==null){
						// With no list loaded yet, the whole list is fetched again.
						if(_catas==null){
							rqGet(RQ_T_STORE);
							return;
						}
						// Inserting at 0 puts the new catalog first in the shared cached list.
						_catas.add(0,cata);
						_adaC1.notifyDataSetChanged();
					}else{
						// A child catalog goes to the head of the parent's list; no adapter is
						// notified here.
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
				Map<String,Object>map=new HashMap<String, Object>();
				// Sent as RQ_T_STORE, the same type the list is loaded with.
				map.put("rqT", RQ_T_STORE);
				map.put("name", name);
				map.put("sid",ShopBean.getIns().getId());
				// "fk" is sent only for a child catalog, so its absence marks a top-level one.
				if(cataFather!=null)
					map.put("fk", cataFather.getId());
				return map;
			}
		});
	}
}
