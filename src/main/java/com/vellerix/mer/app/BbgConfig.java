/*
 * Supplies this merchant app's fixed settings to the shared BbgConfigCommon base: app names, the
 * file-provider authority, and factories that return this app's DBHelper, SharedPref, DBAccount
 * and ShopBean. getVideoUrl maps help-course tags to video or article addresses. getCourse builds
 * the help-course list, reading the current shop's sample value. Logging out runs the base logout
 * and then stops push delivery. Subclasses decide payment display, the server prefix, normal mode
 * and the push alias.
 */
package com.vellerix.mer.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.course.BeanCourse;
import com.seldevan.common.util.BbgConfigCommon;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.LoginActivity;

public abstract class BbgConfig extends BbgConfigCommon {
    public final int getAppName(){
        return R.string.app_name;
    };
    public final byte getTerm(){
        return 19;
    };
    public final String getAppNameEn(){
        return "BbgShop";
    };

    /**
     * Same lowercase name as the folder in AppContext.BASE_LOCAL_PATH.
     */
    public final String getAppNameEnOld(){
        return "bbgshop";
    };


    public final String getFileProvider(){
        return "com.vellerix.mer.FileProvider";
    };


    /**
     * Gives the base class this app's DBHelper for the requested database name;
     * DBHelper.getInstance decides whether an existing instance is reused.
     */
    protected final SQLiteOpenHelper getDbHelper(Context context,String dbName){
        return DBHelper.getInstance(context,dbName);
    }

    protected final SharedPref initSharedPref(Application application) {
        return SharedPref.initSharedPref(application);
    }
    public final ShopBean getMainDO(){
        return ShopBean.getIns();
    }

    protected final DBAccount initDBAccount(Application application) {
        return DBAccount.initDBAccount(application);
    }
    public final Class<?> getActLogin(){
        return LoginActivity.class;
    }


    /**
     * Tags 4, 8 to 16 and 25 map to video files on one host; 14 gets hers through URL_NEW_USER.
     * Tags 1 to 3 and 5 to 7 return fixed article addresses. Tag 0 and every other value,
     * including the supplier tags 17 to 24, fall to the default site address; for example,
     * COURSE_SUPPLIER_ORDER (19) returns that default.
     */
    public final String getVideoUrl(int tag){
        String url;
        switch (tag){
            case COURSE_GOODS_MAIN:
                url = "http://f.shop.example/"+"video/"+"goods.mp4";
                break;
            case COURSE_GOODS_TEMPL1:
                url = "http://f.shop.example/"+"video/"+"goodsTempl1.mp4";
                break;
            case COURSE_ATTR_PRICE:
                url = "http://f.shop.example/"+"video/"+"attrPrice.mp4";
                break;
            case COURSE_ATTR_NORMAL:
                url = "http://f.shop.example/"+"video/"+"attrNormal.mp4";
                break;
            case COURSE_CANTEEN:
                url = "http://f.shop.example/"+"video/"+"canteen.mp4";
                break;
            case COURSE_CANTEEN_PC:
                url = "http://f.shop.example/"+"video/"+"canteenPC.mp4";
                break;
            case COURSE_CANTEEN_OPEN:
                url = "http://f.shop.example/"+"video/"+"canteenOpen.mp4";
                break;
            case COURSE_NEW_USER:
                url = URL_NEW_USER;
                break;
            case COURSE_SAMPLE_G_REAL:
                url = "http://f.shop.example/"+"video/"+"sampleGReal.mp4";
                break;
            case COURSE_SAMPLE_G_FIXED:
                url = "http://f.shop.example/"+"video/"+"sampleGFixed.mp4";
                break;
            case COURSE_CT_STAT:
                url = "http://f.shop.example/"+"video/"+"statCt.mp4";
                break;


            // The bare numeric cases sit among the named constants. A new course constant equal to
            // 0 to 3 or 5 to 7 would make a duplicate case label here and fail to compile.
            case 1:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062873&idx=1&sn=db70b3d73ba48e8a2663bb29b42cc061&chksm=834eb841b4393157af612bc4f8b6a3e5c5a8a06a92634dd9c2e56d35cd7e849abee8dd63bc8a#rd";
                break;
            case 2:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062870&idx=1&sn=c98f7786778f015c742ea3f91456e222&chksm=834eb84eb4393158718439cf5d5919fc7812ed426702ab5d82a1993d31d387903054840f89c3#rd";
                break;
            case 3:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062883&idx=1&sn=d88ca8f0d857ccebb805bc05f1749c9c&chksm=834eb87bb439316d0f9672d136795578cdb437905c3565dd89336d75169ee698531b0502151b#rd";
                break;
            case 5:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062923&idx=1&sn=0b1308906183ee736a699586d66d11ab&chksm=834eb813b4393105ddac2e7b6efab87d02cf852ac493863794b10c82b5ed7f1773ec89ed2508#rd";
                break;
            case 6:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062921&idx=1&sn=10cb48feb5b389b74f75e8a69ce10fdb&chksm=834eb811b4393107866715d73e3e7f16c40d4fffbf1ad01169e6f990b2db4f991ed85538bf22#rd";
                break;
            case 7:
                url = "https://mp.weixin.qq.com/s?__biz=MzAwODYxNTYwNw==&mid=2648062860&idx=1&sn=33d4e5d5ece4889fdf873a79ddf5ba62&chksm=834eb854b43931426ff30783ff0b1d0212c9fd9847988fc8e76bf7fe8e3c7da1fa2aa04ea4fa&token=1802618370&lang=zh_CN#rd";
                break;
            case 0:
            default:
                url = "https://www.shop.example";
                break;
        }
        return url;
    }

