/*
 * Represents one goods item a supplier offers, parsed from JSON or updated from a SupplyGoodsDO,
 * together with its unit ladder, price, spec text and the count currently in the purchase cart.
 * Parsing settles the price from the top-level value or the units, back-fills the sale unit's
 * price when no unit has one, and builds the spec text with packNorms, stopping at the sale unit.
 * applyLevelPrice later overrides prices from a supplier's level price data, and getOrderGuid
 * picks the unit id to order by. Count changes through setNum, add, sub and reset are mirrored to
 * an optional parent.
 */
package com.seldevan.supply.buy;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.wholesale.goods.BeanUnit;
import com.seldevan.ws.basic.goods.IGoodsCer;
import com.seldevan.ws.basic.goods.SupplyGoodsDO;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.BaseName;
import com.vellerix.mer.widget.WdUnitBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 供应商提供的货品。
 */
public final class BeanSupplyGoodsWsBasic implements IGoodsCer, BaseName {
    private long id;
    private String name, cer;
    private String ename;
    private byte type;
    private String abs, unit;
    private byte status;
    /**
     * Null when the JSON lacks unitBase, which makes packNorms leave out the base-unit segment.
     */
    private Byte unitBase;
    /**
     * Explicit order unit id; the JSON constructor keeps only positive values, otherwise it stays
     * null.
     */
    private Long guid;

    /**
     * unitBase的数量
     */
    private int numBase;

    private String norms;
    private List<BeanUnit> units;
    /**
     * 条形码
     */
    private long barcode;
    /**
     * 货品证件保留天数
     */
    private int cerDay;
    /**
     * 购买限量
     */
    private int numMax;
    private GoodsSupplierSub[] suppliers;
    /**
     * Spec text followed by a newline and abs when both exist; the JSON constructor and update
     * rebuild it, refreshNorms does not.
     */
    @Deprecated
    private StringBuilder absAndNorms;

    /**
     * Current price, written by the JSON constructor, applyLevelPrice, update and setPrice.
     */
    private int price;
    /**
     * Count in the cart; changing it through setNum, add, sub and reset keeps the parent in step.
     */
    private int num;
    /**
     * One supplier of this goods item: id and sid come from the goods' suppliers entry, while st
     * and name are looked up by sid in a separate JSON object passed alongside.
     */
    public class GoodsSupplierSub {
        private long id, sid;
        private byte st;
        private String name;

        GoodsSupplierSub(JSONObject jo, JSONObject joSuppliersSub) {
            this.id = BbgJSONUtil.getLong(jo, "id", 0L);
            this.sid = BbgJSONUtil.getLong(jo, "sid", 0L);
            JSONObject joTmp = BbgJSONUtil.getJSONObject(joSuppliersSub, Long.toString(sid));
            this.st = BbgJSONUtil.getByte(joTmp, "st", (byte) 0);
            this.name = BbgJSONUtil.getString(joTmp, "name");
        }

        public final long getId() {
            return id;
        }

        public final long getSid() {
            return sid;
        }

        public final byte getSt() {
            return st;
        }

        public final String getName() {
            return name;
        }
    }

