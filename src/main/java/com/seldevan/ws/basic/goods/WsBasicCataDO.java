/*
 * Holds one goods category and keeps its goods in two lists, normal and offline, choosing between
 * them by the goods' offline flag. One constructor builds the category from server JSON, and each
 * parsed goods gets this category and its index. The other constructor creates an empty new
 * category. addGoods keeps the chosen list ordered by sort number.
 */
package com.seldevan.ws.basic.goods;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WsBasicCataDO implements BaseName{
	// 分类id
	private long id;
	// 分类名称
	private String name;
	// 排序号
	private short sn;
	// 分类状态
	private byte status;
	// 分类位置
	private int posi;
	// 下架
	private List<SupplyGoodsDO> listOffline;
	
	private List<SupplyGoodsDO> listNormal;
	public WsBasicCataDO(JSONObject jo, int posi){
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		sn = (short) BbgJSONUtil.getInt(jo, "sn", 0);
		status = (byte) BbgJSONUtil.getInt(jo, "status", 0);
		this.posi = posi;
		final JSONArray jaGoodses = BbgJSONUtil.getJSONArray(jo, "goods");
		// "goods" holds the normal list at index 0 and the offline list at index 1; when it is
		// absent, both lists start empty.
		if(jaGoodses != null){
			// 正常列表
			listNormal = parseGoods(BbgJSONUtil.getJSONArrayAt(jaGoodses, 0));
			
			// 下架列表
			listOffline = parseGoods(BbgJSONUtil.getJSONArrayAt(jaGoodses, 1));
		}else{
			listNormal = new ArrayList<SupplyGoodsDO>();
			listOffline = new ArrayList<SupplyGoodsDO>();
		}
	}
	// 添加商品分类
	WsBasicCataDO(long id, String name, int posi){
		this.id = id;
		this.name = name;
		this.posi = posi;
		// Sort number keeps its default of 0 here.
		status = 0;
		
		listNormal = new ArrayList<SupplyGoodsDO>();
		listOffline = new ArrayList<SupplyGoodsDO>();
	}
	private List<SupplyGoodsDO> parseGoods(JSONArray jaGoods){
		final int len = jaGoods.length();
		final List<SupplyGoodsDO> list = new ArrayList<SupplyGoodsDO>(len);
		for(int i = 0; i < len; i++){
			// Each goods gets a back-reference to this category and its index within its own list.
			list.add(new SupplyGoodsDO(
					this,
					BbgJSONUtil.getJSONObjectAt(jaGoods, i),
					i));
		}
		return list;
	}
	/**
	 * 添加：商品（按排序号插入）
	 */
	final void addGoods(SupplyGoodsDO goods){
		// The goods is inserted before the first item with a larger sort number, so equal numbers
		// go after existing ones; for example, sort numbers 1,3,3,5 with a new 3 place it at index
		// 3, before the 5.
		final List<SupplyGoodsDO> goodses = getListGoods(goods.isInOfflineList());
		final short sn = goods.getSn();
		final int len = goodses.size();
		for(int i = 0; i < len; i++){
			if(sn < goodses.get(i).getSn()){
				goodses.add(i, goods);
				return;
			}
		}
		goodses.add(goods);
	}
	final long getId() {
		return id;
	}
	@Override
	public final String getName() {
		return name;
	}
	final void setName(String name) {
		this.name = name;
	}
	final short getSn() {
		return sn;
	}
	final byte getStatus() {
		return status;
	}
	final void setStatus(byte status) {
		this.status = status;
	}
	final int getPosi() {
		return posi;
	}
	final void setPosi(int posi) {
		this.posi = posi;
	}

	final List<SupplyGoodsDO> getListNormal(){
		return listNormal;
	}
	final List<SupplyGoodsDO> getListOffline(){
		return listOffline;
	}
	/**
	 * true selects the offline list and false the normal list.
	 */
	final List<SupplyGoodsDO> getListGoods(boolean isOfflineList){
		return isOfflineList ? listOffline : listNormal;
	}
	@Override
	public String toString() {
		return name;
	}
}
