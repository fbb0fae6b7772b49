/*
 * Holds the state of the shop the user is logged in to, as one shared instance reached through
 * getIns(). init fills identity, mode, type and flag fields from a user cursor and a department
 * cursor by fixed column position, then derives the order status codes used for order requests;
 * setOrderType rebuilds those codes. Most setters write the new value through to DBAccount, while
 * setTimeSettle changes state only after the server accepts it. Many lazily loaded lists use null
 * to mean not yet loaded, order and print caches are keyed by order id, and clear() resets the
 * session caches for the next login.
 */
package com.vellerix.mer.app;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.CourMethod;
import com.seldevan.cons.GoodsCata;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.mer.order.ActOrderDetail;
import com.seldevan.mer.order.BeanOrder;
import com.seldevan.mer.shop.act.BeanShopAct;
import com.seldevan.mer.shop.act.group.BeanWagesShare;
import com.seldevan.mer.shop.act.group.BeanWxGroup;
import com.seldevan.mer.shop.card.BeanItemCardRule;
import com.seldevan.mer.shop.card.BeanItemMember;
import com.seldevan.mer.shop.cour.BeanCour;
import com.seldevan.mer.shop.cour.BeanFreight;
import com.seldevan.mer.shop.notice.BeanNotice;
import com.seldevan.mer.shop.orgBuy.BeanOrgBuy;
import com.seldevan.mer.shop.point.BeanPoint;
import com.seldevan.mer.shop.point.BeanPointUser;
import com.seldevan.mer.shop.time.BeanCourTime;
import com.seldevan.mer.shop.time.TimeRange;
import com.seldevan.mer.shop.zone.BeanZone;
import com.seldevan.mer.team.BeanTeam;
import com.seldevan.supply.basic.ActStatSupply;
import com.seldevan.supply.buy.ActBuyBeverage;
import com.seldevan.wholesale.level.ActSalesman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopBean extends BaseBeanMer implements CourMethod, GoodsCata, ISupplier {

    /**
     * Callback run by setName with the new name, after the name has been saved to DBAccount.
     */
    public interface OnShopNameChangedListener {
        void onChanged(String name);
    }

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ShopBean ins = new ShopBean();

    private long[] codeIds;
    private byte sample;
    private int orderType;
    private String dids;
    /**
     * canteen is not read from its own cursor column; init parses it from the last comma-separated
     * entry of dids.
     */
    private long wxid, canteen;
    private String myAids;
    private Integer printerBrand;
    private String printerSn, remark, alertOpenTime, descr;
    private int payMethod, courMode, firstPage;
    private BeanCour cour;
    private int cata;
    private BeanPoint point;
    private int tagLoc;
    private byte mode;
    private byte type;
    private String pic;
    private long levelDef;
    private long timeSettle;
    private int goodsTemplDef;
    private Long mid;
    private String customerIds;

    /**
     * Ids already seen by isOrderNoticed, so each id is reported as new once until clear() empties
     * the set.
     */
    private Set<Long> setNoticed;
    /**
     * Orders by id as merged by addOrder; a later copy of an order only updates the status of the
     * stored one.
     */
    private Map<Long, BeanOrder> mapOrder;
    private BeanWagesShare wagesShare;
    private List<BeanWxGroup> listWxGroup;
    /**
     * Ids marked through addOrderPrinted and removed through removeOrderPrinted.
     */
    private Set<Long> setPrinted;

    private Set<OnShopNameChangedListener> listenersShopNameChanged;

    /**
     * The collections made here stay non-null for the life of the singleton; clear() empties them
     * in place rather than replacing them.
     */
    private ShopBean() {
        setNoticed = new HashSet<>();
        mapOrder = new HashMap<>();
        setPrinted = new HashSet<>();
        mapPrint = new HashMap<>();
        paySelfMap = new SparseArray<>();
        listenersShopNameChanged = new HashSet<>();
    }

    /**
     * Both cursors must already be on a row; columns are read by index, curUser 1 to 5 and curDpm
     * 0 to 18, so the query's column order must match these positions.
     */
    @Override
    public void init(Cursor curUser, Cursor curDpm) {
        AppContext.uid = getUid();
        super.setMyName(curUser.getString(1));
        myAids = curUser.getString(2);
        firstPage = curUser.getInt(3);
        offenUse = curUser.getInt(4);
        // A SQL NULL default level becomes 0.
        levelDef = curUser.isNull(5) ? 0 : curUser.getLong(5);
        setStatus(curDpm.getInt(0));
        mode = (byte) curDpm.getInt(1);
        courMode = curDpm.getInt(2);
        type = (byte) (curDpm.getInt(3));
        cata = curDpm.getInt(4);
        orderType = curDpm.getInt(5);
        tag = curDpm.getInt(6);
        tagMsg = curDpm.getInt(7);
        setFid(curDpm.getLong(8));
        wxid = curDpm.getLong(9);
        dids = curDpm.getString(10);
        // The last entry becomes canteen: dids "3,7,12" gives 12, and a value without commas such
        // as "9" gives 9.
        if (dids != null) {
            String[] didsArr = dids.split(",");
            if (didsArr.length > 0)
                canteen = Long.parseLong(didsArr[didsArr.length - 1]);
        }
        sample = (byte) curDpm.getInt(11);
        timeSettle = curDpm.getLong(12);
        printerSn = curDpm.getString(13);
        // The brand is read only when a serial exists; otherwise printerBrand keeps its earlier
        // value, null on first load.
        if (printerSn != null) printerBrand = curDpm.getInt(14);
        goodsTemplDef = curDpm.getInt(15);
        tagAlertLoc = curDpm.getInt(16);
        tagLoc = curDpm.getInt(17);
        customerIds = curDpm.getString(18);

        // Must run after the fields above, because it reads mode, tag and orderType.
        initOrderType();
    }

    /**
     * Only the three listed types get codes; for any other type rqOrderTypeCtOn and its array keep
     * their previous values, null if never built.
     */
    private void initOrderType() {
        switch (type) {
            case ShopType.TYPE_NO_CAP:
            case ShopType.TYPE_CATER:
            case ShopType.TYPE_RETAILER:
                initCtOrderType();
                break;
        }
    }

    // Builds the order status codes to request, derived from the shop mode, tag and order type flags
    private void initCtOrderType() {
        int shopOrderType = orderType;
        StringBuilder sbType = new StringBuilder();
        // Twenty slots exceed the most one pass can add: eight in self mode, counting the final 2.
        byte[] arr = new byte[20];
        // i is the index of the last written slot, so arr[++i] writes the next one and the first
        // code lands in slot 0.
        int i = -1;
        // Example: self mode, tag with bit 4096, orderType 6 (bits 4 and 2, bit 1 clear) gives 68,
        // 65, 67, 64 and then 2.
        if (mode == ShopMode.MODE_SELF) {
            if (MyUtils.and(tag, 4096)) {
                if (MyUtils.and(shopOrderType, 4))
                    arr[++i] = 68;
                if (MyUtils.and(shopOrderType, 2))
                    arr[++i] = 65;
            }
            if (MyUtils.and(shopOrderType, 8))
                arr[++i] = 60;
            // Bits 4 and 2 add 67 and 64 only when bit 1 of orderType is clear, independent of the
            // tag check above.
            if (!MyUtils.and(shopOrderType, 1)) {
                if (MyUtils.and(shopOrderType, 4))
                    arr[++i] = 67;
                if (MyUtils.and(shopOrderType, 2))
                    arr[++i] = 64;
            }
            if (MyUtils.and(shopOrderType, 16))
                arr[++i] = 70;
            if (MyUtils.and(shopOrderType, 32))
                arr[++i] = 82;
        } else {
            MyUtils.and(tag, 4096);
            if (MyUtils.and(shopOrderType, 8))
                arr[++i] = 62;
            if (MyUtils.and(shopOrderType, 16))
                arr[++i] = 72;
        }
        // 2 is appended in every case, so the request list is never empty.
        arr[++i] = 2;
        // ++i turns the last index into a count; five codes written leave i at 4, and the copy has
        // length 5.
        rqOrderTypeCtOnArr = Arrays.copyOf(arr, ++i);
        for (int j = 0; j < i; j++)
            sbType.append(arr[j]).append(",");
        // Drops the trailing comma, giving for example "68,65,67,64,2".
        if (sbType.length() > 0)
            rqOrderTypeCtOn = sbType.subSequence(0, sbType.length() - 1);
    }

    private int offenUse;
    private String link;
    private int tagAlertLoc;
    private int tagMsg;
    private int tagWx;
    private Double lng, lat;
    private ArrayList<BeanTeam> teamList;
    private ArrayList<String> picList = new ArrayList<>();

    private List<BeanItemCardRule> listCardRule;
    private List<BeanItemMember> listMember;

    private List<BeanFreight> listFreight = new ArrayList<>();
    private List<BeanCour> courList = new ArrayList<>();
    private List<BeanWorker> listCourWorker = null;
    private Map<String, List<TimeRange>> mapTime;

    private List<BeanShopAct> actList = new ArrayList<>();

    private List<BeanPointUser> listPointUser;

    private List<BeanOrgBuy> listOrgBuy;

    private List<BeanZone> listZone;

    private List<BeanNotice> listNotice;

    private List<BeanCourTime> listCourTime;

    private Map<Long, BeanOrder> mapPrint;

    /**
     * Comma-joined form of the codes built by initCtOrderType; rqOrderTypeCtOnArr holds the same
     * codes as bytes in the same order.
     */
    private CharSequence rqOrderTypeCtOn;

    private byte[] rqOrderTypeCtOnArr;
    private SparseArray<String> paySelfMap;

    @Override
    public void setGoodsInfo(JSONObject jo) {
        // After the superclass reads the goods info, the "picsSecondScreen" array is handed to
        // DBAccount.
        super.setGoodsInfo(jo);
        DBAccount.getIns().setSecondScreen(BbgJSONUtil.getJSONArray(jo, "picsSecondScreen"));
    }

    @Override
    public void setBaseInfo(JSONObject jo) {
        super.setBaseInfo(jo);
        alertOpenTime = BbgJSONUtil.getString(jo, "alertOpenTime");
        descr = BbgJSONUtil.getString(jo, "descr");
        // Missing keys fall back to defaults: payMethod 0, courMode 1, timeSettle 0.
        payMethod = BbgJSONUtil.getInt(jo, "payMethod", 0);
        courMode = BbgJSONUtil.getInt(jo, "courMode", 1);
        remark = BbgJSONUtil.getString(jo, "remark");
        printerSn = BbgJSONUtil.getString(jo, "printerSn");
        printerBrand = BbgJSONUtil.getInt(jo, "printerBrand");
        lng = BbgJSONUtil.getDouble(jo, "lng");
        lat = BbgJSONUtil.getDouble(jo, "lat");
        timeSettle = BbgJSONUtil.getLong(jo, "timeSettle", 0);

        pic = BbgJSONUtil.getString(jo, "pic");
        // Pictures are appended to the existing list, so it is reset only by clear() or replaced
        // by setPicList; an element that fails to read is logged and skipped.
        JSONArray ja = BbgJSONUtil.getJSONArray(jo, "picList");
        for (int i = 0; i < ja.length(); i++) try {
            picList.add(ja.getString(i));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every field above is set, so the sync sees the new values.
        DBAccount.getIns().syncShopBaseInfo();
    }

    /**
     * A null telephone means setBaseInfo has not filled the base info yet.
     */
    public boolean isBaseInfoUninited() {
        return getTel() == null;
    }

    public boolean isCap() {
        return getJob() == 0;
    }

    public String getMyAids() {
        return myAids;
    }

    public long[] getCodeIds() {
        return codeIds;
    }

    public boolean isTeam() {
        // True only for a catering shop whose orderType has bit 16 set.
        return type == ShopType.TYPE_CATER && MyUtils.and(orderType, 16);
    }

    public boolean isStall() {
        return mode == ShopMode.MODE_STALL;
    }

    public boolean isTypeAs(byte type) {
        return this.type == type;
    }

    public boolean isTypeNot(byte type) {
        return this.type != type;
    }

    public byte getMode() {
        return mode;
    }

    public final long getWxid() {
        return wxid;
    }

    public int getOrderType() {
        return orderType;
    }

    public final void setOrderType(int orderType) {
        // Rebuilds the request codes before persisting, so getRqOrderTypeCtOn matches the new
        // flags at once.
        this.orderType = orderType;
        initOrderType();
        DBAccount.getIns().setOrderType(orderType);
    }

    /**
     * The tag2 accessors read and write the same tag field as getTag and setTag.
     */
    public int getTag2() {
        return getTag();
    }

    public void setTag2(int tag2) {
        setTag(tag2);
    }

    public boolean hasTag2(int tag) {
        return MyUtils.and(getTag(), tag);
    }

    public final String getDids() {
        return dids;
    }

    public final long getCanteen() {
        return canteen;
    }

    public final byte getSample() {
        return sample;
    }

    public final void setSample(byte sample) {
        this.sample = sample;
        DBAccount.getIns().setSample(sample);
    }

    public int getTagMsg() {
        return tagMsg;
    }

    public void setTagMsg(int tagMsg) {
        this.tagMsg = tagMsg;
        DBAccount.getIns().setTagMsg(tagMsg);
    }

    public final String getCustomerIds() {
        return customerIds;
    }

    public long getTimeSettle() {
        return timeSettle;
    }

    /**
     * Sends the new settle time with the shop mode as rqType and the shop id; the local value
     * changes only in the reply handler.
     */
    public void setTimeSettle(final long timeSettle) {
        Map<String, Object> map = new HashMap<>();
        map.put("rqType", mode);
        map.put("id", getId());
        map.put("timeSettle", timeSettle);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        NetBbg.postBbgUi("mer/set_settle_time", map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    // Only on success are the field and DBAccount updated; on failure the old time
                    // stays.
                    ShopBean.this.timeSettle = timeSettle;
                    DBAccount.getIns().setTimeSettle(timeSettle);
                }
            }
        });
    }

    public final CharSequence getRqOrderTypeCtOn() {
        return rqOrderTypeCtOn;
    }

    public final byte[] getRqOrderTypeCtOnArr() {
        return rqOrderTypeCtOnArr;
    }

    /**
     * 0 counts as unset and yields template 1.
     */
    public int getGoodsTemplDef() {
        return goodsTemplDef != 0 ? goodsTemplDef : 1;
    }

    public void setGoodsTemplDef(int goodsTemplDef) {
        this.goodsTemplDef = goodsTemplDef;
        DBAccount.getIns().setGoodsTemplDef(goodsTemplDef);
    }

    public int getTagAlertLoc() {
        return tagAlertLoc;
    }

    /**
     * Sets bits without touching others: 0b0101 with tagNew 0b0010 becomes 0b0111, and the result
     * is persisted.
     */
    public void addTagAlertLoc(int tagNew) {
        tagAlertLoc |= tagNew;
        DBAccount.getIns().setTagAlertLoc(tagAlertLoc);
    }

    /**
     * Clears only the given bits: 0b0111 with tagNew 0b0010 becomes 0b0101.
     */
    public void subTagAlertLoc(int tagNew) {
        tagAlertLoc &= ~tagNew;
        DBAccount.getIns().setTagAlertLoc(tagAlertLoc);
    }

    public final int getTagLoc() {
        return tagLoc;
    }

    public final void setTagLoc(int tagLoc) {
        this.tagLoc = tagLoc;
        DBAccount.getIns().setTagLoc(tagLoc);
    }

    public int getTagWx() {
        return tagWx;
    }

    public void setTagWx(int tagWx) {
        this.tagWx = tagWx;
    }

    public BeanWagesShare getWagesShare() {
        return wagesShare;
    }

    public void setWagesShare(BeanWagesShare wagesShare) {
        this.wagesShare = wagesShare;
    }

    public boolean isWagesShareInited() {
        return wagesShare != null;
    }

    public List<BeanWxGroup> getListWxGroup() {
        return listWxGroup;
    }

    public void setListWxGroup(List<BeanWxGroup> listWxGroup) {
        this.listWxGroup = listWxGroup;
    }

    @Override
    public boolean isStore() {
        return mode == ShopMode.MODE_STORE;
    }

    public String getAlertOpenTime() {
        return alertOpenTime;
    }

    public void setAlertOpenTime(String alertOpenTime) {
        this.alertOpenTime = alertOpenTime;
    }

    public Long getMid() {
        return mid;
    }

    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public final SparseArray<String> getPaySelfMap() {
        return paySelfMap;
    }

    @Override
    public byte getType() {
        return type;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    @Override
    public final int getCata() {
        return cata;
    }

    public void setCtg(int ctg) {
        this.cata = ctg;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        DBAccount.getIns().setShopName(name);
        for (OnShopNameChangedListener listener : listenersShopNameChanged)
            listener.onChanged(name);
    }

    public int getCourMode() {
        return courMode;
    }

    public void setCourMode(int courMode) {
        this.courMode = courMode;
        DBAccount.getIns().setCourMode(courMode);
    }

    public int getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(int firstPage) {
        this.firstPage = firstPage;
        DBAccount.getIns().savefirstPage(firstPage);
    }

    public final int getOffenUse() {
        return offenUse;
    }

    /**
     * Same bit pattern as addTagAlertLoc: OR adds flags, and removeOffenUse masks them out, each
     * persisting the result.
     */
    public final void addOffenUse(int offenUse) {
        this.offenUse |= offenUse;
        DBAccount.getIns().saveOffenUse(this.offenUse);
    }

    public final void removeOffenUse(int offenUse) {
        this.offenUse &= ~offenUse;
        DBAccount.getIns().saveOffenUse(this.offenUse);
    }

    public String getPic() {
        return pic;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<BeanCour> getCourList() {
        return courList;
    }

    public boolean isInitedOfCourWorker() {
        return listCourWorker != null;
    }

    public List<BeanWorker> getListCourWorker() {
        return listCourWorker;
    }

    public void setListCourWorker(List<BeanWorker> listCourWorker) {
        this.listCourWorker = listCourWorker;
    }

    public BeanCour getCour() {
        return cour;
    }

    public void setCour(BeanCour cour) {
        this.cour = cour;
    }

    /**
     * Freight counts as not loaded while the list is empty, since clear() empties it rather than
     * setting it to null.
     */
    public boolean isFreightUninited() {
        return listFreight.isEmpty();
    }

    public void addFreigth(BeanFreight beanFreight) {
        listFreight.add(beanFreight);
    }

    public List<BeanFreight> getListFreight() {
        return listFreight;
    }

    /**
     * With no freight loaded, a fresh BeanFreight(0) is returned and not stored; otherwise the
     * first entry is the default.
     */
    public BeanFreight getFreightDef() {
        return listFreight.isEmpty() ? new BeanFreight(0) : listFreight.get(0);
    }

    public boolean isTimeInited() {
        return mapTime != null;
    }

    public Map<String, List<TimeRange>> getMapTime() {
        return mapTime;
    }

    public void setMapTime(Map<String, List<TimeRange>> mapTime) {
        this.mapTime = mapTime;
    }

    public List<BeanShopAct> getActList() {
        return actList;
    }

    public void setActList(List<BeanShopAct> actList) {
        this.actList = actList;
    }

    public ArrayList<String> getPicList() {
        return picList;
    }

    public void setPicList(ArrayList<String> picList) {
        // The first picture becomes the main pic, and an empty list sets pic to null.
        this.picList = picList;
        if (picList.size() > 0)
            pic = picList.get(0);
        else
            pic = null;
    }

    public List<BeanItemCardRule> getListCardRule() {
        return listCardRule;
    }

    public void setListCardRule(List<BeanItemCardRule> listCardRule) {
        this.listCardRule = listCardRule;
    }

    /**
     * Card function is bit 64 of payMethod; hasFunctionOrgBuy tests bit 128 and hasFunctionPoint
     * tests bit 16384 of tag.
     */
    public boolean hasFunctionCard() {
        return MyUtils.and(payMethod, 64);
    }

    public List<BeanItemMember> getListMember() {
        return listMember;
    }

    public void setListMember(List<BeanItemMember> listMember) {
        this.listMember = listMember;
    }

    public boolean isCardInited() {
        return listCardRule != null;
    }

    public boolean hasFunctionPoint() {
        return MyUtils.and(tag, 16384);
    }

    public BeanPoint getPoint() {
        return point;
    }

    public void setPoint(BeanPoint point) {
        this.point = point;
    }

    public List<BeanPointUser> getListPointUser() {
        return listPointUser;
    }

    public void setListPointUser(List<BeanPointUser> listPointUser) {
        this.listPointUser = listPointUser;
    }

    public List<BeanOrgBuy> getListOrgBuy() {
        return listOrgBuy;
    }

    public void setListOrgBuy(List<BeanOrgBuy> listOrgBuy) {
        this.listOrgBuy = listOrgBuy;
    }

    public boolean hasFunctionOrgBuy() {
        return MyUtils.and(payMethod, 128);
    }

    public boolean isOrgBuyInited() {
        return listOrgBuy != null;
    }

    public List<BeanZone> getListZone() {
        return listZone;
    }

    public void setListZone(List<BeanZone> listZone) {
        this.listZone = listZone;
    }

    public boolean isInitedZone() {
        return listZone != null;
    }

    public List<BeanNotice> getListNotice() {
        return listNotice;
    }

    public void setListNotice(List<BeanNotice> listNotice) {
        this.listNotice = listNotice;
    }

    public boolean isInitedNotice() {
        return listNotice != null;
    }

    public List<BeanCourTime> getListCourTime() {
        return listCourTime;
    }

    public void setListCourTime(List<BeanCourTime> listCourTime) {
        this.listCourTime = listCourTime;
    }

    public boolean isInitedCourTime() {
        return listCourTime != null;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public final long getLevelDef() {
        return levelDef;
    }

    public final void setLevelDef(long levelDef) {
        this.levelDef = levelDef;
        DBAccount.getIns().saveLevelDef(levelDef);
    }

    public void setPrinterCloud(String printerSn, Integer printerBrand) {
        this.printerSn = printerSn;
        this.printerBrand = printerBrand;
        DBAccount.getIns().delPrinterCloud();
    }

    public String getPrinterSn() {
        return printerSn;
    }

    public Integer getPrinterBrand() {
        return printerBrand;
    }

    public ArrayList<BeanTeam> getTeamList() {
        return teamList;
    }

    public void setTeamList(ArrayList<BeanTeam> teamList) {
        this.teamList = teamList;
    }

    /**
     * An unseen id stores the given object; for a known id only the status is copied, and only
     * when the new copy has a later refresh time, so equal or older copies are ignored.
     */
    public void addOrder(BeanOrder order) {
        Long orderId = order.getId();
        BeanOrder exist = mapOrder.get(orderId);
        if (exist == null)
            mapOrder.put(orderId, order);
        else if (exist.getTimeRefresh() < order.getTimeRefresh())
            exist.setStatus(order.getStatus());
    }

    public BeanOrder getOrder(Long orderId) {
        return mapOrder.get(orderId);
    }

    /**
     * Records the id on the first call and returns false; every later call for that id returns
     * true until clear().
     */
    public boolean isOrderNoticed(Long id) {
        boolean noticed;
        if (setNoticed.contains(id)) {
            noticed = true;
        } else {
            setNoticed.add(id);
            noticed = false;
        }
        return noticed;
    }

    public boolean isOrderPrinted(Long id) {
        return setPrinted.contains(id);
    }

    /**
     * Returns true only when the id was not already marked.
     */
    public boolean addOrderPrinted(Long id) {
        return setPrinted.add(id);
    }

    public void removeOrderPrinted(Long id) {
        setPrinted.remove(id);
    }

    public BeanOrder getOrderForPrint(Long id) {
        return mapPrint.get(id);
    }

    public void addOrderForPrint(BeanOrder order) {
        mapPrint.put(order.getId(), order);
    }

    /**
     * Listeners are kept in a HashSet, so registering the same listener twice keeps one entry.
     */
    public void registeShopNameChangedListener(OnShopNameChangedListener listener) {
        listenersShopNameChanged.add(listener);
    }

    public void unregisteShopNameChangedListener(OnShopNameChangedListener listener) {
        listenersShopNameChanged.remove(listener);
    }

    /**
     * Lists that use null for not loaded are set back to null so the isInited checks report false;
     * the collections owned by the constructor are emptied in place.
     */
    @Override
    protected void clear() {
        super.clear();
        listCardRule = null;
        listMember = null;
        point = null;
        listPointUser = null;
        listFreight.clear();
        mapTime = null;
        courList.clear();
        cour = null;
        actList.clear();
        picList.clear();
        teamList = null;
        listOrgBuy = null;
        listZone = null;
        listNotice = null;
        mapOrder.clear();
        listCourTime = null;
        setNoticed.clear();
        listCourWorker = null;
        mapPrint.clear();
        wagesShare = null;
        listWxGroup = null;
        dids = null;
        paySelfMap.clear();
        // Also resets static state held by several screens, so the next session starts without the
        // previous shop's data.
        ActOrderDetail.clear();
        com.seldevan.wholesale.order.ActOrderDetail.clear();
        ActBuyBeverage.loginOut();
        ActSalesman.loginOut();
        ActStatSupply.loginOut();
    }

    /**
     * Returns the single instance created when the class loads.
     */
    public static ShopBean getIns() {
        return ins;
    }
}
