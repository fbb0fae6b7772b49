/*
 * Models a shop order together with its goods lines, so the same data can be filled from the cart,
 * from database cursor rows or from server JSON, and then turned into request maps and printer
 * text. Each ItemGoods holds ItemComp variants, and each variant carries ItemAttr, ItemExtra and
 * ItemChild parts; a tag bit set records which of those parts are present. setGoodsesNew compares
 * a fresh goods list with the current one and sorts the differences into added, changed and
 * removed lists. The order also keeps per-kind print counters and a bounded refresh counter.
 */
package com.seldevan.mer.buy.goods;

import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.OrderTypeNew;
import com.seldevan.cons.PayMethod;
import com.seldevan.cons.PayStatus;
import com.seldevan.mer.buy.BeanOrderBase;
import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.canteen.BeanCartComp;
import com.seldevan.mer.canteen.BeanCartGe;
import com.seldevan.mer.canteen.BeanCartGoods;
import com.seldevan.mer.canteen.CanteenMode;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.order.BeanItemOgPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.device.printer.PrintCont;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields such as idLoc, total, status, orderTime, payMethod, sobid, uid and time are assigned here
 * but declared in BeanOrderBase or its ancestors.
 */
public abstract class BeanOrderBaseWithGoods extends BeanOrderBase implements IDataToKitchen, PayStatus {

    /**
     * One goods line of the order, with its quantity and one ItemComp for each distinct variant,
     * usable both for kitchen output and for receipt formatting.
     */
    public static class ItemGoods implements IGoods, FormatReceiptBase.IGoods {
        private long id;
        private String name;
        private String abbr;
        private Integer price;
        private String unit;
        private int amount;

        /**
         * The cart constructor turns a null value into 1, the cursor constructor leaves it 0 when
         * the column is null, and the JSON constructor never sets it.
         */
        private int numPre; // 份数

        private List<ItemComp> listComp;
        /**
         * The JSON constructor defaults this to true, while the cursor constructor leaves it false
         * when the column is absent.
         */
        private boolean inshop; // 堂食/外卖
        
        /**
         * Builds the line from the goods' cart state for the given canteen mode; inshop is true
         * only for CanteenMode.MODE_INSHOP.
         */
        public ItemGoods(BeanGoods goods, int canteenMode) {
            BeanCartGoods cartGoods = goods.getCart(canteenMode);

            id = goods.getId();
            name = goods.getName();
            abbr = goods.getAbbr();
            unit = goods.getUnit();
            numPre = (goods.getNumPre() == null) ? 1 : goods.getNumPre();
            inshop = (canteenMode == CanteenMode.MODE_INSHOP);

            amount = cartGoods.getAmount();
            List<BeanCartComp> comps = cartGoods.getComps();
            // The line price is the price of the first cart comp, so the cart must hold at least
            // one comp or get(0) throws IndexOutOfBoundsException.
            price = comps.get(0).getPrice();

            listComp = new ArrayList<>(comps.size());
            int len = comps.size();

            // Each comp gets the goods as well, because ItemComp resolves the selected attribute
            // ids against the goods' attribute groups.
            for (int i = 0; i < len; i++) {
                BeanCartComp comp = cartGoods.getComps().get(i);
                listComp.add(new ItemComp(goods, comp));
            }
        }

        /**
         * Column 0 is not read here; the expected layout is 1 id, 2 name, 3 abbr, 4 price, 5
         * amount, 6 unit, 7 numPre and an optional 8 inshop, and nullable columns keep their field
         * defaults.
         */
        ItemGoods(Cursor mCursor) {
            int index = 1;
            if (!mCursor.isNull(index)) {
                id = mCursor.getLong(index);
            }
            index++;
            name = mCursor.getString(index);
            index++;
            if (!mCursor.isNull(index)) {
                abbr = mCursor.getString(index);
            }
            index++;
            if (!mCursor.isNull(index)) {
                price = mCursor.getInt(index);
            }
            index++;
            amount = mCursor.getInt(index);
            index++;
            unit = mCursor.getString(index);
            index++;
            if (!mCursor.isNull(index)) {
                numPre = mCursor.getInt(index);
            }
            index++;
            // Column 8 is read only when the cursor has at least nine columns, so narrower queries
            // leave inshop false.
            if (mCursor.getColumnCount() > index) {
                inshop = mCursor.getInt(index) > 0;
            }
        }

