/*
 * Builds the printer text for a shop's orders: the customer receipt, kitchen tickets, tickets for
 * added, changed or removed dishes, and cancel slips. The init methods load localized labels into
 * fields, and initKitchen or initLabel must run before either kitchen method, because those copy
 * _kitchen and print _sum. formatOrder reuses the shared base buffer _sbRs, while the kitchen
 * methods build fresh builders and pass them to packRs. A kitchen order is printed either as one
 * ticket per goods item or as one merged ticket for the whole order, chosen from the current shop.
 */
package com.seldevan.mer.canteen;

import android.content.res.Resources;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.desk.BeanDesk;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemComp;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods.ItemGoods;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.app.UtilsXiyi;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.device.printer.Printer;

import java.util.Calendar;
import java.util.List;

public final class FormatReceiptShop extends FormatReceiptBase{

	/**
	 * Printed after the serial number on receipts, and just before the last three serial digits on
	 * kitchen tickets.
	 */
	private final char SN_PRE; 
	/**
	 * The order-type labels are set by every init method; _sum is set only by initKitchen and
	 * initLabel.
	 */
	private String _orderCour, _orderInshop , _orderTaken , _sum;
	/**
	 * Header template (middle font, centered, two blank lines, dispatch title); each kitchen
	 * ticket copies it, so it is never changed in place.
	 */
	private StringBuilder _kitchen;
	protected FormatReceiptShop(Printer printer, char snPre) {
		super(printer);
		SN_PRE = snPre;
	}

	protected void initReceipt(Resources res){
		super.initReceipt(res);
		
		initOrderTypeNew(res);
	}
	
	/**
	 * Without this call _kitchen stays null and building a kitchen ticket from it fails.
	 */
	void initKitchen(Resources res){
		initOrderTypeNew(res);
		
		_sum = res.getString(R.string.sum);
		_kitchen = new StringBuilder(FONT_SIZE_MIDDLE).append(ALIGN_CENTER).append(" \n \n").append(res.getString(R.string.print_cont_dispatch)).append("\n");
	}

	/**
	 * Same setup as initKitchen, so label printing shares the kitchen header and labels.
	 */
	void initLabel(Resources mResources) {
		initOrderTypeNew(mResources);
		
		_sum = mResources.getString(R.string.sum);
		_kitchen = new StringBuilder(FONT_SIZE_MIDDLE).append(ALIGN_CENTER).append(" \n \n").append(mResources.getString(R.string.print_cont_dispatch)).append("\n");
	}
	
	protected void formatTotal(int total) {
		CharSequence sTotal = MyUtils.getMoneyWithLabel(total);
		// Pads the total toward the right edge by leaving 13 columns for label and amount; with a
		// width of 32 this gives 19 spaces.
		int payMethodSpace = getWidth()-13;
		_sbRs.append(FONT_SIZE_MIDDLE).append(getSpace(payMethodSpace)).append(_sTotal).append(sTotal).append("\n");
	}
	
	protected StringBuilder getSn(Resources res) {
		// The base serial text gets SN_PRE appended, so every receipt serial ends with this
		// printer's prefix.
		return super.getSn(res).append(SN_PRE);
	}
	
	
	private void initOrderTypeNew(Resources res){
		_orderCour = res.getString(R.string.order_online);
		_orderInshop = res.getString(R.string.inshop);
		_orderTaken = res.getString(R.string.taken);
	}
	
	byte[] formatOrder(BeanOrderShop order) {
		final StringBuilder sbRs = _sbRs;
		// Cuts the buffer back to _lengthBegin, so text from an earlier order does not pile up
		// across calls.
		sbRs.delete(_lengthBegin, sbRs.length());
		
		formatSnWithPre(order);
		formatOrderTime(order.getOrderTime());
		sbRs.append(getSeporator());
		
		sbRs.append(_goodsTitleLine);
		formatGoods(order.getListGoods().toArray(new ItemGoods[order.getListGoods().size()]));
		
		sbRs.append(lineSpace((byte) 0));
		sbRs.append(getSeporator());
		formatTotal(order.getTotal());
		sbRs.append(_bbg);
		return rsBytes(sbRs);
	}
	
	/**
	 * Returns only the serial number as text; SN_PRE is not added here.
	 */
	private StringBuilder getSnWithPre(BeanOrderBaseWithGoods order){
		return new StringBuilder("").append(order.getSn());
	}

	private void formatSnWithPre(BeanOrderShop order) {
		_sbRs.append(_orderSn).append(FONT_SIZE_BIG).append(order.getSn()).append(FONT_SIZE_NORMAL);
		// A desk name follows the serial only for orders placed at a desk.
		if(order.getDesk()!=null){
			_sbRs.append(order.getDesk().getName());
		}
		_sbRs.append("\n");
	}
	
