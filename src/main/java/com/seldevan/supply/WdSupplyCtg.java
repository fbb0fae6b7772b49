/*
 * Compound view of 25 category checkboxes that converts to and from an int bit mask. Each box owns
 * one bit, from 0x1 through 0x1000000, so bits 0 to 24 are all used with no overlap. getCtg ORs
 * together the bits of the checked boxes. setCtg sets every box from the same bit, so the two
 * methods must keep an identical box-to-bit mapping. The bits are not assigned in the order the
 * boxes are declared or laid out. A new category needs a free bit (0x2000000 upward) and a
 * matching line in both methods.
 */
package com.seldevan.supply;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

public final class WdSupplyCtg extends LinearLayout {
	
	public WdSupplyCtg(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is attached to this view, and every box is looked up here. getCtg and setCtg
		// depend on these lookups and would fail on any box the layout lacks.
		View v = LayoutInflater.from(context).inflate(R.layout.supply_wd_ctg, this, true);
		cbVegetable = (CheckBox)v.findViewById(R.id.sda_cb_vegetable);
		cbFruit = (CheckBox)v.findViewById(R.id.sda_cb_fruit);
		cbFreshMeat = (CheckBox)v.findViewById(R.id.sda_cb_fresh_meat);
		cbFreshBeefMutton = (CheckBox)v.findViewById(R.id.sda_cb_fresh_beef_mutton);
		cbAquatic = (CheckBox)v.findViewById(R.id.sda_cb_aquatic);
		cbFreshMeatOther = (CheckBox)v.findViewById(R.id.sda_cb_fresh_meat_other);
		cbFrozenMeat = (CheckBox)v.findViewById(R.id.sda_cb_frozen_meat);
		cbStapleFood = (CheckBox)v.findViewById(R.id.sda_cb_staple_food);
		cbNonStapleFood = (CheckBox)v.findViewById(R.id.sda_cb_non_staple_food);
		cbBean = (CheckBox)v.findViewById(R.id.sda_cb_bean);
		cbFoodHalf = (CheckBox)v.findViewById(R.id.sda_cb_food_half);
		cbNoodle = (CheckBox)v.findViewById(R.id.sda_cb_noodle);
		cbTableware = (CheckBox)v.findViewById(R.id.sda_cb_tableware);
		cbSeasoning = (CheckBox)v.findViewById(R.id.sda_cb_seasoning);
		cbBeverage = (CheckBox)v.findViewById(R.id.sda_cb_beverage);
		cbOil = (CheckBox)v.findViewById(R.id.sda_cb_oil);
		cbEgg = (CheckBox)v.findViewById(R.id.sda_cb_egg);
		cbMilk = (CheckBox)v.findViewById(R.id.sda_cb_milk);
		cbSauce = (CheckBox)v.findViewById(R.id.sda_cb_sauce);
		cbImmFood = (CheckBox)v.findViewById(R.id.sda_cb_imm_food);
		cbFoodAdditive = (CheckBox)v.findViewById(R.id.sda_cb_food_additive);
		cbPickles = (CheckBox)v.findViewById(R.id.sda_cb_pickles);
		cbPreMadeDishes = (CheckBox)v.findViewById(R.id.sda_cb_pre_made_dishes);
		cbOtherIngredient = (CheckBox)v.findViewById(R.id.sda_cb_other_ingredient);
		cbOther = (CheckBox)v.findViewById(R.id.sda_cb_other);
	}
	/**
	 * These fields are assigned in the constructor above, even though they are declared after it.
	 */
	private CheckBox cbVegetable;//蔬菜
	private CheckBox cbFruit;//水果
	private CheckBox cbFreshMeat;//鲜肉
	private CheckBox cbFreshBeefMutton;//生鲜牛羊肉
	private CheckBox cbAquatic;//水产
	private CheckBox cbFreshMeatOther;//生鲜其他
	private CheckBox cbFrozenMeat;//冻货
	private CheckBox cbStapleFood;//主食
	private CheckBox cbNonStapleFood;//非主食
	private CheckBox cbBean;//豆品
	private CheckBox cbFoodHalf;//粮油半成品
	private CheckBox cbNoodle;//粉面
	private CheckBox cbTableware;//餐用用品
	private CheckBox cbSeasoning;//调味品
	private CheckBox cbBeverage;//饮品
	private CheckBox cbOil;//油
	private CheckBox cbEgg;//蛋
	private CheckBox cbMilk;//乳品,奶
	private CheckBox cbSauce;//酱
	private CheckBox cbImmFood;//速食品
	private CheckBox cbFoodAdditive;//食品添加剂
	private CheckBox cbPickles;//腌制品
	private CheckBox cbPreMadeDishes;//预制菜品
	private CheckBox cbOtherIngredient;//料理配料
	private CheckBox cbOther;//其他
	
