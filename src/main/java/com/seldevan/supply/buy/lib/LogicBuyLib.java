/*
 * Holds the purchase list: a cached list of suppliers, each with the goods queued for buying, and
 * the server calls that read and change it. rqGetList fills the cache once and reuses it until the
 * login watcher set up in the constructor clears it. addSupplierGoods and removeLocalGoods change
 * the cache in place and tell registered SupplierListWatchers which supplier to select. rqAddOrder
 * splits each supplier's goods into per-source orders and posts them together. The other rq
 * methods post one change each and report through CallbackBbg only on success, or through a toast
 * or an error dialog otherwise.
 */
package com.seldevan.supply.buy.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.certificate.LogicCertificate;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.supply.SupplyOgDO;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.LogicSupply;
import com.seldevan.ws.basic.goods.ConstSetSupplyGoodsOp;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采购单
 */
public final class LogicBuyLib {

    /**
     * Created lazily by getIns and shared by every caller, so the supplier cache and the watcher
     * list are global to the app process.
     */
    private static LogicBuyLib ins;

    public static LogicBuyLib getIns() {
        if (ins == null) {
            ins = new LogicBuyLib();
        }
        return ins;
    }

    /**
     * Null means "not loaded yet": rqGetList fetches from the server only while this is null, and
     * a login resets it to null so the next shop's list is fetched fresh.
     */
    private List<BeanBuyLibSupplier> suppliers;

    public final List<BeanBuyLibSupplier> getSuppliers() {
        return suppliers;
    }

    public interface SupplierListWatcher {
        void onChanged(long selectSupplierId);
    }

    /**
     * Listeners told after local edits to the supplier list; addSupplierListWatcher skips a
     * watcher already present, so each one is called once per change.
     */
    private final List<SupplierListWatcher> supplierListWatchers = new ArrayList<>();

    public void addSupplierListWatcher(SupplierListWatcher watcher) {
        if (!supplierListWatchers.contains(watcher)) {
            supplierListWatchers.add(watcher);
        }
    }

    public void removeSupplierListWatcher(SupplierListWatcher watcher) {
        supplierListWatchers.remove(watcher);
    }