    public BeanSupplyGoodsWsBasic(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public BeanSupplyGoodsWsBasic(long id, String name, String cer, int cerDay) {
        this.id = id;
        this.name = name;
        this.cer = cer;
        this.cerDay = cerDay;
    }

    /**
     * Parses with no parent, so cart count changes on the result are not forwarded, and attaches
     * one GoodsSupplierSub per suppliers entry, created through ins so each belongs to this goods
     * item.
     */
    public static BeanSupplyGoodsWsBasic fromJSONObject(JSONObject jo, JSONObject joSuppliersSub) {
        BeanSupplyGoodsWsBasic ins = new BeanSupplyGoodsWsBasic(jo, null);
        JSONArray jaSupplier = BbgJSONUtil.getJSONArray(jo, "suppliers");
        if (jaSupplier != null) {
            int len = jaSupplier.length();
            GoodsSupplierSub[] suppliers = new GoodsSupplierSub[len];
            ins.suppliers = suppliers;
            for (int i = 0; i < len; i++) {
                suppliers[i] = ins.new GoodsSupplierSub(BbgJSONUtil.getJSONObjectAt(jaSupplier, i), joSuppliersSub);
            }
        }
        return ins;
    }

    /**
     * parent, when non-null, receives every cart count change made through setNum, add, sub and
     * reset.
     */
    BeanSupplyGoodsWsBasic(JSONObject jo, ICartNumParent parent) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0L);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.ename = BbgJSONUtil.getString(jo, "ename");
        this.status = BbgJSONUtil.getByte(jo, "status", (byte) 0);
        this.unit = BbgJSONUtil.getString(jo, "unit");
        if (jo.has("guid") && (!jo.isNull("guid"))) {
            long g = BbgJSONUtil.getLong(jo, "guid", 0L);
            guid = g > 0 ? g : null;
        }

        // The JSON key num fills numBase, the quantity of unitBase, not the cart count.
        this.numBase = BbgJSONUtil.getInt(jo, "num", 0);
        this.type = BbgJSONUtil.getByte(jo, "type", (byte) 0);
        this.barcode = BbgJSONUtil.getLong(jo, "barcode", 0L);
        this.cerDay = BbgJSONUtil.getInt(jo, "cerDay", 0);
        // With no numMax key the purchase cap is Integer.MAX_VALUE.
        this.numMax = BbgJSONUtil.getInt(jo, "numMax", Integer.MAX_VALUE);
        if (jo.has("unitBase") && (!jo.isNull("unitBase"))) {
            unitBase = BbgJSONUtil.getByte(jo, "unitBase", (byte) 0);
        }