    /**
     * 商品（整体）样例视频
     */
    public static final int COURSE_GOODS_MAIN = 4;
    /**
     * 商品样例模板1
     */
    public static final int COURSE_GOODS_TEMPL1 = 8;
    /**
     * 价格属性包装
     */
    public static final int COURSE_ATTR_PRICE = 9;
    /**
     * 普通属性包装
     */
    public static final int COURSE_ATTR_NORMAL = 10;
    /**
     * 食堂营业
     */
    public static final int COURSE_CANTEEN = 11;
    /**
     * PC配置食堂
     */
    public static final int COURSE_CANTEEN_PC = 12;
    /**
     * 开启食堂
     */
    public static final int COURSE_CANTEEN_OPEN = 13;
    /**
     * 新用户
     */
    public static final int COURSE_NEW_USER = 14;
    /**
     * 真正的样例
     */
    public static final int COURSE_SAMPLE_G_REAL = 15;
    /**
     * 固定的样例
     */
    public static final int COURSE_SAMPLE_G_FIXED = 16;
    /**
     * 商家入驻
     */
    public static final int COURSE_SUPPLIER_ADD = 17;
    /**
     * 商家入驻】同行/客户增加供货商
     */
    public static final int COURSE_SUPPLIER_CHECK_BY_CUSTOMER = 18;
    /**
     * 订货单
     */
    public static final int COURSE_SUPPLIER_ORDER = 19;
    /**
     * 资质证书
     */
    public static final int COURSE_SUPPLIER_ADD_CER = 20;
    /**
     * 工厂批号
     */
    public static final int COURSE_SUPPLIER_ADD_FACTORY_CER = 21;
    /**
     * PC
     */
    public static final int COURSE_SUPPLIER_ADD_FACTORY_CER_PC = 22;
    /**
     * 【商家入驻】核验供货商
     */
    public static final int COURSE_SUPPLIER_CHECK_BY_SELF = 23;
    /**
     * 【商家入驻】质检证书
     */
    private static final int COURSE_SUPPLIER_ADD_INSPECTION_HARMONY_OS = 24;
    /**
     * 统计
     */
    public static final int COURSE_CT_STAT = 25;

