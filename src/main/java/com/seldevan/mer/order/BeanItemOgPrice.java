/*
 * Holds a price, count and type for an order item, parsed from JSON or built directly.
 */
package com.seldevan.mer.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.ShopBean;

import net.duohuo.dhroid.ioc.InjectUtil;

import org.json.JSONObject;

public final class BeanItemOgPrice {
	private int price, num, type;
	private ShopBean _shop = ShopBean.getIns();

	public BeanItemOgPrice(final int price, final int num) {
		super();
		this.price = price;
		this.num = num;
	}

	BeanItemOgPrice(final JSONObject jo) {
		InjectUtil.inject(this);
		// Stall shops read the priceStall key instead of price. A missing price or num becomes -1
		// and a missing type becomes 0.
		this.price = BbgJSONUtil.getInt(jo,
				(_shop.isStall() ? "priceStall" : "price"), -1);
		this.num = BbgJSONUtil.getInt(jo, "num", -1);
		this.type = BbgJSONUtil.getInt(jo, "type", 0);
	}

	public int getPrice() {
		return price;
	}

	public int getNum() {
		return num;
	}

	public int getType() {
		return type;
	}
}
