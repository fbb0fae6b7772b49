/*
 * Groups the pieces of one goods in the cart. An optional list of combined goods marks a set meal,
 * and a stored position picks the current piece. The total amount is summed from the pieces each
 * time it is asked for, and reset empties everything so the object can be reused.
 */
package com.seldevan.mer.buy;

import com.seldevan.mer.goods.BeanGoods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车商品流程:<br>
 * 1.从商品集合中获取完整商品信息<br>
 * 2.往购物车商品类中填充信息<br>
 * 3.往该购物车商品类中的某一件商品中填充信息
 */
@Deprecated
public final class BeanCartGoods implements WdCartNum.WidgetAmountBinder {
	/**
	 * 此商品项的所有的商品组合(该参数不为null:此商品为组合套餐商品,否则为常规商品)
	 */
	private List<BeanGoods> listCombined;
	/**
	 * 当前数量
	 */
	private int num;

	/**
	 * 当前选中一件商品的位置
	 */
	private int posiSelectedComp;
	
	private List<BeanCartComp> comps;
	
	public BeanCartGoods(){
		this.comps = new ArrayList<BeanCartComp>();
	}
	
	public void reset() {
		this.num = 0;
		this.posiSelectedComp = 0;
		this.comps.clear();
		this.listCombined = null;
	}

	/**
	 * 是否是组合商品
	 * @return true:组合商品,false:常规商品
	 */
	public boolean isGoodsOfCombine(){
		// Any non-null list, even an empty one, marks the goods as combined.
		return listCombined != null;
	}

	public void setCombined(List<BeanGoods> listCombined){
		this.listCombined = listCombined;
	}
	
	/**
	 * Package callers get the summed piece amounts, not the num counter.
	 */
	int getNum(){
		return getAmount();
	}
	@Override
	public void add() {
		this.num++;
	}
	@Override
	public void subtract() {
		this.num--;
	}
	/**
	 * The pieces of all comps, whose amounts the cart and its widgets change.
	 */
	@Override
	public int getAmount() {
		int amount = 0;
		for (BeanCartComp comp : this.comps)
			amount += comp.getAmount();
		return amount;
	}

	public void setSelectedCompPosi(int posi){
		this.posiSelectedComp = posi;
	}
	public int getSelectedCompPosi() {
		return this.posiSelectedComp;
	}

	public List<BeanCartComp> getComps(){
		return this.comps;
	}
	
	public BeanCartComp getSelectedComp(){
		// The stored position must lie within comps; reset sets it back to 0.
		return comps.get(this.posiSelectedComp);
	}

	public boolean noComp(){
		boolean rs;
		switch (this.comps.size()) {
		case 0:
			rs = true;
			break;
		case 1:
			// A single piece with an empty getName text, meaning no label, checked value, remark
			// or counted extra, counts as having no real choice.
			rs = this.comps.get(0).getName().length() < 1;
			break;
		default:
			rs = false;
			break;
		}
		
		return rs;
	}
	
	private Map<String, Object> getRqForServer() {
		final Map<String, Object> map = new HashMap<String, Object>();
		return map;
	}
}
