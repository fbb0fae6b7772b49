/*
 * Models a goods item together with the comps chosen for it. Each comp is a specification entry
 * with its own amount, order type, remark, attribute choices and extras. Goods are read from
 * cursor rows, or built as one combined entry from a set of goods. Comps are added through
 * addComp, addCompDef or copyInfo, and entries that compare equal are merged by raising the amount
 * of the one already listed. posiSelectedComp tracks the comp last added or merged, and
 * getRqForServer turns the goods and its comps into nested maps for the server.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.BeanBuyGa;
import com.seldevan.mer.buy.BeanBuyGe;
import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 商品
 */
@Deprecated
public final class BeanBuyGoods implements FormatReceiptBase.IGoods, IDataToKitchen.IGoods {

    /**
     * Id given to combined goods; isGoodsOfCombine tests for it.
     */
    private final int GID_COMBINE = -1;// 套餐

    final String SPLIT_EINDEXES = ",";

    private long id;

    private int type;

    private String name;

    private String ename;

    private String label;

    private String abbr;

    private String unit;
    private String pic;
    private String abs;// 商品摘要
    private String mark;// 商品说明
    // 售价
    private int price;

    private int sales;

    // 原价
    private Integer priceOrig;

    private Integer pricePack;

    // 库存
    private Integer stock;

    private int tag;

    private BeanBuyGoodsPrice[] aps;// 具体属性组合的价格

    private Comp compDef;// 默认规格

    private List<Comp> listComp = new ArrayList<>();

    /**
     * Index into listComp of the comp last added, merged or selected. getSelectedComp reads
     * through it, so it must stay within the list's range.
     */
    private int posiSelectedComp;

    private int num;
    // 购买数 min
    private int numMin = 1;
    /**
     * These defaults apply only to goods not built from a cursor, such as the combined entry.
     * Comp() seeds a new comp's amount from numMin.
     */
    private int numMax = Integer.MAX_VALUE;

    private int numPre;// 后厨已准备数

    /**
     * Columns are read by position, so the query must select id, type, name, minimum, maximum,
     * label, unit, price, original price and tag in exactly this order.
     */
    BeanBuyGoods(Cursor mCursor) {
        id = mCursor.getLong(0);
        type = mCursor.getInt(1);
        name = mCursor.getString(2);
        numMin = mCursor.getInt(3);// 起订量
        numMax = mCursor.getInt(4);
        label = mCursor.getString(5);
        unit = mCursor.getString(6);
        price = mCursor.getInt(7);
        priceOrig = mCursor.getInt(8);
        tag = mCursor.getInt(9);
    }

    // 只用于 套餐
    BeanBuyGoods(Set<BeanBuyGoods> setGoodsSource) {
        id = GID_COMBINE;
        name = abbr = MyUtils.getString(R.string.abuy_tv_combine);

        int amount = setGoodsSource.size();
        numPre = 0;

        price = 0;
        listComp = new ArrayList<>();
        StringBuilder sbRemark = new StringBuilder();
        int type = 0;
        // Type and unit end up taken from whichever goods the set yields last, since each pass
        // overwrites them.
        for (BeanBuyGoods goods : setGoodsSource) {
            price += goods.price;
            numPre += goods.numPre;

            // 只取每个商品的第一个规格
            Comp comp = goods.listComp.get(0);
            type = comp.orderType;
            // Side effects on the sources: their first comp's orderType is set to -1 and their
            // comp list is cleared by reset, so afterwards they report notInCart.
            comp.orderType = -1;

            // Comp.getName always returns null, so only the goods names reach the remark, e.g.
            // "Tea Cake" after trimming.
            String compName = comp.getName();
            sbRemark.append(goods.name).append(" ");
            if (compName != null)
                sbRemark.append(compName).append(" ");
            goods.reset();
            unit = goods.unit;
        }
        price /= amount;
        Comp goodsParams = new Comp();
        goodsParams.orderType = type;
        goodsParams.amount = amount;
        goodsParams.priceAttr = price;
        goodsParams.remark = sbRemark.toString().trim();

        listComp.add(goodsParams);
    }

    /**
     * Reads mark and abbr from the first two columns of a separate query.
     */
    void setG0OrG2(Cursor mCursor) {
        mark = mCursor.getString(0);
        abbr = mCursor.getString(1);
    }

