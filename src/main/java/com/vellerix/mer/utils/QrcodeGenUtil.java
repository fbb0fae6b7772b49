/*
 * Renders text as a QR code bitmap, and resolves the shop's QR code link for each type character,
 * keeping the code cached in DBAccount. getQrcodePre answers from the cache when it can. Otherwise
 * rqGetRqcodec asks the server using the shop's wxid, then either caches the code and calls back,
 * or shows a dialog with a copyable link when the reply has no fileWx. The callback may therefore
 * run at once, later on the Handler's thread, or never.
 */
package com.vellerix.mer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

public final class QrcodeGenUtil {
    private static QrcodeGenUtil ins;
    private DBAccount _dbAccount;

    public interface Callback {
        void suc(String link);
    }

    private QrcodeGenUtil() {
        _dbAccount=DBAccount.getIns();
    }

    public static QrcodeGenUtil getIns() {
        if (ins == null) {
            ins = new QrcodeGenUtil();
        }
        return ins;
    }
    /**
     * Set modules become opaque black and every other pixel stays 0, which is fully transparent in
     * ARGB_8888. Pixels are stored row by row, so with width 200 the module at x 3, y 2 lands at
     * index 403.
     */
    public Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
        // no code for null or empty input
        if(str==null||str.equals("")){
            return null;
        }
        Log.d("QrcodeGenUtil","url = "+str);
        BitMatrix matrix = new MultiFormatWriter().encode(str,
                BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * A null cached code triggers a network request; any non-null cached value is used without
     * one.
     */
    public void getQrcodePre(Context mContext, char type, Callback callback) {
        String qrcode = _dbAccount.getQrCode(type);
        if(null==qrcode){
            rqGetRqcodec(mContext,type,callback);
        }else{
            callback.suc(getLinkBindInWx(type,qrcode));
        }
    }


    public String getLinkBindInWx(char type,String qrcode) {
        return "http://a.qrshop.example/a/"+type+".htm?"+qrcode;
    }

    /**
     * With a wxid above 0, the code and fileWx are read from the reply's data object, and only a
     * non-null fileWx leads to caching and the callback. A failed request does neither. With a
     * wxid of 0 or less, a fixed code is cached for this type and passed back without any request.
     */
    private void rqGetRqcodec(final Context mContext, final char type, final Callback callback) {
        long wxid = ShopBean.getIns().getWxid();
        if(wxid>0) {
            StringBuilder sb = new StringBuilder("qrcode/getQrcode");
            sb.append("?type=").append(type).append("&fk=").append(wxid);
            NetBbg.getBbgUi(sb,new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (NetBbg.isSuc(msg)) {
                        JSONObject joData = BbgJSONUtil.getJSONObject((JSONObject) msg.obj,"data");
                        String qrcode = BbgJSONUtil.getString(joData,"code");
                        String fileWx = BbgJSONUtil.getString(joData,"fileWx");
                        if(fileWx!=null) {
                            _dbAccount.setQrCode(qrcode, type);
                            callback.suc(getLinkBindInWx(type,qrcode));
                        }else{
                            showDialogQrcodeNotBindWx(mContext,getLinkBindInWx(type,qrcode));
                        }
                    }
                }
            });
        }else{
            String qrcode = "0000000";
            _dbAccount.setQrCode(qrcode, type);
            callback.suc(getLinkBindInWx(type,qrcode));
        }
    }

    /**
     * The positive button copies the link through MyUtils.copy; cancel only closes the dialog.
     */
    private void showDialogQrcodeNotBindWx(final Context mContext, final String urlBindInWx){
        new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
                .setMessage(new StringBuilder(mContext.getString(R.string.qrcode_dm_unbind_wx)).append(urlBindInWx))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.copy_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyUtils.copy(mContext, urlBindInWx);
                    }
                })
                .create().show();
    }


}
