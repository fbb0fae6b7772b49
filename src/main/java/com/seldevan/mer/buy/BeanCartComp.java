package com.seldevan.mer.buy;

import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.utils.MapUtil;

import java.util.List;

/**
 * 一件完整的商品信息
 */
public final class BeanCartComp implements WdCartNum.WidgetAmountBinder,
		Cloneable, FormatReceiptBase.IGoods.IComp, IDataToKitchen.IComp {
	private int orderType;
	@Override
	public int getOrderType() {
		return orderType;
	}

	public final void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	@Override
	public void fillDataToKitchen(StringBuilder sbNormal, StringBuilder sbSpecial){
		// 有备注则添加之
		if (MyUtils.notEmpty(remark))
			sbSpecial.append(remark);
	}

	/**
	 * Always null, so callers must handle a missing extras list.
	 */
	@Override
	public List<? extends IDataToKitchen.IExtra> getListExtra(){
		return null;
	}

	/**
	 * 商品主价
	 */
	private int priceAttr;

	/**
	 * 一级属性集合
	 */
	private BeanBuyGa[] attrsPrimary;

	/**
	 * 二级属性集合
	 */
	private BeanBuyGa[] attrsSecondary;

	/**
	 * 属性id数组
	 */
	private long[] avids;

	/**
	 * 购物车商品的数量
	 */
	private int amount;

	/**
	 * 配料集合
	 */
	private BeanBuyGe[] ges;

	/**
	 * 该件商品的额外要求
	 */
	private String remark;

	/**
	 * 标记
	 */
	private int tag = 0;

	/**
	 * A new component starts at one piece with an empty remark.
	 */
	public BeanCartComp() {
		this.amount = 1;
		this.remark = "";
	}

	/** One piece of a goods with no choices, at the goods' own price. */
	public BeanCartComp(int price) {
		this();
		this.priceAttr = price;
	}

	@Override
	public String getName() {
		StringBuilder sbResult = new StringBuilder();
		
		// orderType 69 adds the taken label and 66 the in-shop label; other types add no prefix.
		if (orderType == 69)
			sbResult.append(MapUtil.getInstance().getString(R.string.taken)).append(" ");
		else if (orderType == 66)
			sbResult.append(MapUtil.getInstance().getString(R.string.inshop)).append(" ");
		
		// Order is primary values, secondary values, remark, then ingredients with num above zero;
		// trim drops the trailing space, so nothing chosen gives an empty name.
		if (attrsPrimary != null){
			for (int i = 0; i < attrsPrimary.length; i++){
				attrsPrimary[i].appenValueChecked(sbResult, " ");
			}
		}
		if (attrsSecondary != null){
			for (int i = 0; i < attrsSecondary.length; i++){
				attrsSecondary[i].appenValueChecked(sbResult, " ");
			}
		}
		if (remark != null)
			sbResult.append(remark).append(" ");
		if (ges != null)
			for (int i = 0; i < ges.length; i++){
				ges[i].appendExtra(sbResult, " ");
			}
		
		return sbResult.toString().trim();
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public int getPrice() {
		// Price is priceAttr plus each ingredient price times its amount; 1000 with two
		// ingredients at 200 gives 1400.
		int rs;
		if (ges == null){
			rs = priceAttr;
		} else {
			rs = priceAttr;
			for (int i = 0; i < this.ges.length; i++) {
				BeanBuyGe ge = ges[i];
				if (ge.getAmount() > 0){
					rs += ge.getInfo().getPrice() * ge.getAmount();
				}
			}
		}
		return rs;
	}

	@Override
	public BeanItemOgPrice[] getPrices() {
		return null;
	}

	@Override
	public void add() {
		this.amount++;
	}

	@Override
	public void subtract() {
		this.amount--;
	}

	@Override
	public int getAmount() {
		return this.amount;
	}
}
