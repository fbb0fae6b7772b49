/*
 * Holds one team with its name, type, description and a version counter, plus four goods stages
 * (new, packing, on the way, arrived), each a BeanGoodsSum indexed 0 to 3. Goods advance one stage
 * at a time through moveGoods or moveToPack, and the notify methods pass each change to all four
 * stages. The team also owns a list of addresses kept in descending sn order. resetAddrOrder has
 * to run before addAddrOrder groups orders by address, and getAddrHasOrder then picks out the
 * addresses that received orders.
 */
package com.seldevan.mer.team;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanTeam implements BaseName, Cloneable {
	static final int TYPE_NORMAL = 0;
	static final int TYPE_ROOM = 1;
	static final int TYPE_TEXT = 2;
	static final int TYPE_ROOM_ADDR = 3;	//带地址的房间

	private Long id;
	private String name;
	private int type;
	private String descr;
	private BeanGoodsSum goodsNew;
	private BeanGoodsSum goodsPack;//打包/加工中
	private BeanGoodsSum goodsOnway;//送餐中
	private BeanGoodsSum goodsArrived;//已送达
	private int version;
	private long initTime;
	private List<BeanTeamAddr> listAddr;
	
	/**
	 * Placeholder team with id -1; only the new-goods stage is built here, so the other three
	 * stages stay null and getGoods returns null for tabs 1 to 3.
	 */
	BeanTeam(long initTime){
		id = -1l;
		goodsNew = new BeanGoodsSum(this,0,6,initTime);
	}
	
	BeanTeam(JSONObject jo, final long initTime){
		this(
			BbgJSONUtil.getLong(jo,"id"),
			BbgJSONUtil.getString(jo,"name"),
			BbgJSONUtil.getInt(jo,"type",0),
			BbgJSONUtil.getString(jo,"descr"),
			initTime
		);

		version = BbgJSONUtil.getInt(jo,"v",0);
		// Each address gets sn = length - i, so with three entries the first gets 3 and the last
		// 1, matching the descending order addAddrOrder keeps. When "addrs" is absent, listAddr
		// stays null until resetAddrOrder creates it.
		JSONArray array = BbgJSONUtil.getJSONArray(jo,"addrs");
		if( array != null ){
			int lenght = array.length();
			listAddr = new ArrayList<BeanTeamAddr>(lenght);
			for( int i=0; i<lenght; i++ )
				listAddr.add(new BeanTeamAddr(BbgJSONUtil.getJSONObjectAt(array,i),lenght-i));
		}
	}
	
	BeanTeam(Long id,String name,int type,String descr, long initTime){
		this.id = id;
		this.name = name;
		this.type = type;
		this.descr = descr;
		this.initTime = initTime;
		
		goodsNew = new BeanGoodsSum(this,0,6,initTime);
		goodsPack = new BeanGoodsSum(this,1,9,initTime);
		goodsOnway = new BeanGoodsSum(this,2,21,initTime);
		goodsArrived = new BeanGoodsSum(this,3,60,initTime);
	}

	public Long getId(){
		return id;
	}

	@Override
	public String getName(){
		return name;
	}

	String getDescr() {
		return descr;
	}

	void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Any rename or retype bumps version, so the "v" value read from JSON grows by one per change.
	 */
	void set(String name,int type){
		this.name = name;
		this.type = type;
		version++;
	}

	int getVersion() {
		return version;
	}

	int getType() {
		return type;
	}

	public BeanGoodsSum getGoodsNew() {
		return goodsNew;
	}

	/**
	 * The tab position equals the stage index passed to each BeanGoodsSum; any value outside 0 to
	 * 3 yields null.
	 */
	public BeanGoodsSum getGoods(int tabPosi){
		switch( tabPosi ){
		case 0: return goodsNew;
		case 1: return goodsPack;
		case 2: return goodsOnway;
		case 3: return goodsArrived;
		}
		return null;
	}
	
	/**
	 * Merges a whole stage into the next one; tab 3 is the last stage, so it and any other value
	 * do nothing.
	 */
	void moveGoods(int tabPosiFrom){//向下一级移动
		switch( tabPosiFrom ){
		case 0:	goodsPack.addGoods(goodsNew);	break;
		case 1: goodsOnway.addGoods(goodsPack);	break;
		case 2: goodsArrived.addGoods(goodsOnway);	break;
		}
	}
	
	/**
	 * The amount is added to packing first, then the same amount of that gid is removed from the
	 * new stage.
	 */
	void moveToPack(final BeanItemGoods goodsInListNew, int amount, List<? extends BeanItemGoods.ItemComp> listCompNewMoveIn){
		goodsPack.addToPack(goodsInListNew,amount,listCompNewMoveIn);
		goodsNew.remove(goodsInListNew.getGid(),amount);
	}
	
	void notifyRefreshGoods(){
		goodsNew.notifyRefreshGoods();
		goodsPack.notifyRefreshGoods();
		goodsOnway.notifyRefreshGoods();
		goodsArrived.notifyRefreshGoods();
	}
	
	void notifySetGoodsSn(BeanGoods goodsMoving){
		goodsNew.notifySetGoodsSn(goodsMoving);
		goodsPack.notifySetGoodsSn(goodsMoving);
		goodsOnway.notifySetGoodsSn(goodsMoving);
		goodsArrived.notifySetGoodsSn(goodsMoving);
	}
	
	void notifySetCataSn(BeanCata cata){
		goodsNew.notifySetCataSn(cata);
		goodsPack.notifySetCataSn(cata);
		goodsOnway.notifySetCataSn(cata);
		goodsArrived.notifySetCataSn(cata);
	}
	
	List<BeanTeamAddr> getListAddr(){
		return listAddr;
	}
	
	void setListAddr(List<BeanTeamAddr> listAddr){
		this.listAddr = listAddr;
	}
	
	/**
	 * Addresses are kept but their order lists are emptied, so a fresh grouping pass starts from
	 * no orders; a null list becomes an empty one, which addAddrOrder needs because it iterates
	 * listAddr directly.
	 */
	void resetAddrOrder(){
		if( listAddr != null )
			for( BeanTeamAddr addr : listAddr )
				addr.resetListOrder();
		else
			listAddr = new ArrayList<BeanTeamAddr>();
	}
	
	void addAddrOrder(BeanItemOrder order){
		BeanTeamAddr orderAddr = null;
		// Finds the existing address whose id equals the order's staid.
		Iterator<BeanTeamAddr> iterator = listAddr.iterator();
		while( iterator.hasNext() ){
			BeanTeamAddr addr = iterator.next();
			if( addr.getId() == order.getStaid() ){
				orderAddr = addr;
				break;
			}
		}
		if( orderAddr == null ){
			// An unknown room becomes a new address whose id and sn are both the room number, with
			// this order already added.
			orderAddr = new BeanTeamAddr((int) order.getStaid());//房间号同时作为id和sn
			orderAddr.addAddrOrder(order);
			// compareTo ranks a larger sn first, so the new address goes before the first entry
			// with a smaller sn: inserting room 4 into [5, 3] gives [5, 4, 3]; if no entry is
			// smaller it is appended at the end.
			for( int i=0; i<listAddr.size(); i++ )	//找插入点，按房间排
				if( orderAddr.compareTo(listAddr.get(i)) < 0 ){
					listAddr.add(i, orderAddr);
					return;
				}
			listAddr.add(orderAddr);
		}else{
			orderAddr.addAddrOrder(order);
		}
	}
	
	/**
	 * Returns a new list in the same descending order, holding only addresses with at least one
	 * order.
	 */
	List<BeanTeamAddr> getAddrHasOrder(){
		List<BeanTeamAddr> rs = new ArrayList<BeanTeamAddr>();
		for( BeanTeamAddr addr : listAddr )
			if( addr.hasOrder() )
				rs.add(addr);
		return rs;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	@Override
	public BeanTeam clone() {
		BeanTeam target;
		try {
			// super.clone copies fields shallowly, so the clone shares listAddr with the original,
			// while the four stages below are rebuilt bound to the clone.
			target = (BeanTeam) super.clone();
			target.goodsNew = new BeanGoodsSum(target,0,6,initTime);
			target.goodsPack = new BeanGoodsSum(target,1,9,initTime);
			target.goodsOnway = new BeanGoodsSum(target,2,21,initTime);
			target.goodsArrived = new BeanGoodsSum(target,3,60,initTime);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// Fallback builds the team through the main constructor, which leaves version at zero
			// and listAddr null.
			target = new BeanTeam(id,name,type,descr,initTime);
		}
		return target;
	}
}