    boolean isGoodsOfCombine() {
        return this.id == GID_COMBINE;
    }

    BeanBuyGoodsPrice[] getAps() {
        return aps;
    }

    void setAps(BeanBuyGoodsPrice[] aps) {
        this.aps = aps;
    }

    /**
     * These accessors go through compDef, so initCompDef must have been called first.
     */
    BeanBuyGa[] getA0s() {
        return compDef.attrsFirst;
    }

    void setA0s(BeanBuyGa[] a0s) {
        compDef.attrsFirst = a0s;
    }

    BeanBuyGa[] getA1s() {
        return compDef.attrsSecond;
    }

    void setA1s(BeanBuyGa[] a1s) {
        compDef.attrsSecond = a1s;
    }

    BeanBuyGe[] getGes() {
        return compDef.extras;
    }

    void setGes(BeanBuyGe[] ges) {
        compDef.extras = ges;
    }

    Comp getCompDef() {
        return compDef;
    }

    void initCompDef(Comp comp) {
        compDef = comp;
    }

    /**
     * Merges by Comp.equals: an equal entry gets this comp's amount added and becomes selected.
     * Otherwise the comp is appended and selected at its new index, e.g. index 2 when two entries
     * were already listed.
     */
    void addComp(Comp goodsParams) {
        int index = listComp.indexOf(goodsParams);
        if (index < 0) {
            listComp.size();
            posiSelectedComp = listComp.size();
            listComp.add(goodsParams);
        } else {
            Comp comp = listComp.get(index);
            comp.amount += goodsParams.amount;
            posiSelectedComp = index;
        }
    }

    // 从购物车复制规格数据
    boolean copyInfo(BeanBuyGoods goodsInCart) {
        this.compDef = new Comp(goodsInCart.compDef);

        listComp = new ArrayList<>(goodsInCart.listComp.size());
        for (Comp comp : goodsInCart.listComp)
            listComp.add(new Comp(comp));

        this.posiSelectedComp = goodsInCart.posiSelectedComp;

        return true;
    }

    int indexComp(Comp comp) {
        return listComp.indexOf(comp);
    }

    /**
     * Empties the comp list, after which notInCart is true and getAmount is 0.
     */
    void reset() {
        listComp.clear();
    }

