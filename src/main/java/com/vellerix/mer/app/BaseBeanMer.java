/*
 * Base model for a merchant account that fills itself from server JSON. setBaseInfo reads contact
 * and status fields, and setGoodsInfo rebuilds the attribute, category, pack and delivery-time
 * lists from the arrays the object carries. Status and tag changes made through the setters are
 * also written to the DBAccount singleton. Lookup helpers scan the category and pack lists in
 * order to map server ids to local ids, and clear drops the cached lists and the category
 * timestamp.
 */
package com.vellerix.mer.app;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.mer.goods.BeanAttr;
import com.seldevan.mer.goods.BeanDisTime;
import com.seldevan.mer.goods.BeanGcc;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanPack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseBeanMer extends MainDOBase {
    private Long fid;
    private int status;
    /**
     * Bit set that hasTag, addTag and setTag read and write; setBaseInfo keeps its current value
     * when the JSON has no tag.
     */
    protected int tag;
    private ArrayList<BeanAttr> listA0;
    private ArrayList<BeanAttr> listA1;
    private List<BeanGe> listGe;
    /**
     * 商品类别
     */
    private List<BeanGcc> listGcc;
    /**
     * 商品类别的获取时间
     */
    private long timeGetStockGc;
    private List<BeanPack> listPack;
    /**
     * 联系方式
     */
    private String tel;
    private String addr;
    private String alertRest;

    private List<BeanDisTime> listDisTime;
    /**
     * 当前评分
     */
    private int score;
    /**
     * 总评分
     */
    private int scoreAll;
    /**
     * 评分次数
     */
    private int scoreNum;

    /**
     * A missing status defaults to 1, while a missing tag falls back to the current tag, so a
     * partial object does not wipe existing flags. Unlike setStatus and setTag, this writes
     * nothing to DBAccount.
     */
    public void setBaseInfo(JSONObject jo) {
        setName(BbgJSONUtil.getString(jo, "name"));
        tel = BbgJSONUtil.getString(jo, "tel");
        addr = BbgJSONUtil.getString(jo, "addr");
        status = BbgJSONUtil.getInt(jo, "status", 1);
        tag = BbgJSONUtil.getInt(jo, "tag", tag);
        alertRest = BbgJSONUtil.getString(jo, "alertRest");
    }

    /**
     * Each list is replaced only when its key is present. An absent key leaves the earlier list in
     * place, while an empty array replaces it with an empty list.
     */
    public void setGoodsInfo(JSONObject jo) {
        JSONArray ja = BbgJSONUtil.getJSONArray(jo, "a0s");
        if (ja != null) {
            listA0 = getListA(ja);
        }
        ja = BbgJSONUtil.getJSONArray(jo, "a1s");
        if (ja != null) {
            listA1 = getListA(ja);
        }
        ja = BbgJSONUtil.getJSONArray(jo, "ges");
        if (ja != null) {
            parseGe(ja);
        }
        ja = BbgJSONUtil.getJSONArray(jo, "gccs");
        if (ja != null) {
            parseChildren(ja);
        }
        ja = BbgJSONUtil.getJSONArray(jo, "packes");
        if (ja != null) {
            parsePack(ja);
        }
        ja = BbgJSONUtil.getJSONArray(jo, "disTimes");
        if (ja != null) {
            parseDisTime(ja);
        }
    }

    private ArrayList<BeanAttr> getListA(JSONArray array) {
        ArrayList<BeanAttr> list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(new BeanAttr(BbgJSONUtil.getJSONObjectAt(array, i)));
        }
        return list;
    }

    /**
     * Passes each element's position i to BeanGcc along with its JSON, and leaves timeGetStockGc
     * unchanged, unlike setListGcc.
     */
    private void parseChildren(JSONArray ja) {
        List<BeanGcc> listGcc = new ArrayList(ja.length());
        this.listGcc = listGcc;
        for (int i = 0, len = ja.length(); i < len; i++) {
            listGcc.add(new BeanGcc(BbgJSONUtil.getJSONObjectAt(ja, i),
                    i));
        }
    }

    private void parseGe(JSONArray ja) {
        int length = ja.length();
        List<BeanGe> ges = new ArrayList(length);
        listGe = ges;
        for (int i = 0; i < length; i++) {
            ges.add(new BeanGe(BbgJSONUtil.getJSONObjectAt(ja, i), i));
        }
    }

    private void parsePack(JSONArray array) {
        int length = array.length();
        List<BeanPack> listPack = new ArrayList(length);
        this.listPack = listPack;
        for (int i = 0; i < length; i++) {
            listPack.add(new BeanPack(BbgJSONUtil.getJSONObjectAt(array, i)));
        }
    }


    private void parseDisTime(JSONArray array) {
        int length = array.length();
        List<BeanDisTime> listDt = new ArrayList(length);
        this.listDisTime = listDt;
        for (int i = 0; i < length; i++) {
            listDt.add(new BeanDisTime(BbgJSONUtil.getJSONObjectAt(array, i)));
        }
    }

    public Long getFid() {
        return fid;
    }

    protected void setFid(Long fid) {
        this.fid = fid;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }


    public int getStatus() {
        return status;
    }

    /**
     * Keeps the field and the stored account in step; setBaseInfo changes status without this
     * write.
     */
    public void setStatus(int status) {
        this.status = status;
        DBAccount.getIns().setStatus(status);
    }

    public boolean hasTag(int tag) {
        return MyUtils.and(this.tag,tag);
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
        DBAccount.getIns().setTag(tag);
    }

    /**
     * ORs bits into tag and stores the combined value. For example, tag 0b0101 with tagAdd 0b0010
     * becomes 0b0111. Bits already set stay set, so this method never clears any.
     */
    public void addTag(int tagAdd){
        tag |= tagAdd;
        DBAccount.getIns().setTag(tag);
    }

    public String getAlertRest() {
        return alertRest;
    }

    public void setAlertRest(String alertRest) {
        this.alertRest = alertRest;
    }

    public abstract boolean isStore();

    public ArrayList<BeanAttr> getListA0() {
        return listA0;
    }

    public void setListA0(ArrayList<BeanAttr> listA0) {
        this.listA0 = listA0;
    }

    public ArrayList<BeanAttr> getListA1() {
        return listA1;
    }

    public void setListA1(ArrayList<BeanAttr> listA1) {
        this.listA1 = listA1;
    }

    public List<BeanGe> getListGe() {
        return listGe;
    }

    public void setListGe(List<BeanGe> listGe) {
        this.listGe = listGe;
    }

    public List<BeanGcc> getListGcc() {
        return listGcc;
    }

    public void setListGcc(List<BeanGcc> listGcc) {
        // Stores the time of this assignment in timeGetStockGc, so the list's age can be read
        // later.
        this.listGcc = listGcc;
        timeGetStockGc = System.currentTimeMillis();
    }

    /**
     * Scans in order for the category whose server id equals gccid and returns its local id. It
     * returns 0 when none matches, and the first match wins on duplicates. listGcc must be
     * non-null, or size() throws NullPointerException.
     */
    public final long getIdlocGcc(long gccid) {
        int len = listGcc.size();
        for (int i = 0; i < len; i++) {
            if (listGcc.get(i).getId() == gccid) {
                return listGcc.get(i).getIdloc();
            }
        }
        return 0l;
    }

    /**
     * Reverse of getIdlocGcc: maps a local id back to a server id, with the same first-match and
     * 0-when-absent rules.
     */
    public final long getIdGcc(long gccidloc) {
        int len = listGcc.size();
        for (int i = 0; i < len; i++) {
            if (listGcc.get(i).getIdloc() == gccidloc) {
                return listGcc.get(i).getId();
            }
        }
        return 0l;
    }


    public long getTimeGetStockGc() {
        return timeGetStockGc;
    }

    public void setTimeGetStockGc(long timeGetStockGc) {
        this.timeGetStockGc = timeGetStockGc;
    }

    public List<BeanPack> getListPack() {
        return listPack;
    }

    /**
     * Returns the first pack whose id equals gpid, or null when none does. listPack must be set
     * first.
     */
    public final BeanPack getBeanPack(long gpid) {
        int len = listPack.size();
        for (int i = 0; i < len; i++) {
            if (listPack.get(i).getId() == gpid) {
                return listPack.get(i);
            }
        }
        return null;
    }

    /**
     * Same scan as getBeanPack, but returns the pack's local id, or 0 when gpid is absent.
     */
    public final long getIdlocPack(long gpid) {
        int len = listPack.size();
        for (int i = 0; i < len; i++) {
            if (listPack.get(i).getId() == gpid) {
                return listPack.get(i).getIdloc();
            }
        }
        return 0l;
    }

    public void setListPack(List<BeanPack> listPack) {
        this.listPack = listPack;
    }

    public List<BeanDisTime> getListDisTime() {
        return listDisTime;
    }

    public void setListDisTime(List<BeanDisTime> listDisTime) {
        this.listDisTime = listDisTime;
    }

    public int getScore() {
        return score;
    }

    public int getScoreAll() {
        return scoreAll;
    }

    public int getScoreNum() {
        return scoreNum;
    }

    /**
     * fid, status, tag, addr, alertRest and the score fields keep their values.
     */
    @Override
    protected void clear() {
        listA0 = null;
        listA1 = null;
        listGe = null;
        listGcc = null;
        timeGetStockGc = 0l;
        listPack = null;
        tel = null;
        listDisTime = null;
    }
}
