/*
 * Keeps one in-memory cache of the shop's filling goods and of its order list, and drops both when
 * the shop logs out. Goods load lazily: init starts a refresh when the list is null, and refresh
 * fetches the list, replaces the cache and then tells each registered watcher. Screens that change
 * goods report through addGoods, notifySet and notifyDel so that other watchers can redraw.
 */
package com.seldevan.mer.filling;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicFilling {
    private List<FillingGoodsDO> goodses;

    /**
     * Returns null while no list is loaded; each call in that state starts another refresh, and
     * the loaded list reaches callers through the watchers' init.
     */
    public List<FillingGoodsDO> init(Context mContext){
        if(goodses == null)
            refresh(mContext);
        return goodses;
    }

    public void refresh(Context mContext) {
        CustomProgressDialog dialog = new CustomProgressDialog(mContext);
        dialog.show();
        NetBbg.getBbgUi(new NetBbg.GetBbg() {
            @Override
            public StringBuilder urlPathAndData() {
                return new StringBuilder("filling/init").append("?id=").append(ShopBean.getIns().getId());
            }

            @Override
            public void response(JSONObject jo) {
                JSONArray jaGoods = BbgJSONUtil.getJSONArray(jo, "goodses");
                int len = jaGoods.length();
                // The field is assigned before watchers are told, so a watcher calling init gets
                // this list instead of starting a new refresh.
                List<FillingGoodsDO> goodses = LogicFilling.this.goodses = new ArrayList<>(len);
                for (int i = 0; i < len; i++)
                    goodses.add(new FillingGoodsDO(BbgJSONUtil.getJSONObjectAt(jaGoods, i)));
                DBAccount.getIns().setTimeRefreshGoods();
                dialog.dismiss();
                notifyInit(goodses);
            }
        });
    }

    /**
     * Linear search by id that returns null when nothing matches; the list must already be loaded.
     */
    public FillingGoodsDO getGoods(long gid) {
        List<FillingGoodsDO> goodses = this.goodses;
        for(int i = 0, len = goodses.size();i < len;i++)
            if(goodses.get(i).getId() == gid)
                return goodses.get(i);
        return null;
    }

    void addGoods(FillingGoodsDO goodsDO) {
        goodses.add(goodsDO);
        notifyAdd(goodsDO);
    }

    private List<FillingOrderDO> _listOrder;

    List<FillingOrderDO> getListOrder() {
        return _listOrder;
    }

    void setListOrder(List<FillingOrderDO> listOrder) {
        this._listOrder = listOrder;
    }

    private LogicFilling() {
        ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
            @Override
            public void loginOut() {
                // Clearing goodses makes the next init fetch the list again.
                goodses = null;
                _listOrder = null;
            }
        });
    }

    /**
     * A set, so registering the same watcher twice has no effect, and the notification order is
     * not fixed.
     */
    private Set<FillingGoodsWatcher> _setWatcher = new HashSet<>();

    public void addGoodsWatcher(FillingGoodsWatcher watcher) {
        _setWatcher.add(watcher);
    }

    public void removeGoodsWatcher(FillingGoodsWatcher watcher) {
        _setWatcher.remove(watcher);
    }

    private void notifyInit(List<FillingGoodsDO> goodses) {
        Iterator<FillingGoodsWatcher> itr = _setWatcher.iterator();
        while(itr.hasNext())
            if(itr.next().init(goodses)) {
                // Removing through the iterator avoids a ConcurrentModificationException;
                // callbacks must not add or remove watchers directly while a notify loop runs.
                itr.remove();
            }
    }

    private void notifyAdd(FillingGoodsDO goodsDO) {
        Iterator<FillingGoodsWatcher> itr = _setWatcher.iterator();
        while(itr.hasNext())
            itr.next().add(goodsDO);
    }

    void notifySet(FillingGoodsDO goodsDO) {
        Iterator<FillingGoodsWatcher> itr = _setWatcher.iterator();
        while(itr.hasNext())
            itr.next().set(goodsDO);
    }

    void notifyDel(FillingGoodsDO goodsDO, int posiDel) {
        Iterator<FillingGoodsWatcher> itr = _setWatcher.iterator();
        while (itr.hasNext())
            itr.next().del(goodsDO, posiDel);
    }

    public static LogicFilling getIns() {
        // Created on the first call and reused after that, so its constructor registers the logout
        // watcher once.
        return ins == null ? ins = new LogicFilling() : ins;
    }

    private static LogicFilling ins;

    public interface FillingGoodsWatcher {
        /**
         * @return true to be removed from the watchers after this call
         */
        boolean init(List<FillingGoodsDO> goodses);

        void add(FillingGoodsDO goodsDO);

        void set(FillingGoodsDO goodsDO);

        void del(FillingGoodsDO goodsDO, int posi);
    }
}
