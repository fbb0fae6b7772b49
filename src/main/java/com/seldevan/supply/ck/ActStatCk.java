/*
 * Shows supply statistics for a chosen day range. Once the customer groups load, their customers
 * are flattened into one list. Each query either reuses a result the day picker already holds or
 * fetches stat rows from the server, sums them, stores them with the picker and shows them.
 * Tapping a row opens the per-customer screen: the customer's id goes in the intent and its stat
 * object goes through a static setter.
 */
package com.seldevan.supply.ck;

import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.bean.BeanStatRs;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActStatCk extends BaseAct{

	@InjectView(id = R.id.sas_wtb) private WdTopBar wtb;
	@InjectView(id = R.id.sas_wdq) private WdQueryDay wdq;
	@InjectView(id = R.id.sas_lv) private ListView lv;
	@InjectView(id = R.id.sas_tv_num) private TextView tvNum;
	@InjectView(id = R.id.sas_tv_total) private TextView tvTotal;
	
	/**
	 * Created only inside the customer-load callback; showRs calls changeMapRs on it.
	 */
	private AdapterStatSupply<CustomerDO> _adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stat_act_supplier);
		
		wdq.setOnQueryListener(new WdQueryDay.OnQueryListener() {
			@Override
			public void query(int dayBegin, int dayEnd) {
				rqStat(dayBegin, dayEnd);
			}
		});
		
		final LogicCk logic = LogicCk.getIns();
		// initCustomers reports completion through the callback, and only then does
		// logic.getCustomers() hold the groups read below.
		logic.initCustomers(new CallbackBbg() {
			@Override
			public void suc(Object jo) {
				final List<CustomerDO> customers = new ArrayList<CustomerDO>();
				final List<CustomerFatherDO> fathers = logic.getCustomers();
				int len = fathers.size();
				// Groups are appended in order, each group's customers in their own order, so a
				// list position indexes this combined list. For example, groups of 2 and 3
				// customers give positions 0 to 4, and position 3 is the second customer of the
				// second group.
				for(int i = 0; i < len; i++){
					customers.addAll(fathers.get(i).getCustomers());
				}
				
				_adapter = new AdapterStatSupply<CustomerDO>(ActStatCk.this, customers);
				lv.setAdapter(_adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(ActStatCk.this, ActStatSupplyCustomer.class);
						intent.putExtra(ActStatSupplyCustomer.INTENT_ID, customers.get(position).getId());
						// The stat object is set before startActivity so it is in place when the
						// new screen starts.
						ActStatSupplyCustomer.setCustomer(customers.get(position).getStatCustomer());
						startActivity(intent);
					}
				});
			}
		});
	}
	
	private void rqStat(final int dayBegin, final int dayEnd){
		// getQueryRs is consulted first; a null result falls through to a network request for the
		// range.
		Rs rs = (Rs) wdq.getQueryRs(dayBegin, dayEnd);
		if(rs != null){
			showRs(rs);
		}else{
			NetBbg.getBbgUi(new NetBbg.GetBbg() {
				@Override
				public void response(JSONObject jo) {
					if(NetBbg.isSuc(jo)){
						final JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
						final int len = ja.length();
						final LongSparseArray<BeanStatRs> mapSupplier = new LongSparseArray<>(len);
						int num = 0;
						int total = 0;
						
						for (int i = 0; i < len; i++) {
							try {
								final JSONArray jaItem = ja.getJSONArray(i);
								final BeanStatRs rsItem = new BeanStatRs(jaItem);
								// Each row is keyed by its fifth element. A repeated key
								// overwrites the earlier entry in the map, while num and total
								// still add both rows.
								mapSupplier.put(jaItem.getLong(4), rsItem);
								num += rsItem.getNum();
								total += rsItem.getTotal();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						final Rs rs = new Rs(num, total, mapSupplier);
						// Hands the result to the day picker, whose getQueryRs is checked first on
						// later queries.
						wdq.saveQueryRsCur(rs);
						showRs(rs);
					}
				}
				
				@Override
				public StringBuilder urlPathAndData() {
					// For example, shop id 7 with days 1 to 3 gives
					// "ck/statByB?b=7&dayBegin=1&dayEnd=3".
					return new StringBuilder("ck/statByB")
					.append("?b=").append(ShopBean.getIns().getId())
					.append("&dayBegin=").append(dayBegin)
					.append("&dayEnd=").append(dayEnd);
				}
			});
		}
	}
	
	private void showRs(Rs rs){
		tvNum.setText(Integer.toString(rs.num));
		// total is an int sum and is formatted for display by MyUtils.getMoneyNum.
		tvTotal.setText(MyUtils.getMoneyNum(rs.total));
		_adapter.changeMapRs(rs.mapSupplier);
	}
	
	/**
	 * Holds one query's summed count, summed total and the rows keyed by long id.
	 */
	private class Rs{
		int num;
		int total;
		LongSparseArray<BeanStatRs> mapSupplier;
		Rs(int num, int total, LongSparseArray<BeanStatRs> mapSupplier){
			this.num = num;
			this.total = total;
			this.mapSupplier = mapSupplier;
		}
	}
}
