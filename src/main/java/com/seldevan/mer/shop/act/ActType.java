/*
 * Values of an activity's type field, sent and read as JSON "type".
 */
package com.seldevan.mer.shop.act;

public interface ActType 
{
	int ACT_TYPE_DISCOUNT = 0;	//!打折
	int ACT_TYPE_SUB = 1;		//!减(满减)
	int ACT_TYPE_SUB_PER = 2;	//!满减每次
}
