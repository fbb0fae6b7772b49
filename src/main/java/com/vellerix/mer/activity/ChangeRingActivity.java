/*
 * A settings screen for order alerts, with three choices: vibration on or off, one of six ring
 * options, and whether order notices arrive at all. The vibration and ring choices are stored as
 * int indexes under "Vibrator" and "Ring" in the private "PreSetting" preferences file. The
 * order-notice flag is saved through SharedPref, and a Handler then stops or resumes JPush. On
 * creation the stored indexes only move the checkmarks. Tapping a row also gives a preview, either
 * a device vibration or a sample notification with the chosen sound, and then writes the new
 * index.
 */
package com.vellerix.mer.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.SharedPref;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * Each option row shares the onClickCallBack handler through its InjectView click attribute. Each
 * row has a matching ImageView checkmark, and at most one checkmark per group is visible.
 */
public final class ChangeRingActivity extends BaseAct {

    @InjectView(id = R.id.ac_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.id_rela_no_vibrator, click = "onClickCallBack")
    private RelativeLayout RelaNoVibrator;
    @InjectView(id = R.id.id_rela_is_vibrator, click = "onClickCallBack")
    private RelativeLayout RelaIsVibrator;
    @InjectView(id = R.id.id_rela_ring_defult, click = "onClickCallBack")
    private RelativeLayout RelaRingDefult;
    @InjectView(id = R.id.id_rela_ring_nature, click = "onClickCallBack")
    private RelativeLayout RelaRingNature;
    @InjectView(id = R.id.id_rela_ring_apple, click = "onClickCallBack")
    private RelativeLayout RelaRingApple;
    @InjectView(id = R.id.id_rela_ring_message, click = "onClickCallBack")
    private RelativeLayout RelaRingMessage;
    @InjectView(id = R.id.id_rela_ring_bbg, click = "onClickCallBack")
    private RelativeLayout RelaRingBbg;
    @InjectView(id = R.id.id_rela_no_ring, click = "onClickCallBack")
    private RelativeLayout RelaNoRing;

    @InjectView(id = R.id.id_image_no_vibrator)
    private ImageView ImageNoVibrator;
    @InjectView(id = R.id.id_image_is_vibrator)
    private ImageView ImageIsVibrator;
    @InjectView(id = R.id.id_image_ring_defult)
    private ImageView ImageRingDefult;
    @InjectView(id = R.id.id_image_ring_nature)
    private ImageView ImageRingNature;
    @InjectView(id = R.id.id_image_ring_apple)
    private ImageView ImageRingApple;
    @InjectView(id = R.id.id_image_ring_message)
    private ImageView ImageRingMessage;
    @InjectView(id = R.id.id_image_ring_bbg)
    private ImageView ImageRingBbg;
    @InjectView(id = R.id.id_image_no_ring)
    private ImageView ImageNoRing;
    @InjectView(id = R.id.ac_rg_notice)
    private RadioGroup rgNotice;

