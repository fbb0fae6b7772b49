/*
 * One address (room) of a team, with a display name and the orders grouped under it; its sn sets
 * the list order, with higher sn first.
 */
package com.seldevan.mer.team;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class BeanTeamAddr extends BaseItemOrderNew<BeanTeamAddr> implements BaseName{
	private String name;
	private List<BeanItemOrder> listOrder;
	
	/**
	 * The room number serves as id, sn and name, e.g. 12 gives the name "12".
	 */
	BeanTeamAddr(int roomNum){
		setId(roomNum);
		setSn(roomNum);
		name = Integer.toString(roomNum);
		listOrder = new ArrayList<BeanItemOrder>();
	}
	
	/**
	 * This constructor and the JSON one leave listOrder null, so resetListOrder must run before
	 * orders are added or checked.
	 */
	BeanTeamAddr(long id,String name,int index) {
		setId(id);
		setSn(index);
		this.name = name;
	}
	
	BeanTeamAddr(JSONObject jo, int index){
		setId(BbgJSONUtil.getLong(jo,"id",0));
		setSn(index);
		name = BbgJSONUtil.getString(jo,"name");
	}
	
	@Override
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void resetListOrder(){
		if( listOrder == null )
			listOrder = new ArrayList<BeanItemOrder>();
		else
			listOrder.clear();
	}
	
	void addAddrOrder(BeanItemOrder order){
		listOrder.add(order);
	}
	
	List<BeanItemOrder> getListOrder(){
		return listOrder;
	}
	
	boolean hasOrder(){
		return listOrder.size() > 0;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int compareTo(BeanTeamAddr another) {
		// Reversed numeric order: sn 5 sorts before sn 3, and equal sn counts as equal.
		return getSn() > another.getSn() ? -1 : ( getSn() == another.getSn() ? 0 : 1 );
	}
}
