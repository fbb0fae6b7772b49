/*
 * Shows the current shop's stock-in records in a list. It lets the user add a record and fetch
 * older ones month by month. The activity reads its list and month cursor from the LogicPutin
 * singleton, so LogicPutin.initIns must run before this class is created. The list footer requests
 * the month LogicPutin holds, and each response merges records in id-descending order and moves
 * the month back. Adding goes through a confirm dialog, a post and LogicPutin.add, while a row tap
 * stores the position before opening the goods screen chosen by the intent extra.
 */
package com.seldevan.mer.goods.putin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.self.ActGoods;
import com.seldevan.water.goods.ActGoodsWater;
import com.seldevan.water.goods.ActShopGoodsWater;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 进货记录
 */
public final class ActGoodsPutIn extends BaseAct{
	/**
	 * Intent extra key read by gotoGoodsDetail; its value is one of the TARGET_ constants below.
	 */
	public static final String INTENT_NAME_TARGET = "A";
	/**
	 * Choose which goods activity a row opens; any value not listed opens the same screen as
	 * TARGET_GOODS.
	 */
	public static final int TARGET_GOODS = 0,TARGET_WATER = 1,TARGET_WATER_SHOP = 2,TARGET_WHOLESALE = 3;
	
	@InjectView(id=R.id.gap_wtb)
	private WdTopBar wtb;
	@InjectView(id=R.id.gap_lv)
	private ListView lvPutIn;
	private TextView tvAddMore;
	private AdapterPutIn _adaPutIn;
	/**
	 * Same list object that LogicPutin returned and the adapter shows, so additions made here or
	 * through LogicPutin.add appear after notifyDataSetChanged.
	 */
	private List<BeanPutin> _listPutIn;
	/**
	 * Read when the activity is constructed, so it is null unless LogicPutin.initIns ran earlier.
	 */
	private LogicPutin _logic = LogicPutin.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_putin);
		initView();
		initData();
	}

	private void initView(){
		wtb.setTextRight(R.string.goods_add_putin, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPutIn();
			}
		});
	}
	
	private void initData(){
		_listPutIn = LogicPutin.getIns().getPutinList();
		_adaPutIn = new AdapterPutIn(this, _listPutIn);
		lvPutIn.setAdapter(_adaPutIn);
		tvAddMore = new TextView(this);
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER_HORIZONTAL;
		tvAddMore.setGravity(Gravity.CENTER_HORIZONTAL);
		tvAddMore.setPadding(0, 20, 0, 20);
		tvAddMore.setTextColor(getResources().getColor(R.color.text_def));
		tvAddMore.setLayoutParams(params);
		tvAddMore.setText(R.string.goods_add_putin);
		tvAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rqGetPutInList();
			}
		});
		// The footer is added after setAdapter; it names the month to load next and fetches that
		// month when tapped.
		lvPutIn.addFooterView(tvAddMore);
		// With nothing cached and a month still to load, fetch right away; otherwise only label
		// the footer, which reads no more when the month is 0 or below.
		if (_listPutIn.isEmpty() && _logic.getMonth()>0){
			rqGetPutInList();
		}else{
			showMonth();
		}
	}
	
	private void showMonth(){
		short month = _logic.getMonth();
		if (month > 0){
			// The resource string holds a ? that is replaced by the month text.
			tvAddMore.setText(getString(R.string.goods_putin_get_of_month).replace("?", MyUtils.getMonthText(month)));
		}else{
			tvAddMore.setText(com.seldevan.common.R.string.load_no_more);
		}
	}
	
	/**
	 * Package access so AdapterPutIn can call it after storing the tapped position in LogicPutin;
	 * the chosen activity is started with request code 0.
	 */
	void gotoGoodsDetail(){
		Class target;
		switch(getIntent().getIntExtra(INTENT_NAME_TARGET, 0)){
		case TARGET_GOODS: target = ActGoods.class;break;
		case TARGET_WATER: target = ActGoodsWater.class;break;
		case TARGET_WATER_SHOP: target = ActShopGoodsWater.class;break;
		case TARGET_WHOLESALE: target = com.seldevan.wholesale.goods.ActGoods.class;break;
		default : target = ActGoods.class;
		}
		startActivityForResult(new Intent(this, target), 0);
	}
	
	private void rqGetPutInList(){
		// A month below 1 means nothing older is left, so only a toast appears and no request is
		// sent.
		if (_logic.getMonth()<1){
			toast(com.seldevan.common.R.string.load_no_more);
			return ;
		}
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)){
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					JSONArray ja = BbgJSONUtil.getJSONArray(jsonObject,"data");
					List<BeanPutin> list = _listPutIn;
					// Walks the array from its end, but addToList places each record by id, so the
					// final order does not depend on the array's order.
					for (int i=ja.length()-1; i>=0; --i){
						addToList(list, new BeanPutin(BbgJSONUtil.getJSONObjectAt(ja,i)));
					}
					_adaPutIn.notifyDataSetChanged();
					// The response month goes through setMonth, which stores the month before it;
					// a missing month gives 0, setMonth(0) stores -89, and the next tap toasts
					// instead of requesting.
					_logic.setMonth((short) BbgJSONUtil.getInt(jsonObject,"month",0));
					showMonth();
				}
			}
			
			// Walks from the tail and inserts right after the nearest record whose id is larger. An
			// id larger than every record goes to the head, and [10,8,5] plus 3 gives [10,8,5,3].
			private void addToList(List<BeanPutin> list, BeanPutin putin){
				for (int i=list.size()-1; i>=0; --i){
					if (list.get(i).getId()>putin.getId()){
						list.add(i+1, putin);
						return ;
					}
				}
				list.add(0, putin);
			}
			
			@Override
			public StringBuilder urlPathAndData() {
				// Query string carries the shop id, the month to load and the shop type.
				ShopBean shop = ShopBean.getIns();
				return new StringBuilder("putin/getList").append("?fk=")
						.append(shop.getId()).append("&month=")
						.append(_logic.getMonth()).append("&rt=")
						.append(shop.getType());
			}
		});
	}
	
	/**
	 * The confirm button is the only path to rqAddPutIn; cancel just closes the dialog.
	 */
	private void showAddPutIn(){
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_putin_dm_add)
		.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqAddPutIn();
			}
		}).create().show();
	}
	
	private void rqAddPutIn(){
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)){
					// The server returns the new record's id in data; the record gets the current
					// time and the shop's wid, and LogicPutin.add stores it and puts it at the
					// list head.
					_logic.add(new BeanPutin(BbgJSONUtil.getLong(jo, "data", 0L)));
					_adaPutIn.notifyDataSetChanged();
				}
			}
			
			@Override
			public String urlPath() {
				return "putin/add";
			}
			
			@Override
			public Map<String, Object> request() {
				// Posts the shop id, wid and type; the reply supplies the id.
				ShopBean shop = ShopBean.getIns();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", shop.getId());
				map.put("wid", shop.getWid());
				map.put("rt", shop.getType());
				return map;
			}
		});
	}
}
