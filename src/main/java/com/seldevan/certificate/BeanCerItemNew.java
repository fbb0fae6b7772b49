/*
 * Parses one certificate item from JSON into a tree: its own fields, its workers with their
 * certificates, its certificates and contracts, its self-run goods, and nested supplier and
 * factory items that are themselves BeanCerItemNew. The constructor does all of this in one pass.
 * It hands the same LogicCertificate, sid and st down to every worker, goods entry and child item,
 * so type lookup and fallbacks match across the tree. Each list field is assigned in both branches
 * of its parser, so after construction no list is null, and a missing array yields an empty list.
 * The getters return the live lists, so changes made through them alter this object.
 */
package com.seldevan.certificate;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanCerItemNew {
    private long id;
    private String name;
    private String tel;
    private String dpmNo; // 部门码
    private String addr;
    private byte type;
    private int ctg;
    private List<BeanCerItemWorker> workers; // 人员
    private List<CertificateDO> cers; // 证书
    private List<ContractDO> contracts; // 合同
    private List<BeanCerItemGoods> goodsesSelf; // 自营商品
    /**
     * Supplier and factory goods are full BeanCerItemNew objects rather than BeanCerItemGoods, so
     * they can carry their own workers, certificates, contracts and further nested items.
     */
    private List<BeanCerItemNew> goodsesSupplier; // 商品 - 供货商商品
    private List<BeanCerItemNew> goodsesFactory; // 商品 - 工厂商品

    BeanCerItemNew(JSONObject jo, LogicCertificate logic, long sid, byte st) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0);
        this.name = BbgJSONUtil.getString(jo, "name");
        this.tel = BbgJSONUtil.getString(jo, "tel");
        this.dpmNo = BbgJSONUtil.getString(jo, "dpmNo");
        this.addr = BbgJSONUtil.getString(jo, "addr");
        this.type = (byte)BbgJSONUtil.getInt(jo, "type", 0);
        this.ctg = BbgJSONUtil.getInt(jo, "ctg", 0);
        this.parseWorkers(BbgJSONUtil.getJSONArray(jo, "workers"), logic);
        this.parseCers(BbgJSONUtil.getJSONArray(jo, "cers"), logic);
        this.parseContracts(BbgJSONUtil.getJSONArray(jo, "contracts"));
        this.parseGoodsSelf(BbgJSONUtil.getJSONArray(jo, "goodsesSelf"), sid, st);
        // parseChildren calls this constructor again, so the nesting depth follows the JSON, and
        // each level runs every parser with the same logic, sid and st.
        this.goodsesSupplier = parseChildren(BbgJSONUtil.getJSONArray(jo, "goodsesSupplier"), logic, sid, st);
        this.goodsesFactory = parseChildren(BbgJSONUtil.getJSONArray(jo, "goodsesFactory"), logic, sid, st);
    }

    private void parseWorkers(JSONArray ja, LogicCertificate logic) {
        // A null array leaves an empty list rather than null, so callers can iterate without a
        // check.
        if (ja == null) {
            this.workers = new ArrayList<BeanCerItemWorker>(0);
        } else {
            int len = ja.length();
            this.workers = new ArrayList<BeanCerItemWorker>(len);
            for (int i = 0; i < len; i++) {
                this.workers.add(new BeanCerItemWorker(BbgJSONUtil.getJSONObjectAt(ja, i), logic));
            }
        }
    }

    private void parseCers(JSONArray ja, LogicCertificate logic) {
        if (ja == null) {
            this.cers = new ArrayList<CertificateDO>(0);
        } else {
            int len = ja.length();
            this.cers = new ArrayList<CertificateDO>(len);
            // The certificate type list is fetched once before the loop and reused for every
            // entry. Item certificates use logic.getTypes(), while worker certificates in
            // BeanCerItemWorker use getUserTypes().
            List<CertificateTypeDO> types = logic.getTypes();
            JSONObject joCer;
            for (int i = 0; i < len; i++) {
                joCer = BbgJSONUtil.getJSONObjectAt(ja, i);
                // Each entry's type byte is read with 0 passed as the default. It is then resolved
                // against that list through logic.getType before the CertificateDO is built.
                this.cers.add(new CertificateDO(joCer, logic.getType(types, (byte)BbgJSONUtil.getInt(joCer, "type", 0))));
            }
        }
    }

    private void parseContracts(JSONArray ja) {
        if (ja == null) {
            this.contracts = new ArrayList<ContractDO>(0);
        } else {
            int len = ja.length();
            this.contracts = new ArrayList<ContractDO>(len);
            for (int i = 0; i < len; i++) {
                this.contracts.add(new ContractDO(BbgJSONUtil.getJSONObjectAt(ja, i)));
            }
        }
    }

    private void parseGoodsSelf(JSONArray ja, long sid, byte st) {
        if (ja == null) {
            this.goodsesSelf = new ArrayList<BeanCerItemGoods>(0);
        } else {
            int len = ja.length();
            this.goodsesSelf = new ArrayList<BeanCerItemGoods>(len);
            for (int i = 0; i < len; i++) {
                // Each goods entry receives this item's sid and st, which BeanCerItemGoods passes
                // as defaults when reading its own sid and st.
                this.goodsesSelf.add(new BeanCerItemGoods(BbgJSONUtil.getJSONObjectAt(ja, i), sid, st));
            }
        }
    }

    /**
     * Returns the list instead of assigning a field, so one helper serves both the supplier and
     * the factory children.
     */
    private static List<BeanCerItemNew> parseChildren(JSONArray ja, LogicCertificate logic, long sid, byte st) {
        List<BeanCerItemNew> list;
        if (ja == null) {
            list = new ArrayList<BeanCerItemNew>(0);
        } else {
            int len = ja.length();
            list = new ArrayList<BeanCerItemNew>(len);
            for (int i = 0; i < len; i++) {
                list.add(new BeanCerItemNew(BbgJSONUtil.getJSONObjectAt(ja, i), logic, sid, st));
            }
        }
        return list;
    }

    public final long getId() {
        return this.id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getTel() {
        return this.tel;
    }

    public final void setTel(String tel) {
        this.tel = tel;
    }

    public final String getDpmNo() {
        return this.dpmNo;
    }

    public final void setDpmNo(String dpmNo) {
        this.dpmNo = dpmNo;
    }

    public final String getAddr() {
        return this.addr;
    }

    public final void setAddr(String addr) {
        this.addr = addr;
    }

    public final byte getType() {
        return this.type;
    }

    public final void setType(byte type) {
        this.type = type;
    }

    public final int getCtg() {
        return this.ctg;
    }

    public final void setCtg(int ctg) {
        this.ctg = ctg;
    }

    /**
     * Returns the list held by this object, not a copy, so a caller's additions or removals change
     * this item.
     */
    public final List<BeanCerItemWorker> getWorkers() {
        return this.workers;
    }

    public final List<CertificateDO> getCers() {
        return this.cers;
    }

    public final List<ContractDO> getContracts() {
        return this.contracts;
    }

    public final List<BeanCerItemGoods> getGoodsesSelf() {
        return this.goodsesSelf;
    }

    public final List<BeanCerItemNew> getGoodsesSupplier() {
        return this.goodsesSupplier;
    }

    public final List<BeanCerItemNew> getGoodsesFactory() {
        return this.goodsesFactory;
    }

}
