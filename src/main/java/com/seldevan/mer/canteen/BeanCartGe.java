/*
 * One optional extra attached to a cart line, made of the extra's info and how many were chosen.
 * The count changes through add, sub and reset. It is printed as name x count, and two extras are
 * equal when they share the same info instance and the same count.
 */
package com.seldevan.mer.canteen;

import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.goods.BeanGe;

public final class BeanCartGe implements IDataToKitchen.IExtra, Cloneable
{
	private BeanGe info;
	private int num;

	BeanCartGe(BeanGe info)
	{
		this.info = info;
	}

	public BeanGe getInfo()
	{
		return info;
	}

	public int getNum()
	{
		return num;
	}

	int add()
	{
		return ++num;
	}

	int sub()
	{
		return --num;
	}

	void reset()
	{
		num = 0;
	}

	/** @param sbExtra 最终字符串展示给人
	 *  @param split 不同的附加项之间的分隔符*/
	void appendExtra(StringBuilder sbExtra, String split)
	{
		if(num > 0)
		{
			sbExtra.append(info.getName()).append("x").append(num).append(split);
		}
	}

	@Override
	public void append(StringBuilder sbExtra)
	{
		sbExtra.append(info.getName()).append("x").append(num).append(" ");
	}

	@Override
	public BeanCartGe clone()
	{
		BeanCartGe obj;
		try
		{
			obj = (BeanCartGe) super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
			obj = new BeanCartGe(this.info);
			obj.num = this.num;
		}
		return obj;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean equals = false;
		if(o instanceof BeanCartGe)
		{
			BeanCartGe target = (BeanCartGe) o;
			equals = this.info == target.info && this.num == target.num;
		}
		return equals;
	}
}
