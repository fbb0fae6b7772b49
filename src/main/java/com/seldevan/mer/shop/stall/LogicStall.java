/*
 * Keeps the shop's stall list in memory, mirrors it in a local database through DBStall, and
 * merges it with the server's list. getListStall loads every stall in sn order. A second list
 * keeps only the stalls whose isInshop is true, still in sn order, and it is patched or rebuilt
 * whenever a stall is added, reordered, toggled or refreshed. getStall answers id lookups through
 * two id-keyed caches, and rqGetStallLack later fills the cache of nameless or unknown stalls from
 * the server. Status changes also move the stall's goods between each category's normal and
 * offline lists through LogicGoods, and registered watchers are told of each change; initDbStall
 * must run before any list is read.
 */
package com.seldevan.mer.shop.stall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.CoopStatus;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.goods.db.DBGoodsStore;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逻辑层：对于stall增删改查
 *
 */
public final class LogicStall {
    /**
     * Set by initDbStall; every path that loads, inserts, updates or deletes stalls goes through
     * it.
     */
    private DBStall _dbStall;

    private ShopBean _shop = ShopBean.getIns();
    /**
     * All stalls, with each stall's sn equal to its index after the merges and removals below;
     * null means not loaded yet.
     */
    private List<BeanStall> listStall;
    /**
     * In-shop subset ordered by sn; it stays null until getListStallBuyer is first called, and the
     * mutators below update it only when it has been built.
     */
    private ArrayList<BeanStall> listStallBuyer;
    private Set<WatcherStallBuyer> _setWatcherBuyer = new HashSet<>();
    private Set<WatcherStall> _setWatcher = new HashSet<>();

    public interface WatcherStall {
        public void setStatus(BeanStall stall);

        public void add(BeanStall stall);

        public void setSn(int from, int to);

        public void del(BeanStall stall);
    }

    private static LogicStall instance;
    /**
     * Both caches are keyed by stall id and are created together in getStall. mapStall holds
     * stalls found with a name, and mapStallLack holds stalls with an empty name or ids not found
     * in the list.
     */
    private LongSparseArray<BeanStall> mapStall, mapStallLack;

