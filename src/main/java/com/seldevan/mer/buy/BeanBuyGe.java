/*
 * Counts how many of one extra ingredient a cart piece carries, and formats it as the extra's
 * name, then X, then the count. The count starts at zero, and add and subtract change it without
 * any bounds. clone is shallow, so the copy shares its info object with the source.
 */
package com.seldevan.mer.buy;

import com.seldevan.mer.goods.BeanGe;

/**
 * 购物车配料类(不可随意访问构造方法)
 */
public final class BeanBuyGe implements WdCartNum.WidgetAmountBinder, IDataToKitchen.IExtra, Cloneable {
	private BeanGe info;
	/**
	 * 购物车配料数量
	 */
	private int num;

	BeanBuyGe(BeanGe info){
		this.info = info;
	}

	/**
	 * @return :商品配料 信息封装
	 */
	public BeanGe getInfo() {
		return info;
	}

	/**
	 * @return :配料数量
	 */
	public int getNum() {
		return num;
	}

	@Override
	public void add() {
		num++;
	}

	@Override
	public void subtract() {
		num--;
	}

	@Override
	public int getAmount() {
		return num;
	}
	void reset(){
		num = 0;
	}

	void appendExtra(StringBuilder sbExtra, String split){
		// A zero or negative count writes nothing here, whereas append below always writes, e.g.
		// "CheeseX0 ".
		if (num > 0)
			sbExtra.append(info.getName()).append("X").append(num).append(split);
	}
	@Override
	public void append(StringBuilder sbExtra) {
		sbExtra.append(info.getName()).append("X").append(num).append(" ");
	}
	
	@Override
	public BeanBuyGe clone(){
		BeanBuyGe obj;
		try {
			obj = (BeanBuyGe) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			obj = new BeanBuyGe(this.info);
		}
		return obj;
	}
}