        /**
         * id, abbr and numPre are not present in this JSON form and stay 0 or null; the JSON key
         * for the quantity is "num", not "amount".
         */
        ItemGoods(JSONObject jo) {
            name = BbgJSONUtil.getString(jo, "name");
            amount = BbgJSONUtil.getInt(jo, "num", 0);
            unit = BbgJSONUtil.getString(jo, "unit");
            price = BbgJSONUtil.getInt(jo, "price");
            inshop = BbgJSONUtil.getBoolean(jo, "inshop", true);

            JSONArray arrayComp = BbgJSONUtil.getJSONArray(jo, "ogcs");
            // Without an "ogcs" array, listComp stays null instead of becoming an empty list.
            if (arrayComp != null) {
                listComp = new ArrayList<>(arrayComp.length());
                for (int i = 0; i < arrayComp.length(); i++) {
                    listComp.add(new ItemComp(BbgJSONUtil.getJSONObjectAt(arrayComp, i)));
                }
            }
        }

        boolean isInshop() {
            return inshop;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public FormatReceiptBase.IGoods.IComp[] getCompList() {
            // Copies the comps into a fresh array typed for the receipt formatter, so changes to
            // the array do not affect listComp.
            return listComp.toArray(new FormatReceiptBase.IGoods.IComp[listComp.size()]);
        }

        @Override
        public BeanItemOgPrice[] getPrices() {
            return null;
        }

        @Override
        public int getPrice() {
            // A price that was null in the cursor row is reported as 0.
            return price != null ? price : 0;
        }

        @Override
        public int getAmount() {
            return amount;
        }

        public String getUnit() {
            return unit;
        }

        void setListComp(List<ItemComp> listComp) {
            this.listComp = listComp;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getAbbr() {
            return abbr;
        }

        @Override
        public int getNumPre() {
            return numPre;
        }

        @Override
        public List<ItemComp> getListComp() {
            return listComp;
        }

        /**
         * Produces the per-goods request entry; the "comps" key is added only when there is at
         * least one comp, each converted with ItemComp.getRqMap.
         */
        private Map<String, Object> getRqMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("id", id);
            map.put("name", name);
            map.put("price", price);
            map.put("amount", amount);
            map.put("unit", unit);
            map.put("inshop", inshop);

            List<ItemComp> comps = listComp;
            if (comps != null && comps.size() > 0) {
                int len = comps.size();
                List<Map<String, Object>> mapComps = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    Map<String, Object> mapComp = new HashMap<>();
                    mapComps.add(comps.get(i).getRqMap());
                }
                map.put("comps", mapComps);
            }

            return map;
        }
    }

    /**
     * A child item of a comp, listed by name and amount in receipt and kitchen text; the cursor
     * form reads name from column 0 and amount from column 1.
     */
    static class ItemChild {
        private long gcid;
        private String name;
        private int amount;

        ItemChild(Cursor mCursor) {
            name = mCursor.getString(0);
            amount = mCursor.getInt(1);
        }

        ItemChild(JSONObject jo) {
            name = BbgJSONUtil.getString(jo, "name");
            amount = BbgJSONUtil.getInt(jo, "amount", 0);
        }

        long getGcid() {
            return gcid;
        }

        String getName() {
            return name;
        }

        int getAmount() {
            return amount;
        }

        /**
         * Used by ItemComp.equals: two children differ when their gcid or amount differ, and the
         * name is not compared.
         */
        boolean unSame(ItemChild tar) {
            return tar.gcid != gcid || tar.amount != amount;
        }

        Map<String, Object> getRqMap() {
            Map<String, Object> map = new HashMap<>();
            return map;
        }
    }

    /**
     * One variant of a goods line. tag is a bit set recording which parts were filled: 2 for
     * single-choice attributes, 4 for checked attributes, 16 for extras and 32 for children. For
     * example, tag 18 means single-choice attributes plus extras.
     */
    public static class ItemComp implements IDataToKitchen.IComp, FormatReceiptBase.IGoods.IComp {
        private int tag;
        private List<ItemAttr> listAttr = new ArrayList<>();
        private int price;
        private int amount;
        private String remark;

        /**
         * Null means the comp carries no order type of its own; getOrderType then reports in-shop,
         * and the text builders print no label.
         */
        private Boolean inshop;

        private List<ItemExtra> listExtra;

        private ItemChild[] listChild;

        /**
         * Column 0 is skipped; the layout is 1 price, 2 amount, 3 tag, 4 remark and an optional 5
         * inshop. Attributes, extras and children are not read here, so listAttr stays empty and
         * the others stay null until the setters fill them.
         */
        ItemComp(Cursor mCursor) {
            int index = 1;
            price = mCursor.getInt(index);
            index++;
            amount = mCursor.getInt(index);
            index++;
            tag = mCursor.getInt(index);
            index++;
            remark = mCursor.getString(index);
            index++;
            if (mCursor.getColumnCount() > index) {
                inshop = mCursor.getInt(index) > 0;
            }
        }

