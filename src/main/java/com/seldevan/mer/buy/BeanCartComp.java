/*
 * Describes one configured piece of a goods in the cart: its chosen price attributes, other
 * attributes, extras, remark, amount and order type. The BeanGoods constructor copies the goods'
 * attributes into BeanBuyGa objects with the checked values marked. getPriceChanged keeps the base
 * price in step as price-attribute choices change. getPrice adds the counted extras to that base
 * to give the price of one piece. getName joins the order-type label, checked values, remark and
 * counted extras into a single line.
 */
package com.seldevan.mer.buy;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.utils.MapUtil;

import java.util.Arrays;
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

	/**
	 * Only the remark goes into the special buffer; nothing is written to the normal one.
	 */
	@Override
	public void fillDataToKitchen(StringBuilder sbNormal, StringBuilder sbSpecial){
		// 有备注则添加之
		if (MyUtils.notEmpty(remark))
			sbSpecial.append(remark);
	}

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
	 * A new piece starts at amount 1 with an empty remark, so the remark is null only if setRemark
	 * passes null.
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

	/**
	 * One piece of a goods at its default choices: the values of its checked price combination,
	 * the default values of its other attributes, and its extras, none taken yet.
	 */
	public BeanCartComp(BeanGoods goods) {
		this(goods.getPrice());
		List<BeanGa> a0s = goods.getA0s();
		if (!a0s.isEmpty()) {
			// avids holds one slot per price attribute, and every slot is zero until a checked
			// combination is found.
			avids = new long[a0s.size()];
			for (BeanAttrPrice ap : goods.getAps()) {
				if (ap.isChecked()) {
					// copyOf pads with zeros or cuts to that length. With no checked combination
					// every slot stays zero, and newGa then keeps each value's own default.
					avids = Arrays.copyOf(ap.getAvids(), avids.length);
					break;
				}
			}
			attrsPrimary = new BeanBuyGa[avids.length];
			for (int i = 0; i < avids.length; i++)
				attrsPrimary[i] = newGa(a0s.get(i), (byte) 1, avids[i]);
		}
		List<BeanGa> a1s = goods.getA1s();
		if (!a1s.isEmpty()) {
			attrsSecondary = new BeanBuyGa[a1s.size()];
			for (int i = 0; i < attrsSecondary.length; i++)
				attrsSecondary[i] = newGa(a1s.get(i), a1s.get(i).getNum(), 0);
		}
		List<BeanGe> listGe = goods.getGes();
		if (!listGe.isEmpty()) {
			ges = new BeanBuyGe[listGe.size()];
			for (int i = 0; i < ges.length; i++)
				ges[i] = new BeanBuyGe(listGe.get(i));
		}
	}

	/**
	 * The goods' attribute with its values; avidChecked 0 keeps each value's own default.
	 */
	private static BeanBuyGa newGa(BeanGa ga, byte num, long avidChecked) {
		BeanBuyGa attr = new BeanBuyGa(ga.getId());
		attr.setName(ga.getName());
		attr.setTag(ga.getTag());
		attr.setNum(num);
		List<BeanGa.ItemValue> values = ga.getListValue();
		BeanBuyGa.ItemValue[] avs = new BeanBuyGa.ItemValue[values.size()];
		for (int i = 0; i < avs.length; i++) {
			BeanGa.ItemValue value = values.get(i);
			avs[i] = attr.new ItemValue(value.getId(), value.getName(),
					avidChecked == 0 ? value.isChecked() : value.getId() == avidChecked);
		}
		attr.setAvs(avs);
		return attr;
	}

	public BeanBuyGa[] getA0s() {
		return attrsPrimary;
	}

	public BeanBuyGa[] getA1s() {
		return attrsSecondary;
	}

	public BeanBuyGe[] getGes() {
		return ges;
	}

	/**
	 * Takes avid as the choice of price attribute attrIndex and the price of the combination now
	 * chosen, 0 when the goods has none for it; returns the change, e.g. 1200 to 1500 gives 300.
	 */
	public int getPriceChanged(long avid, int attrIndex, List<BeanAttrPrice> aps) {
		// avids must exist, which holds only when the goods has price attributes. The array is
		// changed in place, so later calls see this choice.
		avids[attrIndex] = avid;
		int priceAttrNew = 0;
		for (BeanAttrPrice ap : aps) {
			// A match needs the same ids in the same order and the same length.
			if (Arrays.equals(ap.getAvids(), avids)) {
				priceAttrNew = ap.getPrice();
				break;
			}
		}
		int changed = priceAttrNew - priceAttr;
		priceAttr = priceAttrNew;
		return changed;
	}

	@Override
	public String getName() {
		StringBuilder sbResult = new StringBuilder();
		
		// Taken-away and in-shop order types begin with a label; other types get none.
		if (orderType == OrderTypeNew.TYPE_CT_TAKEN_OFF)
			sbResult.append(MapUtil.getInstance().getString(R.string.taken)).append(" ");
		else if (orderType == OrderTypeNew.TYPE_CT_INSHOP_OFF)
			sbResult.append(MapUtil.getInstance().getString(R.string.inshop)).append(" ");
		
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
		
		// trim drops the separator left after the last part, e.g. "Large Ice " becomes "Large
		// Ice".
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
		int rs;
		if (ges == null){
			rs = priceAttr;
		} else {
			// Each extra with a positive count adds its price times its count, e.g. a base of 1200
			// with one extra of 200 taken twice gives 1600. The piece amount is not applied here.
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
