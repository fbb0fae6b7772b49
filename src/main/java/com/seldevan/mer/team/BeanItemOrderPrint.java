/*
 * Flattens one order JSON object into the fixed values a receipt printer reads through
 * IOrderReceipt. The constructor reads each field once. It resolves the team id against the given
 * team list to build the address prefix, then fills the goods array. The getters just return the
 * stored values, and freight, remark and pay points are fixed constants.
 */
package com.seldevan.mer.team;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.order.BeanOrderGoods;
import com.vellerix.mer.device.printer.IOrderReceipt;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanItemOrderPrint implements IOrderReceipt{
	private int sn;
	private long orderTime;
	private String timeExpe;
	private String name;
	private String tel;
	private StringBuilder addr;
	private int total;
	private int feePack;
	private int feeSub;
	private int payMethod;
	private String orgBuy;
	private String title;

	private BeanTeam team;
	private BeanOrderGoods[] listGoods;
	
	BeanItemOrderPrint(JSONObject jo, List<BeanTeam> listTeam) {
		sn = BbgJSONUtil.getInt(jo,"sn",0);
		orderTime = BbgJSONUtil.getLong(jo,"orderTime",0);
		timeExpe = BbgJSONUtil.getString(jo,"timeExpe");
		name = BbgJSONUtil.getString(jo,"name");
		tel = BbgJSONUtil.getString(jo,"tel");
		// The address starts with the name of the team whose id matches "teamId", or is empty when
		// no team in listTeam matches; the order's own "addr" text is then appended, e.g. team
		// "B2" plus "Room 3" gives "B2Room 3".
		addr = new StringBuilder(getTeam(listTeam, BbgJSONUtil.getLong(jo,"teamId",0)));
		String addrDetail = BbgJSONUtil.getString(jo, "addr");
		if (addrDetail != null) {
			addr.append(addrDetail);
		}
		total = BbgJSONUtil.getInt(jo,"total",0);
		feePack = BbgJSONUtil.getInt(jo,"feePack",0);
		feeSub = BbgJSONUtil.getInt(jo,"feeSub",0);
		payMethod = BbgJSONUtil.getInt(jo,"payMethod",0);
		orgBuy = BbgJSONUtil.getString(jo,"orgBuy");
		title = BbgJSONUtil.getString(jo,"title");
		parseGoodsInfo(jo);
	}
	
	/**
	 * Linear search over listTeam; the first match wins, so a duplicate id resolves to the earlier
	 * team.
	 */
	private String getTeam(List<BeanTeam> listTeam,long teamId){
		for( BeanTeam team : listTeam )
			if( team.getId() == teamId )
				return team.getName();
		return "";
	}

	private void parseGoodsInfo(JSONObject jo) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "goodsList");
		// The array length fixes the goods count, and each element becomes one BeanOrderGoods at
		// the same position.
		listGoods = new BeanOrderGoods[array.length()];
		for( int i=0; i<listGoods.length; i++ )
			listGoods[i] = new BeanOrderGoods(BbgJSONUtil.getJSONObjectAt(array, i));
	}
	
	@Override
	public byte getType() {
		return 70;
	}
	@Override
	public int getSn() {
		return sn;
	}
	@Override
	public long getOrderTime() {
		return orderTime;
	}
	@Override
	public String getTimeExpe() {
		return timeExpe;
	}
	@Override
	public BeanOrderGoods[] getListGoods() {
		return listGoods;
	}
	@Override
	public String getTel() {
		return tel;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public String getAddr() {
		// Built once in the constructor, so every call returns the same team-name-plus-detail
		// text.
		return addr.toString();
	}
	@Override
	public Integer getFreight() {
		return null;
	}
	@Override
	public int getTotal() {
		return total;
	}
	@Override
	public int getFeePack() {
		return feePack;
	}
	@Override
	public int getFeeSub() {
		return feeSub;
	}
	@Override
	public int getPayPoint() {
		return 0;
	}
	@Override
	public int getPayMethod() {
		return payMethod;
	}
	@Override
	public String getOrgBuy() {
		return orgBuy;
	}
	@Override
	public String getRemark() {
		return null;
	}
	
	/**
	 * Returns the team field, which the constructor does not assign.
	 */
	public BeanTeam getTeam() {
		return team;
	}

	@Override
	public String getTitle() {
		return title;
	}
}
