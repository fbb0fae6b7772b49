/*
 * Models the price of one combination of attribute values for a BeanGoods. avids holds the chosen
 * value ids and aids the attribute id at the same index, while name joins the value names with
 * commas. Entries come from a local Cursor row, where names are resolved through the owner's
 * BeanGa list; from JSON, with ids and name passed in; or blank from the owner's defaults, filled
 * in with addAttrValue calls. price is the working price and priceStall keeps the mall price so
 * resetForStore can restore it. getRqJo turns the entry into request fields; equalsOfAvids and
 * shortOfAvids compare value sets ignoring order, while equals is order-sensitive and also
 * compares prices.
 */
package com.seldevan.mer.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 商品属性的价格 */
public final class BeanAttrPrice implements GoodsStatus, WgPrice.IPrice, Cloneable, WgTaxItem.Tax {

    private BeanGoods owner;// 商品bean
    private long id, avids[];
    private long[] aids;
    /**
     * Boxed so that a missing price or original price stays null instead of 0.
     */
    private Integer tax, price, priceOrig, priceStall;
    private int status;
    private BeanPack packPrice;
    private StringBuilder name;// 属性名称
    private boolean isChecked;// 默认

    public BeanAttrPrice(Cursor cur, BeanGoods owner) {
        this.owner = owner;
        List<BeanGa> gas = owner.getA0s();

        // Expects columns: id, status, price (nullable), original price (nullable), default flag,
        // then comma-separated value ids.
        id = cur.getLong(0);
        status = cur.getInt(1);

        if (!cur.isNull(2))
            this.priceStall = this.price = cur.getInt(2);
        if (!cur.isNull(3))
            this.priceOrig = cur.getInt(3);
        isChecked = cur.getInt(4) > 0;

        // Column 5 must be non-null and each part must parse as a long; "12,40" yields avids {12,
        // 40}.
        String[] sAvids = cur.getString(5).split(",");
        int len = sAvids.length;

        aids = new long[len];
        avids = new long[len];
        name = new StringBuilder();

        for (int i = 0; i < len; i++) {
            avids[i] = Long.parseLong(sAvids[i]);
            getAidAndName(gas, avids[i], i, isChecked);
        }

        // 去掉末尾的逗号
        if (name.length() > 0)
            name.deleteCharAt(name.length() - 1);
    }

    // 为BeanAttrPrice对象添加属性值和属性名称
    private void getAidAndName(List<BeanGa> as, long avid, int index, boolean isDef) {

        // Tries the attribute at the same index first, which needs the owner's list to have more
        // than index entries; only if it gives no name are all attributes scanned, and with no
        // match aids[index] stays 0 and nothing is appended.
        String avName = as.get(index).addAvAndFindAvNameForAp(avid, isDef);
        if (avName == null) {
            int len = as.size();
            for (int i = 0; i < len; i++) {

                avName = as.get(i).addAvAndFindAvNameForAp(avid, isDef);
                if (avName != null) {
                    aids[index] = as.get(i).getId();
                    name.append(avName).append(",");
                    break;
                }
            }
        } else {
            aids[index] = as.get(index).getId();
            name.append(avName).append(",");
        }
    }

    /**
     * Starts a blank entry of the given length that takes the owner's price, original price and
     * pack; id 0 means isSet is false until a saved id arrives.
     */
    public BeanAttrPrice(BeanGoods owner, int length) {
        this.owner = owner;
        aids = new long[length];
        avids = new long[length];
        name = new StringBuilder();
        priceStall = price = owner.getPrice();
        priceOrig = owner.getPriceOrig();
        packPrice = owner.getBeanPack();
        status = 0;
    }

    void addAttrValue(int index, long aid, long avid, String value) {
        aids[index] = aid;
        avids[index] = avid;
        name.append(value).append(",");
    }

    /**
     * Used for the final slot so name gets no trailing comma: "Hot" then "Large" gives
     * "Hot,Large".
     */
    void addAttrValueLast(int index, long aid, long avid, String value) {
        aids[index] = aid;
        avids[index] = avid;
        name.append(value);
    }

    /**
     * 创建属性价格
     *
     * @param name
     *            属性名（属性值用“逗号”连接）
     */
    BeanAttrPrice(BeanGoods owner, JSONObject joAttrPrice, long[] aids, long[] avids, StringBuilder name,
            BaseBeanMer shop) {
        this.owner = owner;

        this.name = name;
        this.aids = aids;
        this.avids = avids;
        this.id = BbgJSONUtil.getLong(joAttrPrice, "id", 0);
        this.isChecked = BbgJSONUtil.getBoolean(joAttrPrice, "def", false);
        // The byte cast keeps only the low eight bits of status, giving a value in -128..127.
        this.status = (byte) BbgJSONUtil.getInt(joAttrPrice, "status", 0);
        this.priceStall = this.price = BbgJSONUtil.getInt(joAttrPrice, "price");
        this.priceOrig = BbgJSONUtil.getInt(joAttrPrice, "priceOrig");

        // For a store, an explicit priceStore wins; otherwise with raise tax type, price 1000 and
        // tax 60 make price 1060 while priceStall stays 1000.
        if (owner.getStore() != null) {
            tax = BbgJSONUtil.getInt(joAttrPrice, "tax");
            if (joAttrPrice.has("priceStore"))
                price = BbgJSONUtil.getInt(joAttrPrice, "priceStore");
            else if (owner.getStore().getTaxType() == ConstTaxType.TAX_TYPE_RAISE)
                price += tax;
        }

        // A gpid of 0 means no pack; a gpid matching the owner's pack reuses that pack, and any
        // other is looked up in the shop.
        long gpid = BbgJSONUtil.getLong(joAttrPrice, "gpid", 0);
        if (gpid != 0) {
            if (owner.getBeanPack() != null && gpid == owner.getBeanPack().getId())
                packPrice = owner.getBeanPack();
            else
                packPrice = shop.getBeanPack(gpid);
        }
    }

