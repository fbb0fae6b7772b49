/*
 * One goods item in the cart, holding a default comp used as a template and the list of configured
 * lines. num is meant to equal the sum of line amounts. add, addComp, delComp and the comp's own
 * add and sub keep it that way. It can also be built by restoring a stored order item or by
 * merging two cart goods.
 */
package com.seldevan.mer.canteen;

import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.goods.BeanGoods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BeanCartGoods
{
	private BeanCartComp compDef;
	private List<BeanCartComp> comps = new ArrayList<>();
	private int num;
	private List<BeanGoods> listCombined;

	BeanCartGoods(BeanGoods goods, int orderType)
	{
		this.compDef = new BeanCartComp(goods, this, orderType);
	}

	/**
	 * Merges two cart goods. Only g1's lines are copied, and when there is exactly one line it
	 * absorbs g2's count. Both sources are cleared afterwards, which does not affect this object's
	 * copied list.
	 */
	public BeanCartGoods(BeanGoods goods, BeanCartGoods g1, BeanCartGoods g2)
	{
		this.num = g1.num + g2.num;
		this.comps.addAll(g1.getComps());
		if(this.comps.size() == 1)
		{
			this.comps.get(0).setForCombine(goods, this, g2.num);
		}
		g1.reset();
		g2.reset();
	}

	BeanCartGoods(BeanGoods goods, BeanOrderBaseWithGoods.ItemGoods og, int orderType)
	{
		this(goods, orderType);
		this.num = og.getAmount();
		List<BeanOrderBaseWithGoods.ItemComp> ogcs = og.getListComp();
		for(int i = 0, len = ogcs.size(); i < len; ++i)
		{
			this.comps.add(new BeanCartComp(goods, this, ogcs.get(i)));
		}
	}

	public void reset()
	{
		this.num = 0;
		this.comps.clear();
		this.listCombined = null;
	}

	public boolean isGoodsOfCombine()
	{
		return this.listCombined != null;
	}

	public void setCombined(List<BeanGoods> listCombined)
	{
		this.listCombined = listCombined;
	}

	BeanCartComp getCompDef()
	{
		return this.compDef;
	}

	/**
	 * The first addition starts at the goods' minimum count, and later ones start at 1. Either way
	 * the new line is merged into an equal existing line if there is one.
	 */
	BeanCartComp add(int orderType)
	{
		return this.addComp(this.num == 0 ? this.compDef.cloneFirst(orderType) : this.compDef.cloneNew(orderType));
	}

	BeanCartComp addComp(BeanCartComp comp)
	{
		// The total rises whether the line merges or is added as new.
		this.num += comp.getAmount();
		for(int i = 0, len = this.comps.size(); i < len; ++i)
		{
			if(this.comps.get(i).sameCompAs(comp, comp.getOrderType()))
			{
				this.comps.get(i).mergeSame(comp.getAmount());
				return this.comps.get(i);
			}
		}
		this.comps.add(comp);
		return comp;
	}

	void updateNum(int amountChanged)
	{
		this.num += amountChanged;
	}

	void addFromComp()
	{
		this.num++;
	}

	void subFromComp()
	{
		this.num--;
	}

	/**
	 * Removing a line takes its whole amount off the goods total.
	 */
	BeanCartComp delComp(int posiComp)
	{
		BeanCartComp comp = this.comps.remove(posiComp);
		this.num -= comp.getAmount();
		return comp;
	}

	public List<BeanCartComp> getComps()
	{
		return this.comps;
	}

	public int getAmount()
	{
		return num;
	}

	private Map<String, Object> getRqForServer()
	{
		Map<String, Object> map = new HashMap<>();
		return map;
	}
}
