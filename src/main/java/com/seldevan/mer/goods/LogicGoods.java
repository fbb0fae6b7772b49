package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.buy.desk.LogicDesk;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that holds the shop's category tree and acts as its root ICata. A null catas means
 * nothing is loaded yet. Goods and category watchers are told about every change made here.
 */
public final class LogicGoods implements ICata {
    private ShopBean _shop;
    private List<BeanCata> catas;
    private AdaC _adaC;
    private DBGoodsService _dbGoodsService;
    private int posiCataChecked;

    private int iGoodsSearch;

    private static LogicGoods ins;
    private LogicGoods() {
        _shop = ShopBean.getIns();
        _shop.addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
            @Override
            public void loginOut() {
                // Clearing the tree on logout makes unInit() true, so the next initData reloads
                // for the new account instead of showing the old shop's goods.
                catas = null;
            }
        });
    }


    /**
     * Load order: local database first; a read error counts as an empty tree. Only an empty tree
     * can trigger the server fetch. On that path the method returns early, so the callback comes
     * from rqGetAllGoodsShop, and only on success. LogicLevel.initGoodsFinish is reached only on
     * the local path.
     */
    public void initData(Context mContext, CallbackGetAll callback) {
        if (catas == null) {
            _dbGoodsService = DBGoodsService.getIns(mContext);

            try {
                catas = _dbGoodsService.getAll();
            } catch (Exception e) {
                e.printStackTrace();
                catas = new ArrayList<BeanCata>();
            }
            // reload from the server when the last full load is older than ten days, or always for a store
            if (catas.isEmpty()
                    && (System.currentTimeMillis() - DBAccount.getIns().getTimeRefreshGoods() > 864000000L || _shop.isStore())) {
                rqGetAllGoodsShop(mContext, callback);
                return ;
            }
        }
        if (callback != null) {
            callback.suc(catas);
        }

        LogicLevel logicLevel = LogicLevel.getIns();
        if (logicLevel != null) {
            logicLevel.initGoodsFinish();
        }
    }

    /**
     * Uses _dbGoodsService and catas, which are only set by initData, so call this after initData
     * has run at least once. The progress dialog is dismissed however the response turns out. A
     * non-200 reply shows nothing. An answer that is no success shows the error dialog.
     */
    public void rqGetAllGoodsShop(final Context mContext, final CallbackGetAll callback) {
        final DialogProgressBbg dialogProgress = new DialogProgressBbg(mContext, R.string.loading);

        StringBuilder url = new StringBuilder("shop/get_shop_term");
        url.append("?id=").append(_shop.getId());
        NetBbg.getBbgUi(url, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (NetBbg.isSuc(jo)) {
                        // Stored goods are deleted before the new set is written, so the database
                        // ends up holding only what the server sent.
                        _dbGoodsService.delAll(catas);
                        _shop.setGoodsInfo(jo);

                        JSONArray jaPutin = BbgJSONUtil.getJSONArray(jo, "putins");
                        if (jaPutin != null)
                            LogicPutin.getIns().setPutinListFromGetGoodsAll(jaPutin);
                        JSONArray jaLevel = BbgJSONUtil.getJSONArray(jo, "levels");
                        if (jaLevel != null)
                            LogicLevel.getIns().setListFromGetGoodsAll(jaLevel);
                        JSONArray jaShelves = BbgJSONUtil.getJSONArray(jo, "shelves");
                        if (jaShelves != null)
                            LogicShelves.getIns().setListWareHouse(jaShelves);
                        JSONArray jaDesks = BbgJSONUtil.getJSONArray(jo, "desks");
                        if (jaDesks != null)
                            LogicDesk.getIns(mContext).setDesks(jaDesks);
                        _dbGoodsService.addAllShopGoodsParam();

                        final JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
                        final int len2 = jaCata.length();
                        catas.clear();
                        // Each top-level category gets its own one-element path array, for example
                        // {2} for the third. Sharing one array would let addCataNew's per-category
                        // increment hit every category at once, and each loop pass would overwrite
                        // the path of all earlier ones.
                        int[] posi = new int[1];
                        for (int i = 0; i < len2; i++) {
                            posi = Arrays.copyOf(posi, posi.length);
                            posi[posi.length - 1] = i;
                            catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(jaCata, i), ins, posi));
                        }

                        // The checked position becomes the first category with status 0. If none
                        // has it, the previous value stays.
                        for (int j = 0; j < len2; j++) {
                            if (catas.get(j).getStatus() == 0) {
                                posiCataChecked = j;
                                break;
                            }
                        }


                        // The refresh time is stored only after the goods are written. It is the
                        // timestamp the ten-day check in initData reads.
                        _dbGoodsService.addAllGoods(catas);
                        DBAccount.getIns().setTimeRefreshGoods();

                        // Watchers see the new tree before the caller's callback runs.
                        notifyRefreshAllGoods();
                        if (callback != null) {
                            callback.suc(catas);
                        }

                    } else {
                        showDialogGetInfoError(mContext);
                    }
                }
                dialogProgress.dismiss();
            }
        });
    }

    private void showDialogGetInfoError(final Context mContext) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.goods_dm_get_info_error)
                .setNegativeButton(R.string.lg_dbt_bbg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(mContext, "555-0100");
                    }
                })
                .setPositiveButton(R.string.known, null)
                .create().show();
    }


    /**
     * Flattens all goods into an array. The buffer starts at 1000 slots and iGoodsSearch counts
     * the filled ones, so the copy trims to the real count. A null tree gives an empty array.
     */
    public BeanGoods[] getAllGoodsForSearch() {
        BeanGoods[] goodss;
        iGoodsSearch = 0;
        if (catas != null) {
            BeanGoods[] goodses = getAllGoodsForSearch(catas, new BeanGoods[1000]);
            goodss = Arrays.copyOf(goodses, iGoodsSearch);
        } else {
            goodss = new BeanGoods[0];
        }
        return goodss;
    }

    /**
     * When a category has subcategories, the walk descends into it and then goes on with the next
     * category at this level. The lists of such a category are not read.
     */
    private BeanGoods[] getAllGoodsForSearch(List<BeanCata> catas, BeanGoods[] rsGoodses) {
        int len = catas.size();
        for (int i = 0; i < len; i++) {
            BeanCata cata = catas.get(i);
            if (cata.getCatas() != null) {
                rsGoodses = getAllGoodsForSearch(cata.getCatas(), rsGoodses);
                continue;
            }
            rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListNormal(), rsGoodses);
            rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListOffline(), rsGoodses);
        }
        return rsGoodses;
    }

    /**
     * The buffer grows by 1000 when full. The 1001st goods turns a 1000-slot array into 2000
     * slots. The fill count is kept in a field between calls, so two walks must not interleave.
     */
    private BeanGoods[] getAllGoodsForSearchByGoodsList(List<BeanGoods> goodses, BeanGoods[] rsGoodses) {
        int igoods = iGoodsSearch;
        int lenGoods = rsGoodses.length;
        for (int i = 0, len = goodses.size(); i < len; i++) {
            if (igoods >= lenGoods) {
                lenGoods = lenGoods + 1000;
                rsGoodses = Arrays.copyOf(rsGoodses, lenGoods);
            }
            rsGoodses[igoods++] = goodses.get(i);
        }
        iGoodsSearch = igoods;
        return rsGoodses;
    }

    @Override
    public List<BeanCata> getCatas() {
        return catas;
    }
    public boolean unInit() {
        return catas == null;
    }
    boolean useApiNew() {
        return _shop.getMode() != ShopMode.MODE_STORE && _shop.getType() != ShopType.TYPE_BGYPSL;
    }

    @Override
    public AdaC getAdapter() { return _adaC; }
    @Override
    public void setAdaC(AdaC adaC) {
        this._adaC = adaC;
    }


    <T extends BeanGoodsBase> void searchGoods(final List<T> rsList, final CharSequence name, final long gid) {
        findGoods(rsList, this.catas, name, gid);
    }
    /**
     * A category with a normal list is treated as a leaf. One without is searched through its
     * subcategories. Normal goods are checked before offline ones, so with more than ten hits the
     * normal ones win.
     */
    private <T extends BeanGoodsBase> void findGoods(final List<T> rsList,
                                                     final List<BeanCata> catas, final CharSequence name, final long gid) {
        for (int i = 0, size = catas.size(); i < size; i++) {
            List<BeanGoods> listGoods = catas.get(i).getListNormal();
            if (listGoods != null) {
                findGoodsInGoodsList(rsList, listGoods, name, gid);
                if (rsList.size() > 9) return;
                findGoodsInGoodsList(rsList, catas.get(i).getListOffline(), name, gid);
            } else {
                findGoods(rsList, catas.get(i).getCatas(), name, gid);
            }
            if (rsList.size() > 9) break;
        }
    }
    private <T extends BeanGoodsBase> void findGoodsInGoodsList(final List<T> rsList,
                                                                final List<BeanGoods> listGoods, final CharSequence name, final long gid) {
        for (int i = 0, size = listGoods.size(); i < size; i++) {
            BeanGoods goods = listGoods.get(i);
            if (goods.getName().contains(name) && goods.getId() != gid) {
                rsList.add((T) goods);
                if (rsList.size() > 9) return;
            }
        }
    }
    public BeanGoods getGoods(final long gid) {
        return getGoodsInCata(this.catas, gid);
    }
    /**
     * Depth-first search: normal list before offline list, first match returned. A null list gives
     * null.
     */
    private BeanGoods getGoodsInCata(final List<BeanCata> listCata, final long gid) {
        BeanGoods goods;
        if (listCata != null) {
            for (final BeanCata cata: listCata) {
                if (cata.isLast()) {
                    goods = getGoodsInGoodsList(cata.getListNormal(), gid);
                    if (goods != null) return goods;
                    goods = getGoodsInGoodsList(cata.getListOffline(), gid);
                    if (goods != null) return goods;
                } else {
                    goods = getGoodsInCata(cata.getCatas(), gid);
                    if (goods != null) return goods;
                }
            }
        }
        return null;
    }
    private BeanGoods getGoodsInGoodsList(final List<BeanGoods> listGoods, final long gid) {
        for (BeanGoods goods: listGoods) {
            if (goods.getId() == gid) {
                return goods;
            }
        }
        return null;
    }


    /**
     * Dispatch order matters. Goods in the normal list, or with bit 2 set, go straight to the
     * server. Bit 4 is checked only after bit 2 and leads to the stall dialog. Anything else only
     * gets an explanation.
     */
    void changeGoodsStatus(final Context mContext, final BeanGoods goods, final CallbackBbg callback) {
        if (goods.isInNormalList()) {
            rqSetStatus(mContext, goods, callback);
            return ;
        }
        if (MyUtils.and(goods.getStatus(), 2)) {
            rqSetStatus(mContext, goods, callback);
            return ;
        }
        if (MyUtils.and(goods.getStatus(), 4)) {
            showDialogSetStatusStall(mContext, goods, callback, true);
            return ;
        }
        showDialogOfflineFromStall(mContext, goods);
    }

    private void showDialogSetStatusStall(final Context mContext, final BeanGoods goods, final CallbackBbg callback, final boolean needChangeList) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.goods_dm_stall_online)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.status_opt_online, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final LogicStall logicStall = LogicStall.getIns();
                        final BeanStall stall = logicStall.getStall(goods.getStore().getStallId());
                        // When stall data is missing, it is fetched first. The stall is then
                        // looked up again, because the one read above came from before the fetch.
                        if (logicStall.hasStallLack()) {
                            logicStall.rqGetStallLack(new Handler(){
                                @Override
                                public void handleMessage(Message msg) {
                                    final BeanStall stall = logicStall.getStall(goods.getStore().getStallId());
                                    // Only a stall with a non-empty name and a cooperation status
                                    // other than 16 is switched. Otherwise the user is told the
                                    // stall does not exist.
                                    if (stall.getName().length() > 0 && stall.getStatusCoop() != 16) {
                                        setStallStatusNormal(stall);
                                    } else {
                                        toast(mContext, R.string.goods_t_stall_unexist);
                                    }
                                }
                            });
                        } else {
                            setStallStatusNormal(stall);
                        }

                    }
                    private void setStallStatusNormal(BeanStall stall) {
                        LogicStall.getIns().setStatus(mContext, stall, 1);
                    }

                })
                .show();
    }
    /**
     * Message is error1, then error2 plus a stop sign and optionally error3 when bit 8 is set, or
     * error3 alone when only bit 16 is set, then error4. With bits 8 and 16: error1 error2 stop
     * error3 error4.
     */
    private void showDialogOfflineFromStall(final Context mContext, final BeanGoods goods) {
        final Resources res = mContext.getResources();
        final int status = goods.getStatus();
        final StringBuilder sbMsg = new StringBuilder(res.getString(R.string.goods_dm_stall_goods_error1));
        if (MyUtils.and(status, 8)) {
            sbMsg.append(res.getString(R.string.goods_dm_stall_goods_error2));
            sbMsg.append(res.getString(R.string.stop_sign));
            if (MyUtils.and(status, 16)) sbMsg.append(res.getString(R.string.goods_dm_stall_goods_error3));
        } else if (MyUtils.and(status, 16)) {
            sbMsg.append(res.getString(R.string.goods_dm_stall_goods_error3));
        }
        sbMsg.append(res.getString(R.string.goods_dm_stall_goods_error4));

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_alert)
                .setMessage(sbMsg)
                .setNegativeButton(R.string.known, null)
                .setPositiveButton(R.string.tel_stall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.call(mContext, LogicStall.getIns().getStall(goods.getStore().getStallId()).getTel());
                    }
                })
                .show();
    }

    private void rqSetStatus(final Context mContext, final BeanGoods goods, final CallbackBbg callback) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", goods.getId());
        map.put("mode", _shop.getMode());
        // Asks for the opposite of the current list, so the call toggles between normal and
        // offline.
        map.put("normal", !goods.isInNormalList());
        map.put("sid", _shop.getId());
        map.put("stype", _shop.getType());
        NetBbg.postBbgUi("goods/set_goods_status", map, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;

                    // The server's new status comes in "data" and defaults to 0. The return value
                    // says whether the goods must change lists.
                    final boolean needChangeList = goods.setStatus((byte) BbgJSONUtil.getInt(jo, "data", 0));
                    if (needChangeList) {
                        final BeanCata cata = goods.getCata();
                        // The status is already updated here, so being in the normal list now
                        // means the goods came from the offline list.
                        if (goods.isInNormalList()) {
                            moveGoodsToNewList(goods, cata.getListOffline(), cata.getListNormal());
                            // When the goods did not land at the top, the user may reorder it.
                            // That callback runs exeSetStatusSuc again, so watchers and the caller
                            // can be notified twice.
                            if (goods.getPosi() > 0) {
                                showDialogSetGoodsSn(mContext, null, R.string.goods_dt_online_suc, goods, cata.getListNormal(),
                                        new DialogSetSn.PositionChangeNotify() {
                                            @Override
                                            public void positionChangeNotify(int from, int to) {
                                                updateGoodsPosi(cata.getListNormal());
                                                exeSetStatusSuc(goods, callback, needChangeList);
                                                _dbGoodsService.setGoodsSn(cata.getListNormal(), from, to);
                                            }
                                        });
                            }
                        } else {
                            moveGoodsToNewList(goods, cata.getListNormal(), cata.getListOffline());
                        }
                    }
                    exeSetStatusSuc(goods, callback, needChangeList);
                }
            }
        });
    }
    /**
     * Order: caller first, then watchers, then database.
     */
    private void exeSetStatusSuc(final BeanGoods goods, final CallbackBbg callback, final boolean needChangeList) {
        if (callback != null) callback.suc(null);
        notifySetGoodsStatus(goods, needChangeList);
        _dbGoodsService.setGoodsStatus(goods);
    }


    void showDialogSetGoodsSn(final Context mContext, final ListView lvGoods,
                              final int residTitle, final BeanGoods goods, final List<BeanGoods> listGoods,
                              final DialogSetSn.PositionChangeNotify posiChangeNotify) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fk", goods.getCid());
        map.put("normal", goods.isInNormalList());
        map.put("mode", _shop.getMode());
        map.put("sid", _shop.getId());
        map.put("stype", _shop.getType());

        new DialogSetSn<BeanGoods>(mContext, goods.getPosi(), lvGoods, listGoods, residTitle, "goods/set_goods_sn", map, posiChangeNotify);
    }

    /**
     * goods.getPosi() must be the goods' real index in listPre, because removal is by index. The
     * goods is inserted before the first entry with a smaller sn, keeping listNew in falling sn
     * order. With sn values [9,7,3] and a goods of sn 5, it lands at index 2. Both lists are then
     * renumbered.
     */
    public void moveGoodsToNewList(final BeanGoods goods, List<BeanGoods> listPre, List<BeanGoods> listNew) {
        listPre.remove(goods.getPosi());
        Iterator<BeanGoods> itr = listNew.iterator();
        int i = 0;
        int sn = goods.getSn();
        while (itr.hasNext()) {
            if (itr.next().getSn() < sn) break;
            i++;
        }
        goods.setPosi(i);
        listNew.add(i++, goods);

        updateGoodsPosi(listPre);
        updateGoodsPosi(listNew);
    }

    /**
     * Keeps posi equal to the list index. Removal by posi in this class depends on it.
     */
    void updateGoodsPosi(final List<BeanGoods> listGoods) {
        for (int i = 0, size = listGoods.size(); i < size; i++) {
            listGoods.get(i).setPosi(i);
        }
    }

    void delGoods(final Context mContext, final BeanGoods goods) {
        final Resources mResources = mContext.getResources();
        StringBuilder msg = new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
        msg.append(goods.getName()).append(mResources.getString(R.string.mt2_d_del_goods_1));

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.dialog_alert)
                .setMessage(msg)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Taking the goods offline from the delete dialog sends a request only
                        // when bit 2 is not set.
                        if (!MyUtils.and(goods.getStatus(), 2)) {
                            rqSetStatus(mContext, goods, null);
                        }
                    }
                })
                .setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        NetBbg.postBbgUi(new NetBbg.PostBbg() {
                            @Override
                            public void response(JSONObject jo) {
                                if (NetBbg.isSuc(jo)) {
                                    Toast.makeText(mContext, R.string.t_del_goods_suc, Toast.LENGTH_SHORT).show();
                                    List<BeanGoods> listGoods;
                                    if (goods.isInNormalList()) {
                                        listGoods = goods.getCata().getListNormal();
                                    } else {
                                        listGoods = goods.getCata().getListOffline();
                                    }
                                    listGoods.remove(goods.getPosi());
                                    // Only entries after the removed one change index, so
                                    // renumbering starts there.
                                    for (int i = goods.getPosi(), size = listGoods.size(); i < size; i++) {
                                        listGoods.get(i).setPosi(i);
                                    }
                                    notifyDelGoods(goods);
                                    _dbGoodsService.delGoods(goods);
                                }
                            }
                            @Override
                            public String urlPath() {
                                return "goods/del_goods";
                            }

                            @Override
                            public Map<String, Object> request() {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("id", goods.getId());
                                map.put("mode", _shop.getMode());
                                map.put("sid", _shop.getId());
                                map.put("type", goods.getType());
                                map.put("stype", _shop.getType());
                                return map;
                            }
                        });
                    }
                })
                .create().show();
    }



    /**
     * callback must not be null. At the top already, no request is sent and only the caller and
     * watchers are told.
     */
    void setGoodsSnTop(final BeanGoods goods, final CallbackBbg callback) {
        if (goods.getPosi() == 0) {
            callback.suc(null);
            notifySetGoodsSn(goods);
        } else {
            NetBbg.postBbgUi(new NetBbg.PostBbg() {
                @Override
                public String urlPath() {
                    return "goods/set_goods_sn";
                }

                @Override
                public Map<String, Object> request() {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("fk", goods.getCid());
                    map.put("normal", goods.isInNormalList());
                    map.put("mode", _shop.getMode());
                    map.put("sid", _shop.getId());
                    map.put("stype", _shop.getType());
                    map.put("from", goods.getPosi());
                    map.put("to", 0);
                    return map;
                }
                @Override
                public void response(JSONObject jo) {
                    if (NetBbg.isSuc(jo)) {
                        List<BeanGoods> listGoods = goods.getListGoods();
                        int snNew = listGoods.get(0).getSn();
                        // Read before the move, because updateGoodsPosi sets the goods' posi to 0.
                        // The database update needs the old range 0..posiGoods.
                        final int posiGoods = goods.getPosi();
                        for (int i = 0, len = posiGoods; i < len; i++) {
                            listGoods.get(i).setSn(listGoods.get(i + 1).getSn());
                        }
                        goods.setSn(snNew);
                        listGoods.remove(goods.getPosi());
                        listGoods.add(0, goods);
                        updateGoodsPosi(listGoods);

                        callback.suc(jo);
                        notifySetGoodsSn(goods);
                        _dbGoodsService.setGoodsSn(listGoods, 0, posiGoods);
                    }
                }
            });
        }
    }


    /**
     * HashSet, so adding the same watcher twice keeps one entry. A watcher must not add or remove
     * watchers from inside a notification while the set is being iterated.
     */
    private Set<GoodsWatcher> _setGoodsWatcher = new HashSet<GoodsWatcher>();
    public interface GoodsWatcher {
        void refreshAllGoods();
        void addGoods(BeanGoods goods);
        void setGoodsCata(BeanGoods goods);
        void setGoods(BeanGoods goods);
        void setGoodsSn(BeanGoods goods);
        void setGoodsStatus(BeanGoods goods, boolean downOne);
        void delGoods(BeanGoods goods);
    }
    public void addGoodsWatcher(GoodsWatcher watcher) {
        _setGoodsWatcher.add(watcher);
    }
    public void removeGoodsWatcher(GoodsWatcher watcher) {
        _setGoodsWatcher.remove(watcher);
    }

    public interface GoodsCataWatcher {
        void addCata(ICata parent, BeanCata cata);
        void setCata(BeanCata cata);
        void delCata(BeanCata cata);
        void setCataSn(BeanCata cata);
        void setCataStatus(BeanCata cata);
    }
    public void addGoodsCataWatcher(GoodsCataWatcher watcher) {
        _setGoodsCataWatcher.add(watcher);
    }
    public void removeGoodsCataWatcher(GoodsCataWatcher watcher) {
        _setGoodsCataWatcher.remove(watcher);
    }


    private void notifyRefreshAllGoods() {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.refreshAllGoods();
        }
    }
    public void notifyAddGoods(final BeanGoods goods) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.addGoods(goods);
        }
    }
    public void notifySetGoodsCata(final BeanGoods goods) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.setGoodsCata(goods);
        }
    }
    public void notifySetGoods(final BeanGoods goods) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.setGoods(goods);
        }
    }
    public void notifySetGoodsStatus(final BeanGoods goods, final boolean downOne) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.setGoodsStatus(goods, downOne);
        }
    }

    public void notifyDelGoods(final BeanGoods goods) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.delGoods(goods);
        }
    }

    void notifySetGoodsSn(final BeanGoods goods) {
        for (GoodsWatcher watcher: _setGoodsWatcher) {
            watcher.setGoodsSn(goods);
        }
    }


    void notifySetCataStatus(final BeanCata cata) {
        for (GoodsCataWatcher watcher: _setGoodsCataWatcher) {
            watcher.setCataStatus(cata);
        }
    }

    void notifySetCataSn(final BeanCata cata) {
        for (GoodsCataWatcher watcher: _setGoodsCataWatcher) {
            watcher.setCataSn(cata);
        }
    }


    private Set<GoodsCataWatcher> _setGoodsCataWatcher = new HashSet<GoodsCataWatcher>();

    private void toast(Context mContext, int resid) {
        Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
    }
    /**
     * Created on first call with no locking, so it is meant to be used from one thread.
     */
    public static LogicGoods getIns() {
        if (ins == null) {
            ins = new LogicGoods();
        }
        return ins;
    }



    @Override
    public long getIdloc() {
        return _shop.getIdloc();
    }

    @Override
    public Long getId() {
        return _shop.getId();
    }

    /**
     * The new category goes to index 0, so the first element of every existing top-level path, and
     * of its sub-categories' paths, moves up by one. The new category's own path is left as given.
     * _adaC must be set before this is called.
     */
    @Override
    public void addCataNew(BeanCata cata) {
        for (int i = 0, len = catas.size(); i < len; i++) {
            BeanCata.shiftPosi(catas.get(i), 0);
        }
        catas.add(0, cata);
        _adaC.setItemSelected(0);
    }

    @Override
    public int getCataCheckedPosi() {
        return posiCataChecked;
    }

    @Override
    public void setCataCheckedPosi(int posi) {
        posiCataChecked = posi;
    }

    @Override
    public BeanCata getCataChecked() {
        // posiCataChecked must be a valid index into catas. The checked category inside it is
        // chosen by that category.
        return catas.get(posiCataChecked).getCataChecked();
    }


    public interface CallbackGetAll {
        void suc(List<BeanCata> catas);
    }
}