    /**
     * An instance field rather than a static one, so it is reached through a config object.
     * getVideoUrl returns it for COURSE_NEW_USER, and its file name matches the newShopUser.mp4
     * entry in getCourse.
     */
    public final String URL_NEW_USER = "http://f.shop.example/"+"video/"+"newShopUser.mp4";
    /**
     * 获取帮助视频
     */
    public final BeanCourse[] getCourse(){
        ShopBean shop = ShopBean.getIns();
        // Builds a new array of 13 courses on each call, each with a tag, a localized title and a
        // video file name. The goods, attribute and statistics tags that getVideoUrl handles are
        // not included. The last entry runs one sample test twice so its tag and file stay paired:
        // when MyUtils.and accepts the shop's sample value with 2, it is COURSE_SAMPLE_G_REAL with
        // sampleGReal.mp4; otherwise it is COURSE_SAMPLE_G_FIXED with sampleGFixed.mp4.
        BeanCourse[] arr = new BeanCourse[]{
                BeanCourse.getInsPath(COURSE_NEW_USER,MyUtils.getString(R.string.title_new_user),"newShopUser.mp4"),
                BeanCourse.getInsPath(COURSE_CANTEEN, MyUtils.getString(R.string.course_canteen), "canteen.mp4"),
                BeanCourse.getInsPath(COURSE_CANTEEN_PC, MyUtils.getString(R.string.course_canteen_pc), "canteenPC.mp4"),
                BeanCourse.getInsPath(COURSE_CANTEEN_OPEN, MyUtils.getString(R.string.course_canteen_open), "canteenOpen.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ADD, MyUtils.getString(R.string.course_supplier_add), "addSupplier.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_CHECK_BY_CUSTOMER, MyUtils.getString(R.string.course_supplier_check_customer), "supplyCheckByCustomer.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ORDER, MyUtils.getString(R.string.course_supplier_order), "supplyOrder.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ADD_CER, MyUtils.getString(R.string.course_supplier_add_cer), "uploadCer.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ADD_FACTORY_CER, MyUtils.getString(R.string.course_supplier_add_factory_cer), "uploadFactoryCer.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ADD_FACTORY_CER_PC, MyUtils.getString(R.string.course_supplier_add_factory_cer_pc), "uploadByPc.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_CHECK_BY_SELF, MyUtils.getString(R.string.course_supplier_check_self), "supplyCheckSelf.mp4"),
                BeanCourse.getInsPath(COURSE_SUPPLIER_ADD_INSPECTION_HARMONY_OS, MyUtils.getString(R.string.course_supplier_add_inspection_harmony_os), "uploadInspectonHarmonyOs.mp4"),
                BeanCourse.getInsPath(com.seldevan.common.util.MyUtils.and(shop.getSample(),2)?COURSE_SAMPLE_G_REAL:COURSE_SAMPLE_G_FIXED,
                        MyUtils.getString(R.string.sample_title),
                        com.seldevan.common.util.MyUtils.and(shop.getSample(),2)?"sampleGReal.mp4":"sampleGFixed.mp4"),
        };
        return arr;
    }

    /**
     * Shares the value 24 with the private COURSE_SUPPLIER_ADD_INSPECTION_HARMONY_OS, so the
     * course that getCourse builds with tag 24 also matches this constant.
     */
    public static final int COURSE_FIND_PDF_AT_HARMONY_OS = 24;

    public abstract boolean showPaymethod();

    /**
     * Runs the common logout first, then stops JPush using the application context rather than the
     * activity's.
     */
    public final void loginOut(Activity mContext){
        super.loginOut(mContext);
        JPushInterface.stopPush(mContext.getApplicationContext());
    }

    public abstract boolean isNormal();
    public abstract char getPreServer();
    protected final byte getIcpNum() {
        return 3;
    }

    public abstract String getJpushAlias(long shopid);
}
