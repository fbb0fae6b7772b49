/*
 * Keeps the current shop's in-memory stock-in list, its local copy in DBPutin, the month still to
 * fetch and the position of the record in use. It is a lazily built singleton, so initIns must run
 * before getIns returns anything. The list is loaded from the database or merged from server JSON
 * in id-descending order, and new local records go to its head. The month is recomputed from the
 * list's last record on load and stepped back by setMonth after each page from the server.
 */
package com.seldevan.mer.goods.putin;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicPutin {
	private static LogicPutin ins;
	private List<BeanPutin> putinList = new ArrayList<BeanPutin>();
	private DBPutin dbPutin;
	/**
	 * Starts at the value MyUtils.getMonth gives and is replaced by initMonth or setMonth.
	 */
	private short month = MyUtils.getMonth();
	
	private int posiCur;
	
	private LogicPutin(Context mContext){
		dbPutin = DBPutin.getIns(mContext);
	}
	
	/**
	 * Each JSON record is merged into the list by id and saved under the current shop's idloc; a
	 * null array changes nothing.
	 */
	public void setPutinListFromGetGoodsAll(JSONArray jaPutin){
		if(null == jaPutin){
			return;
		}
		final List<BeanPutin> putinList = this.putinList;
		final long sid = ShopBean.getIns().getIdloc();
		for (int i=0,lenj=jaPutin.length(); i<lenj; ++i){
			BeanPutin putin = new BeanPutin(BbgJSONUtil.getJSONObjectAt(jaPutin,i));
			addToList(putinList, putin);
			dbPutin.add(putin,sid);
		}
		initMonth();
	}
	
	/**
	 * Inserts before the first record with a smaller id, else appends, so [10,8,5] plus 8 gives
	 * [10,8,8,5].
	 */
	private void addToList(List<BeanPutin> putinList, BeanPutin putin){
		final long id = putin.getId();
		for (int j=0,lenj=putinList.size(); j<lenj; ++j){
			if (putinList.get(j).getId()<id){
				putinList.add(j, putin);
				return ;
			}
		}
		putinList.add(putin);
	}
	
	public void initPutinList(String[] argsSid){
		// Replaces the list object; anything holding the previous list keeps that one.
		putinList = dbPutin.getList(argsSid);
		initMonth();
	}
	
	private void initMonth(){
		if (putinList.size()>0){
			// Uses the time of the last, lowest-id record; an empty list falls back to the current
			// month.
			month = MyUtils.getMonth(putinList.get(putinList.size()-1).getTime());
		}else{
			month = MyUtils.getMonth();
		}
	}
	
	public void delAll(String[] argsSid){
		putinList.clear();
		dbPutin.delAll(argsSid);
	}
	
	public List<BeanPutin> getPutinList() {
		return putinList;
	}

	void add(BeanPutin putin){
		dbPutin.add(putin, ShopBean.getIns().getIdloc());
		putinList.add(0,putin);
	}
	
	final short getMonth() {
		return month;
	}
	
	final void setMonth(short month){
		// A value whose last two digits are nonzero drops by one, else by 89: 1503 gives 1502 and
		// 1500 gives 1411.
		this.month = (short)(month % 100 > 0? month - 1 : month - 89);
	}
	
	void setPosiCur(int posiCur) {
		this.posiCur = posiCur;
	}
	
	public int getPosiPutinCur(){
		return posiCur;
	}
	
	/**
	 * Returns the record at the position last stored by an adapter row tap.
	 */
	public BeanPutin getPutInCur(){
		return putinList.get(posiCur);
	}
	
	private void rqAddPutInGoods(final BeanGoodsPutin goodsPutIn){
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)){
					// posiCur is read when the response arrives, so the goods go to whichever
					// record is current then.
					putinList.get(posiCur).getGoodses().add(goodsPutIn);
				}
			}
			
			@Override
			public String urlPath() {
				return "bgypsl/addPutinGoods";
			}
			
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("gid", goodsPutIn.getGoods().getId());
				map.put("fk", goodsPutIn.getPutIn().getId());
				map.put("price", goodsPutIn.getPriceBuy());
				map.put("stock", goodsPutIn.getStock());
				map.put("uid", AppContext.uid);
				return map;
			}
		});
	}
	
	public static LogicPutin initIns(Context mContext){
		if (null == ins) ins = new LogicPutin(mContext);
		return ins;
	}
	
	public static LogicPutin getIns(){
		return ins;
	}
}
