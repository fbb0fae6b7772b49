/*
 * Hosts the app's main screen. Four bottom tabs switch between fragments in one container, and
 * each fragment is created on first use; the order and goods fragments are chosen by the shop type
 * in ShopBean. After the activity is recreated, fragments are found again by their tags, and tabs
 * hide and show fragments rather than replacing them. While this screen is resumed, a handler
 * restarts the app through MyUtils.restart after just under 30 minutes (1,799,999 ms) with no tab
 * switch or first back press. Back finishes at once when a non-default first page is set;
 * otherwise it needs two presses within 2 seconds.
 */
package com.vellerix.mer.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.certificate.CertificateUploadDialog;
import com.seldevan.common.activity.AppManager;
import com.seldevan.common.course.FgCourse;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.ShopMode;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.bgypsl.order.FgOrderBgypsl;
import com.seldevan.mer.filling.FillingFgData;
import com.seldevan.mer.filling.FillingFgGoods;
import com.seldevan.mer.goods.MainFgGoods;
import com.seldevan.mer.lend.FgOrderLend;
import com.seldevan.mer.order.FgOrder;
import com.seldevan.mer.order.FgOrderStall;
import com.seldevan.mer.team.MainTabTeam;
import com.seldevan.water.goods.FgGoods;
import com.seldevan.water.order.FgOrderWater;
import com.seldevan.ws.basic.goods.FgWsBasicGoods;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.seldevan.ws.basic.order.FgOrderWsBasic;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.fragment.MainTab03;
import com.vellerix.mer.service.ServiceLive;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActMain extends FragmentActivity {

    /**
     * Holds the ShopBean singleton. getType, getMode and getFirstPage are read from it each time
     * tabs are built or back is pressed.
     */
    private ShopBean mShop = ShopBean.getIns();
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static final String KEY_TITLE = "title";

    // 点击退出
    private boolean isExit = false;
    /**
     * Ends the two-second back-press window: exit posts what 0 after 2000 ms, and this handler
     * then resets isExit so the next back press starts over.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0)
                isExit = false;
        }
    };

    private FragmentManager fragmentManager;
    //底部按钮部分
    @InjectView(id=R.id.id_tab_bottom_order,click="onClickCallBack")
    private LinearLayout mTabBtnOder;
    /**
     * Each bottom tab's click is bound by the click attribute to onClickCallBack, which maps the
     * layout id to a tab index.
     */
    @InjectView(id=R.id.id_tab_bottom_goods,click="onClickCallBack")
    private LinearLayout mTabBtnGoods;
    @InjectView(id=R.id.id_tab_bottom_message, click = "onClickCallBack")
    private LinearLayout mTabBtnMessage;
    @InjectView(id=R.id.id_tab_bottom_personal,click = "onClickCallBack")
    private LinearLayout mTabBtnPersonal;

    /**
     * These image buttons carry the selected state that marks the current tab; resetBtn clears all
     * four before one is set.
     */
    @InjectView(id = R.id.id_btn_tab_bottom_order)
    private ImageButton mBtnOrder;
    @InjectView(id = R.id.id_btn_tab_bottom_goods)
    private ImageButton mBtnGoods;
    @InjectView(id=R.id.id_btn_tab_bottom_message)
    private ImageButton mBtnMessager;
    @InjectView(id=R.id.id_btn_tab_bottom_personal)
    private ImageButton mBtnPersonal;
    @InjectView(id = R.id.bbm_tv1)
    private TextView tvTitle1;

    // Fragment
    private Fragment mTab01;
    private Fragment mTab02;
    private Fragment mTab03;
    private Fragment mTab04;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come after setContentView and before init and the listeners below, which use the
        // injected fields.
        InjectUtil.inject(this);
        AppManager.getAppManager().addActivity(this);
        // The update check runs unless the caller passed INTENT_AUTO_LOGIN as false, as
        // ActFirstPage does when it opens this screen.
        if (getIntent().getBooleanExtra(LoginActivity.INTENT_AUTO_LOGIN, true)) {
            new UpdateManager(this).checkNewVersion(false);
        }
        init();

        // A long press on the order or personal tab restarts the app through MyUtils.restart, the
        // same call the idle timer makes.
        mTabBtnOder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyUtils.restart(ActMain.this);
                return true;
            }
        });
        mTabBtnPersonal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyUtils.restart(ActMain.this);
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each dialog's static handler is asked in turn, and the chain stops at the first one that
        // returns true. Only when neither returns true is the result passed to super.
        if(!GoodsInspectionDialog.onActivityResult(requestCode, resultCode, data)
            && !CertificateUploadDialog.onActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void init() {
        //屏幕不休眠
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fragmentManager = getSupportFragmentManager();
        // Looks up fragments left in the manager by an earlier instance, so setTabSelection shows
        // them instead of adding a second copy under the same tag.
        mTab01 = fragmentManager.findFragmentByTag("tab01");
        mTab02 = fragmentManager.findFragmentByTag("tab02");
        mTab03 = fragmentManager.findFragmentByTag("tab03");
        mTab04 = fragmentManager.findFragmentByTag("tab04");
        // The order tab is always selected first, which also starts the idle restart timer through
        // delayAutoRestart.
        setTabSelection(1);
        // Filling stations retitle the first tab to statistics, and lend shops hide the goods tab;
        // other types keep the layout as inflated.
        switch (mShop.getType()){
            case ShopType.TYPE_FILLING_STATION:
                tvTitle1.setText(R.string.statistics);
                break;
            case ShopType.TYPE_LEND:
                mTabBtnGoods.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 四个tab的点击事件
     * @param view
     */
    public void onClickCallBack(View view){

        // Ids other than the four tab layouts are ignored.
        switch (view.getId()) {
            case R.id.id_tab_bottom_order:
                setTabSelection(1);
                break;
            case R.id.id_tab_bottom_goods:
                setTabSelection(2);
                break;
            case R.id.id_tab_bottom_message:
                setTabSelection(3);
                break;
            case R.id.id_tab_bottom_personal:
                setTabSelection(4);
                break;
        }
    }

    private void setTabSelection(int index) {
        // Clears all selected states and hides every existing fragment before one is shown, so a
        // valid index leaves exactly one tab active. An index outside 1 to 4 commits with all
        // fragments hidden.
        resetBtn();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (index) {
            case 1:// 订单
                mBtnOrder.setSelected(true);
                if (mTab01 == null) {
                    // The fragment class depends on the shop type; for example, TYPE_WHOLESALER
                    // gets FgOrderWsBasic. Unlisted types get MainTabTeam for team shops,
                    // otherwise FgOrderStall in stall mode or FgOrder.
                    switch (mShop.getType()) {
                        case ShopType.TYPE_BGYPSL:
                            mTab01 = new FgOrderBgypsl();
                            break;
                        case ShopType.TYPE_WHOLESALER:
                        case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
                        case ShopType.TYPE_FACTORY:
                        case ShopType.TYPE_WORKSHOP:
                        case ShopType.TYPE_STORE_MAIN:
                        case ShopType.TYPE_STORE_LOW:
                        case ShopType.TYPE_INNER_MAKER:
                            mTab01 = new FgOrderWsBasic();
                            break;
                        case ShopType.TYPE_WATER:
                            mTab01 = new FgOrderWater();
                            break;
                        case ShopType.TYPE_LEND:
                            mTab01 = new FgOrderLend();
                            break;
                        case ShopType.TYPE_FILLING_STATION:
                            mTab01 = new FillingFgData();
                            break;
                        default:
                            if(mShop.isTeam()){//小团队入口
                                mTab01 = new MainTabTeam();
                            }else{
                                mTab01 = mShop.getMode() == ShopMode.MODE_STALL ? new FgOrderStall() : new FgOrder();
                            }
                            break;
                    }
                    // The tag lets init find this fragment again after the activity is recreated.
                    transaction.add(R.id.id_main_content, mTab01, "tab01");
                } else {
                    transaction.show(mTab01);
                }
                break;
            case 2:// 商品
                mBtnGoods.setSelected(true);
                if (mTab02 == null) {
                    // Goods uses a shorter mapping: the wholesale-style types share
                    // FgWsBasicGoods, and any type not listed, including lend, falls to
                    // MainFgGoods.
                    switch (mShop.getType()) {
                        case ShopType.TYPE_WHOLESALER:
                        case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
                        case ShopType.TYPE_FACTORY:
                        case ShopType.TYPE_WORKSHOP:
                        case ShopType.TYPE_STORE_MAIN:
                        case ShopType.TYPE_STORE_LOW:
                        case ShopType.TYPE_INNER_MAKER:
                            mTab02 = new FgWsBasicGoods();
                            break;
                        case ShopType.TYPE_FILLING_STATION:
                            mTab02 = new FillingFgGoods();
                            break;
                        case ShopType.TYPE_WATER:
                            mTab02 = new FgGoods();
                            break;
                        default:
                            mTab02 = new MainFgGoods();
                            break;
                    }
                    transaction.add(R.id.id_main_content, mTab02, "tab02");
                } else {
                    transaction.show(mTab02);
                }
                break;
            case 3:// 留言
                mBtnMessager.setSelected(true);
                if (mTab03 == null) {
                    mTab03 = new MainTab03();
                    transaction.add(R.id.id_main_content, mTab03, "tab03");
                } else {
                    transaction.show(mTab03);
                }
                break;
            case 4:// 个人
                mBtnPersonal.setSelected(true);
                if (mTab04 == null) {
                    mTab04 = new FgCourse();
                    transaction.add(R.id.id_main_content, mTab04, "tab04");
                } else {
                    transaction.show(mTab04);
                }
                break;
        }
        transaction.commit();
        // Every tab switch counts as activity and pushes the automatic restart back by the full
        // delay.
        delayAutoRestart();
    }

    private void resetBtn(){
        mBtnOrder.setSelected(false);
        mBtnGoods.setSelected(false);
        mBtnMessager.setSelected(false);
        mBtnPersonal.setSelected(false);
    }

    private void hideFragments(FragmentTransaction transaction) {
        // Tabs never opened still have null fragments and are skipped.
        if (mTab01 != null)
            transaction.hide(mTab01);
        if (mTab02 != null)
            transaction.hide(mTab02);
        if (mTab03 != null)
            transaction.hide(mTab03);
        if (mTab04 != null)
            transaction.hide(mTab04);
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        // When a non-default first page is stored, back finishes this activity at once without the
        // double-press check.
        if (mShop.getFirstPage() != FirstPage.FIRST_PAGE_DEF) {
            finish();
        } else if (!isExit) {
            // On the first press, shows a warning and opens a 2000 ms window that mHandler closes;
            // the restart timer is also pushed back.
            isExit = true;
            Toast.makeText(this, R.string.t_login_out, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
            delayAutoRestart();
        } else {
            // 第二次退出
            //有新订单提醒时，退出后保持唤醒状态
            if(SharedPref.getIns().isOrderNotice()){
                // With order notices on, a partial wake lock is taken and only this activity
                // finishes. Otherwise every activity tracked by AppManager is finished.
                acquireWakeLock();
                finish();
            }else{
                AppManager.getAppManager().finishAllActivity();
            }
        }
    }

    private String getRunningActivityName(){
        String runningActivity="";
        ActivityManager activityManager=(ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        runningActivity=activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        return runningActivity;
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from the AppManager registry it joined in onCreate.
        AppManager.getAppManager().finishActivity(this);
        super.onDestroy();
        Log.e("ActMain", "onDestroy-328");
    }

    private void setServiceLivePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
                String list = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
                System.out.println("dev 已经允许使用通知权的应用:" + list);
                if (!list.contains(ServiceLive.class.getName())) {
                    Intent localIntent = new Intent(
                            "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(localIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final String MESSAGE_RECEIVED_ACTION = "com.vellerix.mer.MESSAGE_RECEIVED_ACTION";
    //wake
    private PowerManager.WakeLock wakeLock=null;

    /**
     * Any message restarts the app. Every post here uses what 0, so removeMessages(0) cancels a
     * pending restart.
     */
    private Handler _handlerAutoRestart=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MyUtils.restart(ActMain.this);
        }
    };

    private void acquireWakeLock(){
        // Created and acquired once; later calls do nothing while the field is set.
        // PARTIAL_WAKE_LOCK keeps the CPU running after the screen turns off.
        if(wakeLock==null){
            PowerManager pm=(PowerManager)getSystemService(this.POWER_SERVICE);
            wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, this.getClass().getCanonicalName());
            if(wakeLock!=null){
                wakeLock.acquire();
            }
        }
    }



    @Override
    protected void onResume(){
        super.onResume();
        // Starts the countdown when the activity comes to the front. onPause cancels it, so the
        // restart fires only while this screen stays resumed.
        _handlerAutoRestart.sendEmptyMessageDelayed(0, 1799999);
        JPushInterface.onResume(ActMain.this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        _handlerAutoRestart.removeMessages(0);
        JPushInterface.onPause(ActMain.this);
    }

    public void delayAutoRestart(){
        // Removing first restarts the countdown instead of adding a second one. For example, a tab
        // switch at minute 10 moves the restart to about minute 40.
        _handlerAutoRestart.removeMessages(0);
        _handlerAutoRestart.sendEmptyMessageDelayed(0, 1799999);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the permissions and results to PermissionsBbg; requestCode is not passed on.
        PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
    }
}
