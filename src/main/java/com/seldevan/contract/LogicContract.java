/*
 * Wraps three contract calls to the server. getList requests the list for the current shop id,
 * turns the "data" array into BeanContractBuy objects, orders them with sortList and passes the
 * list to the callback. add and addLog post a ready-made request map, such as those from
 * buildAddMap and buildLogMap, behind a progress dialog, and pass the raw reply on success. On a
 * reply that is not a success, each call shows the server's "msg" in a toast. A null reply object
 * is dropped silently, so the caller hears nothing. The callback may be null.
 */
package com.seldevan.contract;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicContract {

	//======================================获取列表
	public final void getList(final Context context, final CallbackBbg callback){
		final StringBuilder path =
			new StringBuilder("contract/getList").append("?a=").append(ShopBean.getIns().getId());
		NetBbg.getBbgUi(path, true, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				final JSONObject jo = (JSONObject)msg.obj;
				// A null reply gets no toast and no callback.
				if(jo != null){
					if(NetBbg.isSuc(jo)){
						final JSONArray jsonArray = BbgJSONUtil.getJSONArray(jo, "data");
						List<BeanContractBuy> beans = new ArrayList<BeanContractBuy>();
						int i=0, len = 0;
						// If the "data" array is missing, the list stays empty, and it is still
						// sorted and delivered to the callback.
						if(jsonArray != null){
							len = jsonArray.length();
							for(; i<len; ++i){
								beans.add(new BeanContractBuy(BbgJSONUtil.getJSONObjectAt(jsonArray, i)));
							}
						}
						sortList(beans);
						if(callback != null){
							callback.suc(beans);
						}
					}else{
						Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"),
							Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}


	//======================================添加合同
	public final void add(final Context context, final Map<String, Object> rqMap, final CallbackBbg callback){
		final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);
		NetBbg.postBbgUi("contract/add", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The dialog is dismissed before the reply is checked, so it also closes on a null
				// or failed reply.
				dg.dismiss();
				final JSONObject jo = (JSONObject)msg.obj;
				if(jo != null){
					if(NetBbg.isSuc(jo)){
						if(callback != null){
							callback.suc(jo);
						}
					}else{
						Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"),
							Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}


	//======================================添加合同记录
	public final void addLog(final Context context, final Map<String, Object> rqMap, final CallbackBbg callback){
		final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);
		NetBbg.postBbgUi("contract/addLog", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				dg.dismiss();
				final JSONObject jo = (JSONObject)msg.obj;
				if(jo != null){
					if(NetBbg.isSuc(jo)){
						if(callback != null){
							callback.suc(jo);
						}
					}else{
						Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"),
							Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}



	/**
	 * Sorts in place, by status descending and then by id descending. The long id difference is
	 * reduced to -1, 0 or 1 rather than cast to int, because a cast could overflow and flip the
	 * sign. Example: statuses 2 and 1 put the status-2 entry first, and equal statuses with ids 5
	 * and 9 put id 9 first.
	 */
	static void sortList(List<BeanContractBuy> list){
		Collections.sort(list, new Comparator<BeanContractBuy>(){
			@Override
			public int compare(BeanContractBuy o1, BeanContractBuy o2) {
				int re = o2.getStatus() - o1.getStatus();
				if(re == 0){
					long reLong = o2.getId() - o1.getId();
					if(reLong > 0){
						re = 1;
					}else if(reLong < 0){
						re = -1;
					}else{
						re = 0;
					}
				}
				return re;
			}
		});
	}

	
	/**
	 * The shop id goes in as "a" and the editor comes from the shop's uid. The optional fields are
	 * added only when bidTime is non-null, bidMark is non-empty and ctg is positive, so a ctg of 0
	 * or less is left out.
	 */
	static Map<String, Object> buildAddMap(final long b, final String mark, final int total,
		final long begin, final long end, final Long bidTime, final String bidMark, final int ctg){
		final Map<String, Object> map = new HashMap<String, Object>();
		final ShopBean sb = ShopBean.getIns();

		map.put("a", sb.getId());
		map.put("b", b);
		map.put("mark", mark);
		map.put("total", total);
		map.put("begin", begin);
		map.put("end", end);
		map.put("editor", sb.getUid());

		if(bidTime != null){
			map.put("bidTime", bidTime);
		}
		if(bidMark != null && bidMark.length() > 0){
			map.put("bidMark", bidMark);
		}
		if(ctg > 0){
			map.put("ctg", ctg);
		}

		return map;
	}


	/**
	 * remark is left out when null or empty, and udid always comes from the current shop bean.
	 */
	static Map<String, Object> buildLogMap(final long fk, final int num, final long day, final String remark){
		final Map<String, Object> map = new HashMap<String, Object>();

		map.put("fk", fk);
		map.put("num", num);
		map.put("day", day);
		if(remark != null && remark.length() > 0){
			map.put("remark", remark);
		}
		map.put("udid", ShopBean.getIns().getUdid());

		return map;
	}

}
