/*
 * A single shared cache for the sample screens. It holds the goods list, the gs and boxes arrays,
 * orders grouped by day key, spans of days with no orders, and an order marked for clearing. The
 * constructor registers a login watcher that nulls the goods, orders, spans and marked order, so
 * each login starts from reloaded data. A day key is (year − 2000) × 10000 + zero-based month ×
 * 100 + day of month.
 */
package com.seldevan.ct.sample;

import android.util.SparseArray;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

final class LogicSample {
	private static LogicSample ins;

	private List<SampleGoodsDO> goodses;
	private short[] gs, boxes;
	private SparseArray<List<SampleOrderDO>> orders;
	private int[][] _noOrderSpan;
	private SampleOrderDO orderForClear;

	final List<SampleGoodsDO> getGoodses(){
		return goodses;
	}
	final void setGoodses(List<SampleGoodsDO> goodses){
		this.goodses = goodses;
	}
	final short[] getGs(){
		return gs;
	}
	final void setGs(short[] gs){
		this.gs = gs;
	}
	final short[] getBoxes(){
		return boxes;
	}
	final void setBoxes(short[] boxes){
		this.boxes = boxes;
	}
	final SparseArray<List<SampleOrderDO>> getOrders(){
		return orders;
	}
	final void setOrders(SparseArray<List<SampleOrderDO>> orders){
		this.orders = orders;
	}

	/**
	 * This does nothing until orders has been loaded. The order joins the last day bucket when
	 * that bucket's key equals day; otherwise a new bucket is appended. The code assumes day is
	 * never lower than the last key.
	 */
	final void add(SampleOrderDO order, int day){
		if(orders != null){//首次加载时，没有orders数据
			final int iLast = orders.size()-1;
			if(iLast > -1 && orders.keyAt(iLast) == day){
				final List<SampleOrderDO> dayOrders = orders.valueAt(iLast);
				dayOrders.add(order);
			}else{
				final List<SampleOrderDO> dayOrders = new ArrayList<SampleOrderDO>();
				dayOrders.add(order);
				orders.append(day, dayOrders);
			}
		}
	}

	/**
	 * Example: 15 March 2024 gives 24 × 10000 + 2 × 100 + 15 = 240215, because Calendar months
	 * start at 0.
	 */
	int getDay(Calendar cld){
		return (cld.get(Calendar.YEAR)-2000)*10000
			+ cld.get(Calendar.MONTH)*100
			+ cld.get(Calendar.DAY_OF_MONTH);
	}

	Calendar getCalendar(int day){
		final Calendar cld = Calendar.getInstance();
		int year = day/ 10000;
		day = day% 10000;
		cld.set(year+2000, day/100, day%100);
		return cld;
	}

	void appendCalendarDay(StringBuilder sb, Calendar cld){
		sb.append(cld.get(Calendar.YEAR)).append("-")
			.append(cld.get(Calendar.MONTH)+1).append("-")
			.append(cld.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Turns 240215 into "2024-3-15" by adding 1 back to the month.
	 */
	void appendDay(StringBuilder sb, int day){
		int year = day/ 10000;
		day = day% 10000;
		sb.append(year+2000).append("-")
			.append(day/100+1).append("-")
			.append(day%100);
	}

	/**
	 * Keeps the spans sorted by start day. The array grows by one, spans that start later shift
	 * right, and the new span goes into the gap. An equal start is placed after the existing one.
	 * Example: [[5,9],[20,30]] plus (10,15) becomes [[5,9],[10,15],[20,30]].
	 */
	void addNoOrderSpan(final int dayBegin, final int dayEnd){
		if(_noOrderSpan != null){
			final int iLast = _noOrderSpan.length;
			_noOrderSpan = Arrays.copyOf(_noOrderSpan, iLast+1);
			final int[][] noOrderSpan = this._noOrderSpan;
			int i = iLast;
			while(i>0){
				if(noOrderSpan[i-1][0] > dayBegin){
					noOrderSpan[i] = noOrderSpan[i-1];
					--i;
				}else{
					noOrderSpan[i] = new int[]{dayBegin, dayEnd};
					break;
				}
			}
			if(i == 0){
				noOrderSpan[0] = new int[]{dayBegin, dayEnd};
			}
		}else{
			_noOrderSpan = new int[1][2];
			_noOrderSpan[0] = new int[]{dayBegin, dayEnd};
		}
	}

	int[] isInNoOrderSpan(int day){
		if(_noOrderSpan != null){
			for(int[] span : _noOrderSpan){
				// The span [5,9] matches only days 6, 7 and 8.
				if(day > span[0] && day < span[1]){//两端端点都不包括，注意
					return span;
				}
			}
		}
		return null;
	}

	final SampleOrderDO getOrderForClear() {
		return orderForClear;
	}
	final void setOrderForClear(SampleOrderDO orderForClear) {
		this.orderForClear = orderForClear;
	}

	private LogicSample(){
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher(){
			@Override
			public void login() {
				goodses = null;
				orders = null;
				_noOrderSpan = null;
				orderForClear = null;
			}
		});
	}

	/**
	 * Created on first call, without any locking.
	 */
	static LogicSample getIns(){
		if(ins == null){
			ins = new LogicSample();
		}
		return ins;
	}
}
