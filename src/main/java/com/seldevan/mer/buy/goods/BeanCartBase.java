/*
 * Keeps the state of a cart that is still being filled: a running item count and money total,
 * payment fields, a serial number and counts of receipt and kitchen prints. It also builds the
 * parameter map for a server request from that state. add and subtrict change the count and the
 * total together. initOrderInfo stamps the order time and advances the serial number. resetCart
 * zeroes both sums and detaches every goods entry. Subclasses supply the terminal code through
 * getTermSn.
 */
package com.seldevan.mer.buy.goods;

import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.device.printer.PrintCont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class BeanCartBase implements IDataToKitchen {
	private int amount;
	protected int total;
	/** 付款方式 */
	protected int payMethod;
	private short payStatus;
	private int sn;
	private long idLoc;
	protected long orderTime;
	private int printNumReceipt;
	private int printNumKitchen;
	protected Long sobid;

	protected List<BeanGoods> listGoods = new ArrayList<BeanGoods>();

	BeanCartBase(int sn) {
		this.sn = sn;
	}

	public List<BeanGoods> getListGoods() {
		return listGoods;
	}

	int getTotal() {
		return total;
	}

	void setPayMethod(int payMethod) {
		this.payMethod = payMethod;
	}

	int getPayMethod() {
		return payMethod;
	}

	Long getSobid() {
		return sobid;
	}

	@Override
	public int getSn() {
		return sn;
	}

	short getPayStatus() {
		return payStatus;
	}

	int getAmount() {
		return amount;
	}

	Long getUid() {
		return AppContext.uid;
	}

	/**
	 * The two sums move together: add(2, 1000) on an empty cart gives amount 2 and total 1000, and
	 * subtrict(2, 1000) brings both back to zero.
	 */
	void add(int number, int money) {
		amount += number;
		total += money;
	}

	void subtrict(int number, int money) {
		amount -= number;
		total -= money;
	}

	/**
	 * The serial is incremented before it is used, so a cart created with sn 5 issues its first
	 * order as 6.
	 */
	void initOrderInfo() {
		orderTime = System.currentTimeMillis();
		sn++;
	}

	@Override
	public long getOrderTime() {
		return orderTime;
	}

	long getIdLoc() {
		return idLoc;
	}

	void setIdLoc(long idLoc) {
		this.idLoc = idLoc;
	}

	@Override
	public abstract char getTermSn();

	int getStatusDef() {
		return 0;
	}

	int getPrintNumReceipt() {
		return printNumReceipt;
	}

	/** cont为4时计小票打印次数，否则计厨房打印次数 */
	void addPrintNum(int cont) {
		// Only the shop-receipt bit counts as a receipt print; every other cont value is counted
		// as a kitchen print.
		if (cont == PrintCont.BIT_ORDER_SHOP) {
			printNumReceipt++;
		} else {
			printNumKitchen++;
		}
	}

	int getPrintNumKitchen() {
		return printNumKitchen;
	}

	Map<String, Object> getRqParamsServer() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sn", getSn());
		params.put("orderTime", orderTime);
		params.put("payMethod", getPayMethod());
		params.put("payStatus", getPayStatus());
		params.put("total", getTotal());
		params.put("status", getStatusDef());
		params.put("sobid", getSobid());
		List<Map<String, Object>> rqGoodses = new ArrayList<Map<String, Object>>();
		// Each component of each goods becomes its own entry, so one goods held as two components
		// (say with different remarks) yields two entries sharing id, name and unit; every listed
		// goods must have a non-null cart here.
		for (BeanGoods goods : listGoods) {
			for (BeanCartComp comp : goods.getCart().getComps()) {
				Map<String, Object> rqGoods = new HashMap<String, Object>();
				rqGoods.put("id", goods.getId());
				rqGoods.put("name", goods.getName());
				rqGoods.put("unit", goods.getUnit());
				rqGoods.put("price", comp.getPrice());
				rqGoods.put("amount", comp.getAmount());
				rqGoods.put("orderType", comp.getOrderType());
				rqGoods.put("remark", comp.getRemark());
				rqGoodses.add(rqGoods);
			}
		}
		params.put("goodses", rqGoodses);
		return params;
	}

	void resetCart() {
		amount = 0;
		total = 0;
		// Removing through the iterator lets each goods be detached and dropped in one pass
		// without a concurrent-modification failure.
		for (Iterator<BeanGoods> iterator = listGoods.iterator(); iterator.hasNext();) {
			iterator.next().setCart(null);
			iterator.remove();
		}
	}
}
