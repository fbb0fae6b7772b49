/*
 * Catalog model built from a server JSON object, forming a tree: a node either holds child
 * catalogs or, as a leaf, two goods lists split into on-sale and offline. Status is cut to a byte.
 */
package com.seldevan.ct.store.goods;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BeanStoreCataShop implements BaseName{
	
	private long id;
	private String name;
	private byte status;
	private List<BeanStoreCataShop> catas;
	private List<BeanStoreGoods> listNormal;
	private List<BeanStoreGoods> listOffline;
	
	/**
	 * Builds a bare catalog with the given id and name, status 0, and all three lists null.
	 */
	BeanStoreCataShop(long id,String name){
		this.id=id;
		this.name=name;
	}
	
	/**
	 * If "catas" is present, only catas is filled and both goods lists stay null. Otherwise catas
	 * stays null and the goods lists are set, as empty lists when "goods" is absent.
	 */
	BeanStoreCataShop(JSONObject jo){
		id=BbgJSONUtil.getLong(jo, "id", 0);
		name=BbgJSONUtil.getString(jo, "name");
		status=(byte)BbgJSONUtil.getInt(jo, "status", 0);
		JSONArray jaCata=BbgJSONUtil.getJSONArray(jo, "catas");
		
		if(jaCata!=null){
			int len=jaCata.length();
			catas=new ArrayList<BeanStoreCataShop>(len);
			for(int i=0;i<len;i++)
				catas.add(new BeanStoreCataShop(BbgJSONUtil.getJSONObjectAt(jaCata, i)));
		}else{
			JSONArray jaGoods=BbgJSONUtil.getJSONArray(jo, "goods");
			if(jaGoods!=null){
				// "goods" is read as an array of two arrays: index 0 holds on-sale goods and index
				// 1 holds offline goods.
				listNormal=initGoods(BbgJSONUtil.getJSONArrayAt(jaGoods, 0), true);
				listOffline=initGoods(BbgJSONUtil.getJSONArrayAt(jaGoods, 1), false);
			}else{
				listNormal=new ArrayList<BeanStoreGoods>();
				listOffline=new ArrayList<BeanStoreGoods>();
			}
		}
	}
	
	/**
	 * ja must not be null, since length() is called on it directly. isNormal is stamped on every
	 * item it creates.
	 */
	private List<BeanStoreGoods> initGoods(JSONArray ja,boolean isNormal){
		int len=ja.length();
		List<BeanStoreGoods> list=new ArrayList<BeanStoreGoods>(len);
		for(int i=0;i<len;i++)
			list.add(new BeanStoreGoods(BbgJSONUtil.getJSONObjectAt(ja, i),isNormal));
		return list;
	}

	public final long getId() {
		return id;
	}
	@Override
	public final String getName() {
		return name;
	}
	final void setName(String name) {
		this.name = name;
	}

	public final byte getStatus() {
		return status;
	}

	public final List<BeanStoreCataShop> getCatas() {
		return catas;
	}

	public final List<BeanStoreGoods> getListNormal() {
		return listNormal;
	}

	public final List<BeanStoreGoods> getListOffline() {
		return listOffline;
	}
	
}
