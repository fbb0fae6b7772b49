/*
 * Sends shop-related requests to the server and hands the results back through Android Handlers or
 * the HandlerNet callback. getFreight and optFunction use the dhroid DhNet client with URLs from
 * MyProperUtil, while rqSetTag posts through NetBbg. All of them identify the shop by the ShopBean
 * instance, and their results go into that ShopBean, to the caller's handler, or both.
 */
package com.vellerix.mer.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.HandlerWhat;
import com.seldevan.mer.shop.cour.BeanFreight;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NetUtil {
    private ShopBean mShop;
    private static NetUtil _netUtil;

    /**
     * Caches the ShopBean instance once, and every request made through this singleton uses it.
     */
    private NetUtil() {
        mShop = ShopBean.getIns();
    }

    public static NetUtil getInstance() {
        if (_netUtil == null) {
            _netUtil = new NetUtil();
        }
        return _netUtil;
    }

    /**
     * Requests the freight list inside a progress dialog. Results are parsed in the background
     * callback and appended to the shop's freights. The handler then gets a
     * HANDLER_WHAT_NET_REQUEST_SUC message with arg1 1 and no obj.
     */
    public void getFreight(final Context activity, final Handler handler) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", mShop.getId());
        params.put("isSb", true);
        String rqUrl = MyProperUtil.getUrl(activity, "get_freight_list");
        DhNet dhNet = new DhNet(rqUrl, params);
        dhNet.doGetInDialog(new NetTask(activity) {
            @Override
            public void doInUI(Response response, Integer transfer) {
            }

            @Override
            public void doInBackground(Response response) {
                // When ok is not 1, nothing is added and no message is sent, so the handler hears
                // nothing.
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    JSONArray joData = JSONUtil.getJSONArray(response.jSON(), "data");
                    for (int i = 0; i < joData.length(); i++) {
                        JSONObject joFreight = JSONUtil.getJSONObjectAt(joData, i);
                        mShop.addFreigth(new BeanFreight(joFreight));
                    }
                    NetUtil.this.sendMessage(handler, null, 1);
                }
            }
        });

    }

    /**
     * Posts the option change as a packed data field. If ok equals 1, the server message is
     * toasted before handleSuc. Any other reply goes to handleFailure with the reply JSON, and a
     * network error calls handleFailure with null.
     */
    public void optFunction(final Context mContext, int optType, int tag, boolean open, final HandlerNet handler) {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("fk", mShop.getId());
        req.put("optType", optType);
        req.put("open", open);
        req.put("tag", tag);
        String rqUrl = MyProperUtil.getUrl(mContext, "opt_function");
        DhNet net = new DhNet(rqUrl, MyUtils.packPostData(req));
        net.doPost(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    Toast.makeText(mContext, BbgJSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
                    handler.handleSuc(response.jSON());
                } else {
                    handler.handleFailure(response.jSON());
                }
            }

            @Override
            public void onErray(Response response) {
                super.onErray(response);
                handler.handleFailure(null);
            }
        });
    }

    /**
     * tag takes priority. The returned data value is stored as the shop's tag when tag is above 0,
     * otherwise as tag2 when tag2 is above 0, and in neither when both are 0 or less.
     */
    public static void rqSetTag(int tag,int tag2, boolean bo) {
        final ShopBean shop = ShopBean.getIns();
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("id", shop.getId());
        req.put("st", shop.getType());
        req.put("tag", tag);
        req.put("tag2", tag2);
        req.put("open", bo);
        req.put("apk", AppContext.utils.getVersion());
        NetBbg.postBbgUi("shop/setTag", req, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    int tagNew = BbgJSONUtil.getInt((JSONObject) msg.obj, "data", 0);
                    if(tag>0) {
                        shop.setTag(tagNew);
                    }else if(tag2>0){
                        shop.setTag2(tagNew);
                    }
                }
            }
        });
    }

    /**
     * Message.obtain reuses a pooled Message instead of allocating a new one.
     */
    private void sendMessage(Handler netHandler,Object obj,int arg1) {
        Message msg = Message.obtain();
        msg.obj = obj;
        msg.arg1=arg1;
        msg.what = HandlerWhat.HANDLER_WHAT_NET_REQUEST_SUC;
        netHandler.sendMessage(msg);
    }
    public interface HandlerNet {
        void handleSuc(JSONObject jo);
        void handleFailure(JSONObject jo);
    }
    public interface HandlerRqSuc {
        void rqSuc(boolean bo);
        void rqNetError();
    }

    public interface NetRqSuc {
        void handleSuc();
    }
}
