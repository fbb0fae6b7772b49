/*
 * Parses one goods line of an order from JSON and exposes it to receipt formatting through the
 * IGoods interface. The constructor reads the plain fields first. Only when there is no top-level
 * price does it read either a component list ("ogcs") or a price list ("prices"), and never both.
 * Each inner ItemComp is parsed the same way and keeps its own price list when its price is
 * missing. getContForItem then builds the printable line from the amount, the name and the
 * components.
 */
package com.seldevan.mer.order;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.device.printer.FormatReceiptBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanOrderGoods implements FormatReceiptBase.IGoods {
    private Long gid;
    private String name;
    private int amount;
    private Integer price;
    private String unit;// 商品单位
    private long stallId;
    private Integer priceStall;
    private String descr;

    private ItemComp[] listComp;
    private BeanItemOgPrice[] prices;

    public BeanOrderGoods(JSONObject jo) {
        gid = BbgJSONUtil.getLong(jo, "gid");
        name = BbgJSONUtil.getString(jo, "name");
        // "num" takes priority, and a missing or zero value falls back to "amount": num 0 with
        // amount 3 gives an amount of 3.
        amount = BbgJSONUtil.getInt(jo, "num", 0);
        if (amount == 0) {
            amount = BbgJSONUtil.getInt(jo, "amount", 0);
        }
        // This getInt form can yield null, and the null check below relies on that: an absent
        // price is what selects the component or price-list branch.
        price = BbgJSONUtil.getInt(jo, "price");
        unit = BbgJSONUtil.getString(jo, "unit");

        // A missing stall id is stored as -1.
        stallId = BbgJSONUtil.getLong(jo, "stallId", -1L);
        priceStall = BbgJSONUtil.getInt(jo, "priceStall");
        descr = BbgJSONUtil.getString(jo, "descr");

        // When "ogcs" is present the constructor returns early, so a goods line carries either
        // components or a price list, never both.
        if (price == null) {
            final JSONArray array = BbgJSONUtil.getJSONArray(jo, "ogcs");
            if (array != null) {
                listComp = new ItemComp[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    listComp[i] = new ItemComp(BbgJSONUtil.getJSONObjectAt(array, i));
                }
                return;
            }
            final JSONArray jaPrice = BbgJSONUtil.getJSONArray(jo, "prices");
            if (jaPrice != null) {
                prices = new BeanItemOgPrice[jaPrice.length()];
                for (int i = 0; i < prices.length; i++) {
                    prices[i] = new BeanItemOgPrice(BbgJSONUtil.getJSONObjectAt(jaPrice, i));
                }
            }
        }
    }

    /**
     * Because each insert(0, …) goes to the front, the amount ends up before the "x". With no
     * components the result is "2xName". With one component of amount 1 and cont "Large" it is
     * "1xName Large". With several components the name is followed by one tab-indented
     * "amountxcont" line per component.
     */
    public StringBuilder getContForItem(final boolean showDetail) {
        final StringBuilder sb = new StringBuilder(getName(showDetail));
        if (listComp == null) {
            sb.insert(0, "x").insert(0, amount);
        } else if (listComp.length == 1) {
            sb.insert(0, "x").insert(0, listComp[0].amount).append(" ").append(listComp[0].cont);
        } else {
            for (int i = 0; i < listComp.length; i++) {
                sb.append("\n\t");
                sb.append(listComp[i].amount).append("x").append(listComp[i].cont);
            }
        }
        return sb;
    }

    private CharSequence getName(final boolean showDetail) {
        // The description is appended after a space only when showDetail is true and descr is
        // present; otherwise the bare name is returned.
        return descr == null ? name : showDetail ? new StringBuilder(name).append(" ").append(descr) : name;
    }

    public Long getGid() {
        return gid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public int getPrice() {
        // A missing price is reported to receipt code as 0.
        return price == null ? 0 : price;
    }

    public String getUnit() {
        return unit;
    }

    public long getStallId() {
        return stallId;
    }

    Integer getPriceStall() {
        return priceStall;
    }

    public String getDescr() {
        return descr;
    }

    /**
     * getListComp and getCompList return the same array, which is null for goods that have a flat
     * price.
     */
    public ItemComp[] getListComp() {
        return listComp;
    }

    @Override
    public ItemComp[] getCompList() {
        return listComp;
    }

    @Override
    public BeanItemOgPrice[] getPrices() {
        return prices;
    }

    /**
     * This is a non-static inner class, so every instance is bound to its BeanOrderGoods; only the
     * outer constructor creates one.
     */
    public class ItemComp implements FormatReceiptBase.IGoods.IComp {
        private int amount;
        private int price;
        private String cont;
        private String remark;
        private int priceStall;
        private BeanItemOgPrice[] prices;

        ItemComp(JSONObject jo) {
            // A missing num or price becomes -1, and a price of -1 is what makes the component
            // read its own "prices" list.
            amount = BbgJSONUtil.getInt(jo, "num", -1);
            price = BbgJSONUtil.getInt(jo, "price", -1);
            cont = BbgJSONUtil.getString(jo, "cont");
            remark = BbgJSONUtil.getString(jo, "remark");
            priceStall = BbgJSONUtil.getInt(jo, "priceStall", 0);

            if (price == -1) {
                final JSONArray jaPrice = BbgJSONUtil.getJSONArray(jo, "prices");
                if (jaPrice != null) {
                    prices = new BeanItemOgPrice[jaPrice.length()];
                    for (int i = 0; i < prices.length; i++) {
                        prices[i] = new BeanItemOgPrice(BbgJSONUtil.getJSONObjectAt(jaPrice, i));
                    }
                }
            }
        }

        @Override
        public int getAmount() {
            return amount;
        }

        @Override
        public int getPrice() {
            return price;
        }

        int getPriceStall() {
            return priceStall;
        }

        String getCont() {
            return cont;
        }

        String getRemark() {
            return remark;
        }

        @Override
        public BeanItemOgPrice[] getPrices() {
            return prices;
        }

        @Override
        public String getName() {
            // Receipt code uses the component's cont text as its name.
            return cont;
        }
    }
}
