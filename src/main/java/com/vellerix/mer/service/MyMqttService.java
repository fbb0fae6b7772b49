/*
 * Keeps one MQTT connection open for shops whose id is in a fixed list, and reads out payment
 * amounts received on the shop's speaker topic through TextToSpeech. onCreate shows the foreground
 * notification, then builds the client and options in initMqttClient and calls connectMqtt. A
 * successful connect registers the login/logout watchers once and calls initTopic, which creates
 * the Subscriber. Binary frames on that topic pass through handleSpeakerCmdMsg, which checks the
 * checksum and drops repeated sequence numbers before speaking. The isConnected and
 * isServiceDestroyed flags are shared by connect, retry, publish and teardown, and failed connects
 * are retried every 5 s. Same-process callers bind through LocalBinder to publish or to register
 * receivers.
 */
package com.vellerix.mer.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.ShopBean;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MyMqttService extends Service {
    private static final String TAG = "MyMqttService"; // 统一日志标签
    /**
     * Read once for each service instance from the bbg.mqtt system property, falling back to the
     * given URI when the property is absent.
     */
    private final String MQTT_BROKER = System.getProperty("bbg.mqtt", "tcp://broker.example:1883");
    public static final String MQTT_MSG = "MQTT_MSG";
    private static final String NOTIFICATION_CHANNEL_ID = "com.vellerix.mer.notice"; // 通道ID
    private static final int NOTIFICATION_ID = 1001; // 通知ID（唯一即可）

    private String SP_NAME = "mqtt_secure_prefs";
    /**
     * Both credentials are filled in by initMqttClient just before the connect options are built,
     * so they stay null for shops outside the allowed list.
     */
    private String MQTT_USERNAME;      // Mqtt username
    private String KEY_MQTT_PWD;           // Mqtt password
    // The Android client that acts as an MQTT publisher
    private MqttAndroidClient mqttClient;
    // MQTT connection flag to prevent disconnect loops
    private boolean isConnected = false;
    // Tell whether the service has been destroyed
    private boolean isServiceDestroyed = false;
    // Login/logout watchers are registered only once
    private boolean watchersAdded = false;


    //////////////////////////// speaker competence

    private int _mOrderCancel;
    private int _mPayCancel;
    private int _mYuan;
    private int _mDot;
    private Subscriber _subscriberSpeaker;

    private int _mPay;    // 0 ding dong duang
    private int _mOrder;    // 1 order
    private int _m10;    //2 ten
    private int _m100;    // 3  one hundred
    private int _m1000;    // 4 one thousand
    private int _m10000; // 5 ten thousand
    private int[] _mNums = new int[10];    // 6-10 : 0-9
    /**
     * Created in onCreate only for allowed shop ids and shut down in onDestroy; the language is
     * set asynchronously once the engine reports success.
     */
    private TextToSpeech tts;

    private SoundPool _soundPool;


    //音箱指令( byte[] ), 0:头, 1:指令, 2:供应商序号, 3-6:金额(数字型), 7: 尾+校验和（到尾累加)


    private class Subscriber {
        private String _topic;
        private int _qos;
        /**
         * _seq is the ring buffer and _nSeq counts its filled slots, up to 16. _iSeq starts at -1
         * so that the first stored byte lands at index 0.
         */
        private byte[] _seq = new byte[16];
        private byte _iSeq = -1;
        private int _nSeq = 0;
        private boolean hasReceiver;

        /**
         * If subscribe throws MqttException, the trace is printed and the object is still built,
         * but it is not subscribed.
         */
        Subscriber(String topic, int qos, IMqttMessageListener receiver) {
            _topic = topic;
            _qos = qos;


            log("topic = " + topic);
            try {
                mqttClient.subscribe(topic, qos, receiver);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        /**
         * Unsubscribes by topic name only; errors are printed and swallowed.
         */
        void unsubscribe() {
            try {
                mqttClient.unsubscribe(_topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        /**
         * The filter's action is the topic string itself. The activity owns the registration and
         * must unregister the receiver itself.
         */
        void registReceiver(final Activity act, final BroadcastReceiver myReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(_topic);
            act.registerReceiver(myReceiver, filter);


        }



        /**
         * Uses byte 1 as the command, byte 2 as the sequence and bytes 3-6 as the amount. Commands
         * 0x01, 0x02 and 0x0B are spoken, and any other command is ignored without error.
         */
        void handleSpeakerCmdMsg(MqttMessage message) {
            log( "收到支付成功消息了" );

            byte[] data = message.getPayload();

            // The checksum is tested first, and the short-circuit means a corrupt frame never
            // takes a slot in the sequence ring.
            if (!checkSum(data) || isSeqDuplicate(data[2])) return;

            switch (data[1]) {
                case 0x02:
                case 0x01:
                case 0x0B:
                    // The amount's int value goes to MyUtils.getMoneyNum. Its result accepts
                    // insert and append, so the fixed prefix and the 元 suffix are wrapped around
                    // it before it is queued for speech.
                    speak(MyUtils.getMoneyNum(getSpeakerCmdNum(data)).insert(0,"小店通到账").append("元"));
                    break;
            }
        }

        private int getSpeakerCmdNum(final byte[] msg) {
            byte[] xi = Arrays.copyOfRange(msg, 3, 7);
            // Reads the four bytes at offset 3 as a big-endian signed int, ByteBuffer's default
            // order; bytes 00 00 04 D2 give 1234.
            return ByteBuffer.wrap(msg, 3, 4).getInt();
        }

        private int[] getMoneyMp3(final int cmdMp3, final int money) {
            int[] rs = new int[20];
            int i = rs.length;
            int numCur;

            boolean hasDot = false;

            numCur = money % 10;
            if (numCur > 0) {
                hasDot = true;
                rs[--i] = _mNums[numCur];
            }

            int cash = money / 10;
            numCur = cash % 10;
            if (hasDot) {
                rs[--i] = _mNums[numCur];
                rs[--i] = _mDot;
            } else if (numCur > 0) {
                rs[--i] = _mNums[numCur];
                rs[--i] = _mDot;
            }

            if (cash < 10) {
                rs[--i] = _mNums[0];
            } else {

                cash /= 10;
                numCur = cash % 10;

                boolean needXian = numCur > 0;

                if (needXian) rs[--i] = _mNums[numCur];

                if (cash != 0) {
                    cash /= 10;
                    numCur = cash % 10;
                }
            }

            return rs;
        }

        /**
         * Scans the filled slots linearly. A new byte goes into the next ring slot, overwriting
         * the oldest entry once 16 are held: after 16 distinct values _iSeq is 15, and the 17th
         * goes to (15+1)%16 = 0.
         */
        private boolean isSeqDuplicate(byte seq) {
            byte[] seqs = _seq;
            for (int i = 0; i < _nSeq; ++i) {
                if (seqs[i] == seq) return true;
            }
            // 环形缓存最近16个序号
            _iSeq = (byte) ((_iSeq + 1) % 16);
            seqs[_iSeq] = seq;
            if (_nSeq < 16) ++_nSeq;
            return false;
        }

        /**
         * Adds every byte except the last in byte arithmetic, so the sum wraps modulo 256, then
         * compares it with the last byte. For example {0x10, 0x20, 0x30} passes, and 0xF0 + 0x20
         * wraps to 0x10.
         */
        boolean checkSum(byte[] data) {
            byte sum = 0;
            int len = data.length - 1;

            for (int i = 0; i < len; ++i) sum += data[i];

            return sum == data[len];
        }
    }


    /**
     * The foreground notification is shown for every shop. MQTT and TTS are set up only for the
     * listed ids, so for any other shop mqttClient, mqttOptions and tts stay null and the service
     * only holds the notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "MQTT Service onCreate");

        startForegroundServiceWithNotification(); // 启动前台服务

        // 判断sid的情况，只初始化允许sid范围内的客户端
        int sid = (int)ShopBean.getIns().getId();

        // The id is narrowed to int by the cast on the previous line before it is matched against
        // the case list.
        Log.d(TAG, "MQTT Service sid = " + sid);
        switch (sid){
            case 49545433:
            case 49546860:
            case 49546861:
            case 49546865:
            case 49546866:
            case 49546867:
            case 49546868:
            case 49546869:
            case 49546871:
            case 49546880:
            case 49546881:
            case 49546882:
            case 49547078:
            case 49547082:
                Log.d(TAG, "MQTT Service 创建");
                // 初始化MQTT连接（仅连接，订阅在connectMqtt成功后执行）
                initMqttClient();

                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            //设置语音类型
                            tts.setLanguage(Locale.CHINESE);
                        }
                    }
                });

                break;
            default:
                Log.d(TAG, "MQTT Service default不在许可sid范围内");
                break;
        }


    }


    /**
     * 启动前台服务并显示通知，避免系统杀进程
     */
    @SuppressLint("NewApi")
    private void startForegroundServiceWithNotification() {
        // Android 8.0+ 必须指定通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 1. 定义通知通道（必须唯一）
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "订单推送，数据同步服务", // 通道名称（显示在系统设置中）
                    NotificationManager.IMPORTANCE_LOW // 重要性（设为LOW避免干扰）
            );

            // 2. 获取通知管理器
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // 3. 创建通道
            notificationManager.createNotificationChannel(channel);

            // 4. 构建通知
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("小店通接单中...") // 通知标题
                    .setContentText("请保持通知打开，这样接单更稳定") // 通知内容
                    .setSmallIcon(android.R.drawable.ic_secure) // 必须设置小图标（这里用系统默认图标）
                    .setPriority(Notification.PRIORITY_LOW) // 优先级（与通道一致）
                    .build();

            // 5. 启动前台服务
            startForeground(NOTIFICATION_ID, notification);
        }
    }



    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again; the intent, possibly null on restart, is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Returns the same LocalBinder on every bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The destroyed flag is set before disconnecting, so connectionLost or connect-failure
     * callbacks fired during teardown do not schedule another connect. connectMqtt also refuses to
     * run once the flag is set.
     */
    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "MQTT Service 销毁");
        isServiceDestroyed = true; // 标记服务已销毁，避免无效重连
        safeDisconnectMqtt();
        if (tts != null) {
            tts.shutdown();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //true:移除通知, false:保留通知
            stopForeground(true);
        }
    }

    /**
     * 安全释放MQTT资源，避免TCP连接泄漏
     */
    private void safeDisconnectMqtt() {
        // unregisterResources runs whenever a client exists, but the asynchronous disconnect is
        // requested only while the flag says connected; its outcome is only logged.
        if (mqttClient != null) {
            try {
                if (isConnected) {
                    // 断开连接
                    mqttClient.disconnect(null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Log.d(TAG, "MQTT断开连接成功");
                        }
                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Log.e(TAG, "MQTT断开连接失败", exception);
                        }
                    });
                }
                // 释放MQTT客户端资源
                mqttClient.unregisterResources();
            } catch (Exception e) {
                Log.e(TAG, "释放MQTT资源异常", e);
            }
        }
        // Cleared right away, without waiting for the asynchronous disconnect result, so publish
        // and isMqttConnected report disconnected from this point on.
        isConnected = false;
    }

    /**
     * 初始化 MQTT 连接参数
     * 连接成功后再订阅主题
     */
    private void initMqttClient() {

        ///////////////////////// fetch all the necessary configuration information

        char pre = AppContext.utils.getPreServer();

        ShopBean shop = ShopBean.getIns();
        // The client id combines "A", the server prefix character and the device udid. Because
        // cleanSession is false, the broker keys the stored session by this id, so it must stay
        // the same across restarts for queued QoS 1 messages to arrive.
        String CLIENT_ID = "A" + pre + shop.getUdid();
        MQTT_USERNAME = AppContext.utils.getAccount();
        KEY_MQTT_PWD = DBAccount.getIns().getPasswd();


        ////////////////////////////////////


        mqttClient = new MqttAndroidClient(getApplicationContext(), MQTT_BROKER, CLIENT_ID);

        // 设置回调：连接相关+消息发送/接收
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // Fires after the first connect and also after each automatic reconnect, which
                // connect's onSuccess does not cover. initTopic is not re-run here; the session
                // kept by cleanSession(false) carries the subscription across.
                isConnected = true;
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Only messages that no per-subscription listener takes reach this callback. The
                // speaker topic has its own listener from initTopic, so here messages are just
                // logged.
                msgArrived( topic, message );
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.d(TAG, "消息发送完成：" + (token == null ? null : token.getTopics()));
            }

            @Override
            public void connectionLost(Throwable cause) {
                // setAutomaticReconnect(true) is set below, so the condition is false and the
                // client reconnects by itself. The manual connectMqtt call would run only if that
                // option were turned off.
                isConnected = false;
                Log.e(TAG, "MQTT连接断开，准备重连", cause);
                // 仅在服务未销毁时重连
                if (!isServiceDestroyed && !mqttOptions.isAutomaticReconnect()) {
                    connectMqtt(); // 自动重连
                }
            }
        });

        // 配置连接参数（优化重连策略）
        mqttOptions = new MqttConnectOptions();
        // mqttOptions must be assigned before connectMqtt runs on the last line, because connect
        // reads it and connectionLost checks it.
        mqttOptions.setUserName(MQTT_USERNAME);
        mqttOptions.setPassword(KEY_MQTT_PWD.toCharArray());
        mqttOptions.setCleanSession(false); // 保留会话（重连后继续接收离线消息），建议false
        mqttOptions.setConnectionTimeout(30); // 超时时间缩短到30秒，减少等待
        mqttOptions.setKeepAliveInterval(60); // 心跳间隔60秒（避免太短导致频繁心跳耗电）
        mqttOptions.setAutomaticReconnect(true); // 自动重连开关

        // connect is asynchronous; the subscription happens later, in its success listener.
        connectMqtt();
    }

    /**
     * 连接MQTT，连接成功后再订阅主题
     */
    private void connectMqtt() {
        // Returns without doing anything when there is no client (shop not allowed), a connection
        // is already up, or the service is gone. This guard also stops delayed retries from
        // opening a second connection.
        if (mqttClient == null || isConnected || isServiceDestroyed) {
            return;
        }

        try {
            mqttClient.connect(mqttOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Runs once for each successful connect call. The watchers are added under a
                    // flag so that repeated successes do not stack duplicate login/logout
                    // handlers.
                    isConnected = true;
                    Log.d(TAG, "MQTT连接成功");

                    // 连接成功后，再订阅主题（确保连接就绪）
                    ShopBean shop = ShopBean.getIns();
                    if (!watchersAdded) {
                    watchersAdded = true;
                    shop.addLoginOutWatcher( new MainDOBase.LoginOutWatcher() {
                        @Override
                        public void loginOut() {
                            // On logout the current speaker topic is unsubscribed.
                            // _subscriberSpeaker is already set, because this watcher exists only
                            // after a success that also ran initTopic.
                            unsubscribeForLoginout();
                        }
                    } );

                    shop.addLoginWatcher( new MainDOBase.LoginWatcher() {
                        @Override
                        public void login() {
                            // On login the topic is rebuilt from the shop id current at that
                            // moment, so the subscription follows the logged-in shop.
                            initTopic();
                        }
                    } );
                    }


                    // Creates a fresh Subscriber on every successful connect; the previous one and
                    // its sequence ring are discarded.
                    initTopic();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    isConnected = false;
                    Log.e(TAG, "MQTT连接失败", exception);
                    // 仅在服务未销毁时重连
                    if (!isServiceDestroyed) {
                        // Each failure schedules exactly one new attempt 5 s later, so attempts
                        // keep coming every 5 s until one succeeds or the service is destroyed.
                        reconnect(); // 失败后自动重连
                    }
                }
            });
        } catch (MqttException e) {
            Log.e(TAG, "MQTT连接异常", e);
            // This path does not check the destroyed flag itself; the guard at the top of
            // connectMqtt stops the attempt when it runs.
            reconnect(); // 抛出异常后重连
        }
    }

    /**
     * 自动重连逻辑（延迟5秒，避免频繁重连）
     */
    private void reconnect() {
        // The no-argument Handler posts to the looper of the thread that calls reconnect, so that
        // thread must have a Looper.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectMqtt();
            }
        }, 5000); // 5秒后重试
    }

    @SuppressLint("NewApi")
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkReceiver networkReceiver = new NetworkReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(networkReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, intentFilter);
        }
    }

    /**
     * 判断网络是否可用
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * 网络状态变化接收器（内部类）
     */
    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 校验Intent有效性，避免空指针
            if (intent == null || intent.getAction() == null ||
                    !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            // 网络恢复后尝试重连
            boolean isNetworkAvailable = isNetworkAvailable(context);
            if (isNetworkAvailable) {
                reconnect();
            }
        }
    }

    /**
     * Assigned in initMqttClient and left null for shops outside the allowed list.
     */
    private MqttConnectOptions mqttOptions;
    private final IBinder binder = new LocalBinder();

    /**
     * Gives same-process callers direct access to this service instance; it cannot be used across
     * processes.
     */
    public class LocalBinder extends Binder {
        public MyMqttService getService() {
            return MyMqttService.this;
        }
    }

    /**
     * Reflects the shared flag, which connectComplete and connect success set, and connection
     * loss, connect failure and teardown clear.
     */
    public boolean isMqttConnected() {
        return isConnected;
    }

    /**
     * 校验数据完整性
     */
    private boolean checkMsgFormat(String msg) {
        // 1. 拆分数据
        String[] parts = msg.split(",");
        if (parts.length != 5) {
            return false;
        }
        return true;
    }

    private boolean checkMsgChecksum(String content, String realChecksum) {
        try {
            int sum = 0;
            for (char c : content.toCharArray()) {
                sum += c;
            }
            String calcChecksum = String.format("%02X", sum & 0xFF);
            return calcChecksum.equalsIgnoreCase(realChecksum);
        } catch (Exception e) {
            return false;
        }
    }

    // 辅助方法：计算字符串的ASCII总和
    private int calculateSum(String str) {
        int sum = 0;
        for (char c : str.toCharArray()) {
            sum += c;
        }
        return sum;
    }

    private void unsubscribeForLoginout() {
        // Acts on the most recently created Subscriber only.
        _subscriberSpeaker.unsubscribe();
    }

    private void initTopic() {
        ShopBean shop = ShopBean.getIns();

        // For example, prefix 'T' and shop id 42 give "spk/T42/cmd", subscribed at QoS 1. The
        // listener reads the field when each message arrives, so frames are handled by whichever
        // Subscriber is current.
        _subscriberSpeaker = new Subscriber("spk/" + AppContext.utils.getPreServer() + shop.getId() + "/cmd", 1, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                _subscriberSpeaker.handleSpeakerCmdMsg(message);
            }
        } );
    }



    public void registReceiverSpeakerCmd(final Activity act, final BroadcastReceiver myReceiver) {
        // Only valid after the first successful connect, because _subscriberSpeaker is created by
        // initTopic.
        _subscriberSpeaker.registReceiver( act, myReceiver );
    }




    public void publishMessage(String topic, String message, int qos) {

        // When disconnected the message is dropped with only a log line; nothing is queued for
        // later.
        if ( !isConnected || mqttClient == null ) {
            Log.e(TAG, "发布失败：MQTT未连接");
            return;
        }

        try {
            // getBytes uses the platform default charset, and the message is never retained; the
            // asynchronous result is only logged.
            MqttMessage mqttMessage = new MqttMessage(message.getBytes());
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(false);

            mqttClient.publish(topic, mqttMessage, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "消息发布成功：" + topic + " -> " + message);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "消息发布失败：" + topic, exception);
                }
            } );
        } catch (MqttException e) {
            Log.e(TAG, "发布消息异常", e);
        }


    }

    public void publishMessage(String topic, byte[] message, int qos) {

        // Same rules as the String overload, except the bytes are sent exactly as given.
        if ( !isConnected || mqttClient == null ) {
            Log.e(TAG, "发布失败：MQTT未连接");
            return;
        }

        try {
            MqttMessage mqttMessage = new MqttMessage(message);
            mqttMessage.setQos(qos);
            mqttMessage.setRetained(false);

            mqttClient.publish(topic, mqttMessage, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "消息发布成功：" + topic + " -> " + message);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "消息发布失败：" + topic, exception);
                }
            } );
        } catch (MqttException e) {
            Log.e(TAG, "发布消息异常", e);
        }


    }

    /**
     * 消息到达回调（接收订阅主题的消息）
     */
    private void msgArrived(String topic, MqttMessage message) {
        // The payload is decoded with the default charset for the log only; nothing else is done
        // with it.
        Log.d(TAG, "msgArrived-收到消息：" + topic + " -> " + new String(message.getPayload()));

    }

    // double 转 8 字节（大端）
    private byte[] doubleToBits(double data) {
        long tmp = Double.doubleToLongBits(data);
        return new byte[]{(byte) (tmp >> 56), (byte) (tmp >> 48), (byte) (tmp >> 40),
                (byte) (tmp >> 32), (byte) (tmp >> 24), (byte) (tmp >> 16), (byte) (tmp >> 8),
                (byte) tmp};
    }

    // 8 字节（大端）转 double
    private double bitsToDouble(byte[] bits) {
        if (bits == null || bits.length != 8) {
            return 0.0;
        }
        long tmp = 0;
        for (int i = 0; i < 8; i++) {
            tmp = (tmp << 8) | (bits[i] & 0xff);
        }
        return Double.longBitsToDouble(tmp);
    }

    private void logToken(String pre, IMqttToken token) {
        StringBuilder sb = new StringBuilder(pre);
        if (token == null) {
            sb.append("null");
        } else {
            sb.append("messageId=").append(token.getMessageId()).append(",getUserContext =")
                    .append(token.getUserContext());
            IMqttAsyncClient client = token.getClient();
            sb.append("client:clientId=").append(client.getClientId()).append(", serverUrl=")
                    .append(client.getServerURI());
            IMqttDeliveryToken[] tokens = client.getPendingDeliveryTokens();
            if (tokens == null) {
                sb.append(", tokens=null");
            } else {
                for (int i = 0; i < tokens.length; i++) {
                    sb.append(", tokens[").append(i).append("]=").append(tokens[i].getMessageId());
                }
            }
            sb.append(",getException =").append(token.getException());
            String[] topics = token.getTopics();
            sb.append(", topics = ");
            if (topics != null) {
                for (int i = 0, len = topics.length; i < len; i++) {
                    sb.append(",").append(topics[i]);
                }
            } else {
                sb.append("null");
            }
        }
        log(sb.toString());
    }


    @SuppressLint("NewApi")
    private final void speak(final CharSequence str ) {
        // QUEUE_ADD appends to the speech queue, so back-to-back payments are read in arrival
        // order instead of cutting each other off.
        tts.speak(str, TextToSpeech.QUEUE_ADD, null, null);
    }

    @SuppressLint("NewApi")
    private void initSoundPool() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        _soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build();

        _mPay = getMp3(_soundPool, "034_xjtu.mp3");

    }


    private int getMp3(SoundPool soundPool, String file) {
        int mp3Id = 0;
        try {
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
            mp3Id = soundPool.load(assetFileDescriptor, 1);
        } catch ( IOException e) {
            e.printStackTrace();
        }
        return mp3Id;
    }

    private void play(final int mp3) {
        _soundPool.play(mp3, 1, 1, 1, 0, 1.0f);
    }

    private void playArr(final int[] mp3s) {
        for (int i = 0, len = mp3s.length; i < len; ++i) {
            play(mp3s[i]);
        }
    }

    //////////////////////////////////////////////



    /////////////// End

    private void log(final String info) {
        // Writes at error level under its own "ActMqtt" tag, separate from TAG, so Subscriber logs
        // show up in a different filter.
        Log.e("ActMqtt", info);
    }

}
