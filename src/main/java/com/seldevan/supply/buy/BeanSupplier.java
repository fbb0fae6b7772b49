/*
 * Holds one supplier's identity, contact and category data, built either from explicit fields or
 * from a JSON entry, and acts as a certificate owner whose workers are parsed from a JSON array.
 * Its detail is loaded lazily: rqDetail requests it, setDetail stores the refresh time, contact,
 * status, address and category list, and applyLevelPrices then writes each goods item's level
 * price found under levelPrices by goods id. The cached category array decides whether a later
 * rqDetail call goes to the network. A per-supplier map holding statistics results is created on
 * first request and reused afterwards.
 */
package com.seldevan.supply.buy;

import com.seldevan.certificate.CertificateDO;
import com.seldevan.certificate.CertificateOwnerDOBase;
import com.seldevan.certificate.LogicCertificate;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdQueryDay;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterStatSupply;
import com.seldevan.supply.SupplyOrderWsDO;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanSupplier extends CertificateOwnerDOBase implements AdapterStatSupply.IOrg,
    ActStatSupplyCustomer.IStatSupplyCustomer, ISupplier
{
    private long id;
    private String name;
    private String tel;
    private byte type;
    private int tag;
    /**
     * Category list with its goods; non-null only after a detail response that carried catas,
     * which is what rqDetail checks to skip the request.
     */
    private BeanCataWsBasic[] catas;
    private BeanWorker cap;
    private int cata;
    private int status;
    private String addr;
    private byte buyFrom;
    /**
     * Wall-clock millis of the last setDetail call; 0 until detail has been loaded.
     */
    private long timeRefresh;
    /**
     * Goods chosen for purchase; setDetail creates it empty only when the detail carried a catas
     * array, so it is null before that.
     */
    private List<BeanSupplyGoodsWsBasic> cart;
    private String brand;
    private List<SupplyOrderWsDO> orders;
    /**
     * Statistics results keyed by query time range; stays null until initStatSupplyCustomerRs
     * creates it.
     */
    private Map<WdQueryDay.BeanTimeRangeQuery, Object> rsStat;

    public BeanSupplier(long id, String departmentName, byte type) {
        this.id = id;
        this.name = departmentName;
        this.type = type;
    }

    public BeanSupplier(long id, String departmentName, String tel, byte type, int tag) {
        this(id, departmentName, type);
        this.tel = tel;
        this.tag = tag;
    }

    public BeanSupplier(long id, String account, byte type, String departmentName, String departmentNo, String liaison,
                        String tel, String addr, int cata) {
        this.id = id;
        this.name = departmentName;
        this.tel = tel;
        this.type = type;
        this.cata = cata;
        this.addr = addr;
        this.cap = new BeanWorker(account, liaison, tel);
    }

    public BeanSupplier(long id, String account, byte type, String departmentName, String departmentNo, String liaison,
                        String tel, String addr, String brand, int cata) {
        this.id = id;
        this.name = departmentName;
        this.tel = tel;
        this.type = type;
        this.cata = cata;
        this.addr = addr;
        this.cap = new BeanWorker(account, liaison, tel);
        this.brand = brand;
    }

    /**
     * Reads the wire keys id, name, tel, st (stored as type) and tag; missing numbers become 0.
     */
    public BeanSupplier(JSONObject jo, byte buyFrom) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0L);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.tel = BbgJSONUtil.getString(jo, "tel");
        this.type = (byte) BbgJSONUtil.getInt(jo, "st", 0);
        this.tag = BbgJSONUtil.getInt(jo, "tag", 0);
        // The category prefers key ctg, falls back to cata, then to 0.
        this.cata = BbgJSONUtil.getInt(jo, "ctg", BbgJSONUtil.getInt(jo, "cata", 0));
        this.buyFrom = buyFrom;
    }

    /**
     * Builds one BeanWorker per element from uid, name and its cers array, where LogicCertificate
     * resolves each certificate's user type from the certificate's own type field, and a missing
     * cers array gives the worker an empty list. The list is stored before callback.suc(null)
     * reports completion; when ja is null nothing changes and callback is never called.
     */
    @Override
    protected void setWorkers(JSONArray ja, CallbackBbg callback) {
        if (ja != null) {
            int len = ja.length();
            LogicCertificate logicCer = LogicCertificate.getIns();
            List<BeanWorker> workers = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
                //证件
                JSONArray jaCer = BbgJSONUtil.getJSONArray(jo, "cers");
                int lenCers = jaCer == null ? 0 : jaCer.length();
                List<CertificateDO> cerWorkers = new ArrayList<>(lenCers);
                for (int j = 0; j < lenCers; j++) {
                    JSONObject joCer = BbgJSONUtil.getJSONObjectAt(jaCer, j);
                    cerWorkers.add(new CertificateDO(joCer, logicCer.getUserType((byte) BbgJSONUtil.getInt(joCer, "type", 0))));
                }
                workers.add(new BeanWorker(BbgJSONUtil.getLong(jo, "uid", 0L), BbgJSONUtil.getString(jo, "name"), cerWorkers));
            }
            setWorkers(workers);
            callback.suc(null);
        }
    }

    //**************************实现【CertificateOwnerDOBase】中的抽象方法
    @Override
    public final long getId() {
        return id;
    }

    @Override
    public long getCerOwnerId() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Every supplier reports owner type 2, regardless of its type field.
     */
    @Override
    public byte getUt() {
        return 2;
    }
    //**************************实现【CertificateOwnerDOBase】中的抽象方法

    public final String getTel() {
        return tel;
    }

    final void setTel(String tel) {
        this.tel = tel;
    }

    @Override
    public final int getCata() {
        return cata;
    }

    public final void setCata(int cata) {
        this.cata = cata;
    }

    @Override
    public final byte getType() {
        return type;
    }

    public final int getTag() {
        return tag;
    }

    final void setTag(int tag) {
        this.tag = tag;
    }

    final byte getBuyFrom() {
        return buyFrom;
    }

    public final BeanWorker getCap() {
        return cap;
    }

    final void setCap(BeanWorker cap) {
        this.cap = cap;
    }

    /**
     * Fills detail fields from the getWx response: the time stamp is taken first, status defaults
     * to 1 when absent, and the contact is rebuilt from account and tel with no liaison name,
     * replacing any contact set by a constructor.
     */
    void setDetail(JSONObject jo) {
        timeRefresh = System.currentTimeMillis();
        setCap(new BeanWorker(BbgJSONUtil.getString(jo, "account"), null, BbgJSONUtil.getString(jo, "tel")));
        status = BbgJSONUtil.getInt(jo, "status", 1);
        addr = BbgJSONUtil.getString(jo, "addr");

        // Without a catas array the previous categories, cart and prices stay as they were; if
        // catas was still null, the next rqDetail call requests again.
        JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
        if (jaCata != null) {
            int len = jaCata.length();
            BeanCataWsBasic[] catas = new BeanCataWsBasic[len];
            this.catas = catas;
            for (int i = 0; i < len; i++) {
                catas[i] = new BeanCataWsBasic(BbgJSONUtil.getJSONObjectAt(jaCata, i));
            }
            // The cart is reset to empty each time new categories arrive.
            cart = new ArrayList<>();

            // Level prices are applied only after all categories are built, since each price is
            // reached through a category's goods list.
            applyLevelPrices(jo, catas);
        }
    }

    /**
     * levelPrices maps a goods id, as a string key, to a level price in any form
     * BeanSupplyGoodsWsBasic.applyLevelPrice accepts; goods with no entry or a JSON null keep
     * their price. For example {"42": 350} sets goods 42 to 350 and leaves the rest untouched.
     */
    private static void applyLevelPrices(JSONObject jo, BeanCataWsBasic[] catas) {
        JSONObject joLevel = BbgJSONUtil.getJSONObject(jo, "levelPrices");
        if (joLevel == null || catas == null)
            return;
        for (int i = 0; i < catas.length; i++) {
            List<BeanSupplyGoodsWsBasic> goodses = catas[i].getGoodses();
            if (goodses == null)
                continue;
            int len = goodses.size();
            for (int j = 0; j < len; j++) {
                BeanSupplyGoodsWsBasic goods = goodses.get(j);
                Object lp = joLevel.opt(String.valueOf(goods.getId()));
                if (lp == null || lp == JSONObject.NULL)
                    continue;
                goods.applyLevelPrice(lp);
            }
        }
    }

    final long getTimeRefresh() {
        return timeRefresh;
    }

    /**
     * Passes the cached category array to callback.suc without a request when present; otherwise
     * requests supply/getWx through NetBbg, stores the response with setDetail and then passes the
     * resulting catas, which is null if the response had none.
     */
    public void rqDetail(final CallbackBbg callback) {
        if (this.catas != null) {
            callback.suc(this.catas);
            return;
        }
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                setDetail(jo);
                callback.suc(catas);
            }

            @Override
            public StringBuilder urlPathAndData() {
                // The query carries the supplier id and its type as st, e.g.
                // supply/getWx?id=7&st=1, plus did with the current shop id only when a shop
                // instance exists.
                StringBuilder sb = new StringBuilder("supply/getWx").append("?id=").append(getId()).append("&st=").append(getType());
                ShopBean shop = ShopBean.getIns();
                if (shop != null)
                    sb.append("&did=").append(shop.getId());
                return sb;
            }
        });
    }

    final int getStatus() {
        return status;
    }

    final String getAddr() {
        return addr;
    }


    final BeanCataWsBasic[] getCatas() {
        return catas;
    }

    final List<BeanSupplyGoodsWsBasic> getCart() {
        return cart;
    }

    /**
     * orders is only ever assigned by setOrders, so a list must have been set before orders are
     * added.
     */
    void addOrder(SupplyOrderWsDO order) {
        orders.add(order);
    }

    public final List<SupplyOrderWsDO> getOrders() {
        return orders;
    }

    public final void setOrders(List<SupplyOrderWsDO> orders) {
        this.orders = orders;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Creates the map on the first call and returns the same instance afterwards, so results
     * stored by callers stay with this supplier.
     */
    @Override
    public Map<WdQueryDay.BeanTimeRangeQuery, Object> initStatSupplyCustomerRs() {
        if (this.rsStat == null)
            rsStat = new HashMap<>();
        return rsStat;
    }
}
