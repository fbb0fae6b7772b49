/*
 * A single cart line for one goods item in one chosen configuration. The configuration is the
 * chosen priced attribute values, the sets of checked attribute values, extras with counts, a
 * remark and an order type. It is built from a goods template or from a stored order item.
 * BeanCartGoods clones its default comp to create new lines, then merges a new line into an
 * existing one when sameCompAs finds them equal. The comp also keeps the owning BeanCartGoods
 * total in step whenever add or sub runs. It supplies its name, price and extras to receipt and
 * kitchen output.
 */
package com.seldevan.mer.canteen;

import android.util.SparseIntArray;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.utils.MapUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class BeanCartComp implements Cloneable, FormatReceiptBase.IGoods.IComp, IDataToKitchen.IComp
{
	private long[] attrIds;
	/**
	 * One row per checked-type attribute of the goods, each holding the ids of that attribute's
	 * checked values.
	 */
	private long[][] checkedAttrIds;
	private int amount, priceAttr, orderType, tag;
	private BeanGoods goods;
	private BeanCartGoods cartGoods;
	private String remark = "";
	private ArrayList<BeanCartGe> extras;
	private SparseIntArray[] geCounts;

	BeanCartComp(BeanGoods goods, BeanCartGoods cartGoods, int orderType)
	{
		this.goods = goods;
		this.cartGoods = cartGoods;
		this.priceAttr = goods.getPrice();
		initAttrIds(goods.getAps());
		initCheckedAttrIds(goods.getA1s());
		ArrayList<BeanGe> listGoodsGe = goods.getGes();
		int geSize = listGoodsGe.size();
		if(geSize > 0)
		{
			this.extras = new ArrayList<>(geSize);
			for(int i = 0; i < geSize; i++)
			{
				this.extras.add(new BeanCartGe(listGoodsGe.get(i)));
			}
		}
		this.orderType = orderType;
	}

	/**
	 * Rebuilds a line from a stored order item. The order type and amount come from the item,
	 * while the attribute choices come from the goods' current state.
	 */
	BeanCartComp(BeanGoods goods, BeanCartGoods cartGoods, BeanOrderBaseWithGoods.ItemComp ogc)
	{
		this.goods = goods;
		this.cartGoods = cartGoods;
		this.priceAttr = goods.getPrice();
		initAttrIds(goods.getAps());
		initCheckedAttrIds(goods.getA1s());
		ArrayList<BeanGe> listGoodsGe = goods.getGes();
		int geSize = listGoodsGe.size();
		if(geSize > 0)
		{
			this.extras = new ArrayList<>(geSize);
			for(int i = 0; i < geSize; i++)
			{
				this.extras.add(new BeanCartGe(listGoodsGe.get(i)));
			}
		}
		this.orderType = ogc.getOrderType();
		this.amount = ogc.getAmount();
	}

	/**
	 * Lines match only when they belong to the same BeanCartGoods instance and every option
	 * agrees. The order type is compared against the argument, not against target's own field.
	 */
	boolean sameCompAs(BeanCartComp target, int orderType)
	{
		return this.cartGoods == target.cartGoods && this.orderType == orderType && this.remark.equals(target.remark)
				&& Arrays.equals(this.attrIds, target.attrIds)
				&& Arrays.deepEquals(this.checkedAttrIds, target.checkedAttrIds)
				&& MyUtils.equalCollection(this.extras, target.extras)
				&& Arrays.deepEquals(this.geCounts, target.geCounts);
	}

	private boolean unequals(long[][] ats1, long[][] ats2)
	{
		if(ats1.length == ats2.length)
		{
			for(int i = 0, len = ats1.length; i < len; ++i)
			{
			}
		}
		return true;
	}

	public String getRemark()
	{
		return remark;
	}

	@Override
	public String getName()
	{
		StringBuilder sbResult = new StringBuilder();
		// Take-away and dine-in order types get a label in front of the name, and other types get
		// none.
		if(orderType == OrderTypeNew.TYPE_CT_TAKEN_OFF)
		{
			sbResult.append(MapUtil.getInstance().getString(R.string.taken)).append(" ");
		}
		else if(orderType == OrderTypeNew.TYPE_CT_INSHOP_OFF)
		{
			sbResult.append(MapUtil.getInstance().getString(R.string.inshop)).append(" ");
		}
		appendAttrs(sbResult);
		appendCheckedAttrs(sbResult);
		if(remark != null)
		{
			sbResult.append(remark).append(" ");
		}
		if(extras != null)
		{
			for(int i = 0, len = extras.size(); i < len; ++i)
			{
				BeanCartGe ge = extras.get(i);
				ge.appendExtra(sbResult, " ");
			}
		}
		return sbResult.toString().trim();
	}

	/**
	 * Entry i of attrIds picks one value of the i-th priced attribute by id. An id with no
	 * matching value adds nothing.
	 */
	private void appendAttrs(StringBuilder sbResult)
	{
		if(this.attrIds != null)
		{
			ArrayList<BeanGa> attrList = goods.getA0s();
			for(int i = 0, len = attrIds.length; i < len; i++)
			{
				ArrayList<BeanGa.ItemValue> values = attrList.get(i).getListValue();
				long avid = attrIds[i];
				for(int j = 0, jlen = values.size(); j < jlen; j++)
				{
					if(values.get(j).getId() == avid)
					{
						sbResult.append(values.get(j).getName()).append(" ");
						break;
					}
				}
			}
		}
	}

	private void appendCheckedAttrs(StringBuilder sbResult)
	{
		if(this.checkedAttrIds != null)
		{
			ArrayList<BeanGa> checkedAttrList = goods.getA1s();
			for(int i = 0, len = checkedAttrIds.length; i < len; i++)
			{
				ArrayList<BeanGa.ItemValue> values = checkedAttrList.get(i).getListValue();
				long[] avids = checkedAttrIds[i];
				// Counts down the checked ids still to find, so the scan stops once all are
				// printed. For example, with checked ids {5, 9} among values 3, 5, 7, 9, it prints
				// 5 and then 9 and stops. An empty set never matches, so the scan just runs to the
				// end.
				int numChecked = avids.length;
				for(int j = 0, jlen = values.size(); j < jlen; j++)
				{
					if(indexAv1(avids, values.get(j).getId()) > -1)
					{
						sbResult.append(values.get(j).getName()).append(" ");
						if(numChecked == 1)
						{
							break;
						}
						numChecked--;
					}
				}
			}
		}
	}

	private int indexAv1(long[] avids, long avid)
	{
		for(int i = 0, len = avids.length; i < len; i++)
		{
			if(avids[i] == avid)
			{
				return i;
			}
		}
		return -1;
	}

	void setForCombine(BeanGoods goods, BeanCartGoods cartGoods, int num)
	{
		this.goods = goods;
		this.cartGoods = cartGoods;
		// Used when goods are combined: the line moves to the combined goods and takes on the
		// other goods' count.
		this.amount += num; //此方法只用于合并套餐
	}

	/**
	 * Takes the value-id array of the first checked price entry. If no entry is checked, attrIds
	 * stays null.
	 */
	private void initAttrIds(ArrayList<BeanAttrPrice> aps)
	{
		if(aps.size() > 0)
		{
			BeanAttrPrice ap;
			for(Iterator<BeanAttrPrice> itr = aps.iterator(); itr.hasNext(); )
			{
				ap = itr.next();
				if(ap.isChecked())
				{
					attrIds = ap.getAvids();
					break;
				}
			}
		}
	}

	private void initCheckedAttrIds(ArrayList<BeanGa> attrs)
	{
		int size = attrs.size();
		if(size > 0)
		{
			checkedAttrIds = new long[size][];
			for(int i = 0; i < size; i++)
			{
				// Copies the checked value ids into a new array in queue order, so later changes
				// to the queue do not alter this line.
				ArrayDeque<BeanGa.ItemValue> avsChecked = attrs.get(i).getQueueChecked();
				checkedAttrIds[i] = new long[avsChecked.size()];
				int j = 0;
				for(Iterator<BeanGa.ItemValue> itrAv = avsChecked.iterator(); itrAv.hasNext(); j++)
				{
					checkedAttrIds[i][j] = itrAv.next().getId();
				}
			}
		}
	}

	@Override
	public int getOrderType()
	{
		return orderType;
	}

	void setOrderType(int orderType)
	{
		this.orderType = orderType;
	}

	@Override
	public void fillDataToKitchen(StringBuilder sbNormal, StringBuilder sbSpecial)
	{
		if(MyUtils.notEmpty(remark))
		{
			sbSpecial.append(remark);
		}
	}

	@Override
	public List<BeanCartGe> getListExtra()
	{
		return extras;
	}

	/**
	 * Unit price is the attribute price plus each extra's price times its count, and extras with
	 * count zero or below add nothing. For example, 1200 plus one extra at 200 times 2 gives 1600.
	 */
	@Override
	public int getPrice()
	{
		int rs;
		if(extras == null)
		{
			rs = priceAttr;
		}
		else
		{
			rs = priceAttr;
			for(int i = 0, len = extras.size(); i < len; ++i)
			{
				BeanCartGe ge = extras.get(i);
				if(ge.getNum() > 0)
				{
					rs += ge.getInfo().getPrice() * ge.getNum();
				}
			}
		}
		return rs;
	}

	/**
	 * Line total is the unit price times the amount, for example 1600 × 3 = 4800.
	 */
	int getTotal()
	{
		return getPrice() * amount;
	}

	int getPriceAttr()
	{
		return priceAttr;
	}

	void setPriceAttr(int priceAttr)
	{
		this.priceAttr = priceAttr;
	}

	@Override
	public BeanItemOgPrice[] getPrices()
	{
		return null;
	}

	/**
	 * Also raises the owner's total, keeping BeanCartGoods.num equal to the sum of its lines'
	 * amounts.
	 */
	int add()
	{
		cartGoods.addFromComp();
		return ++amount;
	}

	/**
	 * Unlike add, this leaves the owner's count alone, because addComp has already added this
	 * amount to it.
	 */
	void mergeSame(int num)
	{
		amount += num;
	}

	int sub()
	{
		cartGoods.subFromComp();
		return --amount;
	}

	@Override
	public int getAmount()
	{
		return amount;
	}

	public long[] getA0s()
	{
		return attrIds;
	}

	public long[][] getA1s()
	{
		return checkedAttrIds;
	}

	public List<BeanCartGe> getGes()
	{
		return extras;
	}

	public SparseIntArray[] getGcs()
	{
		return geCounts;
	}

	void set(int orderType, int num, String remark)
	{
		this.remark = remark;
		this.orderType = orderType;
		this.amount = num;
	}

	/**
	 * super.clone copies only references, so the arrays, the extras list and each extra are copied
	 * again. Without this, a change to the clone's extra counts would also change the default comp
	 * it came from.
	 */
	@Override
	protected BeanCartComp clone()
	{
		BeanCartComp ins;
		try
		{
			ins = (BeanCartComp) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
			ins = new BeanCartComp(goods, cartGoods, orderType); // 作为备用，以防不测
		}
		if(this.attrIds != null)
		{
			ins.attrIds = this.attrIds.clone();
		}
		int i, len;
		if(this.checkedAttrIds != null)
		{
			ins.checkedAttrIds = this.checkedAttrIds.clone();
			for(i = 0, len = this.checkedAttrIds.length; i < len; ++i)
			{
				ins.checkedAttrIds[i] = this.checkedAttrIds[i].clone();
			}
		}
		if(this.extras != null)
		{
			ins.extras = (ArrayList<BeanCartGe>) this.extras.clone();
			for(i = 0, len = this.extras.size(); i < len; ++i)
			{
				ins.extras.set(i, this.extras.get(i).clone());
			}
		}
		if(this.geCounts != null)
		{
			ins.geCounts = this.geCounts.clone();
			for(i = 0, len = this.geCounts.length; i < len; ++i)
			{
				ins.geCounts[i] = this.geCounts[i].clone();
			}
		}
		return ins;
	}

	BeanCartComp cloneNew(int orderType)
	{
		BeanCartComp comp = this.clone();
		comp.amount = 1;
		comp.orderType = orderType;
		return comp;
	}

	/**
	 * Used for the first line of a goods item, so the amount starts at the goods' minimum order
	 * count instead of 1.
	 */
	BeanCartComp cloneFirst(int orderType)
	{
		BeanCartComp comp = this.clone();
		comp.amount = goods.getNumMin();
		comp.orderType = orderType;
		return comp;
	}
}
