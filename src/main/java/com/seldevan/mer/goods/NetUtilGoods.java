/*
 * Static helpers that send GET requests for goods data without touching the UI. On "ok" equal to 1
 * they store results on the passed shop bean or goods and then call the callback; on any other
 * response no callback runs. rqGetDetail also asks the server to return shop-level lookup tables
 * this goods needs but the shop has not loaded yet, encoded as a bitmask in "other".
 */
package com.seldevan.mer.goods;

import android.content.Context;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品网络请求，不刷新ui
 */
public final class NetUtilGoods implements GoodsTag {

    /**
     * Called only after a successful response.
     */
    public interface HandlerNetRqSuc {
        void rqSuc();
    }

    interface HandlerRqSetStatusSuc {
        void rqSuc(int status);
    }

    /**
     * 获取商品详情
     */
    public static void rqGetDetail(final Context mContext,
                                   final BaseBeanMer mShop, final BeanGoods goods, final HandlerNetRqSuc handker) {
        final Map<String, Object> map = new HashMap<>();
        // "gid" ends up as the stall goods id for store goods and the goods' own id otherwise;
        // "gidStore" is sent only for store goods.
        if (goods.getStore() == null) {
            map.put("gid", goods.getId());
        } else {
            map.put("gid", goods.getStore().getGidStall());
            map.put("gidStore", goods.getId());
        }
        map.put("gid", goods.getStore() == null ? goods.getId() : goods.getStore().getGidStall());
        map.put("type", goods.getType());
        final int tag = goods.getTag();
        map.put("tag", tag);
        int otherUpdate = 0;

        // Each bit is set only when the shop's list is still null and the goods' tag needs it.
        // E.g. a child-tagged goods with a discount tag and neither list loaded gives 32 | 32768 =
        // 32800.
        if (mShop.getListGcc() == null
                && (MyUtils.and(tag, GoodsTag.TAG_CHILD)
                || MyUtils.and(tag, GoodsTag.TAG_CHILD_FIXED))) {
            otherUpdate |= 1 << 5;// 1<<5是属性标签表，属性表和属性值表一起更新
        }
        if (mShop.getListGe() == null && MyUtils.and(tag, GoodsTag.TAG_EXTRA_ALERT)) {
            otherUpdate |= 1 << 4;// 1<<4是规格表
        }
        if (mShop.getListPack() == null && goods.getGpid() != 0) {
            otherUpdate |= 1 << 8;// 1<<8是包装物，
        }
        if (mShop.getListA0() == null && MyUtils.and(tag, GoodsTag.TAG_ATTR0)) {
            otherUpdate |= 1 << 1;// 1<<1是自定义属性0标签表和值表
        }
        if (mShop.getListA1() == null && MyUtils.and(tag, GoodsTag.TAG_ATTR1)) {
            otherUpdate |= 1 << 2;// 1<<2是自定义属性1标签表和值表
        }
        if (mShop.getListDisTime() == null && MyUtils.and(tag, GoodsTag.TAG_DISCOUNT)) {
            otherUpdate |= 1 << 15;// 第15位是限时折扣
        }
        // "other" and "sid" are sent only when at least one table is requested.
        if (otherUpdate > 0) {
            map.put("other", otherUpdate);
            map.put("sid", mShop.getId());
        }
        // A barcode id is sent only when positive.
        if (goods.getBarcodeId() > 0)
            map.put("barcodeId", goods.getBarcodeId());
        final String url = MyProperUtil.getUrl(mContext, "get_goods_detail_shop");
        new DhNet(url, map).doGet(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                final JSONObject jo = response.jSON();
                // The shop stores the returned tables before the goods parses its detail against
                // that shop, then the callback runs.
                if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
                    final JSONObject joData=BbgJSONUtil.getJSONObject(jo,"data");
                    mShop.setGoodsInfo(joData);
                    goods.setDetail(joData,mShop);
                    handker.rqSuc();
                }
            }
        });
    }

    /**
     * 获取店铺的Gcc列表
     */
    public static void getGc(final Context mContext, final BaseBeanMer mShop, final HandlerNetRqSuc handler) {
        final Map<String, Object> map = new HashMap<>();
        map.put("sid", mShop.getId());
        final String url = MyProperUtil.getUrl(mContext, "get_gc");
        new DhNet(url, map).doGet(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                final JSONObject jo = response.jSON();
                if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
                    final JSONArray jsonC = JSONUtil.getJSONArray(jo,
                            "data");
                    List<BeanGcc> listGcc;
                    // A missing "data" array still stores an empty list, so getListGcc is no
                    // longer null and later detail requests stop asking for bit 5. Each BeanGcc
                    // gets its array index.
                    if (jsonC == null) {
                        listGcc = new ArrayList<>();
                    } else {
                        int len = jsonC.length();
                        listGcc = new ArrayList<>();
                        for (int i = 0; i < len; i++) {
                            listGcc.add(new BeanGcc(JSONUtil.getJSONObjectAt(
                                    jsonC, i), i));
                        }
                    }
                    mShop.setListGcc(listGcc);
                    handler.rqSuc();
                }
            }
        });
    }

}
