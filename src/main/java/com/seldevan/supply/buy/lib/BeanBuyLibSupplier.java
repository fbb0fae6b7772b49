/*
 * Holds one supplier in the purchase library with its goods and orders, built from server JSON or
 * made bare by create. It sums goods counts and prices and reads the lowest order status. It also
 * decides whether a shipped but unreceived order must be received before more goods are added.
 * Goods and order lists are live fields, so updates through addOrUpdateGoods or on the returned
 * lists change later totals.
 */
package com.seldevan.supply.buy.lib;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanBuyLibSupplier implements BaseName {
    private BeanBuyLibSupplier() {
    }

    /**
     * Builds a supplier with only id, name and type; tel stays null, tag 0, and the goods and
     * order lists stay empty.
     */
    static BeanBuyLibSupplier create(long id, String name, byte type) {
        BeanBuyLibSupplier r = new BeanBuyLibSupplier();
        r.id = id;
        r.name = name;
        r.type = type;

        return r;
    }

    private long id;
    private String name;
    private String tel;
    private byte type;
    private int tag;
    private final List<BeanSupplyGoodsWsBasic> goods = new ArrayList<>();
    private final List<SupplyOrderWsDO> orders = new ArrayList<>();

    /**
     * Fields and the goods array come from joItem, and joSuppliersSub is handed to every goods
     * parse. Orders are looked up in joMain under the decimal id as key: id 42 reads the array at
     * "42". Each order is parsed with this supplier's type. A missing array leaves its list empty.
     */
    BeanBuyLibSupplier(JSONObject joMain, JSONObject joItem, JSONObject joSuppliersSub) {
        id = BbgJSONUtil.getLong(joItem, "b", 0L);
        name = BbgJSONUtil.getString(joItem, "name");
        tel = BbgJSONUtil.getString(joItem, "tel");
        type = BbgJSONUtil.getByte(joItem, "st", (byte) 0);
        tag = BbgJSONUtil.getInt(joItem, "tag", 0);
        JSONArray jaGoods = BbgJSONUtil.getJSONArray(joItem, "goods");
        if (jaGoods != null) {
            for (int i = 0, len = jaGoods.length(); i < len; ++i) {
                goods.add(BeanSupplyGoodsWsBasic.fromJSONObject(BbgJSONUtil.getJSONObjectAt(jaGoods, i), joSuppliersSub));
            }
        }
        JSONArray jaOrders = BbgJSONUtil.getJSONArray(joMain, Long.toString(id));
        if (jaOrders != null) {
            for (int i = 0, len = jaOrders.length(); i < len; ++i) {
                orders.add(new SupplyOrderWsDO(BbgJSONUtil.getJSONObjectAt(jaOrders, i), type));
            }
        }
    }

    final long getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    final String getTel() {
        return tel;
    }

    final byte getType() {
        return type;
    }

    final int getTag() {
        return tag;
    }

    /**
     * Returns the live list, not a copy, so callers' changes show up in getNum and getTotal.
     */
    final List<BeanSupplyGoodsWsBasic> getGoods() {
        return goods;
    }

    final List<SupplyOrderWsDO> getOrders() {
        return orders;
    }

    /**
     * Matches on goods id with a linear scan. On a match only the existing object's numBase
     * changes and goodsNew is dropped. Otherwise goodsNew gets numNew and is appended, so ids stay
     * unique as long as every insert goes through here.
     */
    void addOrUpdateGoods(BeanSupplyGoodsWsBasic goodsNew, short numNew) {
        for (int i = 0, len = goods.size(); i < len; ++i) {
            BeanSupplyGoodsWsBasic goodsOld = goods.get(i);
            if (goodsOld.getId() == goodsNew.getId()) {
                goodsOld.setNumBase(numNew);

                return;
            }
        }

        goodsNew.setNumBase(numNew);
        goods.add(goodsNew);
    }

    /**
     * Adds up getNum of every goods, including zero and negative values.
     */
    final int getNum() {
        int num = 0;
        for (int i = 0, len = goods.size(); i < len; ++i) {
            num += goods.get(i).getNum();
        }

        return num;
    }

    /**
     * Only goods with a positive count add to the total: price 250 with num 3 adds 750, while num
     * 0 or below adds nothing.
     */
    final int getTotal() {
        int total = 0;
        for (int i = 0, len = goods.size(); i < len; ++i) {
            BeanSupplyGoodsWsBasic goodsCart = goods.get(i);
            if (goodsCart.getNum() > 0) {
                total += goodsCart.getPrice() * goodsCart.getNum();
            }
        }

        return total;
    }

    /**
     * Returns the status resource id of the order with the lowest status; on ties the earliest
     * order wins. With no orders it returns 0, and also when every status equals Byte.MAX_VALUE,
     * since no status is then below the start value.
     */
    final int getMinOrderStatusResid() {
        if (!orders.isEmpty()) {
            byte statusMin = Byte.MAX_VALUE;
            SupplyOrderWsDO orderMin = null;
            for (int i = 0, len = orders.size(); i < len; ++i) {
                SupplyOrderWsDO order = orders.get(i);
                byte status = order.getStatus();
                if (status < statusMin) {
                    statusMin = status;
                    orderMin = order;
                }
            }

            return orderMin == null ? 0 : orderMin.getStatusResid();
        }

        return 0;
    }

    /**
     * Carries the scalar fields and the orders over; the goods list isn't passed on.
     */
    final BeanSupplier toBeanSupplier() {
        BeanSupplier r = new BeanSupplier(id, name, tel, type, tag);
        r.setOrders(orders);

        return r;
    }

    /**
     * Any other supplier type returns false without looking at its orders.
     */
    final boolean needGotGoodsBeforeAdd() {
        // only these supplier types require pending deliveries to be received first
        if (type == ShopType.TYPE_STORE_MAIN || type == ShopType.TYPE_STORE_LOW || type == ShopType.TYPE_INNER_MAKER) {
            return findFirstNeedGotGoodsOrder() != null;
        }

        return false;
    }

    /**
     * Scans in list order and returns the first order whose status is in the half-open range from
     * hand-out up to, but not including, got-goods; null when none qualifies.
     */
    final SupplyOrderWsDO findFirstNeedGotGoodsOrder() {
        for (int i = 0, len = orders.size(); i < len; ++i) {
            SupplyOrderWsDO order = orders.get(i);
            byte status = order.getStatus();
            // shipped but not yet received
            if (status >= OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT && status < OrderStatusNew.ORDER_STATUS_GOT_GOODS) {
                return order;
            }
        }

        return null;
    }
}
