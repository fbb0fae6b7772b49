/*
 * Runs the goods grid, category bar, code entry box and pay-method spinner of a buy screen, and
 * hands every cart action to a CartBase that each subclass builds in initCart. onCreateView binds
 * the views and builds the cart, onActivityCreated creates the grid adapter before filling it and
 * then registers the goods watchers, and onDestroyView removes them. showGoods rebuilds one WdCata
 * per category and loads the checked category's goods into _listGoods, the list that backs the
 * grid adapter. Keyboard keys, taps and scanned codes end up in the cart: adding goods, settling,
 * combining, uploading.
 */
package com.seldevan.mer.buy.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.cons.PayMethod;
import com.seldevan.mer.buy.ActBuy;
import com.seldevan.mer.buy.ActOrder;
import com.seldevan.mer.buy.AdaGoodsBuy;
import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.FragmentBase;
import com.seldevan.mer.buy.IDataToKitchen;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.seldevan.mer.buy.WdCata;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.ICata;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceCtrl;
import com.vellerix.mer.device.TermDispatch;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 买家订单, 商品列表、分类管理<br>
 * 
 */
abstract class FragmentBuyBase extends FragmentBase {

    // start--- views define
    private LinearLayout llCata;
    /**
     * Code entry box: holds the typed goods code; long press or a quick double tap opens the
     * search dialog.
     */
    protected EditText _etMark;
    private TextView _tvCombine;
    protected TextView _tvTotal, _tvAmount;
    private Spinner _spPaythod;
    protected ListView _lvCart;
    protected View _vTotal;// 点击切换购物车显示
    protected GridView gv;

    private CustomProgressDialog _dialogInit;
    private TermDispatch _termDispatch;
    /**
     * Request code passed when ActTerm is opened from showDialogNoDispatch; onActivityResult
     * matches on it.
     */
    private final int REQUEST_CODE_SET_TERM = 3;

    // end--- views define

    protected CartBase _cart;

    private AdaGoodsBuy _adaGoods;
    /**
     * Backing list of the grid adapter, so a grid position indexes this list directly; it holds
     * only the checked category's goods.
     */
    private List<BeanGoods> _listGoods = new ArrayList<BeanGoods>();

    private WdCata _wdCataChecked; // 当前选中的分类
    /**
     * Only code and full-refresh changes rebuild the category bar and grid, a single goods edit
     * only redraws the grid, and the remaining callbacks do nothing.
     */
    private LogicGoods.GoodsWatcher _goodsWatcher = new LogicGoods.GoodsWatcher() {

        @Override
        public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
        }

        @Override
        public void setGoodsSn(BeanGoods goods) {
            showGoods();
        }

        @Override
        public void setGoodsCata(BeanGoods goods) {
        }

        @Override
        public void setGoods(BeanGoods goods) {
            _adaGoods.notifyDataSetChanged();
        }

        @Override
        public void refreshAllGoods() {
            // 全部重置
            showGoods();
        }

        @Override
        public void delGoods(BeanGoods goods) {
        }

