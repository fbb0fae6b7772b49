/*
 * Process-wide holder, created lazily by getIns, for the loaded put-in list and the index of the
 * record being worked on. Before getPutInCur or newGoods runs, setPutInList must have stored a
 * list and setPosiCur a valid index into it, because both methods index the list directly.
 * newGoods posts the goods with its price and stock to the server. It appends the goods to the
 * record's list only after a successful reply.
 */
package com.seldevan.mer.bgypsl;

import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LogicPutIn {
	private static LogicPutIn ins;
	private List<BeanPutIn> putInList;
	private int posiCur;
	
	List<BeanPutIn> getPutInList(){
		return putInList;
	}
	
	void setPutInList(final List<BeanPutIn> putInList){
		this.putInList=putInList;
	}
	
	void setPosiCur(final int posi){
		this.posiCur=posi;
	}
	
	public BeanPutIn getPutInCur(){
		return putInList.get(posiCur);
	}

	public void newGoods(final BeanGoods goods) {
		rqAddPutInGoods(new BeanGoodsPutIn(goods, putInList.get(posiCur)));
	}

	private void rqAddPutInGoods(final BeanGoodsPutIn goodsPutIn) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(final JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					goodsPutIn.getPutIn().getGoodses().add(goodsPutIn);
				}
			}

			@Override
			public String urlPath() {
				return "bgypsl/addPutinGoods";
			}

			@Override
			public Map<String, Object> request() {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("gid", goodsPutIn.getGoods().getId());
				map.put("fk", goodsPutIn.getPutIn().getId());
				map.put("price", goodsPutIn.getPrice());
				map.put("stock", goodsPutIn.getStock());
				map.put("wid", ShopBean.getIns().getWid());
				return map;
			}
		});
	}
	
	public static LogicPutIn getIns(){
		if(ins==null)
			ins=new LogicPutIn();
		return ins;
	}
}
