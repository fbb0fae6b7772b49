/*
 * Uploads locally stored stall orders to the server in one batch and marks them synced on success.
 * A lazily created single instance registers an upload request with the UtilUploadLocData queue
 * when it is constructed. Both that queue and direct callers such as OnQueryListenerStall.queryAll
 * therefore reach uploadOrderStall. The _isUploading flag is shared by all callers, keeps one
 * upload in flight, and is cleared on every exit path.
 */
package com.seldevan.mer.buy.stall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.UtilUploadLocData;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

final class UtilNetStall {
    /**
     * Created on the first getInstance call; later calls return it and ignore their Context, so
     * the queue entry is added only once.
     */
    private static UtilNetStall _netUtil;
    private ShopBean mShop = ShopBean.getIns();

    private boolean _isUploading;

    static UtilNetStall getInstance(Context mContext) {
        if (_netUtil == null) {
            _netUtil = new UtilNetStall(mContext);
        }
        return _netUtil;
    }

    private UtilNetStall(final Context mContext) {
        UtilUploadLocData.addToUploadQueue(new UtilUploadLocData.UploadRequest() {
            @Override
            public void upload() {
                // Queued uploads pass no handler, so nothing is notified when they finish.
                uploadOrderStall(mContext, null);
            }

            @Override
            public boolean needUpload() {
                return DBOrder.getInstance(mContext).neddSync(Long.toString(mShop.getId()));
            }
        });
    }

    void uploadOrderStall(Context mContext, final Handler mHandler) {
        // Prevents overlapping uploads. Whenever this call starts no upload, or its upload fails,
        // mHandler is still notified, so the caller goes on.
        if (_isUploading) {
            if (mHandler != null) mHandler.sendEmptyMessage(0);
            return;
        }
        _isUploading = true;
        final DBOrder dbOrder = DBOrder.getInstance(mContext);
        final String sid = Long.toString(mShop.getId());
        // Regular and set orders for this shop are both collected. Either may be null, and the
        // request carries only the non-null ones.
        JSONArray listOrder = dbOrder.getUploadData(sid);
        JSONArray listOrderSet = dbOrder.getUploadDataSet(sid);
        // Nothing to send, or no uid: the flag is released and mHandler is notified.
        if (listOrder == null && listOrderSet == null) {
            _isUploading = false;
            if (mHandler != null) mHandler.sendEmptyMessage(0);
            return;
        }
        if (mShop.getUid() == 0L) {
            _isUploading = false;
            if (mHandler != null) mHandler.sendEmptyMessage(0);
            return;
        }

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("uid", mShop.getUid());
        map.put("udid", mShop.getUdid());
        map.put("sid", mShop.getId());
        if (listOrder != null) {
            map.put("list", listOrder);
        }
        if (listOrderSet != null) {
            map.put("listSet", listOrderSet);
        }

        NetBbg.postBbgUi("order/batch_add_order_stall", map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    // Local rows are marked synced only after success, using the same arrays that
                    // were sent. On failure they stay pending for the next attempt.
                    dbOrder.sync(sid, listOrder, listOrderSet);
                    _isUploading = false;
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    _isUploading = false;
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }
}
