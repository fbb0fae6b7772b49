/*
 * Holds one bill entry for an org-buy account and exposes it through WdTitle.ITitle. An entry is
 * built either from a server JSON object or locally after a charge succeeds.
 */
package com.seldevan.mer.shop.orgBuy;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.PayMethod;
import com.vellerix.mer.widget.WdTitle;

import org.json.JSONObject;

class BeanItemBill 	implements PayMethod,
										WdTitle.ITitle {
	
	private Long id;
	private int total;
	private long time;
	private int payMethod;
	
	private String title;
	private String name;
	private String tel;
	private String addr;
	private Integer status;
	
	BeanItemBill(JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		total = BbgJSONUtil.getInt(jo, "total", 0);
		time=BbgJSONUtil.getLong(jo, "time", 0L);
		payMethod=BbgJSONUtil.getInt(jo, "payMethod", 0);
		title=BbgJSONUtil.getString(jo, "title");
		// Contact and status fields are read only when a title is present; without one they stay
		// null.
		if (title!=null) {
			name=BbgJSONUtil.getString(jo, "name");
			tel=BbgJSONUtil.getString(jo, "tel");
			addr=BbgJSONUtil.getString(jo, "addr");
			status=BbgJSONUtil.getInt(jo, "status");
		}
	}
	
	/**
	 * Local entry made by BeanOrgBuy.charge. It is stamped with the current time, and id, title
	 * and the contact fields stay null.
	 */
	BeanItemBill(int amount, int payMethod) {
		total=amount;
		time=System.currentTimeMillis();
		this.payMethod=payMethod;
	}

	@Override
	public Long getId() {
		return id;
	}
	
	int getTotal() {
		return total;
	}

	long getTime() {
		return time;
	}

	int getPayMethod() {
		return payMethod;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getTel() {
		return tel;
	}

	@Override
	public CharSequence getUser() {
		// Joins the parts that are present with single spaces; for example, name A with no tel and
		// addr B gives "A B". Returns null whenever name is null, even if tel or addr are set.
		StringBuilder sbUser=null;
		if (name!=null) {
			sbUser=new StringBuilder();
			sbUser.append(name);
			if (tel!=null) sbUser.append(" ").append(tel);
			if (addr!=null) sbUser.append(" ").append(addr);
		}
		return sbUser;
	}
	
	@Override
	public void setStatus(int status) {
		this.status=status;
	}
	
	@Override
	public Integer getStatus() {
		return status;
	}

	@Override
	public int getType() {
		// Every bill entry reports type 0.
		return 0;
	}

}