        ItemComp(BeanGoods goods, BeanCartComp cartComp) {
            amount = cartComp.getAmount();
            price = cartComp.getPrice();
            remark = cartComp.getRemark();
            // Order types other than the two listed leave inshop null.
            switch (cartComp.getOrderType()) {
                case OrderTypeNew.TYPE_CT_INSHOP_OFF:
                    inshop = true;
                    break;

                case OrderTypeNew.TYPE_CT_TAKEN_OFF:
                    inshop = false;
                    break;
            }

            // Single-choice attributes are added before checked ones, so listAttr has a fixed
            // order, and equals relies on that order when it compares positions.
            addAttrIds(goods.getA0s(), cartComp.getA0s());
            addCheckedAttrIds(goods.getA1s(), cartComp.getA1s());
            addGe(cartComp.getGes());
        }

        ItemComp(JSONObject jo) {
            tag = BbgJSONUtil.getInt(jo, "tag", 0);
            price = BbgJSONUtil.getInt(jo, "price", 0);
            amount = BbgJSONUtil.getInt(jo, "amount", 0);
            remark = BbgJSONUtil.getString(jo, "remark");
            inshop = BbgJSONUtil.getBoolean(jo, "inshop");

            // The JSON arrays are read only for the bits set in tag (2, 16 and 32), which mirrors
            // the bits the cart constructor sets; bit 4 has no JSON array of its own.
            if (MyUtils.and(tag, 2)) {
                JSONArray arrayAttr = BbgJSONUtil.getJSONArray(jo, "listAttr");
                listAttr = new ArrayList<>(arrayAttr.length());
                for (int i = 0, len = arrayAttr.length(); i < len; i++) {
                    listAttr.add(new ItemAttr(BbgJSONUtil.getJSONObjectAt(arrayAttr, i)));
                }
            }
            if (MyUtils.and(tag, 16)) {
                JSONArray arrayExtra = BbgJSONUtil.getJSONArray(jo, "listExtra");
                listExtra = new ArrayList<>(arrayExtra.length());
                for (int i = 0; i < arrayExtra.length(); i++) {
                    listExtra.add(new ItemExtra(BbgJSONUtil.getJSONObjectAt(arrayExtra, i)));
                }
            }
            if (MyUtils.and(tag, 32)) {
                JSONArray arrayChild = BbgJSONUtil.getJSONArray(jo, "listChild");
                listChild = new ItemChild[arrayChild.length()];
                for (int i = 0; i < listChild.length; i++) {
                    listChild[i] = new ItemChild(BbgJSONUtil.getJSONObjectAt(arrayChild, i));
                }
            }
        }

        /**
         * attrIds[i] is the chosen value id for group i, so the groups and ids line up by index.
         * Each group is scanned for the first value with that id. For example, with ids {11, 25}
         * and group 0 holding values 10 and 11, value 11 is added. A group with no matching value
         * adds nothing, and bit 2 is set even for an empty id array.
         */
        private void addAttrIds(ArrayList<BeanGa> attrGroups0, long[] attrIds) {
            if (attrIds != null) {
                tag |= 2;
                ArrayList<BeanGa.ItemValue> values;
                BeanGa ga;
                long avid;
                for (int i = 0, len = attrIds.length; i < len; i++) {
                    ga = attrGroups0.get(i);
                    values = attrGroups0.get(i).getListValue();
                    avid = attrIds[i];
                    for (int j = 0, jlen = values.size(); j < jlen; j++) {
                        if (values.get(j).getId() == avid) {
                            listAttr.add(new ItemAttr(values.get(j), 2, ga.getAttr().isCookTogether()));
                            break;
                        }
                    }
                }
            }
        }