        JSONArray jaUnits = BbgJSONUtil.getJSONArray(jo, "units");
        StringBuilder sbAbs = this.absAndNorms = new StringBuilder();
        // Price source order: a non-null top-level price; else, when any unit has a price, the
        // last unit's price; else the top-level value or 0. Example: no price key and units [bag
        // 300, box 1800] give price 1800 and, if unit was absent, sale unit box.
        if (jaUnits != null && jaUnits.length() > 0) {
            int len = jaUnits.length();
            units = new ArrayList<>(len);
            boolean unitsHavePrice = false;
            for (int i = 0; i < len; i++) {
                BeanUnit u = new BeanUnit(BbgJSONUtil.getJSONObjectAt(jaUnits, i));
                units.add(u);
                if (u.getPrice() != null)
                    unitsHavePrice = true;
            }
            
            // 有顶层 price 时以其为准
            if (jo.has("price") && !jo.isNull("price")) {
                price = BbgJSONUtil.getInt(jo, "price", 0);
            } else if (unitsHavePrice) {
                // 无顶层 price 时，取最后一级 unit 的价
                BeanUnit last = units.get(units.size() - 1);
                price = last.getPrice() != null ? last.getPrice() : 0;
                // 未给 unit（销售单位）时，用最后一级 unit 的名称
                if (unit == null && last.getName() != null)
                    unit = last.getName();
            } else {
                price = BbgJSONUtil.getInt(jo, "price", 0);
            }
            // Runs after the price is settled, so a unit list with no prices gets the top-level
            // price on the unit named like the sale unit.
            hydrateOftenUnitPrice();

            // Spec text goes into the absAndNorms builder so abs can be appended after it.
            norms = packNorms(units, unitBase, sbAbs, unit);
        } else {
            norms = "";
            price = BbgJSONUtil.getInt(jo, "price", 0);
        }
        this.abs = BbgJSONUtil.getString(jo, "abs");
        // A newline separates abs from the spec only when a spec exists.
        if (this.abs != null) {
            if (MyUtils.notEmpty(norms))
                sbAbs.append("\n");
            sbAbs.append(abs);
        }
        this.numParent = parent;
    }

    /**
     * units 全部无价时，把顶层 {@code price} 写到与销售单位 {@code unit} 同名的那一级上。
     */
    private void hydrateOftenUnitPrice() {
        if (units == null || units.isEmpty())
            return;
        int len = units.size();
        for (int i = 0; i < len; i++) {
            if (units.get(i).getPrice() != null) {
                // 已有逐级 price，无需回填
                return;
            }
        }
        setOftenUnitPrice(price);
    }

    /**
     * Writes the price to the first unit whose name equals the sale unit; nothing happens when the
     * sale unit is null or no name matches.
     */
    private void setOftenUnitPrice(int priceFen) {
        if (units == null || units.isEmpty() || unit == null)
            return;
        int len = units.size();
        for (int i = 0; i < len; i++) {
            BeanUnit u = units.get(i);
            if (unit.equals(u.getName())) {
                u.setPrice(priceFen);
                return;
            }
        }
    }

    /**
     * Builds the full chain with no stop unit.
     */
    public static String packNorms(List<BeanUnit> units, Byte unitBase, StringBuilder sbNorms) {
        return packNorms(units, unitBase, sbNorms, null);
    }

    /**
     * packNorms:(根据单位层级组装产品规格). <br/>
     *
     * @param units        单位层级
     * @param unitBase     单位层级最小一层的基本单位 如：斤
     * @param sbNorms      需要设置的sb
     * @param saleUnitName 销售单位名，拼到该单位即停止
     */
    public static String packNorms(List<BeanUnit> units, Byte unitBase, StringBuilder sbNorms, String saleUnitName) {
        // Walks from the last unit toward the first: with a base unit it starts with <last
        // num><base>/<last name>x, each earlier unit adds <its num><previous name>/<its name>x,
        // and the trailing x is dropped. Example: units [box num 6, bag num 2] give
        // 2<base>/bagx6bag/box, numbers as getTextDot1 prints them; with sale unit bag it stops
        // after the first segment as 2<base>/bag.
        int i = units.size() - 1;
        if (i >= 0) {
            // A sale unit name not found in the list is ignored and the whole chain is built.
            boolean stopAtSale = MyUtils.notEmpty(saleUnitName) && containsUnitName(units, saleUnitName);
            BeanUnit unit = units.get(i);
            BeanUnit unitPre = unit;
            if (unitBase != null) {
                sbNorms.append(MyUtils.getTextDot1(unit.getNum())).append(WdUnitBase.getUnit(unitBase))
                    .append("/").append(unit.getName()).append("x");
                if (stopAtSale && saleUnitName.equals(unit.getName())) {
                    sbNorms.deleteCharAt(sbNorms.length() - 1);
                    return sbNorms.toString();
                }
            } else if (stopAtSale && saleUnitName.equals(unit.getName()))
                return "";  // 最后一级即销售单位，规格为空
            // Without a base unit the last unit's num is not used; units [box num 6, bag num 2]
            // give just 6bag/box.
            while (i > 0) {
                unit = units.get(--i);
                sbNorms.append(MyUtils.getTextDot1(unit.getNum())).append(unitPre.getName())
                    .append("/").append(unit.getName()).append("x");
                unitPre = unit;
                // 已拼到销售单位，停止
                if (stopAtSale && saleUnitName.equals(unit.getName()))
                    break;
            }
            // With a fresh builder this is empty only when there is no base unit and a single
            // unit, so no segment was written.
            if (sbNorms.length() > 0) {
                sbNorms.deleteCharAt(sbNorms.length() - 1);
                return sbNorms.toString();
            }
        }
        return "";
    }

    private static boolean containsUnitName(List<BeanUnit> units, String name) {
        int len = units.size();
        for (int i = 0; i < len; i++) {
            if (name.equals(units.get(i).getName()))
                return true;
        }
        return false;
    }

    /**
     * 用当前 {@link #unit} 作销售单位刷新 {@link #norms}。
     */
    public void refreshNorms() {
        if (units == null || units.isEmpty()) {
            norms = "";
            return;
        }
        // Uses a fresh builder, so absAndNorms keeps its earlier text.
        norms = packNorms(units, unitBase, new StringBuilder(), unit);
    }

    /**
     * 应用等级价：
     * <ul>
     * <li>JSONObject 且有 units：按 unit id 更新各级价，再以最后一级有价的 unit 作为 {@link #price}；无命中则回填销售单位价</li>
     * <li>JSONObject 且无 units：取其最后一个值作为 {@link #price}</li>
     * <li>数字或数字字符串：直接作为 {@link #price}，并写到销售单位上</li>
     * </ul>
     */
    void applyLevelPrice(Object levelPrice) {
        if (levelPrice == null)
            return;
        if (levelPrice instanceof JSONObject) {
            JSONObject jo = (JSONObject) levelPrice;
            if (units == null || units.isEmpty()) {
                // Each value optInt can read replaces last, a non-numeric value keeps the previous
                // one; the result follows the object's key iteration order, and a final value
                // below 0 leaves price unchanged.
                Iterator<?> keys = jo.keys();
                int last = -1;
                while (keys.hasNext()) {
                    last = jo.optInt(String.valueOf(keys.next()), last);
                }
                if (last >= 0)
                    price = last;
                return;
            }
            boolean any = false;
            int len = units.size();
            for (int i = 0; i < len; i++) {
                BeanUnit u = units.get(i);
                // Units are matched by their id as a string key and negative prices are skipped.
                // Example: units [id 11, id 12] with {"12": 900} set unit 12 to 900 and then price
                // to 900.
                String key = String.valueOf(u.getId());
                if (jo.has(key)) {
                    int p = jo.optInt(key, -1);
                    if (p >= 0) {
                        u.setPrice(p);
                        any = true;
                    }
                }
            }
            if (any) {
                // The last priced unit sets price even if that unit's price came from parsing
                // rather than this level price object.
                for (int i = units.size() - 1; i >= 0; i--) {
                    BeanUnit u = units.get(i);
                    if (u.getPrice() != null) {
                        price = u.getPrice();
                        return;
                    }
                }
            } else {
                // hydrateOftenUnitPrice writes only when no unit has any price.
                hydrateOftenUnitPrice();
            }
            return;
        }
        if (levelPrice instanceof Number) {
            // intValue drops any fraction, so 12.9 becomes 12.
            price = ((Number) levelPrice).intValue();
            setOftenUnitPrice(price);
        }
        else if (levelPrice instanceof String) {
            try {
                // A non-numeric string leaves both price and units untouched.
                price = Integer.parseInt((String) levelPrice);
                setOftenUnitPrice(price);
            } catch (NumberFormatException e) {
                /*保持当前 price*/
            }
        }
    }

    /**
     * update:(用产品的最新信息更新). <br/>
     * @param goods 产品的最新信息
     */
    public void update(SupplyGoodsDO goods) {
        // Replaces name, sale unit, price, units and unit base from goods while id, guid, cart
        // count, certificate and parent stay; the given units list itself is stored, and the spec
        // again stops at the sale unit.
        this.name = goods.getName();
        this.unit = goods.getUnit();
        this.price = goods.getPrice();
        StringBuilder sbAbs = this.absAndNorms = new StringBuilder();
        if (goods.getUnits() == null) {
            this.units = null;
            this.unitBase = goods.getUnitBase();
            norms = "";
        } else {
            List<BeanUnit> units = goods.getUnits();
            this.units = units;
            this.unitBase = goods.getUnitBase();
            norms = packNorms(units, unitBase, sbAbs, this.unit);
        }

        this.abs = goods.getAbs();
        if (this.abs != null) {
            if (MyUtils.notEmpty(norms)) {
                sbAbs.append("\n");
            }
            sbAbs.append(abs);
        }
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final String getEname() {
        return ename;
    }


    public final String getAbs() {
        return abs;
    }

    public final String getUnit() {
        return unit;
    }

    public final void setUnit(String unit) {
        this.unit = unit;
    }

    public final Byte getUnitBase() {
        return unitBase;
    }

    public final int getPrice() {
        return price;
    }

    public final void setPrice(int price) {
        this.price = price;
    }

    public final byte getStatus() {
        return status;
    }

    public final int getNumBase() {
        return numBase;
    }

    public final void setNumBase(int numBase) {
        this.numBase = numBase;
    }

    public final String getNorms() {
        return norms;
    }

    public final List<BeanUnit> getUnits() {
        return units;
    }

    public final Long getGuid() {
        return guid;
    }

    public final void setGuid(Long guid) {
        this.guid = guid;
    }

    /**
     * 下单用的档位：优先显式设置的 guid；否则取价格与当前 price 相同的 unit，
     * 再回退到 units 末级档位；都没有时为 null。
     */
    public final Long getOrderGuid() {
        // Example: guid null, units [id 5 price 300, id 6 price 1200] and price 1200 return 6;
        // with price 500 no unit matches and the last id, 6, is returned.
        if (this.guid != null && this.guid > 0)
            return this.guid;
        if (units != null && !units.isEmpty()) {
            int len = units.size();
            for (int i = 0; i < len; i++) {
                BeanUnit u = units.get(i);
                // Only units with a positive id qualify for the price match.
                if (u.getPrice() != null && u.getPrice() == price && u.getId() > 0)
                    return u.getId();
            }
            long id = units.get(units.size() - 1).getId();
            return id > 0 ? id : null;
        }
        return null;
    }

    public final byte getType() {
        return type;
    }

    public final long getBarcode() {
        return barcode;
    }

    @Override
    public final int getCerDay() {
        return cerDay;
    }

    public final GoodsSupplierSub[] getSuppliers() {
        return suppliers;
    }

    public final GoodsSupplierSub getFirstSupplier() {
        return suppliers != null && suppliers.length != 0 ? suppliers[0] : null;
    }

    //>购买单代码
    private ICartNumParent numParent;

    final BeanCataWsBasic getCata() {
        // Only a category parent is returned; any other parent kind gives null.
        return numParent instanceof BeanCataWsBasic ? (BeanCataWsBasic) numParent : null;
    }

    public int setNum(int num) {
        // The difference goes to the parent before num changes: going from 3 to 5 calls addNum(2)
        // and returns 2.
        int numChanged = num - this.num;
        if (numParent != null) {
            numParent.addNum(numChanged);
        }

        this.num = num;
        return numChanged;
    }

    /**
     * add:(加1). <br/>
     *
     * @return 新的数量
     */
    int add() {
        // No range check is made here, so keeping num between 0 and numMax rests with the caller.
        if (numParent != null) {
            numParent.addOne();
        }
        return ++num;
    }

    /**
     * sub:(减1). <br/>
     *
     * @return 新的数量
     */
    int sub() {
        // The parent is told first; the count is then lowered and returned without a floor.
        if (numParent != null) {
            numParent.subOne();
        }
        return --num;
    }

    public int getNum() {
        return num;
    }

    public final int getNumMax() {
        return numMax;
    }

    public void reset() {
        // Unlike setNum(0), the parent gets resetNum rather than a negative delta.
        this.num = 0;
        if (numParent != null)
            numParent.resetNum();
    }

    @Override
    public void setCerDay(int cerDay) {
        this.cerDay = cerDay;
    }

    @Override
    public String getCer() {
        return cer;
    }

    @Override
    public void setCer(String cer) {
        this.cer = cer;
    }
}