    /**
     * Private constructor; the single instance comes from getIns.
     */
    private LogicStall() {
        // Logging out drops the cached lists and stall maps, so the next access reloads them from the database.
        ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {

            @Override
            public void loginOut() {
                listStall = null;
                listStallBuyer = null;
                mapStall = null;
                mapStallLack = null;
            }
        });
    }

    public void initDbStall(Context mContext) {
        _dbStall = DBStall.getIns(mContext);
    }

    /**
     * Loads once, then returns the same list instance, so callers share it and see later in-place
     * changes.
     */
    public List<BeanStall> getListStall() {
        if (listStall == null) {
            listStall = _dbStall.getList();
        }
        return listStall;
    }

    /**
     * The stall goes to the database and to the watchers; if the buyer list exists it is appended
     * at the end rather than inserted by sn.
     */
    void addStallNew(BeanStall stall) {
        _dbStall.insert(stall);
        notifyAdd(stall);
        if (listStallBuyer != null) {
            listStallBuyer.add(stall);
            notifyBuyer();
        }
    }

    /**
     * Reads the stall at index snNew, so listStall must already hold the moved stall at its new
     * position. An in-shop stall is taken out and reinserted by sn, which keeps the buyer list
     * ordered.
     */
    void setSnSuc(int snOld, int snNew) {
        _dbStall.batchUpdateSn(listStall, snOld, snNew);
        BeanStall stall = listStall.get(snNew);
        if (listStallBuyer != null) {
            if (stall.isInshop()) {
                listStallBuyer.remove(stall);
                addStallBuyer(stall);
            }
            notifyBuyer();
        }
        notifySetSn(snOld, snNew);
    }

    /**
     * Persists the flag, then adds the stall to the buyer list in sn order or removes it,
     * depending on the current isInshop value.
     */
    void setInshopSuc(BeanStall stall) {
        _dbStall.setInshop(stall);
        if (listStallBuyer != null) {
            if (stall.isInshop()) {
                addStallBuyer(stall);
            } else {
                listStallBuyer.remove(stall);
            }
            notifyBuyer();
        }
    }

    /**
     * Built on first use from listStall, loading listStall too if needed; later calls return the
     * same instance.
     */
    public ArrayList<BeanStall> getListStallBuyer() {
        if (listStallBuyer != null) {
            return listStallBuyer;
        }
        if (listStall == null) {
            getListStall();
        }
        listStallBuyer = initListStallBuyer();
        return listStallBuyer;
    }

    private ArrayList<BeanStall> initListStallBuyer() {
        // Filters a copy so listStall is untouched; the kept stalls stay in their sn order.
        ArrayList<BeanStall> listStallBuyer = new ArrayList<>(listStall);
        Iterator<BeanStall> itr = listStallBuyer.iterator();
        while (itr.hasNext()) {
            if (!itr.next().isInshop()) {
                itr.remove();
            }
        }
        return listStallBuyer;
    }

    /**
     * Inserts before the first stall with a larger sn, so equal sns land after the existing one.
     * For example, sns [1,4,7] plus 5 puts the new stall at index 2; with no larger sn it is
     * appended.
     */
    private void addStallBuyer(BeanStall stall) {
        List<BeanStall> listStallBuyer = this.listStallBuyer;
        for (int i = 0; i < listStallBuyer.size(); i++) {
            if (listStallBuyer.get(i).getSn() > stall.getSn()) {
                listStallBuyer.add(i, stall);
                return;
            }
        }
        listStallBuyer.add(stall);
    }

    /**
     * 从服务器获取stall列表，并与本地列表及数据库合并
     *
     * @param mContext
     * @param netRqSuc
     */
    public final void rqGetStallList(final Context mContext, final NetUtil.NetRqSuc netRqSuc) {
        // Only a successful response changes anything; on failure netRqSuc is not called.
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("mer/get_stall_list").append("?sid=").append(_shop.getId());
            }

            @Override
            public void response(JSONObject joRs) {
                if (NetBbg.isSuc(joRs)) {
                    JSONArray array = BbgJSONUtil.getJSONArray(joRs, "data");
                    // Each server stall's sn starts as its position in the response.
                    ArrayList<BeanStall> listNew = new ArrayList<BeanStall>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = BbgJSONUtil.getJSONObjectAt(array, i);
                        BeanStall stall = new BeanStall(jo);
                        stall.setSn(i);
                        listNew.add(stall);
                    }

                    // Existing bean objects are updated in place, so the instances already held by
                    // the caches and the buyer list remain the ones in listStall.
                    if (listStall != null) {
                        DBGoodsStore dbGoods = DBGoodsStore.getIns(mContext);

                        int i = 0;
                        BeanStall stallNew;
                        // Survivors are renumbered in their local order, then new stalls follow.
                        // For example, local [A,B,C] and server [C,D,A] delete B, give A sn 0 and
                        // C sn 1, then append D with sn 2.
                        for (Iterator<BeanStall> itr = listStall.iterator(); itr.hasNext(); ) {
                            BeanStall stall = itr.next();
                            // getStallFromCur also removes the match from listNew, so after this
                            // loop listNew holds only stalls unknown locally.
                            stallNew = getStallFromCur(listNew, stall.getId());
                            if (stallNew != null) {
                                // Runs before setInfo because updateStallStatusChanged uses the
                                // stall's old status to decide which goods lists to search.
                                if (stallNew.getStatusCoop() != stall.getStatusCoop()) {
                                    updateStallStatusChanged(mContext, stall, stallNew.getStatusCoop());
                                }
                                stall.setInfo(stallNew);
                                stall.setSn(i++);
                                _dbStall.update(stall);
                            } else {
                                // Stalls missing from the server are dropped from the list and
                                // deleted from the database along with their goods store data.
                                itr.remove();
                                _dbStall.del(stall, dbGoods);
                            }
                        }
                        for (Iterator<BeanStall> itr = listNew.iterator(); itr.hasNext(); ) {
                            stallNew = itr.next();
                            stallNew.setSn(i++);
                            listStall.add(stallNew);
                            _dbStall.insert(stallNew);
                        }
                    } else {
                        // First load: the server list becomes listStall directly, with sn already
                        // matching index.
                        _dbStall.batchInsert(listNew);
                        listStall = listNew;
                    }

                    // 改变listBuyer
                    if (listStallBuyer != null) {
                        // Cleared and refilled rather than replaced, so holders of this list
                        // instance see the new content.
                        listStallBuyer.clear();
                        listStallBuyer.addAll(initListStallBuyer());
                        notifyBuyer();
                    }
                    netRqSuc.handleSuc();
                    // The refresh time is saved only after a successful merge.
                    SharedPref.getIns().saveTimeRefreshStall(System.currentTimeMillis());
                }
            }

            // Linear search by id that removes the match from listCur as a side effect.
            private BeanStall getStallFromCur(List<BeanStall> listCur, long stallId) {
                for (Iterator<BeanStall> iterator = listCur.iterator(); iterator.hasNext(); ) {
                    BeanStall stall = iterator.next();
                    if (stall.getId() == stallId) {
                        iterator.remove();
                        return stall;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Never returns null: an unknown id yields a new bean holding only that id, parked in
     * mapStallLack for rqGetStallLack. A listed stall with an empty name is also parked there
     * instead of in mapStall, so later lookups for it scan the list again.
     */
    public BeanStall getStall(long stallId) {
        BeanStall stall;
        if (mapStall == null) {
            if (listStall == null) {
                getListStall();
            }
            mapStall = new LongSparseArray<BeanStall>();
            mapStallLack = new LongSparseArray<BeanStall>();
        }
        if ((stall = mapStall.get(stallId)) != null) {
            return stall;
        }
        if (stall == null) {
            for (Iterator<BeanStall> iterator = listStall.iterator(); iterator.hasNext(); ) {
                stall = iterator.next();
                if (stall.getId() == stallId) {
                    if (MyUtils.isEmpty(stall.getName())) {
                        mapStallLack.put(stallId, stall);
                    } else {
                        mapStall.put(stallId, stall);
                    }
                    return stall;
                }
            }
        }
        stall = new BeanStall(stallId);
        mapStallLack.put(stallId, stall);
        return stall;
    }

    /**
     * False both before getStall has created the caches and when nothing is lacking.
     */
    public boolean hasStallLack() {
        return mapStallLack != null && mapStallLack.size() > 0;
    }

    /**
     * Reads mapStallLack directly, so getStall must have created it first.
     */
    public void rqGetStallLack(final Handler callback) {
        if (mapStallLack.size() != 0) {
            StringBuilder urlWithData = new StringBuilder("mer/get_stall_lack").append("?sid=").append(_shop.getId())
                    .append("&stallIds=");
            // Ids are joined with commas and the trailing comma is dropped; ids 3 and 9 give
            // "&stallIds=3,9".
            for (int i = 0, len = mapStallLack.size(); i < len; i++) {
                urlWithData.append(mapStallLack.keyAt(i)).append(",");
            }
            urlWithData.deleteCharAt(urlWithData.length() - 1);
            NetBbg.getBbgUi(urlWithData, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (NetBbg.isSuc(msg)) {
                        JSONArray array = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
                        BeanStall stall;
                        for (int i = 0, length = array.length(); i < length; i++) {
                            JSONObject joStall = JSONUtil.getJSONObjectAt(array, i);
                            // Each returned stall is matched back to its placeholder by id, and
                            // setInfo fills that same object in place.
                            stall = mapStallLack.get(BbgJSONUtil.getLong(joStall, "id", 0L));
                            stall.setInfo(joStall);
                            // Only stalls with status below 16 not already in the list join it,
                            // appended at the end.
                            // Every returned stall moves from the lacking cache to mapStall.
                            if (stall.getStatusCoop() < CoopStatus.END && !listStall.contains(stall)) {
                                stall.setSn(listStall.size());
                                listStall.add(stall);
                                _dbStall.insert(stall);
                            }
                            mapStall.put(stall.getId(), stall);
                            mapStallLack.delete(stall.getId());
                        }
                        // callback receives message 0 only on success; with nothing lacking it is
                        // sent at once without a request.
                        callback.sendEmptyMessage(0);
                    }
                }
            });
        } else {
            callback.sendEmptyMessage(0);
        }
    }

    /**
     * Local state changes only after the server confirms. CoopStatus.END removes the stall
     * entirely, and any other status goes through updateStallStatusChanged.
     */
    public void setStatus(final Context mContext, final BeanStall stall, final int statusEnd) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public String urlPath() {
                return "mer/set_stall_status";
            }

            @Override
            public Map<String, Object> request() {
                HashMap<String, Object> map = new HashMap<>();
                map.put("fk", _shop.getId());
                map.put("stallId", stall.getId());
                map.put("status", statusEnd);
                return map;
            }

            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    if (statusEnd == CoopStatus.END) {
                        if (listStallBuyer != null) {
                            if (listStallBuyer.remove(stall)) {
                                notifyBuyer();
                            }
                        }
                        // remove(int) removes by index, relying on sn equal to index. The
                        // following stalls are then renumbered; removing sn 2 of five makes the
                        // former sns 3 and 4 into 2 and 3.
                        listStall.remove(stall.getSn());
                        for (int i = stall.getSn(), size = listStall.size(); i < size; i++) {
                            listStall.get(i).setSn(i);
                        }
                        DBStall.getIns(mContext).del(stall, DBGoodsStore.getIns(mContext));

                        BeanGoods goodsSet = null;
                        List<BeanGoods> listGoods = new ArrayList<>();
                        // A stall that was NORMAL has goods in both the normal and offline lists;
                        // otherwise only the offline lists are searched.
                        getListGoods(stall.getId(), listGoods, LogicGoods.getIns().getCatas(),
                                stall.getStatusCoop() == CoopStatus.NORMAL);
                        for (BeanGoods goods : listGoods) {
                            goods.delStore();
                            // One delete notification is sent for the whole batch, carrying the
                            // last matched goods.
                            goodsSet = goods;
                        }
                        if (goodsSet != null) {
                            LogicGoods.getIns().notifyDelGoods(goodsSet);
                        }
                        notifyDel(stall);
                    } else {
                        updateStallStatusChanged(mContext, stall, statusEnd);
                    }
                }
            }
        });
    }

    /**
     * Goods are collected before setStatusCoop because the search depends on the previous status.
     */
    private void updateStallStatusChanged(final Context mContext, final BeanStall stall, final int statusEnd) {
        List<BeanGoods> listGoods = new ArrayList<>();
        getListGoods(stall.getId(), listGoods, LogicGoods.getIns().getCatas(), stall.getStatusCoop() == CoopStatus.NORMAL);
        stall.setStatusCoop(statusEnd);
        DBStall.getIns(mContext).updateStatus(stall);

        BeanGoods goodsSet = null;
        if (statusEnd == CoopStatus.NORMAL) {
            for (BeanGoods goods : listGoods) {
                // Going back to NORMAL clears status bit 4 on each goods, and goods whose status
                // changed move from the category's offline list to its normal list.
                boolean needMove = goods.removeStatus(4);
                if (needMove) {
                    LogicGoods.getIns()
                            .moveGoodsToNewList(goods, goods.getCata().getListOffline(), goods.getCata().getListNormal());
                }
                goodsSet = goods;
            }
        } else {
            for (BeanGoods goods : listGoods) {
                // Any other status sets bit 4 and moves goods from the normal list to the offline
                // list when addStatus reports a change.
                boolean needMove = goods.addStatus(4);
                Log.d("LogicStall", "needMove = " + needMove);
                if (needMove) {
                    LogicGoods.getIns()
                            .moveGoodsToNewList(goods, goods.getCata().getListNormal(), goods.getCata().getListOffline());
                }
                goodsSet = goods;
            }
        }
        // One notification and one batch database write cover all matched goods, and they run only
        // if at least one matched; stall watchers are told in every case.
        if (goodsSet != null) {
            LogicGoods.getIns().notifySetGoodsStatus(goodsSet, true);
            DBGoodsStore.getIns(mContext).batchSetStatus(listGoods);
        }
        notifySetStatus(stall);
    }

    /**
     * Walks the category tree recursively and scans goods only in leaf categories (isLast). The
     * normal lists are included only when isNormalPre is true.
     */
    private void getListGoods(long stallId, List<BeanGoods> listGoodsRs, List<BeanCata> listCata, boolean isNormalPre) {
        if (listCata != null) {
            Iterator<BeanCata> itrCata = listCata.iterator();
            for (BeanCata cata; itrCata.hasNext(); ) {
                cata = itrCata.next();
                if (cata.isLast()) {
                    if (isNormalPre) {
                        getListGoods(stallId, listGoodsRs, cata.getListNormal());
                    }
                    getListGoods(stallId, listGoodsRs, cata.getListOffline());
                } else {
                    getListGoods(stallId, listGoodsRs, cata.getCatas(), isNormalPre);
                }
            }
        }
    }

    /**
     * Collects goods whose store belongs to stallId into listGoodsRs; matching is by id, not by
     * object.
     */
    private void getListGoods(long stallId, List<BeanGoods> listGoodsRs, List<BeanGoods> listGoods) {
        for (Iterator<BeanGoods> itrGoods = listGoods.iterator(); itrGoods.hasNext(); ) {
            BeanGoods goods = itrGoods.next();
            if (goods.getStore().getStallId() == stallId) {
                listGoodsRs.add(goods);
            }
        }
    }

    public interface WatcherStallBuyer {
        public void onChanged();
    }

    /**
     * Backed by a HashSet, so adding the same watcher twice registers it once.
     */
    public void addWatcherBuyer(WatcherStallBuyer watcher) {
        _setWatcherBuyer.add(watcher);
    }

    public void removeWatcherBuyer(WatcherStallBuyer watcher) {
        _setWatcherBuyer.remove(watcher);
    }

    /**
     * Watchers get no details and re-read the buyer list themselves.
     */
    private void notifyBuyer() {
        for (Iterator<WatcherStallBuyer> itr = _setWatcherBuyer.iterator(); itr.hasNext(); ) {
            itr.next().onChanged();
        }
    }

    public void addWatcher(WatcherStall watcher) {
        _setWatcher.add(watcher);
    }

    public void removeWatcher(WatcherStall watcher) {
        _setWatcher.remove(watcher);
    }

    /**
     * Each notify method passes the same change to every watcher in _setWatcher.
     */
    private void notifyAdd(BeanStall stall) {
        for (Iterator<WatcherStall> itr = _setWatcher.iterator(); itr.hasNext(); ) {
            itr.next().add(stall);
        }
    }

    void notifySetStatus(BeanStall stall) {
        for (Iterator<WatcherStall> itr = _setWatcher.iterator(); itr.hasNext(); ) {
            itr.next().setStatus(stall);
        }
    }

    private void notifySetSn(int from, int to) {
        for (Iterator<WatcherStall> itr = _setWatcher.iterator(); itr.hasNext(); ) {
            itr.next().setSn(from, to);
        }
    }

    void notifyDel(BeanStall stall) {
        for (Iterator<WatcherStall> itr = _setWatcher.iterator(); itr.hasNext(); ) {
            itr.next().del(stall);
        }
    }

    /**
     * Created on the first call and reused; the constructor registers the logout watcher only
     * once.
     */
    public static LogicStall getIns() {
        if (instance == null) {
            instance = new LogicStall();
        }
        return instance;
    }
}