    /** 获取请求参数 */
    public Map<String, Object> getRqJo() {
        Map<String, Object> joPrice = new HashMap<>();
        joPrice.put("price", price);
        joPrice.put("priceOrig", priceOrig);
        joPrice.put("status", status);
        joPrice.put("def", isChecked);

        // One value id is sent as a number; several are sent joined by commas, so {3, 7} becomes
        // "3,7".
        if (avids.length == 1)
            joPrice.put("avids", avids[0]);
        else {
            StringBuilder sbAvids = new StringBuilder();
            for (long avid : avids)
                sbAvids.append(avid).append(",");

            sbAvids.deleteCharAt(sbAvids.length() - 1);
            joPrice.put("avids", sbAvids);
        }

        if (packPrice != null)
            joPrice.put("gpid", packPrice.getId());
        return joPrice;
    }

    /**
     * 是否与目标属性完全相同<br>
     * 不包含属性的顺序
     *
     * @return true 是标识，属性和目标属性完全相同
     */
    boolean equalsOfAvids(BeanAttrPrice attrPrice) {
        // Equal length and every target id present here; order is ignored, so {1,2} matches {2,1}.
        if (avids.length != attrPrice.avids.length)
            return false;

        for (long avid : attrPrice.avids)
            if (!isIn(avids, avid))
                return false;

        return true;
    }

    /** 属性是否少于目标属性，或符合目标属性 */
    boolean shortOfAvids(BeanAttrPrice attrPrice) {
        // 后者小于所需属性值
        if (avids.length < attrPrice.avids.length) {

            for (long avid : avids)
                if (!isIn(attrPrice.avids, avid))
                    return false;
        } else
            return false;

        return true;
    }

    /** 数组中是否包含给定元素 */
    private boolean isIn(long[] ids, long id) {
        for (long idLoc : ids)
            if (idLoc == id)
                return true;

        return false;
    }

    /**
     * Copies id, prices, pack, status and default flag, but leaves avids, aids, name, tax, owner
     * and priceStall unchanged.
     */
    void setInfo(BeanAttrPrice apSource) {
        id = apSource.id;
        price = apSource.price;
        priceOrig = apSource.priceOrig;
        packPrice = apSource.packPrice;
        status = apSource.status;
        isChecked = apSource.isChecked;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isSet() {
        // A positive id marks an entry already saved on the server.
        return id > 0;
    }

    public StringBuilder getName() {
        return name;
    }

    void setName(StringBuilder name) {
        this.name = name;
    }

    long[] getAids() {
        return aids;
    }

    public long[] getAvids() {
        return avids;
    }

    public int getStatus() {
        return status;
    }

    void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setPrice(Integer price) {
        this.price = price;
    }

    @Override
    public Integer getPriceOrig() {
        return priceOrig;
    }

    @Override
    public void setPriceOrig(Integer priceOrig) {
        this.priceOrig = priceOrig;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /** 获取商品单位 */
    @Override
    public String getUnit() {
        return owner.getUnit();
    }

    @Override
    public void setUnit(String unit) {
        owner.setUnit(unit);
    }

    @Override
    public Integer getPrice() {
        return price;
    }

    /** 商城价格 */
    @Override
    public int getPriceStall() {
        // Unboxing needs priceStall to be non-null, which a Cursor row with a null price column
        // leaves unset.
        return priceStall;
    }

    /** 重置属性价格为商城价 */
    void resetForStore() {
        // Undoes any store price override or tax raise applied in the JSON constructor.
        price = priceStall;
    }

    @Override
    public Integer getTax() {
        return tax;
    }

    @Override
    public void setTax(Integer tax) {
        this.tax = tax;
    }

    void setPricePack(BeanPack pricePack) {
        this.packPrice = pricePack;
    }

    @Override
    public int hashCode() {
        // Based only on the number of value ids, so entries that equals treats as equal share a
        // hash.
        return avids.length;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BeanAttrPrice) {
            BeanAttrPrice target = (BeanAttrPrice) o;
            long[] avidsTar = target.avids;

            // Compares value ids position by position, so order matters here unlike equalsOfAvids;
            // the pack is compared by identity.
            if (avids.length == avidsTar.length) {
                for (int i = 0; i < avids.length; i++)
                    if (avids[i] != avidsTar[i])
                        return false;
                return MyUtils.equal(price, target.price) && MyUtils.equal(priceOrig, target.priceOrig)
                        && status == target.status && isChecked == target.isChecked && packPrice == target.packPrice;
            }
        }
        return false;
    }

    public BeanAttrPrice clone(BeanGoods owner) {
        BeanAttrPrice price;
        try {
            // Object.clone copies fields shallowly, so the arrays and name are then copied so
            // edits to the clone do not reach this entry; packPrice stays shared and owner is
            // replaced.
            price = (BeanAttrPrice) super.clone();
            price.owner = owner;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        price.aids = aids.clone();
        price.avids = avids.clone();
        price.name = new StringBuilder(name);

        return price;
    }

    public BeanPack getPackPrice() {
        return packPrice;
    }
}