        /**
         * checkedAttrIds[i] holds the checked value ids for group i. Arrays.binarySearch needs
         * each of these arrays sorted in ascending order. Matches are added in the group's value
         * order. For example, with avids {3, 7} and values 3, 5, 7, 9, the code adds 3 and then 7
         * and stops without checking 9.
         */
        private void addCheckedAttrIds(ArrayList<BeanGa> attrGroups1, long[][] checkedAttrIds) {
            if (checkedAttrIds != null) {
                tag |= 4;
                int numChecked;
                ArrayList<BeanGa.ItemValue> values;
                BeanGa ga;
                long[] avids;
                for (int i = 0, len = checkedAttrIds.length; i < len; i++) {
                    ga = attrGroups1.get(i);
                    values = ga.getListValue();
                    avids = checkedAttrIds[i];
                    // An empty avids array starts numChecked at 0, but no search can succeed, so
                    // the group adds nothing.
                    numChecked = avids.length;
                    for (int j = 0, jlen = values.size(); j < jlen; j++) {
                        if (Arrays.binarySearch(avids, values.get(j).getId()) > -1) {
                            listAttr.add(new ItemAttr(values.get(j), 4, ga.getAttr().isCookTogether()));
                            // stop once every checked value has been found
                            if (numChecked == 1) {
                                break;
                            }
                            else {
                                numChecked--;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only entries with a positive num become extras; when every num is 0, listExtra is left
         * as an empty, non-null list and bit 16 is still set.
         */
        private void addGe(List<BeanCartGe> listGe) {
            if (listGe != null) {
                tag |= 16;

                listExtra = new ArrayList<>(listGe.size());
                int len = listGe.size();
                for (int i = 0; i < len; i++) {
                    BeanCartGe ge = listGe.get(i);
                    if (ge.getNum() > 0) {
                        listExtra.add(new ItemExtra(ge));
                    }
                }
            }
        }

        /**
         * Builds the receipt text as space-separated segments in this order: order-type label,
         * attribute names, extras as nameXamount, children as nameXamount, then the remark. For
         * example, an in-shop comp with attribute Spicy and two Egg extras gives the inshop
         * string, then "Spicy EggX2 ".
         */
        public StringBuilder getComp() {
            StringBuilder comp = new StringBuilder();
            if (inshop != null) {
                comp.append(MyUtils.getString(inshop ? R.string.inshop : R.string.taken)).append(" ");
            }
            if (listAttr != null) {
                for (ItemAttr attr : listAttr) {
                    comp.append(attr.name).append(" ");
                }
            }
            if (listExtra != null) {
                for (ItemExtra extra : listExtra) {
                    comp.append(extra.name).append("X").append(extra.amount).append(" ");
                }
            }
            if (listChild != null) {
                for (ItemChild child : listChild) {
                    comp.append(child.name).append("X").append(child.amount).append(" ");
                }
            }
            if (MyUtils.notEmpty(remark)) {
                comp.append(remark);
            }

            return comp;
        }

        /**
         * Each segment starts with a comma, including the first one, so the caller can append the
         * result straight after the goods name.
         */
        public StringBuilder getCompKitchen() {
            StringBuilder comp = new StringBuilder();

            if (inshop != null) {
                comp.append(",").append(MyUtils.getString(inshop ? R.string.inshop : R.string.taken));
            }
            formatCompKitchenAsGoods(comp);
            return comp;
        }

        /**
         * This order differs from getComp: attributes first, then remark, then children as
         * amountxname, then extras. Each extra wraps its unit in the printer's normal and middle
         * font-size markers, giving amount, unit, name.
         */
        private void formatCompKitchenAsGoods(StringBuilder comp) {
            if (listAttr != null) {
                for (ItemAttr attr : listAttr) {
                    comp.append(",").append(attr.name);
                }
            }
            if (MyUtils.notEmpty(remark)) {
                comp.append(",").append(remark);
            }
            if (listChild != null) {
                for (ItemChild child : listChild) {
                    comp.append(",").append(child.amount).append("x").append(child.name);
                }
            }
            if (listExtra != null) {
                for (ItemExtra extra : listExtra) {
                    comp.append(",").append(extra.amount).append(FormatBase.FONT_SIZE_NORMAL).append(extra.unit)
                            .append(FormatBase.FONT_SIZE_MIDDLE).append(extra.name);
                }
            }
        }

        public StringBuilder getCompNoOrderTypeNew() {
            StringBuilder sb = new StringBuilder();
            formatCompKitchenAsGoods(sb);
            return sb;
        }

        /**
         * The argument must be a non-null ItemComp; any other object throws ClassCastException.
         * Attributes are compared only by avid and position, so the same attributes in a different
         * order are unequal, and attribute names and prices are ignored.
         */
        @Override
        public boolean equals(Object o) {
            ItemComp tar = (ItemComp) o;

            if (amount != tar.amount || price != tar.price || tag != tar.tag) {
                return false;
            }

            // Both-null counts as equal, but null against a value, or true against false, counts
            // as different.
            if (inshop != null || tar.inshop != null) {
                if (inshop == null || tar.inshop == null) {
                    return false;
                }
                else if (inshop.booleanValue() != tar.inshop.booleanValue()) {
                    return false;
                }
            }

            // Both listAttr fields must be non-null here; the field initializer ensures this
            // unless setListAttr was given null.
            if (listAttr.size() == tar.listAttr.size()) {
                for (int i = 0, len = listAttr.size(); i < len; i++) {
                    if (listAttr.get(i).avid != tar.listAttr.get(i).avid) {
                        return false;
                    }
                }
            }
            else {
                return false;
            }

            // Extras are compared position by position through ItemExtra.unSame, so only eid and
            // amount matter.
            if (listExtra != null || tar.listExtra != null) {
                if (listExtra == null || tar.listExtra == null) {
                    return false;
                }
                else if (listExtra.size() != tar.listExtra.size()) {
                    return false;
                }

                for (int i = 0, len = listExtra.size(); i < len; i++) {
                    if (listExtra.get(i).unSame(tar.listExtra.get(i))) {
                        return false;
                    }
                }
            }

            if (listChild != null || tar.listChild != null) {
                if (listChild == null || tar.listChild == null) {
                    return false;
                }
                else if (listChild.length != tar.listChild.length) {
                    return false;
                }

                for (int i = 0, len = listChild.length; i < len; i++) {
                    if (listChild[i].unSame(tar.listChild[i])) {
                        return false;
                    }
                }
            }

            // The remark is checked last, once every structural part has matched.
            return MyUtils.equal(remark, tar.remark);
        }

        @Override
        public int getAmount() {
            return amount;
        }

        @Override
        public String getName() {
            // The comp's display name is the full receipt text from getComp, with the order-type
            // label and remark included.
            return getComp().toString();
        }

        @Override
        public BeanItemOgPrice[] getPrices() {
            return null;
        }

        @Override
        public int getPrice() {
            return price;
        }

        int getTag() {
            return tag;
        }

        String getRemark() {
            return remark;
        }

        Boolean isInshop() {
            return inshop;
        }

        List<ItemAttr> getListAttr() {
            return listAttr;
        }

        void setListAttr(List<ItemAttr> listAttr) {
            this.listAttr = listAttr;
        }

        @Override
        public List<ItemExtra> getListExtra() {
            return listExtra;
        }

        void setListExtra(List<ItemExtra> listExtra) {
            this.listExtra = listExtra;
        }

        ItemChild[] getListChild() {
            return listChild;
        }

        void setListChild(ItemChild[] listChild) {
            this.listChild = listChild;
        }

        @Override
        public int getOrderType() {
            // A null inshop counts as in-shop, so only an explicit false gives the takeaway type.
            return (inshop == null || inshop) ? OrderTypeNew.TYPE_CT_INSHOP_OFF : OrderTypeNew.TYPE_CT_TAKEN_OFF;
        }

        /**
         * Attributes marked cookTogether go into sbNormal and the rest into sbSpecial, each
         * followed by a space; the remark goes only into sbSpecial. For example, cookTogether Mild
         * plus non-cookTogether No-onion gives sbNormal "Mild " and sbSpecial "No-onion ".
         */
        @Override
        public void fillDataToKitchen(StringBuilder sbNormal, StringBuilder sbSpecial) {
            for (ItemAttr attr : listAttr) {
                if (attr.cookTogether) {
                    sbNormal.append(attr.name).append(" ");
                }
                else {
                    sbSpecial.append(attr.name).append(" ");
                }
            }
            if (MyUtils.notEmpty(remark)) {
                sbSpecial.append(remark);
            }
        }

        /**
         * "attrs" is added only when listAttr is non-empty, and "extras" only when listExtra is
         * non-null and non-empty. inshop is put even when it is null.
         */
        Map<String, Object> getRqMap() {
            Map<String, Object> map = new HashMap<>();

            map.put("price", price);
            map.put("amount", amount);
            map.put("tag", tag);
            map.put("remark", remark);
            map.put("inshop", inshop);

            if (listAttr.size() > 0) {
                List<ItemAttr> attrs = listAttr;
                int len = attrs.size();
                List<Map<String, Object>> mapAttrs = new ArrayList<>(len);
                for (int i = 0; i < len; i++) {
                    mapAttrs.add(attrs.get(i).getRqMap());
                }
                map.put("attrs", mapAttrs);
            }
            if (listExtra != null) {
                List<ItemExtra> extras = listExtra;
                int len = extras.size();
                if (len > 0) {
                    List<Map<String, Object>> mapExtras = new ArrayList<>(len);
                    for (int i = 0; i < len; i++) {
                        mapExtras.add(extras.get(i).getRqMap());
                    }
                    map.put("extras", mapExtras);
                }
            }

            return map;
        }
    }

    /**
     * One add-on with its own price, amount and unit. The cursor form reads 0 name, 1 price, 2
     * amount, 3 unit and leaves eid at 0.
     */
    static class ItemExtra implements IDataToKitchen.IExtra {
        private long eid;
        private String name;
        private int price;
        private int amount;
        private String unit;

        ItemExtra(Cursor mCursor) {
            int index = 0;
            name = mCursor.getString(index);
            index++;
            price = mCursor.getInt(index);
            index++;
            amount = mCursor.getInt(index);
            index++;
            unit = mCursor.getString(index);
        }

        ItemExtra(JSONObject jo) {
            eid = BbgJSONUtil.getLong(jo, "eid", 0L);
            name = BbgJSONUtil.getString(jo, "name");
            price = BbgJSONUtil.getInt(jo, "price", 0);
            amount = BbgJSONUtil.getInt(jo, "amount", 0);
            unit = BbgJSONUtil.getString(jo, "unit");
        }

        ItemExtra(BeanCartGe ge) {
            BeanGe info = ge.getInfo();
            eid = info.getId();
            name = info.getName();
            price = info.getPrice();
            unit = info.getUnit();
            amount = ge.getNum();
        }

        long getEid() {
            return eid;
        }

        String getName() {
            return name;
        }

        int getPrice() {
            return price;
        }

        int getAmount() {
            return amount;
        }

        String getUnit() {
            return unit;
        }

        /**
         * eid is sent under the key "id".
         */
        Map<String, Object> getRqMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("id", eid);
            map.put("name", name);
            map.put("price", price);
            map.put("amount", amount);
            map.put("unit", unit);

            return map;
        }

        /**
         * Appends with no separators, e.g. name Egg, amount 2 and unit pcs give "EggX2pcs".
         */
        @Override
        public void append(StringBuilder sbExtra) {
            sbExtra.append(name).append("X").append(amount).append(unit);
        }

        /**
         * Two extras differ when their eid or amount differ; two cursor-loaded extras both have
         * eid 0, so only their amounts decide.
         */
        boolean unSame(ItemExtra tar) {
            return tar.eid != eid || tar.amount != amount;
        }
    }

    /**
     * A selected attribute value. type is 2 for single-choice and 4 for checked values, matching
     * the ItemComp tag bits. The JSON form reads only the name; the cursor form reads name from
     * column 0 and cookTogether from column 1.
     */
    static class ItemAttr {
        private long avid;
        private String name;
        private int type;
        private boolean cookTogether; // 一起做&作料

        ItemAttr(JSONObject jo) {
            name = BbgJSONUtil.getString(jo, "name");
        }

        ItemAttr(Cursor mCursor) {
            int index = 0;
            name = mCursor.getString(index);
            index++;
            cookTogether = mCursor.getInt(index) > 0;
        }

        ItemAttr(BeanGa.ItemValue value, int type, boolean cookTogether) {
            name = value.getName();
            avid = value.getId();
            this.type = type;
            this.cookTogether = cookTogether;
        }

        String getName() {
            return name;
        }

        long getAvid() {
            return avid;
        }

        int getType() {
            return type;
        }

        boolean isCookTogether() {
            return cookTogether;
        }

        Map<String, Object> getRqMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("id", avid);
            map.put("type", type);
            map.put("name", name);
            // The "cookTogether" key is written only when the flag is true, so an absent key means
            // false.
            if (cookTogether) {
                map.put("cookTogether", cookTogether);
            }

            return map;
        }
    }

    /**
     * A negative print count means the order has not been printed for that kind; addPrintNum turns
     * it into 1 on the first print.
     */
    static final byte PRINT_UNNEED = -1;
    /**
     * refreshNum counts up from this value in canRefresh, which keeps it within the byte range.
     */
    private static final byte REFRESH_MIN = -127;
    private long id;
    private int sn;
    private byte payStatus;
    private long worker;

    private byte printNumReceipt = PRINT_UNNEED;
    private byte printNumKitchen = PRINT_UNNEED;
    private byte printNumLabel = PRINT_UNNEED;

    private byte refreshNum = REFRESH_MIN;

    private List<ItemGoods> listGoods;

    /**
     * Set only by setInfoForAdd; every constructor leaves it 0.
     */
    private byte orderType;

    BeanOrderBaseWithGoods(long idloc, int sn, int total, short status, long orderTime, byte payStatus) {
        this.idLoc = idloc;
        this.sn = sn;
        this.total = total;
        this.status = status;
        this.orderTime = orderTime;
        this.payStatus = payStatus;
    }

    /**
     * The layout is 0 idLoc, 1 id (nullable), 2 sn, 3 total, 4 orderTime, 5 status, 6 payMethod, 7
     * payStatus, 8 sobid, 9 worker and 10 time (nullable). The goods are not read here, so
     * listGoods stays null until setListGoods.
     */
    BeanOrderBaseWithGoods(Cursor mCursor) {
        int index = 0;
        idLoc = mCursor.getLong(index);
        index++;
        if (!mCursor.isNull(index)) {
            id = mCursor.getLong(index);
        }
        index++;
        sn = mCursor.getInt(index);
        index++;
        total = mCursor.getInt(index);
        index++;
        orderTime = mCursor.getLong(index);
        index++;
        status = (byte) mCursor.getInt(index);
        index++;
        payMethod = mCursor.getInt(index);
        index++;
        payStatus = (byte) mCursor.getShort(index);
        index++;
        // The index still moves past column 8 when sobid is not read, so worker and time stay
        // aligned.
        if (payMethod == PayMethod.PAYMETHOD_ORG_BUY) {
            sobid = mCursor.getLong(index);
        }
        index++;
        worker = mCursor.getLong(index);
        index++;
        if (!mCursor.isNull(index)) {
            time = mCursor.getLong(index);
        }
    }

    /**
     * Only the goods are set; the identifiers, totals and status keep their defaults until
     * setInfoForAdd or the setters fill them.
     */
    BeanOrderBaseWithGoods(List<ItemGoods> listGoods) {
        this.listGoods = listGoods;
    }

    /**
     * idLoc is not read from JSON. sobid is read only for org-buy orders, and the goods come from
     * the "listGoods" array through the JSON ItemGoods constructor.
     */
    BeanOrderBaseWithGoods(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id", 0L);
        orderTime = BbgJSONUtil.getLong(jo, "orderTime", 0L);
        worker = BbgJSONUtil.getLong(jo, "worker", 0L);
        uid = BbgJSONUtil.getLong(jo, "uid");
        status = BbgJSONUtil.getByte(jo, "status", (byte) 0);
        payStatus = (byte) BbgJSONUtil.getInt(jo, "payStatus", 0);
        sn = BbgJSONUtil.getInt(jo, "sn", 0);
        total = BbgJSONUtil.getInt(jo, "total", 0);
        payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
        if (payMethod == PayMethod.PAYMETHOD_ORG_BUY) {
            sobid = BbgJSONUtil.getLong(jo, "sobid");
        }
        time = BbgJSONUtil.getLong(jo, "time");

        JSONArray arrayGoods = BbgJSONUtil.getJSONArray(jo, "listGoods");
        listGoods = new ArrayList<>(arrayGoods.length());
        for (int i = 0; i < arrayGoods.length(); i++) {
            listGoods.add(new ItemGoods(BbgJSONUtil.getJSONObjectAt(arrayGoods, i)));
        }
    }

    /**
     * Stamps orderTime with the current clock time, so it should be called when the order is
     * actually being added.
     */
    public void setInfoForAdd(byte orderType, int sn, int total, long worker) {
        this.sn = sn;
        this.total = total;
        this.orderTime = System.currentTimeMillis();
        this.worker = worker;
        this.orderType = orderType;
    }

    public final long getId() {
        return id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    /**
     * Updates both status fields from a server reply, with the order status going through the
     * inherited setter.
     */
    protected void setStatus(JSONObject jo) {
        setStatus(BbgJSONUtil.getByte(jo, "status", (byte) 0));
        payStatus = (byte) BbgJSONUtil.getInt(jo, "payStatus", 0);
    }

    /**
     * Only the refunding and cancelled states have a label; every other status maps to the shared
     * empty string resource.
     */
    @Override
    protected int getStatusResId() {
        int textId;
        switch(status){
            case OrderStatusNew.ORDER_STATUS_REFUNDING:
                textId = R.string.order_status_refunding_error;
                break;
            case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
                textId = R.string.tab_order_canceled;
                break;
            default:
                textId = com.seldevan.common.R.string.empty;
                break;
        }
        return textId;
    }

    /**
     * Finished and cancelled order states take priority. Otherwise the pay status decides, e.g. an
     * unfinished order with PAY_STATUAS_PAID_MANUAL shows ss_paid.
     */
    public int getResStatusForFirstPage() {
        int textId;
        switch(status){
            case OrderStatusNew.ORDER_STATUS_FINISH:
                textId = R.string.tab_order_success;
                break;
            case OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS:
                textId = R.string.tab_order_canceled;
                break;
            default:
                switch (payStatus) {
                    case PAY_STATUAS_PAID:
                    case PAY_STATUAS_PAID_MANUAL:
                        textId = R.string.ss_paid;
                        break;

                    case PAY_STATUAS_PAYING:
                        textId = R.string.paying;
                        break;
                    case PAY_STATUAS_UNPAID:
                        textId = R.string.unpaid;
                        break;
                    case PAY_STATUAS_NO_RESULT:
                        textId = R.string.pay_status_no_result;
                        break;
                    case PAY_STATUAS_CANCEL_PAY:
                        textId = R.string.pay_status_pay_cancel;
                        break;

                    default:
                        textId = com.seldevan.common.R.string.empty;
                        break;
                }
                break;
        }
        return textId;
    }

    public short getPayStatus() {
        return payStatus;
    }

    public void resetRefreshNum() {
        refreshNum =  REFRESH_MIN;
    }

    /**
     * Starting from -127, the call returns true 251 times (values -126 through 124). The next call
     * lifts the value to 125 and returns false, and later calls short-circuit without
     * incrementing, so the byte never overflows.
     */
    public boolean canRefresh() {
        return refreshNum < 125 && ++refreshNum < 125;
    }
    public void stopRefresh() {
        // The next canRefresh leaves this at 125 and returns false.
        refreshNum = 125;
    }
    public final void setPayStatus(byte payStatus) {
        this.payStatus = payStatus;
    }

    @Override
    public int getSn() {
        return sn;
    }

    protected final void setSn(int sn) {
        this.sn = sn;
    }

    public final long getWorker() {
        return worker;
    }

    byte getPrintNumReceipt() {
        return printNumReceipt;
    }

    public byte getPrintNumKitchen() {
        return printNumKitchen;
    }

    byte getPrintNumLabel() {
        return printNumLabel;
    }

    /**
     * cont must equal exactly one of the three bits; combined or other values change nothing. For
     * example, the receipt count goes from -1 to 1 and then to 2.
     */
    public void addPrintNum(int cont) {
        switch (cont) {
            case PrintCont.BIT_ORDER_SHOP:
                if (printNumReceipt < 0) {
                    printNumReceipt = 1;
                }
                else {
                    printNumReceipt++;
                }
                break;
            case PrintCont.BIT_DISPATCH:
                if (printNumKitchen < 0) {
                    printNumKitchen = 1;
                }
                else {
                    printNumKitchen++;
                }
                break;
            case PrintCont.BIT_GOODS_LABEL:
                if (printNumLabel < 0) {
                    printNumLabel = 1;
                }
                else {
                    printNumLabel++;
                }
                break;
        }
    }

    public List<ItemGoods> getListGoods() {
        return listGoods;
    }
    
    void setListGoods(List<ItemGoods> listGoods) {
        this.listGoods = listGoods;
    }

    /**
     * Every name is prefixed with ", " and the first two characters are cut off. For example, Tea
     * and Cake give "Tea, Cake", and an empty list gives "". listGoods must be non-null.
     */
    public CharSequence getOgNames() {
        List<ItemGoods> listGoods = this.listGoods;
        StringBuilder sb = new StringBuilder();
        int len = listGoods.size();
        for (int i = 0; i < len; i++) {
            sb.append(", ").append(listGoods.get(i).name);
        }

        return (sb.length() > 0 ? sb.substring(2) : "");
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** 三部分，新增，修改，删除 */
    public boolean setGoodsesNew(List<ItemGoods> listNew, List<ItemGoods> listAdd, List<ItemGoods> listSet, List<ItemGoods> listDel) {
        // Goods are matched by id. Each match is removed from the current list, which is
        // this.listGoods itself, so whatever remains at the end was dropped. For example, current
        // {1, 2, 3} and new {2, 4}, with 2's amount changed, give add [4], set [2] and del [1, 3],
        // and the method returns true.
        List<ItemGoods> listCur = this.listGoods;
        boolean hasChanged = false;
        for (int i = 0, len = listNew.size(); i < len; i++) {
            ItemGoods goodsNew = listNew.get(i);
            // If the new list repeats an id, the second copy finds no match because the first copy
            // already removed it, so it is reported as added.
            ItemGoods goodsCur = removeGoodsCur(goodsNew.id, listCur);
            if (goodsCur == null) {
                listAdd.add(goodsNew);
                hasChanged = true;
            }
            else {
                // A matched line counts as changed when its amount differs or any comp differs by
                // position under ItemComp.equals.
                if (goodsNew.amount != goodsCur.amount || !isCompsEquals(goodsNew.listComp, goodsCur.listComp)) {
                    listSet.add(goodsNew);
                    hasChanged = true;
                }
            }
        }

        // Anything left unmatched in the old list is reported as deleted.
        if (listCur.size() > 0) {
            listDel.addAll(listCur);
            hasChanged = true;
        }

        // The new list replaces the old one, and the old list object now holds only the deleted
        // lines.
        this.listGoods = listNew;
        return hasChanged;
    }

    /** 在老的商品列表中删除与新的商品数据对应的那一项 */
    private ItemGoods removeGoodsCur(long gid, List<ItemGoods> listCur) {
        // Removes and returns only the first line with that id.
        for (int i = 0, len = listCur.size(); i < len; i++) {
            if (listCur.get(i).id == gid) {
                return listCur.remove(i);
            }
        }

        return null;
    }

    /**
     * Comps are compared position by position, so the same comps in a different order count as
     * changed.
     */
    private boolean isCompsEquals(List<ItemComp> listCompNew, List<ItemComp> listCompCur) {
        if (listCompCur.size() == listCompNew.size()) {
            for (int i = 0, len = listCompNew.size(); i < len; i++) {
                if (!listCompNew.get(i).equals(listCompCur.get(i))) {
                    return false;
                }
            }
        }
        else {
            return false;
        }

        return true;
    }

    public byte getOrderType() {
        return orderType;
    }

    /**
     * Builds the common request body from the order header and one entry per goods line. payMethod
     * is always sent as 4, regardless of the payMethod field, and listGoods must be non-null.
     */
    public Map<String, Object> getRqMapCommon() {
        Map<String, Object> map = new HashMap<>();

        map.put("sn", getSn());
        map.put("orderTime", getOrderTime());
        map.put("payMethod", 4);
        map.put("total", getTotal());
        map.put("type", getOrderType());

        List<ItemGoods> listGoods = this.listGoods;
        int len = listGoods.size();
        List<Map<String, Object>> mapGoodses = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            mapGoodses.add(listGoods.get(i).getRqMap());
        }

        map.put("goodses", mapGoodses);

        return map;
    }
}
