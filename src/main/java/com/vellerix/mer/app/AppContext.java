/*
 * Collects app-wide constants: the local storage path, picture folder keys and size cap, request
 * delay and retry limit, time spans and phone numbers. It also holds the shared BbgConfig that
 * BbgShopApplication returns as its configuration. Two fields are mutable statics shared by every
 * caller: uid, which starts null, and printCont, which starts at -1.
 */
package com.vellerix.mer.app;

import android.os.Environment;

public final class AppContext {
    public static final BbgConfig utils = new UtilsBbg();
    public static final int DPM_TYPE = -1;
    public static final byte UID_ORG = 1;

    /**
     * 本地存储路径
     */
    public static final String BASE_LOCAL_PATH= Environment.getExternalStorageDirectory()+"/bbgshop/";
    public static final String PATH_PIC_CERTIFICATE = "ce";
    public static final String PATH_PIC_SHOP = "s";
    public static final String PATH_PIC_FEEDBACK = "fb";
    public static final int MAX_PIC_SIZE_CE = 409600;
    public static Long uid = null;
    public static final int RQ_T = 0;
    public static final int RQ_ORG_TYPE = 1;
    public static final String ATTR_SPLITE = "^&";
    public static final String TEL_BBG = "10000000000";
    public static final String TEL_BBG2 = "10000000001";
    public static final int DOUBLE_CLICK_TIME=250;
    public static final int CODE_NO_NET = -800;

    public static final int TIME_RESTART = 1799999;

    public static final long DAY_LENGTH = 24 * 60 * 60 * 1000l;
    public static final long TIME_MAX = 253402271999999l;
    public static int printCont = -1;

    /**
     * Masks printCont with 0x19, which keeps bits 0, 3 and 4. With the default -1 every bit is
     * set, so the result is 0x19 and this returns true; with 0 it returns false. The masked value
     * is never negative, even when printCont is negative.
     */
    public static final boolean needPrint(){
        return (printCont & 0x19) > 0;
    }

    public static final String CERCODEKEY = "bbg-cercode";
    public static final String CERCODEVALUE = "YOUR_CERCODE_VALUE";
    /**
     * 网络请求延时
     */
    public static final int NET_REQUEST_DELAY=10;
    /**
     * 网络请求最大次数
     */
    public static final int NET_REQUEST_MAX_COUNT=3;
}
