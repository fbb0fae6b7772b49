/*
 * Shows the shop's coupon list, fetched from the server once and then cached in the shared
 * LogicCoupons singleton so later opens reuse it. On create, initView either requests the list or
 * binds the cached one. The response parses each "data" entry into a BeanCoupons, stores the list
 * in the singleton, then binds the adapter. Tapping a row or the add button opens ActCouponsDetail
 * for a result, and a RESULT_OK return redraws the list.
 */
package com.seldevan.mer.promo.coupons;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠券
 *
 */
public final class ActCoupons extends BaseAct {
	@InjectView(id=R.id.ca_lv)
	private ListView lvCoupons;
	@InjectView(id=R.id.ca_bt_add,click="onClickCallback")
	private Button btAdd;
	private LogicCoupons _logic= LogicCoupons.getIns();
	private List<BeanCoupons> _listCoupons;
	private AdapterCoupons _adapterCoupons;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupons_act);
		initView();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the adapter exists only once the list has been loaded
		if(resultCode==RESULT_OK && _adapterCoupons!=null)
			_adapterCoupons.notifyDataSetChanged();
	}
	private void initView(){
		// A null list means nothing has been fetched yet; an empty list counts as loaded and is
		// shown without a new request.
		if(_logic.getListCoupons()==null)
			rqGetCoupons();
		else showCoupons();
	}
	private void showCoupons(){
		_listCoupons=_logic.getListCoupons();
		_adapterCoupons=new AdapterCoupons(this, _listCoupons);
		lvCoupons.setAdapter(_adapterCoupons);
		lvCoupons.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent inCouponsDetail=new Intent(ActCoupons.this,ActCouponsDetail.class);
				// Only the row position is sent; the add button starts the same screen with no
				// extra.
				inCouponsDetail.putExtra(ActCouponsDetail.INTENT_NAME, position);
				startActivityForResult(inCouponsDetail, 0);
			}
		});
		lvCoupons.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialogCoupons(position);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}
	private void rqGetCoupons(){
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jotGet) {
				final JSONArray jaCoupons=BbgJSONUtil.getJSONArray(jotGet, "data");
				// A response with no "data" array leaves the cache null, so the list stays unbound
				// and the next open requests again.
				if(jaCoupons==null)return;
				final int le=jaCoupons.length();
				final List<BeanCoupons> listCoupons=new ArrayList<BeanCoupons>(le);
				for(int i=0;i<le;++i){
					listCoupons.add(new BeanCoupons(BbgJSONUtil.getJSONObjectAt(jaCoupons, i)));
				}
				_logic.setListCoupons(listCoupons);
				showCoupons();
			}
			@Override
			public StringBuilder urlPathAndData() {
				// For example, shop id 7 gives "mer/getCouponsList?fk=7".
				return new StringBuilder("mer/getCouponsList").
						append("?fk=").append(ShopBean.getIns().getId());
			}
		});
	}
	public void onClickCallback(View v){
		startActivityForResult(new Intent(this, ActCouponsDetail.class), 0);
	}
	private void showDialogCoupons(int posi){}
}
