/*
 * Describes an ordered goods line: its server id, its piece count, its pieces, and the full goods
 * it belongs to. It is built either from a JSON object or from a bare count, and add and subtract
 * move the count that serves as the widget amount. clone is shallow, so a copy shares the comps
 * list and the goods with its source.
 */
package com.seldevan.mer.buy;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanGoods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单商品/其所属信息
 */
public final class BeanOrderGoods implements WdCartNum.WidgetAmountBinder,
		Cloneable {
	/**
	 * 订单商品标识符
	 */
	private Long ogid;

	/**
	 * 商品份数
	 */
	private int num;

	/**
	 * 商品组合集合
	 */
	private List<BeanCartComp> comps;

	/**
	 * 此订单商品所属的完整商品详情(可能为null)
	 */
	private BeanGoods goods;

	public BeanOrderGoods(JSONObject jo) {
		this.ogid = BbgJSONUtil.getLong(jo, "id");
		// A missing "num" reads as 0.
		this.num = BbgJSONUtil.getInt(jo, "num", 0);
	}
	
	public BeanOrderGoods(int num){
		this.num = num;
	}

	public Long getOgid() {
		return this.ogid;
	}
	public void setOgid(Long ogid){
		this.ogid = ogid;
	}
	
	int getNum(){
		return this.num;
	}

	public String getName() {
		return this.goods.getName();
	}

	@Override
	public void add() {
		this.num++;
	}

	@Override
	public void subtract() {
		this.num--;
	}

	@Override
	public int getAmount() {
		return this.num;
	}
	
	public List<BeanCartComp> getComps(){
		return this.comps;
	}
	
	private Map<String, Object> getRqForServer(){
		final Map<String, Object> map = new HashMap<String, Object>();
		return map;
	}
	
	@Override
	public int hashCode() {
		// ogid must be set before hashing, since intValue is called on it.
		return this.ogid.intValue();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof BeanOrderGoods){
			BeanOrderGoods tar = (BeanOrderGoods) o;
			return this.num == tar.num;
		}
		
		return false;
	}
	
	@Override
	public BeanOrderGoods clone() {
		BeanOrderGoods rs = null;
		try {
			rs = (BeanOrderGoods) super.clone();
		} catch (CloneNotSupportedException e) {
			// The fallback copies only num and ogid.
			rs = new BeanOrderGoods(num);
			rs.ogid = this.ogid;
		}
		return rs;
	}
}
