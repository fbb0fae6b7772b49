/*
 * Holds the water goods data in one shared instance and passes changes on to registered watchers.
 * init fetches the shop's term from the server, stores the deposit, the water goods list and the
 * category list, hands put-in entries to LogicPutin, then tells GoodsWatcherGetAll watchers to
 * refresh. rqSetStatus sends a goods id to the server, stores the status it returns, and moves the
 * item between its category's offline and normal lists, keeping each item's position equal to its
 * list index. Four watcher groups are kept in separate sets, each with its own notify methods.
 */
package com.seldevan.water.goods;

import android.content.Context;
import android.widget.ListView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicWaterGoods {
    /**
     * Deposit from the last term response, 0 when the reply lacks the field; setDeposit only
     * replaces the stored number.
     */
    private int deposit;
    /**
     * Filled only by init's response, in server order; it is null before that, so addWaterGoods
     * must not run earlier.
     */
    private List<WaterGoodsDO> waterGoodses;
    private List<WaterShopCataDO<WaterShopGoodsDO>> catas;
    /**
     * Set before the request goes out, so getDbGoods works while the response is still pending.
     */
    private DBGoodsService _dbGoodsService;

    /**
     * The loading dialog is dismissed only inside the response callback, after both lists are
     * built, and watchers are told to refresh after that, so they always see complete lists.
     */
    void init(Context mContext) {
        final DialogProgressBbg dgLoading = new DialogProgressBbg(mContext,
                R.string.requesting);
        _dbGoodsService = DBGoodsService.getIns(mContext);
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public void response(JSONObject jo) {
                LogicPutin.getIns().setPutinListFromGetGoodsAll(
                BbgJSONUtil.getJSONArray(jo, "putins"));
                deposit = BbgJSONUtil.getInt(jo, "deposit", 0);
                JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goodses");
                int len = jaGoods.length();
                // Each item gets its array index as sn, so the first server item has sn 0, the
                // second 1, and so on.
                waterGoodses = new ArrayList<WaterGoodsDO>(len);
                for (int i = 0; i < len; i++) {
                    waterGoodses.add(new WaterGoodsDO(BbgJSONUtil
                            .getJSONObjectAt(jaGoods, i), i));
                }

                JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
                len = jaCata.length();
                catas = new ArrayList<WaterShopCataDO<WaterShopGoodsDO>>(len);
                for (int i = 0; i < len; i++) {
                    catas.add(new WaterShopCataDO<WaterShopGoodsDO>(BbgJSONUtil
                            .getJSONObjectAt(jaCata, i)));
                }

                dgLoading.dismiss();
                notifyRefreshAllGoods();
            }

            @Override
            public StringBuilder urlPathAndData() {
                // For a shop id of 12 the path is water/getTerm?id=12.
                return new StringBuilder("water/getTerm")
                        .append("?id=")
                        .append(ShopBean.getIns().getId());
            }
        });
    }

    final int getDeposit() {
        return deposit;
    }

    final void setDeposit(int deposit) {
        this.deposit = deposit;
    }

    final List<WaterGoodsDO> getWaterGoodses() {
        return waterGoodses;
    }

    final List<WaterShopCataDO<WaterShopGoodsDO>> getCatas() {
        return catas;
    }

    final DBGoodsService getDbGoods() {
        return _dbGoodsService;
    }

    /**
     * Sends only the goods id; the new status comes back in data. A reply that is not a success
     * changes nothing and does not call the callback.
     */
    void rqSetStatus(final Context mContext, final WaterShopGoodsDO goods, final CallbackBbg callback) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @SuppressWarnings("unchecked")
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    // The int is narrowed to a byte before storing, so values outside -128..127
                    // wrap.
                    byte status = (byte) BbgJSONUtil.getInt(jo, "data", 0);
                    goods.setStatus(status);
                    WaterShopCataDO<WaterShopGoodsDO> cata = goods.getCata();
                    // Evaluated after setStatus; when true the item moves from the offline list
                    // into the normal list, otherwise from the normal list into the offline list.
                    if (goods.isInNormalList()) {
                        moveGoodsToNewList(goods, cata.getListOffline(),
                                cata.getListNormal());
                        // Position 0 means the item landed at the top of the normal list; anywhere
                        // lower, the user gets a dialog to reposition it.
                        if (goods.getPosi() > 0) {
                            showDialogSetGoodsSn(mContext, null,
                                    R.string.goods_dt_online_suc, goods,
                                    cata.getListNormal(),
                                    new DialogSetSn.PositionChangeNotify() {
                                        @Override
                                        public void positionChangeNotify(int posiPre, int posiNow) {
                                            // After a move in the dialog, every normal item is
                                            // renumbered before ShopGoodsWatcher watchers hear of
                                            // the new order.
                                            updateGoodsPosi(cata.getListNormal());
                                            notifySetGoodsSn(goods);
                                        }
                                    });
                        }
                    } else {
                        moveGoodsToNewList(goods, cata.getListNormal(),
                                cata.getListOffline());
                    }
                    exeSetStatusSuc(goods, callback);
                }
            }

            @Override
            public String urlPath() {
                return "goods/set_goods_status";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", goods.getId());
                return map;
            }
        });
    }


    /**
     * Callback first, then the ShopGoodsWatcher status notice; a null callback only skips the
     * first step.
     */
    private void exeSetStatusSuc(WaterShopGoodsDO goods, CallbackBbg callback) {
        if (callback != null) {
            callback.suc(null);
        }
        notifySetGoodsStatus(goods);
    }

    /**
     * Opens the reorder dialog at the item's current position, posting to goods/set_goods_sn with
     * an empty request map; lvGoods may be null, as rqSetStatus passes.
     */
    void showDialogSetGoodsSn(Context mContext, ListView lvGoods, int residTitle, WaterShopGoodsDO goods,
            List<WaterShopGoodsDO> listGoods,
            DialogSetSn.PositionChangeNotify posiChangeNotify) {
        Map<String, Object> map = new HashMap<String, Object>();
        new DialogSetSn<WaterShopGoodsDO>(mContext, goods.getPosi(), lvGoods, listGoods, residTitle,
                "goods/set_goods_sn", map, posiChangeNotify);
    }


    /**
     * Precondition: goods.getPosi() must equal the item's index in listPre, because removal is by
     * index; a stale position removes a different item or throws IndexOutOfBoundsException.
     */
    private void moveGoodsToNewList(WaterShopGoodsDO goods, List<WaterShopGoodsDO> listPre, List<WaterShopGoodsDO> listNew) {
        listPre.remove(goods.getPosi());
        int sn = goods.getSn();
        int i = 0;
        Iterator<WaterShopGoodsDO> itr = listNew.iterator();
        // Counts the leading items whose sn is at least the moved item's sn, which keeps a list
        // that is already in descending sn order sorted. Example: sns 9, 7, 3 and a moved sn of 5
        // give i = 2 and the list 9, 7, 5, 3. Items with an equal sn stay before the moved item,
        // and an empty list gives 0.
        while (itr.hasNext()
                && itr.next().getSn() >= sn) {
            i++;
        }
        goods.setPosi(i);
        listNew.add(i++, goods);
        // Both lists are renumbered because the removal shifted later items of listPre up by one
        // and the insertion shifted later items of listNew down.
        updateGoodsPosi(listPre);
        updateGoodsPosi(listNew);
    }

    /**
     * Sets each item's position to its index, the invariant moveGoodsToNewList relies on.
     */
    void updateGoodsPosi(List<WaterShopGoodsDO> listGoods) {
        int size = listGoods.size();
        for (int i = 0; i < size; i++) {
            listGoods.get(i).setPosi(i);
        }
    }

    void addWaterGoods(WaterGoodsDO goodsDO) {
        // The newest item goes first; only WaterGoodsWatcher watchers are told, not the
        // ShopGoodsWatcher set.
        waterGoodses.add(0, goodsDO);
        notifyWaterGoodsChanged();
    }


    /***********************************
     * GoodsWatcherGetAll
     ************************************/
    public static interface GoodsWatcherGetAll {
        void refreshAllGoods();
    }

    /**
     * A HashSet, so registering the same watcher twice keeps one entry and the call order among
     * watchers is not fixed; a watcher must not register or unregister from inside a refresh call,
     * because the loop iterates the set directly.
     */
    private Set<GoodsWatcherGetAll> waterGoodsWatchersGetAll = new HashSet<GoodsWatcherGetAll>();

    private void notifyRefreshAllGoods() {
        Iterator<GoodsWatcherGetAll> itr = waterGoodsWatchersGetAll.iterator();
        while (itr.hasNext()) {
            itr.next().refreshAllGoods();
        }
    }

    /**
     * Overloaded with the public ShopGoodsWatcher version below; the argument's static type
     * decides which set receives it.
     */
    void addGoodsWatcher(GoodsWatcherGetAll watcher) {
        waterGoodsWatchersGetAll.add(watcher);
    }

    void removeGoodsWatcher(GoodsWatcherGetAll watcher) {
        waterGoodsWatchersGetAll.remove(watcher);
    }


    /***********************************
     * WaterGoodsWatcher
     ************************************/
    interface WaterGoodsWatcher {
        void notifyWaterGoodsChanged();
    }

    private Set<WaterGoodsWatcher> waterGoodsWatchers = new HashSet<WaterGoodsWatcher>();

    void notifyWaterGoodsChanged() {
        Iterator<WaterGoodsWatcher> itr = waterGoodsWatchers.iterator();
        while (itr.hasNext()) {
            itr.next().notifyWaterGoodsChanged();
        }
    }

    void addWaterGoodsWatcher(WaterGoodsWatcher watcher) {
        waterGoodsWatchers.add(watcher);
    }

    void removeWaterGoodsWatcher(WaterGoodsWatcher watcher) {
        waterGoodsWatchers.remove(watcher);
    }



    /***********************************
     * ShopGoodsWatcher
     ************************************/
    public static interface ShopGoodsWatcher {
        void addGoods(WaterShopGoodsDO goods);
        void setGoods(WaterShopGoodsDO goods);
        void setGoodsCata(WaterShopGoodsDO goods);
        void setGoodsStatus(WaterShopGoodsDO goods);
        void delGoods(WaterShopGoodsDO goods);
        void setGoodsSn(WaterShopGoodsDO goods);
    }

    private Set<ShopGoodsWatcher> _setGoodsWatcher = new HashSet<ShopGoodsWatcher>();

    public void addGoodsWatcher(ShopGoodsWatcher litener) {
        _setGoodsWatcher.add(litener);
    }

    public void removeGoodsWatcher(ShopGoodsWatcher listener) {
        _setGoodsWatcher.remove(listener);
    }

    public void notifyAddGoods(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().addGoods(goods);
        }
    }

    public void notifySetGoodsCata(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setGoodsCata(goods);
        }
    }

    void notifySetGoods(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setGoods(goods);
        }
    }


    public void notifySetGoodsStatus(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setGoodsStatus(goods);
        }
    }

    public void notifyDelGoods(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().delGoods(goods);
        }
    }

    void notifySetGoodsSn(WaterShopGoodsDO goods) {
        Iterator<ShopGoodsWatcher> itr = _setGoodsWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setGoodsSn(goods);
        }
    }

    /***********************************
     * GoodsCataWatcher
     ************************************/
    public static interface GoodsCataWatcher {
        void addCata(WaterShopCataDO cata);
        void setCata(WaterShopCataDO cata);
        void setCataSn(WaterShopCataDO cata);
        void setCataStatus(WaterShopCataDO cata);
        void delCata(WaterShopCataDO cata);
    }

    private Set<GoodsCataWatcher> _setGoodsCataWatcher = new HashSet<GoodsCataWatcher>();

    public void addGoodsCataWatcher(GoodsCataWatcher litener) {
        _setGoodsCataWatcher.add(litener);
    }

    public void removeGoodsCataWatcher(GoodsCataWatcher listener) {
        _setGoodsCataWatcher.remove(listener);
    }

    void notifySetCataStatus(WaterShopCataDO cata) {
        Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setCataStatus(cata);
        }
    }

    void notifySetCataSn(WaterShopCataDO cata) {
        Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator();
        while (itr.hasNext()) {
            itr.next().setCataSn(cata);
        }
    }


    /***********************************
     * single instance
     ************************************/
    private static LogicWaterGoods ins;

    /**
     * Created on the first call and shared afterwards; its lists stay null until init's response
     * has been handled.
     */
    static LogicWaterGoods getIns() {
        if (ins == null) {
            ins = new LogicWaterGoods();
        }
        return ins;
    }
}
