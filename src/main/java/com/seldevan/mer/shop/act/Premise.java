/*
 * Values of an activity's premise: no precondition, or first-time customers only.
 */
package com.seldevan.mer.shop.act;

interface Premise 
{
	int DIS_PREMISE_NO = 0;	//!表示没有任何场景,全部都有
	int DIS_PREMISE_NEW = 32;	//!首次
}
