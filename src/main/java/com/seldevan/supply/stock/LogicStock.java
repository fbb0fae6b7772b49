/*
 * Shared singleton that issues the stock module's network requests for the current shop and parses
 * their replies. Each request builds a URL or form map from ShopBean's shop id and hands it to
 * NetBbg with a Handler. On success, the reply's data array is turned into DO objects. The
 * warehouse list is cached in this instance and replaced only on success, while the three list
 * methods always call back, passing an empty list when the request fails or data is missing.
 */
package com.seldevan.supply.stock;

import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 单例：仓库列表维护，库存/盘点/补货列表拉取。
 */
public final class LogicStock{
    /**
     * Created lazily by getIns; every caller shares this one instance and therefore shares the
     * warehouses cache.
     */
    private static LogicStock ins=null;
    private final ShopBean shop=ShopBean.getIns();
    /**
     * Replaced in place by rqListWareHouse, and getWarehouses hands out this same list object, so
     * callers copy it (as ActStockMain does) before the next refresh clears it.
     */
    private final List<WareHouseDO> warehouses=new ArrayList<WareHouseDO>();

    public static LogicStock getIns(){
        if(ins==null){
            ins=new LogicStock();
        }
        return ins;
    }

    public List<WareHouseDO> getWarehouses(){
        return warehouses;
    }

    /** 拉取当前店铺仓库列表 */
    public void rqListWareHouse(final Runnable onOk){
        // Example: shop id 7 gives supply/listWareHouse?fk=7.
        NetBbg.getBbgUi(new StringBuilder("supply/listWareHouse").append("?fk=").append(shop.getId()),
                true,new Handler(){
                    @Override
                    public void handleMessage(Message msg){
                        JSONObject jo=(JSONObject)msg.obj;
                        if(NetBbg.isSuc(jo)){
                            JSONArray ja=BbgJSONUtil.getJSONArray(jo,"data");
                            // Cleared only inside the success branch, so a failed request leaves
                            // the previous warehouses in place and skips onOk.
                            warehouses.clear();
                            if(ja!=null){
                                int len=ja.length();
                                for(int i=0;i<len;i++){
                                    warehouses.add(new WareHouseDO(BbgJSONUtil.getJSONObjectAt(ja,i)));
                                }
                            }
                            if(onOk!=null){
                                onOk.run();
                            }
                        }
                    }
                });
    }

    /** 库存列表回调 */
    public interface CallbackListStock{
        void onResult(List<GoodsStockDO> list);
    }

    /** 拉取库存列表；whid 为 null 时按店铺查询，否则按仓库查询 */
    public void rqListStock(final Long whid,final CallbackListStock cb){
        // Example: shop 7 with whid 3 gives supply/listStock?sid=7&whid=3; with a null whid the
        // query is only sid=7.
        StringBuilder url=new StringBuilder("supply/listStock").append("?sid=").append(shop.getId());
        if(whid!=null){
            url.append("&whid=").append(whid);
        }
        NetBbg.getBbgUi(url,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                JSONObject jo=(JSONObject)msg.obj;
                // The list is created before the success check, so cb always receives a non-null
                // list; an empty list may mean failure or simply no rows.
                List<GoodsStockDO> list=new ArrayList<GoodsStockDO>();
                if(NetBbg.isSuc(jo)){
                    JSONArray ja=BbgJSONUtil.getJSONArray(jo,"data");
                    if(ja!=null){
                        int len=ja.length();
                        for(int i=0;i<len;i++){
                            list.add(new GoodsStockDO(BbgJSONUtil.getJSONObjectAt(ja,i)));
                        }
                    }
                }
                if(cb!=null){
                    cb.onResult(list);
                }
            }
        });
    }

    public interface CallbackListCheck{
        void onResult(List<GoodsStockCheckDO> list);
    }

    // 盘点记录
    public void rqListCheckStock(final Long whid,final CallbackListCheck cb){
        // Same URL shape and failure handling as rqListStock, with the rows parsed into check
        // records.
        StringBuilder url=new StringBuilder("supply/listCheckStock").append("?sid=").append(shop.getId());
        if(whid!=null){
            url.append("&whid=").append(whid);
        }
        NetBbg.getBbgUi(url,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                JSONObject jo=(JSONObject)msg.obj;
                List<GoodsStockCheckDO> list=new ArrayList<GoodsStockCheckDO>();
                if(NetBbg.isSuc(jo)){
                    JSONArray ja=BbgJSONUtil.getJSONArray(jo,"data");
                    if(ja!=null){
                        int len=ja.length();
                        for(int i=0;i<len;i++){
                            list.add(new GoodsStockCheckDO(BbgJSONUtil.getJSONObjectAt(ja,i)));
                        }
                    }
                }
                if(cb!=null){
                    cb.onResult(list);
                }
            }
        });
    }

    /** 补货单列表回调 */
    public interface CallbackListReplenish{
        void onResult(List<GoodsReplenishDO> list);
    }

    public void rqListReplenish(boolean asSeller,Byte status,final CallbackListReplenish cb){
        // Example: asSeller true, shop 7 and status 0 give supply/listReplenish?b=7&status=0;
        // asSeller false uses a=7 instead, and a null status leaves out the status filter.
        StringBuilder url=new StringBuilder("supply/listReplenish").append("?");
        if(asSeller) url.append("b=").append(shop.getId());
        else url.append("a=").append(shop.getId());
        if(status!=null) url.append("&status=").append(status.byteValue());
        NetBbg.getBbgUi(url,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                JSONObject jo=(JSONObject)msg.obj;
                List<GoodsReplenishDO> list=new ArrayList<GoodsReplenishDO>();
                if(NetBbg.isSuc(jo)){
                    JSONArray ja=BbgJSONUtil.getJSONArray(jo,"data");
                    if(ja!=null){
                        int len=ja.length();
                        for(int i=0;i<len;i++){
                            list.add(new GoodsReplenishDO(BbgJSONUtil.getJSONObjectAt(ja,i)));
                        }
                    }
                }
                if(cb!=null){
                    cb.onResult(list);
                }
            }
        });
    }

    /** 添加仓库 */
    public void rqAddWareHouse(String name,final Runnable onOk){
        Map<String,Object> map=new HashMap<String,Object>();
        // fk carries the shop id, matching the fk query used by rqListWareHouse.
        map.put("fk",shop.getId());
        map.put("name",name);
        NetBbg.postBbgUi("supply/addWareHouse",map,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                JSONObject jo=(JSONObject)msg.obj;
                // onOk runs only on success, and the cached warehouses list is not touched here,
                // so callers fetch the list again, as ActStockMain does.
                if(NetBbg.isSuc(jo) && onOk!=null){
                    onOk.run();
                }
            }
        });
    }
}