	/**
	 * Lists one line per goods item (amount, unit, name), and the base formatCancel lays out the
	 * cancel slip around it.
	 */
	byte[] formatCancelKitchen(BeanOrderBaseWithGoods order){
		StringBuilder sbCont = new StringBuilder();
		List<ItemGoods> goodsList = order.getListGoods();
		for (int i = 0; i < goodsList.size(); i++) {
			ItemGoods goods = goodsList.get(i);
			sbCont.append(FONT_SIZE_MIDDLE).append(goods.getAmount()).append(FONT_SIZE_NORMAL).append(goods.getUnit()).append(FONT_SIZE_MIDDLE) .append(goods.getName()).append("\n");
		}
		return formatCancel(getSnWithPre(order), sbCont);
	}
	
	String formatKitchenPaper(BeanOrderShop order) {
		final Calendar orderTime = Calendar.getInstance();
		orderTime.setTimeInMillis(order.getOrderTime());
		
		final StringBuilder sbRs = new StringBuilder();
		// Serials longer than three digits are split: for 12345, "12" prints in normal font and
		// "345" in big bold after SN_PRE, so the last digits stand out.
		String sn = Integer.toString(order.getSn());
		StringBuilder sbItem = new StringBuilder(_kitchen).append(ALIGN_LEFT).append(FONT_SIZE_NORMAL);
		if(sn.length()>3){
			sbItem.append(sn.substring(0, sn.length()-3));
			sn = sn.substring(sn.length()-3);
		}
		sbItem.append(SN_PRE).append(FONT_SIZE_BIG).append(FONT_BOLD).append(sn)
				.append(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL).append(orderTime.get(Calendar.HOUR_OF_DAY)).append(":").append(orderTime.get(Calendar.MINUTE))
				.append(FONT_SIZE_BIG);
		
		List<ItemGoods> goodsList = order.getListGoods();

		// The singleton ShopBean is read on every call, so the layout choice below follows the
		// shop that is current when the ticket is printed.
		final String name = ShopBean.getIns().getName();
		long sid = ShopBean.getIns().getId();
		/* 这些店每单订单用一张单子打印，并且同类菜品进行合并 */
		if (name.contains("\u6c49\u5821") 
		|| name.contains("\u9e21\u5c0f") 
		|| sid == 49547307L
		|| AppContext.utils instanceof UtilsXiyi && sid == 1124L ) {
			formatKitchenAsOrder(sbRs, sbItem, goodsList);
		} 
		else {
			formatKitchenAsGoods(sbRs, sbItem, order.getDesk(), goodsList);
		}
		
		// The merged builder holds one or more tickets, each ending in a cut command, and is
		// packed into one string.
		return packRs(sbRs);
	}
	
	/**
	 * 加退菜 打印 
	 * @param timeSet 此订单的加退菜时间
	 */
	String formatKitchenPaperSet(BeanOrderShop order, long timeSet, List<ItemGoods> listAdd, List<ItemGoods> listSet, List<ItemGoods> listDel) {
		final Calendar orderTime = Calendar.getInstance();
		// The header shows the time of the change, not the original order time.
		orderTime.setTimeInMillis(timeSet);
		
		final StringBuilder sbRs = new StringBuilder();
		String sn = Integer.toString(order.getSn());
		StringBuilder sbItem = new StringBuilder(_kitchen).append(ALIGN_LEFT).append(FONT_SIZE_NORMAL);
		if(sn.length()>3){
			sbItem.append(sn.substring(0, sn.length()-3));
			sn = sn.substring(sn.length()-3);
		}
		sbItem.append(SN_PRE).append(FONT_SIZE_BIG).append(FONT_BOLD).append(sn);
		// iType marks the spot right after the serial digits; the single space appended next is a
		// placeholder that each section replaces with its add, change or remove label.
		int iType = sbItem.length();
		sbItem.append(" ").append(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL).append(orderTime.get(Calendar.HOUR_OF_DAY)).append(":").append(orderTime.get(Calendar.MINUTE))
				.append(FONT_SIZE_BIG);
		
		final int lenSbItem = sbItem.length();
		
		// Sections print in the fixed order add, change, remove, each as its own run of tickets;
		// an empty list prints nothing.
		if(listAdd.size()>0){
			sbItem.replace(iType, iType+1, MyUtils.getString(R.string.abuy_add));
			formatKitchenAsGoods(sbRs, sbItem, order.getDesk(), listAdd);
		}
		if(listSet.size()>0){
			sbItem.delete(lenSbItem, sbItem.length());
			sbItem.replace(iType, iType+1, MyUtils.getString(R.string.abuy_set));
			formatKitchenAsGoods(sbRs, sbItem, order.getDesk(), listSet);
		}
		if(listDel.size()>0){
			sbItem.delete(lenSbItem, sbItem.length());
			sbItem.replace(iType, iType+1, MyUtils.getString(R.string.abuy_del));
			formatKitchenAsGoods(sbRs, sbItem, order.getDesk(), listDel);
		}
		
		return packRs(sbRs);
	}
	
