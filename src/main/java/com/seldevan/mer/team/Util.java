/*
 * Static helpers for team screens: two fetchers load team lists from the server into ShopBean, one
 * shows a +/- change badge in a TextView, and one joins a goods name with its first component. The
 * fetchers replace the shop's team list only when the response "ok" is 1. They stamp every
 * BeanTeam with one shared timestamp and pass that timestamp to netHandler in Message.obj; any
 * other response sends nothing.
 */
package com.seldevan.mer.team;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.team.BeanItemGoods.ItemComp;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

final class Util {
	
	/**
	 * Queries by shop id as "fk" plus an isStall flag. "data" is an array of groups, each holding
	 * a "list" array, and these are flattened in order.
	 */
	static void getTeamList(Context mContext,DBTeam dbTeam,final Handler netHandler,final ShopBean mShop){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		map.put("isStall", mShop.getMode()==ShopMode.MODE_STALL);
		String url = MyProperUtil.getUrl(mContext, "get_team_list");
		new DhNet(url,map).doGet(new NetTask(mContext){

			@Override
			public void doInUI(Response response, Integer transfer) {
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1){
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					ArrayList<BeanTeam> rsList = new ArrayList<BeanTeam>(array.length());
					// One timestamp for the whole load, shared by every team and the message, so
					// the receiver can match them.
					long initTime = System.currentTimeMillis();
					JSONArray jArray;
					for(int i = 0 ; i < array.length(); i++){
						jArray = BbgJSONUtil.getJSONArray(BbgJSONUtil.getJSONObjectAt(array, i), "list");
						for(int j = 0; j < jArray.length(); j ++){
							rsList.add(new BeanTeam(BbgJSONUtil.getJSONObjectAt(jArray, j),initTime));
						}
					}
					mShop.setTeamList(rsList);
					Message msg = Message.obtain();
					msg.obj = initTime;
					netHandler.sendMessage(msg);
				}
			}});
	}
	
	/**
	 * Queries by the shop's ids; here "data" is a flat array of teams.
	 */
	static void getMyTeamList(Context mContext,DBTeam dbTeam,final Handler netHandler,final ShopBean mShop){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ids", mShop.getMyAids());
		String url = MyProperUtil.getUrl(mContext, "get_team_new");
		new DhNet(url,map).doGet(new NetTask(mContext){

			@Override
			public void doInUI(Response response, Integer transfer) {
				if(BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1){
					JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					ArrayList<BeanTeam> rsList = new ArrayList<BeanTeam>(array.length());
					long initTime = System.currentTimeMillis();
					for(int j = 0; j < array.length(); j ++){
						rsList.add(new BeanTeam(BbgJSONUtil.getJSONObjectAt(array, j),initTime));
					}
					mShop.setTeamList(rsList);
					Message msg = Message.obtain();
					msg.obj = initTime;
					netHandler.sendMessage(msg);
				}
			}});
	}
	
	/**
	 * 0 hides the view. A change of 3 shows "+3" in colorPos; a change of -2 shows "-2" in
	 * colorNeg, with the sign coming from Integer.toString.
	 */
	static void showAndOrSub(TextView tvAmountNew,int changed,int colorPos,int colorNeg){
		if(changed == 0){
			tvAmountNew.setVisibility(View.GONE);
		}else{
			tvAmountNew.setVisibility(View.VISIBLE);
			if(changed > 0){
				tvAmountNew.setText(new StringBuilder("+").append(changed));
				tvAmountNew.setTextColor(colorPos);
			}else{
				tvAmountNew.setText(Integer.toString(changed));
				tvAmountNew.setTextColor(colorNeg);
			}
		}
	}

	/**
	 * Uses only the first component, so the list must be non-empty. An empty component name
	 * returns the name unchanged, and otherwise the result is "name comp".
	 */
	static CharSequence getGoodsNameWithComp0(String s, List<ItemComp> listComp) {
		String comp = listComp.get(0).getComp();
		if(comp.length() != 0){
			return new StringBuilder(s).append(" ").append(comp);
		}else{
			return s;
		}
	}
}