    /**
     * Preferences file holding the two int settings; it is assigned in initview, so it is null
     * until then.
     */
    private SharedPreferences PreSetting;
    private Vibrator vibrator;
    /**
     * Index 0 means no vibration; any other value selects the vibrate row.
     */
    private int VibratorSetting;
    /**
     * Index 0 to 5 picks the default, nature, apple, message, bbg or no-ring row, in that order.
     */
    private int RingSetting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_changering);

        // initview must run before readSetting, because readSetting reads PreSetting, which
        // initview assigns.
        initview();
        readSetting();
        // The two-argument overloads only update the checkmarks, so opening the screen neither
        // vibrates nor posts a sample notification.
        ShowVibratorSelect(VibratorSetting, 0);
        ShowRingSelect(RingSetting, 0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // JPush is told about each resume and pause of this activity.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Message codes sent by the order-notice radio group to mHandler.
     */
    private final int MSG_SET_ALIAS = 1001;
    private final int MSG_CANCEL_ALIAS = 1002;

    /**
     * A Handler built with no Looper binds to the thread that creates it, here the main thread, so
     * the push calls run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CANCEL_ALIAS:
                    JPushInterface.stopPush(getApplicationContext());
                    break;
                case MSG_SET_ALIAS:
                    //调用JPush API设置Push开启
                    JPushInterface.resumePush(getApplicationContext());
                    break;
                default:
                    break;
            }
        }
    };


    private void initview() {

        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        PreSetting = getSharedPreferences("PreSetting", Context.MODE_PRIVATE);

        // The "no" button is checked before the listener is attached, so restoring the saved state
        // does not save the flag again or stop push.
        if (!SharedPref.getIns().isOrderNotice()) rgNotice.check(R.id.ac_rb_no);
        rgNotice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ac_rb_no) {
                    SharedPref.getIns().saveOrderNotice(false);
                    mHandler.sendEmptyMessage(MSG_CANCEL_ALIAS);
                } else {
                    SharedPref.getIns().saveOrderNotice(true);
                    mHandler.sendEmptyMessage(MSG_SET_ALIAS);
                }
            }
        });
    }

    /**
     * Each row maps to a fixed index, for example the apple row gives 2. The preview overload runs
     * first and the preference write second.
     */
    public void onClickCallBack(View view) {
        switch (view.getId()) {
            case R.id.id_rela_no_vibrator:
                ShowVibratorSelect(0);
                WriteVibrator(0);
                break;
            case R.id.id_rela_is_vibrator:
                ShowVibratorSelect(1);
                WriteVibrator(1);
                break;
            case R.id.id_rela_ring_defult:
                ShowRingSelect(0);
                WriteRing(0);
                break;
            case R.id.id_rela_ring_nature:
                ShowRingSelect(1);
                WriteRing(1);
                break;
            case R.id.id_rela_ring_apple:
                ShowRingSelect(2);
                WriteRing(2);
                break;
            case R.id.id_rela_ring_message:
                ShowRingSelect(3);
                WriteRing(3);
                break;
            case R.id.id_rela_ring_bbg:
                ShowRingSelect(4);
                WriteRing(4);
                break;
            case R.id.id_rela_no_ring:
                ShowRingSelect(5);
                WriteRing(5);
                break;
        }
    }

    /**
     * Hides both vibration checkmarks, then shows one: select 0 shows the no-vibrate mark and any
     * other value shows the vibrate mark.
     */
    private void ShowVibratorSelect(int select, int type) {
        ImageNoVibrator.setVisibility(View.GONE);
        ImageIsVibrator.setVisibility(View.GONE);
        if (select == 0) ImageNoVibrator.setVisibility(View.VISIBLE);
        else ImageIsVibrator.setVisibility(View.VISIBLE);
    }

    /**
     * Same checkmark logic for the six ring rows; a select outside 0 to 5 leaves all six hidden.
     */
    private void ShowRingSelect(int select, int type) {
        ImageRingDefult.setVisibility(View.GONE);
        ImageRingNature.setVisibility(View.GONE);
        ImageRingApple.setVisibility(View.GONE);
        ImageRingMessage.setVisibility(View.GONE);
        ImageRingBbg.setVisibility(View.GONE);
        ImageNoRing.setVisibility(View.GONE);
        if (select == 0) ImageRingDefult.setVisibility(View.VISIBLE);
        else if (select == 1) ImageRingNature.setVisibility(View.VISIBLE);
        else if (select == 2) ImageRingApple.setVisibility(View.VISIBLE);
        else if (select == 3) ImageRingMessage.setVisibility(View.VISIBLE);
        else if (select == 4) ImageRingBbg.setVisibility(View.VISIBLE);
        else if (select == 5) ImageNoRing.setVisibility(View.VISIBLE);
    }

    private void readSetting() {
        // A missing key gives 0, so a fresh install starts with no vibration and the default ring.
        VibratorSetting = PreSetting.getInt("Vibrator", 0);
        RingSetting = PreSetting.getInt("Ring", 0);
    }

    private void WriteVibrator(int select) {
        SharedPreferences.Editor editor = PreSetting.edit();
        editor.putInt("Vibrator", select);
        // commit writes to disk synchronously before it returns.
        editor.commit();
    }

    private void WriteRing(int select) {
        SharedPreferences.Editor editor = PreSetting.edit();
        editor.putInt("Ring", select);
        editor.commit();
    }

    /**
     * The ring variable holds the raw resource id passed to notifyTest. For select 5 it keeps its
     * initial 0, so notifyTest receives 0.
     */
    private void ShowRingSelect(int select) {
        int ring = 0;
        ImageRingDefult.setVisibility(View.GONE);
        ImageRingNature.setVisibility(View.GONE);
        ImageRingApple.setVisibility(View.GONE);
        ImageRingMessage.setVisibility(View.GONE);
        ImageRingBbg.setVisibility(View.GONE);
        ImageNoRing.setVisibility(View.GONE);
        if (select == 0) {
            ImageRingDefult.setVisibility(View.VISIBLE);
            String defult = "android.resource://" + context.getPackageName() + "/" + R.raw.notification_ring;
            Uri uri = Uri.parse(defult);
            ring = R.raw.notification_ring;
        } else if (select == 1) {
            ImageRingNature.setVisibility(View.VISIBLE);
            String nature = "android.resource://" + context.getPackageName() + "/" + R.raw.nature;
            Uri uri = Uri.parse(nature);
            ring = R.raw.nature;
        } else if (select == 2) {
            ImageRingApple.setVisibility(View.VISIBLE);
            String apple = "android.resource://" + context.getPackageName() + "/" + R.raw.apple;
            Uri uri = Uri.parse(apple);
            ring = R.raw.apple;
        } else if (select == 3) {
            ImageRingMessage.setVisibility(View.VISIBLE);
            String message = "android.resource://" + context.getPackageName() + "/" + R.raw.mesage_long;
            Uri uri = Uri.parse(message);
            ring = R.raw.mesage_long;
        } else if (select == 4) {
            ImageRingBbg.setVisibility(View.VISIBLE);
            String bbg = "android.resource://" + context.getPackageName() + "/" + R.raw.message_short;
            Uri uri = Uri.parse(bbg);
            ring = R.raw.message_short;
        } else if (select == 5) {
            ImageNoRing.setVisibility(View.VISIBLE);
        }
        // Any exception thrown while building or posting the sample notification is caught here,
        // so a failed preview does not propagate out of the click handler.
        try {
            notifyTest(ring);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * 通知栏提醒
     */
    private void notifyTest(int ring) {
        // Builds the sample order notification. It auto-cancels when tapped and is stamped with
        // the current time.
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentInfo("新订单")
                .setContentText("您有新的边边购订单")
                .setContentTitle("您有新的边边购订单")
                .setSmallIcon(R.drawable.ic_launcher)//设置状态栏内的小图标
                .setTicker("新消息")
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        Notification notification = builder.build();
        // Vibration pattern: start at once, vibrate 1000 ms, pause 1000 ms, vibrate 1000 ms.
        notification.vibrate = new long[]{0, 1000, 1000, 1000};
        // Green LED blinking 1000 ms on and 1000 ms off; FLAG_SHOW_LIGHTS is OR-ed in so the
        // existing flags, including auto-cancel, are kept.
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        String defult = "android.resource://" + context.getPackageName() + "/" + ring;
        Uri uri = Uri.parse(defult);
        notification.sound = uri;
        // Setting defaults to DEFAULT_VIBRATE alone makes the platform use its default vibration
        // instead of the vibrate array. Sound is not among the defaults, so the custom URI is
        // kept.
        notification.defaults = Notification.DEFAULT_VIBRATE;
        // The fixed id 1 makes each preview replace the previous sample notification instead of
        // stacking a new one.
        manager.notify(1, notification);
    }


    /**
     * Preview for the vibration row: select 0 only moves the checkmark. Any other value also
     * vibrates with a repeat index of -1, which plays the pattern once: three 600 ms pulses
     * separated by 300 ms pauses.
     */
    private void ShowVibratorSelect(int select) {
        ImageNoVibrator.setVisibility(View.GONE);
        ImageIsVibrator.setVisibility(View.GONE);
        if (select == 0) ImageNoVibrator.setVisibility(View.VISIBLE);
        else {
            ImageIsVibrator.setVisibility(View.VISIBLE);
            vibrator.vibrate(new long[]{0, 600, 300, 600, 300, 600}, -1);
        }
    }

    /**
     * Sends this activity's log messages to Logcat at info level under its own tag.
     */
    @Override
    protected void log(String string) {
        Log.i("ChangeRingActivity", string);
    }

}