	/**
	 * 按商品打印（不合并）
	 */
	private void formatKitchenAsGoods(final StringBuilder sbRs,
			StringBuilder sbItem, BeanDesk desk, List<ItemGoods> goodsList) {
		// lengthItem is the header length; each loop pass cuts sbItem back to it, so every goods
		// item gets its own ticket with the same header.
		final int lengthItem = sbItem.length();
		for (int i = 0; i < goodsList.size(); i++) {
			ItemGoods goods = goodsList.get(i);
			List<ItemComp> compList = goods.getListComp();
			
			//清空上个Item 
			sbItem = sbItem.delete(lengthItem, sbItem.length());
			StringBuilder sbUnit = new StringBuilder();
			sbUnit.append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(goods.getUnit());
			
			// With one component, the order-type line comes first and the component text shares
			// the goods line; with several, the goods line shows the total after _sum and each
			// component follows with its own amount.
			if(compList.size()==1){
				ItemComp comp = compList.get(0);
				sbItem.append(getOrderType(desk, comp.getOrderType())).append("\n");
				sbItem.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit)
						.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName())
						.append(FONT_SIZE_MIDDLE).append(comp.getCompNoOrderTypeNew()).append("\n");
				
			}else{
				sbItem.append(FONT_BOLD).append(FONT_SIZE_BIG).append(_sum).append(goods.getAmount()).append(sbUnit)
						.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName()).append("\n");
				
				sbItem.append(FONT_SIZE_MIDDLE).append(FONT_BOLD_CANCEL);
				for (int j = 0; j < compList.size(); j++) {
					ItemComp comp = compList.get(j);
					
					sbItem.append(FONT_BOLD).append(FONT_SIZE_MIDDLE) .append(comp.getAmount()).append(sbUnit)
							.append(FONT_SIZE_MIDDLE).append(FONT_BOLD).append(comp.getCompKitchen()).append("\n");
				}
			}
			
			sbItem.append("\n\n");
			// A cut after every item makes each dish a separate slip for the kitchen.
			sbItem.append(getCutPaperCmd());
			sbRs.append(sbItem);
		}
	}
	
	/**
	 * 按订单（合并同类菜）打印.注意加退菜，{@link #formatKitchenPaperSet(BeanOrderShop, long, List, List, List)}
	 */
	private void formatKitchenAsOrder(final StringBuilder sbRs,
			final StringBuilder sbItem, List<ItemGoods> goodsList) {
		// One ticket holds every goods item, and a single cut command is added only at the end.
		sbItem.append(FONT_BOLD).append("\n");
		for (int i = 0; i < goodsList.size(); i++) {
			ItemGoods goods = goodsList.get(i);
			List<ItemComp> compList = goods.getListComp();
			
			StringBuilder sbUnit = new StringBuilder();
			sbUnit.append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(goods.getUnit());
			
			// With a single component, its text follows the goods name after a space; otherwise
			// each component gets its own line with its amount and unit.
			if(compList.size()==1){
				ItemComp comp = compList.get(0);
				sbItem.append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit)
						.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName())
						.append(FONT_SIZE_MIDDLE).append(" ").append(comp.getComp()).append("\n");
			}else{
				sbItem.append(FONT_SIZE_BIG).append(goods.getAmount()).append(sbUnit)
						.append(FONT_BOLD).append(FONT_SIZE_BIG).append(goods.getName()).append("\n");
				
				sbItem.append(FONT_SIZE_MIDDLE);
				for (int j = 0; j < compList.size(); j++) {
					ItemComp comp = compList.get(j);
					
					sbItem.append(comp.getAmount()).append(sbUnit)
							.append(FONT_SIZE_MIDDLE).append(FONT_BOLD).append(comp.getComp()).append("\n");
				}
			}
		}
		
		sbRs.append(sbItem).append("\n\n").append(getCutPaperCmd());
	}
	
	/**
	 * A desk name takes priority; without a desk, only the offline in-shop and taken types get
	 * their own label, and every other type falls back to the online label.
	 */
	private String getOrderType(BeanDesk desk, int orderType){
		String name;
		if(desk!=null){
			name = desk.getName();
		}else{
			switch (orderType) {
			case OrderTypeNew.TYPE_CT_INSHOP_OFF:
				name = _orderInshop;
				break;
			case OrderTypeNew.TYPE_CT_TAKEN_OFF:
				name = _orderTaken;
				break;
				
			default:
				name = _orderCour;
				break;
			}
		}
		return name;
	}
}
