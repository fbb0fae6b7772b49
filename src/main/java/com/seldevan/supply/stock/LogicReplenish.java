/*
 * Sends replenishment-order requests on behalf of the current shop user and builds the item lists
 * those requests carry. add, confirm and cancel each post a map that includes the editor uid from
 * ShopBean. Each runs onOk only when the reply reports success; a failed reply gets no callback.
 * Listing goes through LogicStock, and the two static helpers turn order-line objects into the
 * item maps that add expects.
 */
package com.seldevan.supply.stock;

import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.NetBbg;
import com.seldevan.supply.SupplyOgDO;
import com.seldevan.ws.basic.order.WsBasicOgDO;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LogicReplenish{
    /**
     * Created lazily on the first getIns call and shared by all callers after that.
     */
    private static LogicReplenish ins=null;
    private final ShopBean shop=ShopBean.getIns();

    public static LogicReplenish getIns(){
        if(ins==null){
            ins=new LogicReplenish();
        }
        return ins;
    }

    /**
     * Lists records where this shop is the b side and the status is STATUS_NEW; the byte constant
     * is boxed into the Byte filter that rqListReplenish takes.
     */
    public void listPendingAsSeller(LogicStock.CallbackListReplenish cb){
        LogicStock.getIns().rqListReplenish(true,GoodsReplenishDO.STATUS_NEW,cb);
    }


    // 登记补货单
    public void add(long oid,long a,long b,byte st,byte fromSide,String reason,
            List<Map<String,Object>> items,final Runnable onOk){
        // Primitive ids and bytes are boxed into the map, which NetBbg posts together with the
        // nested items list.
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("oid",oid);
        map.put("a",a);
        map.put("b",b);
        map.put("st",st);
        map.put("fromSide",fromSide);
        map.put("reason",reason);
        map.put("editor",shop.getUid());
        map.put("items",items); // [{ogid, gid, num, unit, price}, ...]
        // The Handler binds to the calling thread's Looper, so this method must be called on the
        // main thread or another Looper thread for the reply to be delivered.
        NetBbg.postBbgUi("supply/addReplenish",map,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(NetBbg.isSuc((JSONObject)msg.obj)){
                    if(onOk!=null){
                        onOk.run();
                    }
                }
            }
        });
    }

    // 确认补货单，stockIn 一并提交
    public void confirm(long id,boolean stockIn,final Runnable onOk){
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("id",id);
        map.put("editor",shop.getUid());
        // stockIn is sent in the same request as the confirmation, not as a separate stock call.
        map.put("stockIn",stockIn);
        NetBbg.postBbgUi("supply/confirmReplenish",map,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(NetBbg.isSuc((JSONObject)msg.obj)){
                    if(onOk!=null){
                        onOk.run();
                    }
                }
            }
        });
    }

    // 结束补货单，endStatus 为结束后的状态
    public void cancel(long id,byte endStatus,final Runnable onOk){
        Map<String,Object> map=new HashMap<String,Object>();
        map.put("id",id);
        map.put("editor",shop.getUid());
        // The caller chooses the final status, for example GoodsReplenishDO.STATUS_CANCELLED or
        // STATUS_REJECTED.
        map.put("endStatus",endStatus);
        NetBbg.postBbgUi("supply/cancelReplenish",map,true,new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(NetBbg.isSuc((JSONObject)msg.obj)){
                    if(onOk!=null){
                        onOk.run();
                    }
                }
            }
        });
    }

    /** 由 WsBasicOgDO 数组构造补货明细 */
    public static List<Map<String,Object>> itemsFromWsOgs(WsBasicOgDO[] ogs){
        List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
        // A null array gives an empty list; every element is copied without any id check, unlike
        // itemsFromSupplyOgs.
        if(ogs!=null){
            for(int i=0;i<ogs.length;i++){
                WsBasicOgDO og=ogs[i];
                Map<String,Object> it=new HashMap<String,Object>();
                it.put("ogid",og.getId());
                it.put("gid",og.getGid());
                it.put("num",og.getNum());
                it.put("unit",og.getUnit());
                it.put("price",og.getPrice());
                items.add(it);
            }
        }
        return items;
    }

    /** 由 SupplyOgDO 列表构造补货明细，仅收录 id 与 gid 均有效的项 */
    public static List<Map<String,Object>> itemsFromSupplyOgs(List<SupplyOgDO> ogs){
        List<Map<String,Object>> items=new ArrayList<Map<String,Object>>();
        if(ogs!=null){
            int len=ogs.size();
            for(int i=0;i<len;i++){
                SupplyOgDO og=ogs.get(i);
                // Example: a line with id 5 and gid 0 is skipped, so the result can be shorter
                // than the input.
                if(og.getId()>0 && og.getGid()>0){
                    Map<String,Object> it=new HashMap<String,Object>();
                    it.put("ogid",og.getId());
                    it.put("gid",og.getGid());
                    it.put("num",og.getNum());
                    it.put("unit",og.getUnitRaw());
                    it.put("price",og.getPrice());
                    items.add(it);
                }
            }
        }
        return items;
    }
}
