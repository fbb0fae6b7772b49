/*
 * Mutable holder for one dispatch summary: a string key, the courier worker id, and counts of
 * goods, orders and containers. The constructor takes all of them as given, and setters can
 * replace each one.
 */
package com.vellerix.mer.bean;

/**
 * 配配送的配送单的处理类
 */
public class BeanCourDispatch {
	private String	mark;			// 配送单主键
	private long	courWorkerId;	// 配送员Id
	/**
	 * A float, so fractional goods quantities are kept, unlike the int order and container counts.
	 */
	private float	numGoods;		// 商品数量
	private int		numOrder;		// 订单数量
	private int		numContainer;	// 箱子数量

	/**
	 * No validation: negative or zero counts are stored unchanged.
	 */
	public BeanCourDispatch(String mark, long courWorkerId, float numGoods, int numOrder, int numContainer) {
		super();
		this.mark = mark;
		this.courWorkerId = courWorkerId;
		this.numGoods = numGoods;
		this.numOrder = numOrder;
		this.numContainer = numContainer;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public long getCourWorkerId() {
		return courWorkerId;
	}

	public void setCourWorkerId(long courWorkerId) {
		this.courWorkerId = courWorkerId;
	}

	public float getNumGoods() {
		return numGoods;
	}

	public void setNumGoods(float numGoods) {
		this.numGoods = numGoods;
	}

	public int getNumOrder() {
		return numOrder;
	}

	public void setNumOrder(int numOrder) {
		this.numOrder = numOrder;
	}

	public int getNumContainer() {
		return numContainer;
	}

	public void setNumContainer(int numContainer) {
		this.numContainer = numContainer;
	}

}