	/**
	 * Builds the mask from scratch, so with no box checked it returns 0. For example, vegetable
	 * plus fruit gives 0x1 | 0x400000 = 0x400001.
	 */
	public int getCtg() {
		int ctg = 0;
		if (cbVegetable.isChecked()) ctg |= 0x1;//蔬菜
		// Fruit uses a high bit while its neighbours use low ones. Any change here must match the
		// fruit line in setCtg.
		if (cbFruit.isChecked()) ctg |= 0x400000;//水果
		if (cbFreshMeat.isChecked()) ctg |= 0x8;//鲜肉
		if (cbFreshBeefMutton.isChecked()) ctg |= 0x800000;//生鲜牛羊肉
		if (cbAquatic.isChecked()) ctg |= 0x20;//水产
		if (cbFreshMeatOther.isChecked()) ctg |= 0x1000000;//生鲜其他
		if (cbFrozenMeat.isChecked()) ctg |= 0x10;//冻货
		if (cbStapleFood.isChecked()) ctg |= 0x2;//主食
		if (cbNonStapleFood.isChecked()) ctg |= 0x4;//非主食
		if (cbBean.isChecked()) ctg |= 0x40;//豆品
		if (cbFoodHalf.isChecked()) ctg |= 0x200000;//粮油半成品
		if (cbNoodle.isChecked()) ctg |= 0x80;//粉面
		if (cbTableware.isChecked()) ctg |= 0x100;//餐用用品
		if (cbSeasoning.isChecked()) ctg |= 0x800;//调味品
		if (cbBeverage.isChecked()) ctg |= 0x400;//饮品
		if (cbOil.isChecked()) ctg |= 0x1000;//油
		if (cbEgg.isChecked()) ctg |= 0x2000;//蛋
		if (cbMilk.isChecked()) ctg |= 0x4000;//乳品,奶
		if (cbSauce.isChecked()) ctg |= 0x8000;//酱
		if (cbImmFood.isChecked()) ctg |= 0x10000;//速食品
		if (cbFoodAdditive.isChecked()) ctg |= 0x80000;//食品添加剂
		if (cbPickles.isChecked()) ctg |= 0x20000;//腌制品
		if (cbPreMadeDishes.isChecked()) ctg |= 0x40000;//预制菜品
		if (cbOtherIngredient.isChecked()) ctg |= 0x100000;//料理配料
		// "Other" holds 0x200, which sits between the tableware and beverage bits.
		if (cbOther.isChecked()) ctg |= 0x200;//其他
		return ctg;
	}
	
	/**
	 * Every box is written, so a box whose bit MyUtils.and does not report is unchecked. The call
	 * replaces the whole selection rather than adding to it. Mask bits above 0x1000000 have no box
	 * and are ignored.
	 */
	public void setCtg(int ctg) {
		cbVegetable.setChecked(MyUtils.and(ctg, 0x1));
		cbFruit.setChecked(MyUtils.and(ctg, 0x400000));
		cbFreshMeat.setChecked(MyUtils.and(ctg, 0x8));
		cbFreshBeefMutton.setChecked(MyUtils.and(ctg, 0x800000));
		cbAquatic.setChecked(MyUtils.and(ctg, 0x20));
		cbFreshMeatOther.setChecked(MyUtils.and(ctg, 0x1000000));
		cbFrozenMeat.setChecked(MyUtils.and(ctg, 0x10));
		cbStapleFood.setChecked(MyUtils.and(ctg, 0x2));
		cbNonStapleFood.setChecked(MyUtils.and(ctg, 0x4));
		cbBean.setChecked(MyUtils.and(ctg, 0x40));
		cbFoodHalf.setChecked(MyUtils.and(ctg, 0x200000));
		cbNoodle.setChecked(MyUtils.and(ctg, 0x80));
		cbTableware.setChecked(MyUtils.and(ctg, 0x100));
		cbSeasoning.setChecked(MyUtils.and(ctg, 0x800));
		cbBeverage.setChecked(MyUtils.and(ctg, 0x400));
		cbOil.setChecked(MyUtils.and(ctg, 0x1000));
		cbEgg.setChecked(MyUtils.and(ctg, 0x2000));
		cbMilk.setChecked(MyUtils.and(ctg, 0x4000));
		cbSauce.setChecked(MyUtils.and(ctg, 0x8000));
		cbImmFood.setChecked(MyUtils.and(ctg, 0x10000));
		cbFoodAdditive.setChecked(MyUtils.and(ctg, 0x80000));
		cbPickles.setChecked(MyUtils.and(ctg, 0x20000));
		cbPreMadeDishes.setChecked(MyUtils.and(ctg, 0x40000));
		cbOtherIngredient.setChecked(MyUtils.and(ctg, 0x100000));
		cbOther.setChecked(MyUtils.and(ctg, 0x200));
	}
}