    /**
     * Registers a login watcher once, when the singleton is first built, so every later login
     * drops the cached suppliers of the previous session.
     */
    private LogicBuyLib() {
        ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
            @Override
            public void login() {
                suppliers = null;
            }
        });
    }

    /**
     * Linear search by id over the cache; returns null both when the cache is not loaded and when
     * no supplier matches.
     */
    final BeanBuyLibSupplier findSupplier(long supplierId) {
        if (suppliers != null) {
            final int len = suppliers.size();
            for (int i = 0; i < len; i++) {
                final BeanBuyLibSupplier supplier = suppliers.get(i);
                if (supplier.getId() == supplierId) {
                    return supplier;
                }
            }
        }
        return null;
    }

    /**
     * Creates the cache if needed so goods can be added before any list was fetched. A supplier
     * not yet present is inserted at index 0, so the newest supplier shows first. Watchers get
     * supplierId so the UI can select it.
     */
    public void addSupplierGoods(long supplierId, String supplierName, byte supplierType, BeanSupplyGoodsWsBasic goods, short numBase) {
        if (suppliers == null) {
            suppliers = new ArrayList<BeanBuyLibSupplier>();
        }
        BeanBuyLibSupplier supplier = findSupplier(supplierId);
        if (supplier == null) {
            supplier = BeanBuyLibSupplier.create(supplierId, supplierName, supplierType);
            suppliers.add(0, supplier);
        }
        supplier.addOrUpdateGoods(goods, numBase);
        notifySuppliersChanged(supplierId);
    }

    void notifySuppliersChanged(long selectSupplierId) {
        for (SupplierListWatcher itr : supplierListWatchers) {
            itr.onChanged(selectSupplierId);
        }
    }

    /**
     * A loaded cache is returned to the callback at once with no request and no progress dialog.
     * Otherwise it loads the shop's list, shows a loading dialog until the response arrives, and
     * fills the cache.
     */
    public final void rqGetList(Context context, final CallbackBbg callback) {
        if (suppliers != null) {
            callback.suc(suppliers);
            return;
        }

        final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.loading);
        final ShopBean shop = ShopBean.getIns();
        StringBuilder path = new StringBuilder("buyLib/getList260814")
                .append("?id=").append(shop.getId());
        NetBbg.getBbgUiNoAuth(path, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();

                try {
                    JSONObject jo = new JSONObject(msg.obj.toString());
                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "suppliers");
                    JSONObject joSuppliersSub = BbgJSONUtil.getJSONObject(jo, "suppliersSub");

                    List<BeanBuyLibSupplier> list;
                    // The cache is assigned before the loop, so if a supplier fails to parse, the
                    // entries built so far stay cached and the callback is not called.
                    suppliers = list = new ArrayList<BeanBuyLibSupplier>();
                    if (ja != null) {
                        final int len = ja.length();
                        for (int i = 0; i < len; i++) {
                            // Each supplier gets the whole response and the suppliersSub object as
                            // well as its own entry, so it can read data shared across suppliers.
                            BeanBuyLibSupplier supplier = new BeanBuyLibSupplier(jo, BbgJSONUtil.getJSONObjectAt(ja, i), joSuppliersSub);
                            list.add(supplier);
                        }
                    }

                    if (callback != null) {
                        callback.suc(list);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Success result of rqAddOrder: the server response plus the pending orders, in the same order
     * as the posted items.
     */
    static final class AddOrderRs {

        final JSONObject jo;
        final List<PendingBuyLibOrder> pending;

        AddOrderRs(JSONObject jo, List<PendingBuyLibOrder> pending) {
            this.jo = jo;
            this.pending = pending;
        }

    }

    /**
     * Collects one request item per pending order across all given suppliers and posts them in one
     * call. When no goods have a positive quantity, nothing is sent and the callback is never
     * called. The callback is also skipped on a failed response.
     */
    final void rqAddOrder(Context context, final List<BeanBuyLibSupplier> suppliers, final CallbackBbg callback) {
        final List<Map<String, Object>> rqItems = new ArrayList<Map<String, Object>>();
        final List<PendingBuyLibOrder> pending = new ArrayList<PendingBuyLibOrder>();

        if (suppliers != null) {
            final int len = suppliers.size();
            for (int i = 0; i < len; i++) {
                appendSupplierOrders(suppliers.get(i), rqItems, pending);
            }
        }

        if (!rqItems.isEmpty()) {
            Map<String, Object> rqMap = new HashMap<String, Object>();
            rqMap.put("items", rqItems);
            final ShopBean shop = ShopBean.getIns();
            rqMap.put("a", shop.getId());
            rqMap.put("uid", shop.getUid());
            rqMap.put("udid", shop.getUdid());
            rqMap.put("uname", shop.getMyName());
            rqMap.put("tel", shop.getMyTel());
            rqMap.put("term", AppContext.utils.getTerm());
            // Fixed scene and payMethod values go with every order from this screen; canteen is
            // sent only when the shop has a positive one.
            rqMap.put("scene", (short) 2);
            rqMap.put("payMethod", 1);
            long canteen = shop.getCanteen();
            if (canteen > 0) {
                rqMap.put("canteen", canteen);
            }

            NetBbg.postBbgUi("buyLib/addOrderNew", rqMap, true, new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (callback != null) {
                        if (NetBbg.isSuc(jo)) {
                            callback.suc(new AddOrderRs(jo, pending));
                        }
                    }
                }
            });
        }
    }

    /**
     * One order being built for a single source. fk is the id it is sent to. fkMain, when set, is
     * the purchase-list supplier the goods were picked under. rqOgs is the request form of the
     * goods, ogs the display form.
     */
    static final class PendingBuyLibOrder {

        final BeanBuyLibSupplier displaySupplier;
        final String supplierName;
        final byte st;
        final long fk;
        final Long fkMain;

        final List<Map<String, Object>> rqOgs = new ArrayList<Map<String, Object>>();
        final List<SupplyOgDO> ogs = new ArrayList<SupplyOgDO>();
        int total;

        PendingBuyLibOrder(BeanBuyLibSupplier displaySupplier, byte st, long fk, Long fkMain) {
            this.displaySupplier = displaySupplier;
            supplierName = displaySupplier.getName();
            this.st = st;
            this.fk = fk;
            this.fkMain = fkMain;
        }

        /**
         * gid is the id the server should order, which can differ from goods.getId() when the
         * goods come through a sub-supplier. numBase, norms and guid are sent only when present.
         */
        void addGoods(BeanSupplyGoodsWsBasic goods, long gid) {
            Map<String, Object> og = new HashMap<String, Object>(4);
            og.put("gid", gid);
            og.put("num", goods.getNum());
            if (goods.getNumBase() > 0) {
                og.put("numBase", goods.getNumBase());
            }
            if (goods.getNorms() != null) {
                og.put("norms", goods.getNorms());
            }
            Long guid = goods.getOrderGuid();
            if (guid != null) {
                og.put("guid", guid);
            }
            rqOgs.add(og);
            ogs.add(new SupplyOgDO(goods.getName(), goods.getNum(), goods.getUnit(), goods.getPrice()));
            // Running total in price units times quantity: a price of 250 with num 3 adds 750.
            total += goods.getPrice() * goods.getNum();
        }

        /**
         * fkMain is added only for sub-supplier orders, so the server can tell a direct order from
         * one routed through another source.
         */
        Map<String, Object> toItem() {
            Map<String, Object> item = new HashMap<String, Object>(5);
            item.put("st", st);
            item.put("fk", fk);
            item.put("total", total);
            item.put("ogs", rqOgs);
            if (fkMain != null) {
                item.put("fkMain", fkMain);
            }
            return item;
        }
    }

    /**
     * Splits one supplier's goods into orders. Goods with no first sub-supplier go into one local
     * order under the supplier's own type and id. Other goods are grouped by sub-supplier id. For
     * goods A (no sub), B and C (sid 7) and D (sid 9), the items come out as local[A], 7[B,C],
     * 9[D].
     */
    private void appendSupplierOrders(BeanBuyLibSupplier supplier, List<Map<String, Object>> rqItems, List<PendingBuyLibOrder> pending) {
        final List<BeanSupplyGoodsWsBasic> goodsList = supplier.getGoods();

        PendingBuyLibOrder local = null;
        // A LinkedHashMap keeps sub-supplier orders in the order their first goods appear, so the
        // posted items and pending stay aligned and predictable.
        Map<Long, PendingBuyLibOrder> bySid = new LinkedHashMap<Long, PendingBuyLibOrder>();
        for (int j = 0, lenj = goodsList.size(); j < lenj; j++) {
            final BeanSupplyGoodsWsBasic goods = goodsList.get(j);
            // Goods with a zero or negative quantity are left out, and a supplier whose goods are
            // all left out adds no items.
            if (goods.getNum() <= 0) {
                continue;
            }
            PendingBuyLibOrder item;
            long gid;
            BeanSupplyGoodsWsBasic.GoodsSupplierSub sub = goods.getFirstSupplier();
            if (sub == null) {
                if (local == null) {
                    local = new PendingBuyLibOrder(supplier, supplier.getType(), supplier.getId(), null);
                }
                item = local;
                gid = goods.getId();
            } else {
                Long sid = sub.getSid();
                item = bySid.get(sid);
                if (item == null) {
                    byte st;
                    // A sub-supplier type of 0 falls back to the parent supplier's type.
                    if (sub.getSt() == 0) {
                        st = supplier.getType();
                    } else {
                        st = sub.getSt();
                    }
                    item = new PendingBuyLibOrder(supplier, st, sid, supplier.getId());
                    bySid.put(sid, item);
                }
                gid = sub.getId();
            }
            item.addGoods(goods, gid);
        }

        // The local order is appended before all sub-supplier orders.
        if (local != null) {
            rqItems.add(local.toItem());
            pending.add(local);
        }

        Iterator<PendingBuyLibOrder> itr = bySid.values().iterator();
        while (itr.hasNext()) {
            PendingBuyLibOrder item = itr.next();
            rqItems.add(item.toItem());
            pending.add(item);
        }
    }

    /**
     * Adds goods to the purchase list on the server. The local certificate check runs only when
     * bit 0x40000000 of the shop tag is set, and if it blocks, no request is made. The request
     * quantity is at least 1, and guid is sent only when positive.
     */
    public final void rqAddGoods(final Context context, final long supplierId, final String supplierName, final byte supplierType, final BeanSupplyGoodsWsBasic goods
            , final short num, Long guid, final CallbackBbg callback) {
        final ShopBean shop = ShopBean.getIns();
        if ((shop.getTag() & 0x40000000) == 0x40000000 && blockAddByLocalCer(context, supplierId, supplierName, goods)) {
            return;
        }
        Map<String, Object> rqMap = new HashMap<String, Object>();
        rqMap.put("a", shop.getId());
        rqMap.put("b", supplierId);
        rqMap.put("gid", goods.getId());
        rqMap.put("num", num > 0 ? num : (short) 1);
        if (guid != null && guid > 0) {
            rqMap.put("guid", guid);
        }
        rqMap.put("udid", shop.getUdid());
        final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);

        NetBbg.postBbgUi("buyLib/add", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();

                JSONObject jo = (JSONObject) msg.obj;
                // With a null callback the response is ignored entirely: the local cache is not
                // updated and no error is shown.
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        // The cache is updated before the callback runs, so a callback that reads
                        // getSuppliers sees the new goods.
                        addSupplierGoods(supplierId, supplierName, supplierType, goods, num);
                        callback.suc(jo);
                    } else {
                        // Error code 736 carries a data object that is shown in the detailed
                        // certificate dialog; any other failure shows the server message as a
                        // toast.
                        switch (BbgJSONUtil.getInt(jo, "code", 0)) {
                            case 736:
                                showDialogAddGoodsError(context, BbgJSONUtil.getJSONObject(jo, "data"), supplierName, goods);
                                break;
                            default:
                                Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true after showing a dialog when the add must be blocked. It checks the goods' own
     * report first, then the supplier's certificates. today is year*10000 + Calendar.MONTH*100 +
     * day, so adding 10000 to a date in this form moves it one year later.
     */
    private boolean blockAddByLocalCer(Context context, long supplierId, String supplierName, BeanSupplyGoodsWsBasic goods) {
        Calendar cld = Calendar.getInstance();
        int today = cld.get(Calendar.YEAR) * 10000 + cld.get(Calendar.MONTH) * 100 + cld.get(Calendar.DAY_OF_MONTH);

        int cerDay = goods.getCerDay();
        // A report date more than a year before today blocks as expired. Goods with no date block
        // as missing only when their type is 1; other undated goods go on to the supplier check.
        if (cerDay > 0) {
            if (cerDay + 10000 < today) {
                showDialogAddGoodsErrorLocal(context, supplierId, supplierName, goods, (byte) -1, false);
                return true;
            }
        } else if (goods.getType() == 1) {
            // 检测报告
            showDialogAddGoodsErrorLocal(context, supplierId, supplierName, goods, (byte) -1, true);
            return true;
        }

        // A supplier missing from LogicSupply skips this check, so the add goes ahead.
        BeanSupplier supplier = LogicSupply.getIns().getSupplier(supplierId);
        if (supplier != null) {
            // A null result means the supplier's certificates are fine. Otherwise the Boolean says
            // whether one is missing (true) or expired (false).
            Boolean lackOrExpired = supplier.localCerLackOrExpired(today);
            if (lackOrExpired != null) {
                showDialogAddGoodsErrorLocal(context, supplierId, supplierName, goods, (byte) 1, lackOrExpired);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a JSONObject shaped like the server's error data (type, isLack, tel), so local blocks
     * and server code 736 use the same dialog. type -1 marks the goods report; 1 is passed for the
     * supplier's certificate.
     */
    private void showDialogAddGoodsErrorLocal(Context context, long supplierId, String supplierName, BeanSupplyGoodsWsBasic goods, byte type, boolean isLack) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("isLack", isLack);

            // 优先取供货商的电话，否则取采购单中的
            String tel = "";
            // The phone number comes from the supply module's supplier first, then the
            // purchase-list supplier, and otherwise stays empty.
            BeanSupplier supplier = LogicSupply.getIns().getSupplier(supplierId);
            if (supplier != null && supplier.getTel() != null) {
                tel = supplier.getTel();
            } else {
                BeanBuyLibSupplier supplierLib = findSupplier(supplierId);
                if (supplierLib != null && supplierLib.getTel() != null) {
                    tel = supplierLib.getTel();
                }
            }
            jo.put("tel", tel);
        } catch (JSONException e) {
        }
        showDialogAddGoodsError(context, jo, supplierName, goods);
    }

    /**
     * isLack defaults to true when absent, so a missing flag reads as "not uploaded" rather than
     * "expired".
     */
    private void showDialogAddGoodsError(final Context context, final JSONObject jo, String supplierName, BeanSupplyGoodsWsBasic goods) {
        final StringBuilder sbMsg = new StringBuilder();
        boolean isLack = BbgJSONUtil.getBoolean(jo, "isLack", true);
        String status;
        if (isLack) {
            status = "未上传";
        } else {
            status = "过期";
        }

        int type = BbgJSONUtil.getInt(jo, "type", 0);
        // type -1 names the goods test report. Any other type names the holder, the factory from
        // the data first and else supplierName, followed by the certificate name for that type or
        // a generic fallback.
        if (type == -1) {
            sbMsg.append("商品检测报告").append(status);
        } else {
            String factory = BbgJSONUtil.getString(jo, "factory");
            if (factory != null && factory.length() > 0) {
                sbMsg.append(factory);
            } else if (supplierName != null) {
                sbMsg.append(supplierName);
            }

            String cerName = LogicCertificate.getIns().getOrgTypeName((byte) type);
            if (cerName == null || cerName.length() < 1) {
                cerName = "证件";
            }
            sbMsg.append(cerName).append(status);
        }

        // The positive button dials the tel from the data. The neutral button copies the supplier,
        // goods name and message as lines of text.
        new AlertDialog.Builder(context)
                .setTitle(goods.getName())
                .setMessage(sbMsg)
                .setPositiveButton(R.string.supplier_conn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        com.vellerix.mer.app.MyUtils.dial(context, BbgJSONUtil.getString(jo, "tel"));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(com.seldevan.common.R.string.copy, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder sbCopy = new StringBuilder("供货商：").append(supplierName).append("\n")
                                .append("商品：").append(goods.getName()).append("\n")
                                .append(sbMsg);
                        MyUtils.copy(context, sbCopy);
                    }
                })
                .create().show();
    }

    /**
     * Sets the quantity of goods already in the list; a num of 0 or less is sent as 1. No progress
     * dialog is shown, and the local cache is not touched here.
     */
    public final void rqSetNum(final Context context, final long supplierId, long gid, short num, final CallbackBbg callback) {
        Map<String, Object> rqMap = new HashMap<String, Object>();
        ShopBean shop = ShopBean.getIns();
        rqMap.put("a", shop.getId());
        rqMap.put("b", supplierId);
        rqMap.put("gid", gid);
        rqMap.put("num", (num > 0) ? num : (short) 1);

        NetBbg.postBbgUi("buyLib/setNum", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                JSONObject jo = (JSONObject) msg.obj;
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        callback.suc(jo);
                    } else {
                        Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Posts to the supply goods endpoint, not the purchase list, with the buyer-side price
     * operation; st and gid pick which source's goods get the price.
     */
    public final void rqSetPrice(final Context context, byte st, long gid, int price, final CallbackBbg callback) {
        Map<String, Object> rqMap = new HashMap<String, Object>();
        ShopBean shop = ShopBean.getIns();
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_PRICE_FROM_BUYER);
        rqMap.put("st", st);
        rqMap.put("id", gid);
        rqMap.put("price", price);
        rqMap.put("udid", shop.getUdid());
        final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);

        NetBbg.postBbgUi("supply/setGoods", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();

                JSONObject jo = (JSONObject) msg.obj;
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        callback.suc(jo);
                    } else {
                        Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Removes one goods entry of a supplier on the server. Only the server is changed; callers can
     * use removeLocalGoods to update the cache.
     */
    public final void rqDelLibGoods(final Context context, final long supplierId, long gid, final CallbackBbg callback) {
        Map<String, Object> rqMap = new HashMap<String, Object>();
        ShopBean shop = ShopBean.getIns();
        rqMap.put("a", shop.getId());
        rqMap.put("b", supplierId);
        rqMap.put("gid", gid);
        rqMap.put("udid", shop.getUdid());
        final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);

        NetBbg.postBbgUi("buyLib/del", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();

                JSONObject jo = (JSONObject) msg.obj;
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        callback.suc(jo);
                    } else {
                        Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Boxing fgid means this overload always sends fgid; to delete without it, pass null to the
     * Long overload.
     */
    public final void rqDelGoods(final Context context, long factoryId, long fgid, final CallbackBbg callback) {
        rqDelGoods(context, factoryId, Long.valueOf(fgid), callback);
    }

    /**
     * Deletes by factory rather than by supplier. These three delete methods post to the same path
     * and differ only in the keys they send.
     */
    public final void rqDelGoods(final Context context, long factoryId, Long fgid, final CallbackBbg callback) {
        Map<String, Object> rqMap = new HashMap<String, Object>();
        ShopBean shop = ShopBean.getIns();
        rqMap.put("a", shop.getId());
        rqMap.put("factory", factoryId);
        if (fgid != null) {
            rqMap.put("fgid", fgid);
        }
        rqMap.put("udid", shop.getUdid());
        final DialogProgressBbg dg = new DialogProgressBbg(context, R.string.requesting);

        NetBbg.postBbgUi("buyLib/del", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();

                JSONObject jo = (JSONObject) msg.obj;
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        callback.suc(jo);
                    } else {
                        Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Changes only the cache. It walks backward so a removal does not shift the next entry to
     * check, and it removes every entry with the id. A supplier left with no goods is dropped from
     * the list. Watchers are notified whenever the supplier exists, even if nothing matched.
     */
    public final void removeLocalGoods(long supplierId, long goodsId) {
        if (suppliers != null) {
            BeanBuyLibSupplier supplier = findSupplier(supplierId);
            if (supplier != null) {
                List<BeanSupplyGoodsWsBasic> goods = supplier.getGoods();
                for (int i = goods.size() - 1; i >= 0; i--) {
                    if (goods.get(i).getId() == goodsId) {
                        goods.remove(i);
                    }
                }
                if (goods.isEmpty()) {
                    suppliers.remove(supplier);
                }
                notifySuppliersChanged(supplierId);
            }
        }
    }

    /**
     * Sends only the supplier id without a goods id, and shows no progress dialog; the cache is
     * left as it is for the caller to update.
     */
    public final void rqDelSupplier(final Context context, final long supplierId, final CallbackBbg callback) {
        Map<String, Object> rqMap = new HashMap<String, Object>();
        ShopBean shop = ShopBean.getIns();
        rqMap.put("a", shop.getId());
        rqMap.put("b", supplierId);
        rqMap.put("udid", shop.getUdid());

        NetBbg.postBbgUi("buyLib/del", rqMap, true, new Handler() {

            @Override
            public void handleMessage(Message msg) {
                JSONObject jo = (JSONObject) msg.obj;
                if (callback != null) {
                    if (NetBbg.isSuc(jo)) {
                        callback.suc(jo);
                    } else {
                        Toast.makeText(context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