        @Override
        public void addGoods(BeanGoods goods) {
        }
    };

    /**
     * Only a category code change rebuilds the bar and grid; other category events are ignored
     * here.
     */
    private LogicGoods.GoodsCataWatcher _watcherCata = new LogicGoods.GoodsCataWatcher() {

        @Override
        public void setCataStatus(BeanCata cata) {
        }

        @Override
        public void setCataSn(BeanCata cata) {
            showGoods();
        }

        @Override
        public void setCata(BeanCata cata) {
        }

        @Override
        public void delCata(BeanCata cata) {
        }

        @Override
        public void addCata(ICata father, BeanCata cata) {
        }
    };

    public FragmentBuyBase(ActBuy actBuy, List<FragmentBase> listMode) {
        super(actBuy, listMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 确保实例化
        DBBuyGoodsImpl.getInstance(getContext());

        // Views are bound before initCart runs at the end, because a subclass's cart takes
        // _lvCart, _tvAmount and _tvTotal in its constructor.
        View v = inflater.inflate(R.layout.fg_buy, container, false);
        llCata = (LinearLayout) v.findViewById(R.id.fg_ll_cata);
        _etMark = (EditText) v.findViewById(R.id.fg_et_sn);
        _tvCombine = (TextView) v.findViewById(R.id.fg_bt_combine);
        _tvTotal = (TextView) v.findViewById(R.id.fg_tv_total);
        _tvAmount = (TextView) v.findViewById(R.id.fg_tv_amount);
        _tvAmount.setVisibility(View.GONE);
        _vTotal = v.findViewById(R.id.fg_v_total);
        gv = (GridView) v.findViewById(R.id.fg_gv_goods);
        _lvCart = (ListView) v.findViewById(R.id.fg_lv_cart);
        _spPaythod = (Spinner) v.findViewById(R.id.fg_sp_pay_method);

        _tvCombine.setOnClickListener(_onClickListener);
        _vTotal.setOnClickListener(_onClickListener);

        WdBuyKeyboard boardGoodsName = (WdBuyKeyboard) v.findViewById(R.id.fg_keyboardview);
        boardGoodsName.initKeyboard(getKeyboardListener(), getKeyboardXmlResid(), _listMode);
        // Column count comes from SharedPref and needs gv bound, so it runs after the findViewById
        // calls.
        initNumColumns();

        MyUtils.unshowKeyboard(_etMark);

        NetUtilBuy.getInstance(getContext());

        initCart();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first: it creates _adaGoods, which showGoods in initData notifies.
        initView();
        initData();

        LogicGoods.getIns().addGoodsWatcher(_goodsWatcher);
        LogicGoods.getIns().addGoodsCataWatcher(_watcherCata);
    }

    @Override
    protected void initData() {
        LogicGoods logicGoods = LogicGoods.getIns();
        logicGoods.addGoodsWatcher(_goodsWatcher);

        // If goods are not loaded yet, the grid stays empty until the watcher's refreshAllGoods
        // calls showGoods.
        if (!logicGoods.unInit()) {
            showGoods();
        }
    }

    /**
     * Drops the watchers added in onActivityCreated so their callbacks stop reaching the destroyed
     * views, and empties the cart, whose marks sit on the goods that every mode shows.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _cart.reset();

        LogicGoods.getIns().removeGoodsWatcher(_goodsWatcher);
        LogicGoods.getIns().removeGoodsCataWatcher(_watcherCata);
    }

    @Override
    public void onStart() {
        super.onStart();
        initDispatch(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Entries are kept between onResume and onPause; when any exist, their count is reported
        // with the uid on leaving.
        if (orderErrorList.size() > 0) {
            MyUtils.addBugInfo(getClass(), 7, "uid = " + AppContext.uid + "-num = " + orderErrorList.size());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list on every resume, so each report counts only the entries of one visible
        // period.
        orderErrorList = new ArrayList<Long>();
    }

    // 出错的订单，离开时上报数量
    private List<Long> orderErrorList;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the terminal setup screen re-runs dispatch setup; other
        // results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_SET_TERM:
                initDispatch(false);
                break;
            }
        }
    }

    @Override
    protected void initNumColumns() {
        gv.setNumColumns(SharedPref.getIns().getColumnNumGoods());
    }

    @Override
    protected void resetFromSaveInfo(Bundle bundle) {
    }

    @SuppressLint("HandlerLeak")
    private WdBuyKeyboard.OnKeyboardListener getKeyboardListener() {
        // Key codes go through handleKeyBoard, which subclasses override to add their own keys;
        // mode changes go to setModeIndex.
        WdBuyKeyboard.OnKeyboardListener keyboardListener = new WdBuyKeyboard.OnKeyboardListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                handleKeyBoard(primaryCode);
            };

            @Override
            public void onMode(int indexMode) {
                setModeIndex(indexMode);
            }
        };
        return keyboardListener;
    }

    /**
     * Base key handling shared by every mode; a subclass calls this first and then adds its own
     * cases, and unknown codes fall through here doing nothing.
     */
    protected void handleKeyBoard(int what) {
        switch (what) {
        case WdBuyKeyboard.CODE_FINISH:// 结算
            _cart.checkAndSettle();
            break;
        case 4009:// 商品详情
            showDetailByMark();
            break;
        case WdBuyKeyboard.CODE_ORDER:// 订单列表
            getContext().startActivity(new Intent(getContext(), ActOrder.class));
            break;
        default:
            break;
        }
    }

    /**
     * One listener for both the combine button and the total bar, told apart by view id.
     */
    private View.OnClickListener _onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.fg_bt_combine:
                _cart.combine();
                break;

            case R.id.fg_v_total:
                _cart.switchCartVisible();
                break;
            }
        }

    };

    @SuppressLint("NewApi")
    protected void initView() {
        _etMark.setShowSoftInputOnFocus(false);// api>=21
        // Focus sits on the code box so typed or keyboard input lands there by default.
        _etMark.requestFocus();

        _adaGoods = new AdaGoodsBuy(getContext(), _listGoods);
        gv.setAdapter(_adaGoods);

        _etMark.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The search runs over the goods currently in the grid, not all categories.
                DialogSearch.show(FragmentBuyBase.this, _listGoods, isInshop());
                return true;
            }
        });
        // 双击打开搜索
        _etMark.setOnClickListener(new View.OnClickListener() {

            // Time of the last single tap; it is not updated when a double tap fires, so taps at
            // 1000 ms and 1200 ms open search (200 < 250), and another tap at 1240 ms opens it
            // again.
            private long clickTime = 0;

            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - clickTime < 250) {
                    DialogSearch.show(FragmentBuyBase.this, _listGoods, isInshop());
                } else {
                    clickTime = System.currentTimeMillis();
                }
            }
        });

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position and list match because _listGoods is the adapter's own list.
                addGoods(_listGoods.get(position));
            }
        });

        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogOpt(position);
                return true;
            }
        });
    }

    /**
     * Dialog offers only a modify button, which opens the goods editor for that grid position.
     */
    private void showDialogOpt(final int posi) {
        new AlertDialog.Builder(getContext()).setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setGoods(posi);
            }
        }).create().show();
    }

    private void setGoods(int posi) {
        // Editing is skipped while LogicGoods is not initialized.
        if (!LogicGoods.getIns().unInit()) {
            gotoActGoods(posi);
        }
    }

    private void gotoActGoods(int posi) {
        // The goods reach ActGoods through a static setter, which must run before the activity
        // starts.
        ActGoods.setGoodsSet(_listGoods.get(posi));
        startActivity(new Intent(getContext(), ActGoods.class));
    }

    /**
     * Adds one WdCata per category to llCata, then fills the grid with the checked category's
     * normal goods. The child at index i is taken as category i.
     */
    private void showGoods() {
        List<BeanCata> listCata = LogicGoods.getIns().getCatas();
        _listGoods.clear();
        // Clearing views and selection first lets this run again on every watcher callback without
        // duplicate entries; with no categories the bar and grid end up empty and no category is
        // checked.
        llCata.removeAllViews();
        _wdCataChecked = null;

        if (listCata.size() > 0) {
            BeanCata cata = listCata.get(0);
            for (int i = 0, size = listCata.size(); i < size; i++) {
                final WdCata wdCata = new WdCata(getContext(), listCata.get(i));
                wdCata.setOnCataClickListener(new WdCata.OnCataClickListener() {

                    @Override
                    public void onClick(BeanCata cata) {
                        // A tap on the category already checked does nothing, so the grid is not
                        // reloaded needlessly.
                        if (wdCata != _wdCataChecked) {
                            _listGoods.clear();
                            _listGoods.addAll(cata.getListNormal());
                            _adaGoods.notifyDataSetChanged();
                            _wdCataChecked.clearChecked();
                            _wdCataChecked = wdCata;
                            wdCata.setChecked();
                        }
                    }
                });
                llCata.addView(wdCata);
            }
            ((WdCata) llCata.getChildAt(listCata.size()-1)).hideLineRight();
            // 默认选中第一个有商品的分类
            for (int i = 0, size = listCata.size(); i < size; i++) {
                // Example: categories A (0 goods), B (3), C (2) check B and show its 3 goods; if
                // all are empty, the first category is checked and the grid stays empty.
                if (listCata.get(i).getListNormal().size() > 0) {
                    _wdCataChecked = (WdCata) llCata.getChildAt(i);
                    cata = listCata.get(i);
                    break;
                }
            }
            if (_wdCataChecked == null) {
                _wdCataChecked = (WdCata) llCata.getChildAt(0);
            }
            _wdCataChecked.setChecked();
            _listGoods.addAll(cata.getListNormal());
        }
        _adaGoods.notifyDataSetChanged();
    }

    private void addGoods(BeanGoods goods) {
        log("addGoods");
        // A grid tap adds with no component; the cart decides what that means.
        addGoodsToCart(goods, null);
    }

    /**
     * 加入购物车
     */
    void addGoodsToCart(BeanGoods goods, BeanCartComp comp) {
        _cart.addGoodsToCart(goods, comp);
    }

    void set(int amountChanged, int totalCHanged, BeanGoods goods) {
        _cart.set(amountChanged, totalCHanged, goods);
    }

    /**
     * 输入商品代码，直接点餐
     */
    protected void addGoodsByMark(int orderType) {
        // Lookup matches the trimmed text exactly against the goods number as decimal text, so
        // "12" finds 12 but "012" does not, and only goods of the checked category are searched.
        String mark = _etMark.getText().toString().trim();
        if (MyUtils.notEmpty(mark)) {
            BeanGoods goods = searchByMark(mark);
            if (goods != null) {
                // Goods already in the cart are not added again, but the box is still cleared
                // below.
                if (goods.getCart() == null) {
                    addGoodsToCart(goods, null);
                    // The order type is applied only when it differs from this mode's default, to
                    // the cart's current goods.
                    if (orderType != getOrderTypeDef()) {
                        setGoodsOrderType(orderType);
                    }
                }// else 已在购物车中
            } else {
                toast(R.string.abuy_t_goods_null);
            }
            _etMark.setText("");
        } else {
            // With an empty box the key changes the order type of the cart's current goods; a
            // negative position means none is selected, so only a toast is shown.
            if (_cart.getPosiGoodsCur() < 0) {
                toast(R.string.abuy_t_no_goods);
            } else {
                setGoodsOrderType(orderType);
            }
        }
    }

    private void setGoodsOrderType(int orderType) {
        // Sets the type on the selected component of the current goods' cart entry, then redraws
        // the cart list.
        _cart.getGoodsCur().getCart().getSelectedComp().setOrderType(orderType);
        _cart.notifyAdapterCart();
    }

    private BeanGoods searchByMark(String mark) {
        for (BeanGoods pi : _listGoods) {
            if (mark.equals(Integer.toString(pi.getMark()))) {
                return pi;
            }
        }
        return null;
    }

    /**
     * With text, shows that goods' detail for adding; with an empty box, shows the cart's selected
     * goods instead.
     */
    private void showDetailByMark() {
        String mark = _etMark.getText().toString().trim();
        if (MyUtils.notEmpty(mark)) {
            BeanGoods goods = searchByMark(mark);
            if (goods != null) {
                DialogGoodsDetail.showAsAdd(this, goods);
            } else {
                toast(R.string.abuy_t_goods_null);
            }
            _etMark.setText("");
        } else {
            _cart.showSelectedGoods();
        }
    }

    /**
     * Cart changes only need the grid redrawn, since grid cells reflect cart state of the same
     * goods objects.
     */
    void notifyCartChanged() {
        _adaGoods.notifyDataSetChanged();
    }

    /**
     * Base reset only redraws the grid; FragmentOnline extends it to clear its address form.
     */
    void reset() {
        _adaGoods.notifyDataSetChanged();
    }

    int getPayMethod() {
        int method;
        // Spinner position maps to a pay method, e.g. position 2 gives PAYMETHOD_SELF; any other
        // position, including -1 when nothing is selected, gives 0.
        switch (_spPaythod.getSelectedItemPosition()) {
        case 0:
            method = PayMethod.PAYMETHOD_WECHAT;
            break;
        case 1:
            method = PayMethod.PAYMETHOD_ZHIFUBAO;
            break;
        case 2:
            method = PayMethod.PAYMETHOD_SELF;
            break;
        case 3:
            method = PayMethod.PAYMETHOD_CARD;
            break;
        case 4:
            method = PayMethod.PAYMETHOD_OFFLINE;
            break;
        case 5:
            method = PayMethod.PAYMETHOD_ORG_BUY;
            break;
        case 6:
            method = PayMethod.PAYMETHOD_YINLIAN;
            break;
        default:
            method = 0;
            break;
        }
        return method;
    }

    @Override
    protected void initPrinter() {
        _cart.initPrinter();
    }

    @Override
    protected void scanSuc(CharSequence authCode) {
        // A scanned auth code is passed straight to the cart for upload.
        _cart.upload(authCode);
    }

    protected void toast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes the text to show, not a resource id.
     */
    protected void toast(String resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    private void log(String msg) {
        Log.i("FragmentBase", msg);
    }

    @Override
    protected ActPrinter.EventPrinter getEventPrinter() {
        return super.getEventPrinter();
    }

    private void initDispatch(boolean isInit) {
        log("initDispatch-548");
    }

    private void connToTerm() {
        _dialogInit = new CustomProgressDialog(getContext()).setMessage(R.string.dialog_initing);
        _dialogInit.show();
        final Handler tmpHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                _dialogInit.dismiss();
                if (msg.what == 0) {
                    showDialogNoDispatch();
                } 
            }
        };
        DeviceBase device = DeviceCtrl.getInstance().get(_termDispatch.getAddr());
        device.conn(new CallbackConn() {
            @Override
            public void suc() {
                _termDispatch.init(getContext());
                tmpHandler.sendEmptyMessage(1);
            }

            @Override
            public void fail() {
                tmpHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Keyboard layout XML for this mode, passed to WdBuyKeyboard in onCreateView.
     */
    protected abstract int getKeyboardXmlResid();

    /**
     * Order type that addGoodsByMark leaves unchanged for newly added goods.
     */
    protected abstract int getOrderTypeDef();

    /**
     * 创建购物车
     */
    protected abstract void initCart();

    protected abstract char getTermSn();

    private void showDialogNoDispatch() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
                .setMessage(R.string.abuy_d_msg_no_dispatch)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens terminal setup for a result, handled in onActivityResult under
                        // REQUEST_CODE_SET_TERM.
                        startActivityForResult(new Intent(getContext(), ActTerm.class), REQUEST_CODE_SET_TERM);
                    }
                }).create().show();
    }

    /**
     * Passed to the search dialog to tell it whether this mode is in-shop.
     */
    protected abstract boolean isInshop();

    void sendToKitchen(IDataToKitchen params) {
        // Without a connected dispatch terminal the kitchen data is not sent.
        if (_termDispatch != null && _termDispatch.isConn()) {
            _termDispatch.sendToKitchen(getContext(), params);
        }
    }

    private Handler _handlerOrder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("_handlerOrder-what = " + msg.what);
        }
    };
}
