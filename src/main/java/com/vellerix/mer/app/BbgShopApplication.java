/*
 * Application entry point. After the base class starts, it sets up Dhroid, crash handling or push
 * debug mode, the dialog binding, JPush, map resources and USB support. It hands AppContext.utils
 * to the base class as the app's configuration.
 */
package com.vellerix.mer.app;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.util.BbgApplication;
import com.seldevan.common.util.BbgConfigCommon;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.utils.MapUtil;

import net.duohuo.dhroid.Dhroid;
import net.duohuo.dhroid.dialog.DialogImpl;
import net.duohuo.dhroid.dialog.IDialog;
import net.duohuo.dhroid.ioc.Instance;
import net.duohuo.dhroid.ioc.IocContainer;

public final class BbgShopApplication extends BbgApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Dhroid.init(this);
        // In production this object becomes the handler for uncaught exceptions on all threads.
        // Other builds keep the existing handler and turn on JPush debug logging.
        if (AppContext.utils.isProd()) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }else{
            JPushInterface.setDebugMode(true);
        }
        // Registers DialogImpl as the single shared implementation for IDialog lookups.
        IocContainer.getShare().bind(DialogImpl.class).to(IDialog.class).scope(Instance.InstanceScope.SCOPE_SINGLETON);
        JPushInterface.init(this);
        MapUtil.getInstance().setResources(getResources());
        UsbUtil.init(this);
    }

    @Override
    protected BbgConfigCommon getBbgConfig() {
        return AppContext.utils;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d("BbgShopApplication","onTerminate");
    }
}
