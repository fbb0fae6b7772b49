/*
 * Runs the canteen sale screen. onCreate builds the views, chooses where the QR pay widget lives,
 * attaches LogicInshopCanteen to the goods grid, cart and on-screen keyboard, and binds
 * ServiceNotice for speech. It also registers a USB receiver that re-initialises the printer on
 * success. Key presses go through the listener set in setLogicCanteen, which either edits the
 * focused text field or hands the code to the logic. Results from ActBuySetting come back as a
 * bitmask that onActivityResult decodes, and onStop flushes the local upload queue.
 */
package com.seldevan.mer.canteen;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.mer.buy.ActBuySetting;
import com.seldevan.mer.buy.ActOrder;
import com.seldevan.mer.buy.UtilUploadLocData;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.seldevan.mer.order.FgOrder;
import com.seldevan.mer.payCode.WidgetPayCode;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.service.ServiceNotice;
import com.vellerix.mer.widget.WdQrcodePay;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActCanteen extends FragmentActivity {
    /**
     * These fields are filled by InjectUtil.inject in onCreate and are unusable before it;
     * lvOrder's presence decides _isPc.
     */
    @InjectView(id = R.id.cg_gv_goods) private GridView gv;
    @InjectView(id = R.id.c_keyboard) private KeyboardView keyboardView;
    @InjectView(id = R.id.c_gv_desk) private GridView gvDesk;
    @InjectView(id = R.id.c_lv_cart) private ListView lvCart;
    @InjectView(id = R.id.c_v_settle) private View vSettle;
    @InjectView(id = R.id.c_gv_order) private ListView lvOrder;
    @InjectView(id = R.id.ca_wpc) private WidgetPayCode wpc;
    /**
     * Clicks on these header tabs are routed by view id to onClickCallBack.
     */
    @InjectView(id = R.id.ch_tv_main, click = "onClickCallBack") private TextView tvMain;
    @InjectView(id = R.id.ch_tv_desk, click = "onClickCallBack") private TextView tvDesk;
    @InjectView(id = R.id.ch_tv_inshop, click = "onClickCallBack") private TextView tvInshop;
    @InjectView(id = R.id.ch_tv_online, click = "onClickCallBack") private TextView tvOnline;
    @InjectView(id = R.id.ch_tv_setting, click = "onClickCallBack") private TextView tvSetting;

    private SecondScreen _secondScreen;
    private WdQrcodePay wqp;
    private DialogGoodsDetail _dialogGoodsDetail;
    private DialogSearch _dialogSearch;
    /**
     * _logicCur is whichever logic is bound to the views. _logicInshop is the instance created in
     * initLogic, and settle, the printer callback and onDestroy also use it directly.
     */
    private LogicInshopCanteen _logicCur;
    private LogicInshopCanteen _logicInshop;

    private boolean _isPc;

    private UsbUtil _usbUtil;

    private ServiceNotice _serviceNotice;
    /**
     * onResume queues a delayed message here. delayAutoRestart removes and re-queues it, so each
     * key press restarts the full delay.
     */
    private Handler _handlerAutoRestart = new Handler() {
        @Override public void handleMessage(Message msg) {
        }
    };
    /**
     * Sets _serviceNotice once the binding completes; until then speak has no service to call.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            _serviceNotice = ((ServiceNotice.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canteen_act);
        InjectUtil.inject(this);

        // A second display gets its own SecondScreen, and its pay widget is used. Otherwise the
        // layout's widget is used with a close button, or a new detached widget if the layout has
        // none.
        Display displaySecond = MyUtils.getSecondScreenDisplay(this);
        if (displaySecond != null) {
            _secondScreen = new SecondScreen(this, displaySecond);
            _secondScreen.show();
            wqp = _secondScreen.getWqp();
        } else {
            wqp = (WdQrcodePay) findViewById(R.id.ca_wqp);
            if (wqp != null) {
                wqp.showButtonClose();
            } else {
                wqp = new WdQrcodePay(this, null);
            }
        }

        // Setup failures are printed and reported through addBugInfo rather than thrown, and
        // onCreate goes on to bind the service and the USB receiver. initLogic, inside this block,
        // is what sets _logicInshop and _logicCur.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            _dialogGoodsDetail = new DialogGoodsDetail(this);
            initView();
            initNumColumns();
            initLogic();
            _dialogSearch = new DialogSearch(this);

            log("onCreate-76");
        } catch (Exception e) {
            e.printStackTrace();
            MyUtils.addBugInfo(getClass(), 20, "onCreate-" + e.getMessage() + "--" + e.getLocalizedMessage());
        }

        // A layout with the order list counts as the PC variant, which showOrderFg and isPc depend
        // on.
        _isPc = lvOrder != null;

        bindService(
                new Intent(ActCanteen.this, ServiceNotice.class),
                connection,
                Service.BIND_AUTO_CREATE);

        _usbUtil = UsbUtil.getIns();
        // On a USB success callback, the printer of _logicInshop is initialised again.
        _usbUtil.registerReceiver(this, new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                _logicInshop.getLogicPrint().initPrinter();
            }
        });
    }

    private void showOrderFg() {
        if (!_isPc) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.ca_fg_order, new FgOrder());
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is a bitmask from ActBuySetting. A location tag or second-screen change
        // restarts the activity and skips every other bit. Otherwise each remaining bit is handled
        // on its own: for example, a result with both BIT_CODE_COLUMN_NUM and BIT_CODE_ORDER
        // re-reads the column count and also refreshes the orders. A code of 0 or below does
        // nothing.
        if (resultCode > 0) {
            if (MyUtils.and(resultCode, ActBuySetting.BIT_CODE_TAG_LOC)
                    || MyUtils.and(resultCode, ActBuySetting.BIT_SECOND_SCREEN)) {
                MyUtils.restart(this);
            } else {
                if (MyUtils.and(resultCode, ActBuySetting.BIT_CODE_COLUMN_NUM)) {
                    initNumColumns();
                }
                if (MyUtils.and(resultCode, ActBuySetting.BIT_CODE_RESET_SN)) {
                    // The new serial number comes in the RESULT_SN extra, or 1 if the extra is
                    // absent.
                    _logicInshop.resetSn(data.getIntExtra(ActBuySetting.RESULT_SN, 1));
                }
                if (MyUtils.and(resultCode, ActBuySetting.BIT_CODE_ORDER)) {
                    _logicInshop.notifyOrdersChanged();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            _handlerAutoRestart.sendEmptyMessageDelayed(0, 1799999L);
            // The current logic is given this activity again on every resume.
            _logicCur.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
            MyUtils.addBugInfo(getClass(), 20, "onResume" + e.getMessage() + "--" + e.getLocalizedMessage());
        }
        log("onResume-116");
    }

    @Override
    protected void onPause() {
        super.onPause();
        log("onPause-123");
    }

    public void delayAutoRestart() {
        // Removing the message before re-sending it keeps a single pending message, now due the
        // full delay after this call.
        _handlerAutoRestart.removeMessages(0);
        _handlerAutoRestart.sendEmptyMessageDelayed(0, 1799999L);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends pending local data whenever the screen stops; UtilNetStall registers its stall
        // order upload in this same queue.
        UtilUploadLocData.upload();

        log("onStop-133");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the logic and the search watcher, then the service binding and the USB receiver
        // registered in onCreate.
        _logicInshop.destroy();
        _dialogSearch.removeWatcher();

        log("onDestroy-139");

        unbindService(connection);
        _usbUtil.unregisterReceiver(this);
    }

    void speak(CharSequence text) {
        // Needs the ServiceNotice binding to have connected, because _serviceNotice is only set in
        // onServiceConnected.
        _serviceNotice.speak(text);
    }

    private void initView() {
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(true);
    }

    DialogGoodsDetail getDialogGoodsDetail() {
        return _dialogGoodsDetail;
    }

    DialogSearch getDialogSearch() {
        return _dialogSearch;
    }

    private void initNumColumns() {
        // The column count comes from SharedPref, so onActivityResult calls this again after that
        // setting changes.
        gv.setNumColumns(SharedPref.getIns().getColumnNumGoods());
    }

    private void initLogic() {
        // The desk and online tabs are hidden, and only the in-shop logic is set up.
        tvDesk.setVisibility(View.GONE);
        tvOnline.setVisibility(View.GONE);

        _logicInshop = LogicInshopCanteen.getIns(this);
        setLogicCanteen(_logicInshop);
    }

    private void setLogicCanteen(final LogicInshopCanteen logic) {
        // The reference check makes re-selecting the current logic a no-op, so tabs that lead to
        // the same logic do not rebind the adapters or the keyboard.
        if (_logicCur != logic) {
            _logicCur = logic;
            gv.setAdapter(logic.getAdapterMain());
            lvCart.setAdapter(logic.getAdapterCart());
            lvCart.setVisibility(logic.getVisibilityCart());
            keyboardView.setKeyboard(logic.getKeyboard());
            keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
                @Override public void swipeUp() {}

                @Override public void swipeRight() {}

                @Override public void swipeLeft() {}

                @Override public void swipeDown() {}

                @Override public void onText(CharSequence text) {}

                @Override public void onRelease(int primaryCode) {}

                @Override public void onPress(int primaryCode) {}

                @Override public void onKey(int primaryCode, int[] keyCodes) {
                    delayAutoRestart();
                    // codes below 4000 are plain characters typed into the focused field
                    if (primaryCode < 4000) {
                        View view = getWindow().getCurrentFocus();
                        // Character keys take effect only when an EditText has focus; otherwise
                        // they are ignored.
                        if (view != null && view instanceof EditText) {
                            EditText mEditText = (EditText) view;
                            Editable editable = mEditText.getText();
                            int start = mEditText.getSelectionStart();
                            // Keyboard.KEYCODE_DELETE is negative, so it lands in this branch. Any
                            // other code is inserted as one char at the selection start, and a
                            // selected range is not replaced.
                            if (primaryCode != Keyboard.KEYCODE_DELETE) {
                                editable.insert(start, Character.toString((char) primaryCode));
                            } else {
                                // A delete with the cursor at position 0 does nothing.
                                if (start > 0) {
                                    editable.delete(start - 1, start);
                                    // After a delete, the cursor stays where the character was
                                    // removed.
                                    mEditText.setSelection(start - 1);
                                }
                            }
                        }
                    } else {
                        switch (primaryCode) {
                            case WdBuyKeyboard.CODE_ORDER:
                                // The order screen opens with BIT_CODE_ORDER as its request code,
                                // but onActivityResult reads only resultCode.
                                startActivityForResult(new Intent(ActCanteen.this, ActOrder.class), ActBuySetting.BIT_CODE_ORDER);
                                break;
                            default:
                                // Every other code from 4000 up goes to the logic that was bound
                                // when this listener was set.
                                logic.onKey(primaryCode, keyCodes);
                                break;
                        }
                    }
                }
            });
        }
    }

    public void onClickCallBack(View view) {
        // The desk, in-shop and online tabs all select _logicInshop.
        switch (view.getId()) {
            case R.id.ch_tv_main:
                startActivity(new Intent(ActCanteen.this, ActMain.class));
                break;
            case R.id.ch_tv_desk:
                setLogicCanteen(_logicInshop);
                break;
            case R.id.ch_tv_inshop:
                setLogicCanteen(_logicInshop);
                break;
            case R.id.ch_tv_online:
                setLogicCanteen(_logicInshop);
                break;
            case R.id.ch_tv_setting:
                clickSetting();
                break;
        }
    }

    private void clickSetting() {
        Intent intent = new Intent(ActCanteen.this, ActBuySetting.class);
        // Passes the current logic's canteen mode under INTENT_TYPE; the result comes back through
        // onActivityResult with request code 0.
        intent.putExtra(ActBuySetting.INTENT_TYPE, _logicCur.getCanteenMode());
        startActivityForResult(intent, 0);
    }

    void settle() {
        // settle, hideSecondScreen and showSecondScreen always forward to _logicInshop, not to
        // _logicCur.
        _logicInshop.settle();
    }

    void hideSecondScreen() {
        _logicInshop.hideSecondScreen();
    }

    void showSecondScreen() {
        _logicInshop.showSecondScreen();
    }

    void setCartPosition(int position) {
        lvCart.setSelection(position);
    }

    SecondScreen getSecondScreen() {
        return _secondScreen;
    }

    WdQrcodePay getWqp() {
        return wqp;
    }

    void setAdapterOrder(BaseAdapter adapterOrder) {
        // Skipped when the layout has no order list, which is exactly when isPc is false.
        if (lvOrder != null) {
            lvOrder.setAdapter(adapterOrder);
        }
    }

    void setAdapterDesk(BaseAdapter adapterDesk, AdapterView.OnItemClickListener itemClickListenerDesk) {
        // The desk grid is optional in the layout; without it, the adapter and the click listener
        // are not attached.
        if (gvDesk != null) {
            gvDesk.setAdapter(adapterDesk);
            gvDesk.setOnItemClickListener(itemClickListenerDesk);
        }
    }

    void notifyDeskChanged(BaseAdapter adapterDesk) {
        gvDesk.setAdapter(adapterDesk);
    }

    boolean isPc() {
        return _isPc;
    }

    private void log(String s) {
        Log.d("ActCanteen", s);
    }
}