    boolean notInCart() {
        return listComp.isEmpty();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAbbr() {
        // Falls back to the first character of name when no abbreviation was loaded, so name must
        // then be non-empty.
        return abbr == null ? name.substring(0, 1) : abbr;
    }

    @Override
    public int getNumPre() {
        return numPre;
    }

    String getMark() {
        return mark;
    }

    String getLabel() {
        return label;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int getPrice() {
        return price;
    }

    /**
     * Finds the entry in aps whose attribute value ids match valueIds element by element and in
     * order. Returns 0 when none matches, and aps must have been set.
     */
    int getPrice(long[] valueIds, int orderType) {
        int i = 0;
        for (BeanBuyGoodsPrice goodsPrice : aps) {
            if (goodsPrice.equals(valueIds)) {
                i = goodsPrice.getPrice();
                break;
            }
        }
        return i;
    }

    int getPriceOrig() {
        return priceOrig;
    }

    @Override
    public BeanItemOgPrice[] getPrices() {
        return null;
    }

    int getTag() {
        return tag;
    }

    int getNumMin() {
        return numMin;
    }

    int getNumMax() {
        return numMax;
    }

    @Override
    public FormatReceiptBase.IGoods.IComp[] getCompList() {
        return listComp.toArray(new Comp[listComp.size()]);
    }

    /**
     * Sums over comps, e.g. comps with amounts 2 and 3 give 5; 0 when there are none.
     */
    @Override
    public int getAmount() {
        int amount = 0;
        for (Comp goodsParams : listComp)
            amount += goodsParams.amount;
        return amount;
    }

    int getType() {
        return type;
    }

    /**
     * A unit of "cup" appends "/cup" after the money label; an empty unit adds nothing.
     */
    String getPriceShown() {
        StringBuilder rs = new StringBuilder(MyUtils.getMoneyWithLabel(price));
        if (MyUtils.notEmpty(unit))
            rs.append("/").append(unit);

        return rs.toString();
    }


    /**
     * Comp.getName returns null here, so a single comp without extras, remark or tag is sent flat
     * at top level. The flat price is priceAttr, while the "comps" form sends getPrice, which
     * includes extras.
     */
    Map<String, Object> getRqForServer() {
        Map<String, Object> jo = new HashMap<>();
        jo.put("id", id);
        jo.put("type", type);
        jo.put("name", name);
        jo.put("unit", unit);
        jo.put("amount", getAmount());

        // When the flat form applies, the top-level amount is overwritten with the comp's amount,
        // which for a single comp equals the total already put.
        if (listComp.size() == 1) {
            Comp params = listComp.get(0);
            String compName = params.getName();
            if ((compName == null || compName.equals("")) && params.getPrice() == params.priceAttr
                    && params.remark.isEmpty() && params.tag == 0) {

                jo.put("orderType", params.orderType);
                jo.put("amount", params.amount);
                jo.put("price", params.priceAttr);
                return jo;
            }
        }

        // Otherwise every comp, including a single one with a remark or extras, goes into a
        // "comps" list, and the top-level amount stays the total.
        packRqCompForServer(jo);
        return jo;
    }

    private void packRqCompForServer(Map<String, Object> jo) {
        List<Map<String, Object>> listMap = new ArrayList<>();
        for (Comp params : listComp)
            listMap.add(params.getRqForServer());
        jo.put("comps", listMap);
    }

    /**
     * Since Comp.getName always returns null, a single comp counts as no comp here, so only two or
     * more entries give false.
     */
    boolean noComp() {
        boolean rs;
        switch (listComp.size()) {
            default:
                rs = false;
                break;
            case 0:
                rs = true;
                break;
            case 1:
                String compName = listComp.get(0).getName();
                rs = compName == null || compName.length() < 1;
                break;
        }
        return rs;
    }

    @Override
    public List<Comp> getListComp() {
        return listComp;
    }

    /**
     * Increments an equal entry by one, not by compDef's amount, and returns its index; the
     * selection is left unchanged in that case. Otherwise it appends a deep clone, so later edits
     * of compDef do not reach the list, and selects that clone.
     */
    public int addCompDef() {
        int i = 0;
        for (; i < listComp.size(); i++) {
            if (listComp.get(i).equals(compDef)) {
                listComp.get(i).add();
                return i;
            }
        }

        listComp.add(compDef.clone());
        posiSelectedComp = i;
        return i;
    }

    /**
     * Called after cur changed its order type: it looks for another entry now equal to cur, adds
     * cur's amount into it and removes cur, with the identity test keeping cur from matching
     * itself. Example [A, cur, B] with B equal: at 1 indexCur becomes 1, at 2 B gains cur's
     * amount, cur is removed and the selection becomes 1, where B now sits. With [B, cur], B gains
     * first and cur is removed when reached. With no match it returns false and leaves cur
     * selected.
     */
    private boolean combineCompAfterSet(Comp cur) {
        boolean isCombined = false;
        int indexCur = -1;
        for (int i = 0; i < listComp.size(); i++) {
            Comp comp = listComp.get(i);
            if (comp == cur) {
                if (isCombined) {
                    listComp.remove(i);
                    return true;
                }
                indexCur = i;
                posiSelectedComp = i;
            } else if (comp.equals(cur)) {
                comp.amount += cur.amount;
                if (indexCur > -1) {
                    listComp.remove(indexCur);
                    // i - 1 because removing cur, which came before i, shifts the matching entry
                    // down one place.
                    posiSelectedComp = i - 1;
                    return true;
                }
                isCombined = true;
                posiSelectedComp = i;
            }
        }
        return isCombined;
    }

    int getSelectedCompPosi() {
        return posiSelectedComp;
    }

    void setSelectedCompPosi(int posi) {
        posiSelectedComp = posi;
    }

    /**
     * Throws if posiSelectedComp is outside the list, e.g. after reset.
     */
    Comp getSelectedComp() {
        return listComp.get(posiSelectedComp);
    }

    /**
     * Goods compare equal by id alone; hashCode keeps the low 32 bits of that id.
     */
    @Override
    public boolean equals(Object o) {
        BeanBuyGoods target = (BeanBuyGoods) o;
        return id == target.id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }

    /**
     * One entry for the goods with its own amount and choices. As an inner class it reads the
     * goods' price and numMin, and calls back into the goods to merge and price itself.
     */
    public class Comp implements WdCartNum.WidgetAmountBinder, Cloneable, FormatReceiptBase.IGoods.IComp, IDataToKitchen.IComp {
        private int orderType;
        private int amount = 1;
        private int priceAttr;
        private String remark = "";
        private int tag = 0;
        private long[] avids;// 记录选中的属性
        private BeanBuyGa[] attrsFirst;// 属性组 1
        private BeanBuyGa[] attrsSecond;// 属性组 2
        private BeanBuyGe[] extras;

        /**
         * Starts at the goods' base price and at numMin, which overrides the field default of 1.
         */
        Comp() {
            priceAttr = price;
            amount = numMin;
        }

        /**
         * Shallow copy: avids and the attribute and extra arrays are shared with comp, unlike
         * clone.
         */
        private Comp(Comp comp) {
            amount = comp.amount;
            orderType = comp.orderType;

            priceAttr = comp.priceAttr;
            avids = comp.avids;
            attrsFirst = comp.attrsFirst;
            attrsSecond = comp.attrsSecond;

            extras = comp.extras;

            remark = comp.remark;
            tag = comp.tag;
        }

        @Override
        public void add() {
            ++amount;
        }

        @Override
        public void subtract() {
            --amount;
        }

        @Override
        public int getAmount() {
            return amount;
        }

        void setAmount(int amount) {
            this.amount = amount;
        }

        @Override
        public String getName() {
            return null;
        }

        /**
         * Adds each extra with a positive amount at its unit price, e.g. priceAttr 1500 plus two
         * extras of 200 gives 1900.
         */
        @Override
        public int getPrice() {
            int rs;
            if (extras == null)
                rs = priceAttr;
            else {
                rs = priceAttr;
                BeanBuyGe ge;
                for (int i = 0; i < extras.length; i++) {
                    ge = extras[i];
                    if (ge.getAmount() > 0)
                        rs += ge.getInfo().getPrice() * ge.getAmount();
                }
            }
            return rs;
        }

        /**
         * Stores avid at attrIndex, looks up the price of the new combination and returns the
         * difference. Example: priceAttr 1500 and a combination priced 1800 return 300 and leave
         * priceAttr at 1800; a combination with no price entry gives 0, so -1500 is returned.
         */
        int getPriceChanged(long avid, int attrIndex) {
            avids[attrIndex] = avid;

            int priceAttrNew = BeanBuyGoods.this.getPrice(avids, orderType);
            int changed = priceAttrNew - priceAttr;
            priceAttr = priceAttrNew;
            return changed;
        }

        @Override
        public BeanItemOgPrice[] getPrices() {
            return null;
        }

        @Override
        public int getOrderType() {
            return orderType;
        }

        boolean isInshop() {
            return orderType == OrderTypeNew.TYPE_CT_INSHOP_OFF;
        }

        public String getRemark() {
            return remark;
        }

        /**
         * @return true 重复，自身已被从 list 移除
         */
        boolean setOrderType(int orderType) {
            this.orderType = orderType;
            return BeanBuyGoods.this.combineCompAfterSet(this);
        }

        void setRemark(String remark) {
            this.remark = remark;
        }

        long[] getAvids() {
            return avids;
        }

        BeanBuyGoods getGoods() {
            return BeanBuyGoods.this;
        }

        BeanBuyGe[] getGes() {
            return extras;
        }

        BeanBuyGa[] getA0s() {
            return attrsFirst;
        }

        BeanBuyGa[] getA1s() {
            return attrsSecond;
        }

        private void clearAttr(List<BeanBuyGa> listGa) {
        }

        int getTag() {
            return tag;
        }

        /**
         * Every extra is listed, even those with amount 0, while price comes from getPrice and so
         * counts only extras with a positive amount.
         */
        private Map<String, Object> getRqForServer() {
            Map<String, Object> map = new HashMap<>();

            if (extras != null) {
                List<Map<String, Object>> listMapExtra = new ArrayList<>();
                Map<String, Object> mapExtra;
                BeanGe extra;
                BeanBuyGe ge;
                for (int i = 0; i < extras.length; i++) {
                    ge = extras[i];

                    mapExtra = new HashMap<>();
                    extra = ge.getInfo();
                    mapExtra.put("id", extra.getId());
                    mapExtra.put("amount", ge.getAmount());
                    mapExtra.put("price", extra.getPrice());
                    mapExtra.put("unit", extra.getUnit());
                    mapExtra.put("name", extra.getName());

                    listMapExtra.add(mapExtra);
                }
                map.put("extras", listMapExtra);
            }

            map.put("orderType", orderType);
            map.put("amount", amount);
            map.put("tag", tag);


            map.put("price", getPrice());
            map.put("remark", remark);

            return map;
        }

        /**
         * Every comp of one goods has the same hash, consistent with equals, which ignores amount
         * and price; hashed lookups then fall back to equals.
         */
        @Override
        public int hashCode() {
            return price;
        }

        /**
         * Amount, priceAttr and tag are left out, so entries differing only in quantity compare
         * equal and get merged. Attribute groups compare by checked flags and extras by amounts,
         * position by position.
         */
        @Override
        public boolean equals(Object o) {
            boolean rs;

            Comp target = (Comp) o;

            if (orderType != target.orderType)
                rs = false;
            else if (!remark.equals(target.remark))
                rs = false;
            else if (!equalGas(attrsFirst, target.attrsFirst))
                rs = false;
            else if (!equalGas(attrsSecond, target.attrsSecond))
                rs = false;
            else
                rs = equalGes(extras, target.extras);

            return rs;
        }

        @Override
        protected Comp clone() {
            Comp obj;
            try {
                obj = (Comp) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                obj = new Comp();
            }

            obj.amount = amount;
            obj.remark = remark;
            obj.priceAttr = priceAttr;
            obj.orderType = orderType;

            // Tested on obj because super.clone already copied the references, so this mirrors the
            // source's null state.
            if (obj.attrsFirst != null) {
                obj.attrsFirst = new BeanBuyGa[attrsFirst.length];
                for (int i = 0; i < attrsFirst.length; i++)
                    obj.attrsFirst[i] = attrsFirst[i].clone();
            }
            if (obj.attrsSecond != null) {
                obj.attrsSecond = new BeanBuyGa[attrsSecond.length];
                for (int i = 0; i < attrsSecond.length; i++)
                    obj.attrsSecond[i] = attrsSecond[i].clone();
            }

            if (obj.extras != null) {
                obj.extras = new BeanBuyGe[extras.length];
                for (int i = 0; i < extras.length; i++)
                    obj.extras[i] = extras[i].clone();
            }

            return obj;
        }

        @Override
        public void fillDataToKitchen(StringBuilder sbNormal, StringBuilder sbSpecial) {
            if (MyUtils.notEmpty(remark)) {
                sbSpecial.append(remark);
            }
        }

        @Override
        public List<? extends IDataToKitchen.IExtra> getListExtra() {
            return null;
        }
    }

    /**
     * Compares the checked flag of each attribute value at the same positions, so both arrays must
     * have the same shape; a null first array counts as equal.
     */
    private boolean equalGas(BeanBuyGa[] as1, BeanBuyGa[] as2) {
        boolean rs = true;

        if (as1 != null) {
            BeanBuyGa.ItemValue[] avs1;
            BeanBuyGa.ItemValue[] avs2;
            for (int i = 0; i < as1.length; i++) {
                avs1 = as1[i].getAvs();
                avs2 = as2[i].getAvs();
                for (int j = 0; j < avs1.length; j++) {
                    if (avs1[j].isChecked() != avs2[j].isChecked()) {
                        return false;
                    }
                }
            }
        }

        return rs;
    }

    /**
     * Compares extra amounts position by position; a null first array counts as equal, and ges2
     * must be at least as long as ges1.
     */
    private boolean equalGes(BeanBuyGe[] ges1, BeanBuyGe[] ges2) {
        boolean rs = true;

        if (ges1 != null) {
            for (int i = 0; i < ges1.length; i++) {
                if (ges1[i].getAmount() != ges2[i].getAmount()) {
                    rs = false;
                    break;
                }
            }
        }

        return rs;
    }
}
