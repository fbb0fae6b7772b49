/*
 * Store screen. It loads the stores through LogicStore, lists them in a left column through AdaC,
 * and shows the selected store's goods on two pager pages (normal and sold-out), each backed by an
 * AdapterGoods. The top bar's right button toggles stock-check mode. The first tap turns on count
 * fields in both adapters. The second tap gathers the entered counts and posts them to
 * store/addCheck; on success each goods' stock takes its counted value and the mode ends. The add
 * link creates a store through store/addStore only while no store exists. Nothing works until init
 * has run after the stores arrive.
 */
package com.seldevan.store;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 库房：盘点库存、添加库房
 */
public final class ActStore extends BaseAct {
    @InjectView(id = R.id.gm_wtb)
    private WdTopBar _wtb;
    @InjectView(id = R.id.gm_et_search, click = "onClickCallBack")
    private EditText etSearch;
    @InjectView(id = R.id.gm_v_goods)
    private View vGoods;
    @InjectView(id = R.id.gm_v_search)
    private View vSearch;
    @InjectView(id = R.id.gm_lv_cata)
    private ListView lvCata;
    @InjectView(id = R.id.gm_tv_add_cata, click = "onClickCallBack")
    private TextView tvAddCata;
    @InjectView(id = R.id.gm_tab)
    private TabLayout mTab;
    @InjectView(id = R.id.gm_vp)
    private ViewPager mViewPager;

    /**
     * Pager pages built in init rather than injected; both stay null until the store list has
     * loaded.
     */
    private ListView _lvNormal, _lvSoldout;
    /**
     * Null until init runs; showDialogAddStore uses that to ignore taps made before loading
     * finishes.
     */
    private AdaC _adapterC;
    /**
     * True while count fields are shown; clickCheck reads it to decide between entering the mode
     * and uploading.
     */
    private boolean _isCheckMode;
    private AdapterGoods _adaGoodsNormal, _adaGoodsSoldout;
    /**
     * Store whose goods are on the pages, set by checkStore; rqUpload sends its id. It stays null
     * when the store list is empty.
     */
    private BeanStore _storeCur;

    /**
     * Reuses the goods_main layout with store labels: the search area is hidden and the add link
     * reads as add store.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_main);
        _wtb.setText(R.string.gsa_title_shelve);
        _wtb.setTag(null);
        tvAddCata.setText(R.string.gsa_add_store);
        vSearch.setVisibility(View.GONE);
        _wtb.setTextRight(R.string.goods_check_stock, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCheck();
            }
        });
        // Stores arrive asynchronously. Until suc calls init, the goods adapters and _adapterC are
        // null, so clickCheck and showDialogAddStore return at once.
        LogicStore.getIns().rqGetStores(new CallbackBbg() {
            @SuppressWarnings("unchecked")
            @Override
            public void suc(Object obj) {
                init((List<BeanStore>) obj);
            }
        });
    }

    private void init(List<BeanStore> stores) {
        lvCata.setDividerHeight(0);
        _adapterC = new AdaC(this, lvCata, stores);
        lvCata.setAdapter(_adapterC);
        _lvNormal = new ListView(this);
        _lvSoldout = new ListView(this);
        _adaGoodsNormal = new AdapterGoods(this);
        _adaGoodsSoldout = new AdapterGoods(this);
        _lvNormal.setAdapter(_adaGoodsNormal);
        _lvSoldout.setAdapter(_adaGoodsSoldout);
        // Two pages in the order normal, sold-out; the tab titles come from R.array.tab_goods in
        // that same order.
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(new View[]{_lvNormal, _lvSoldout},
                getResources().getStringArray(R.array.tab_goods)
        );
        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        mTab.setupWithViewPager(mViewPager);
        // The first store is shown by default, which matches AdaC's initial selected index of 0.
        // An empty list leaves both pages empty.
        if (stores.size() > 0) checkStore(stores.get(0));
    }

    /**
     * A null adapter means init has not run yet, so the tap is ignored. Otherwise it is the first
     * tap (enter check mode, label becomes finish) or the second (upload).
     */
    private void clickCheck() {
        if (_adaGoodsNormal == null) return;
        if (_isCheckMode) rqUpload();
        else setCheckMode(true, R.string.finish);
    }

    private void rqUpload() {
        // Dismissed on every path below, including a failed request.
        final DialogProgressBbg dg = new DialogProgressBbg(this, com.seldevan.common.R.string.uploading);
        // Capacity is the total row count, an upper bound, since only goods with a count are
        // packed.
        List<Map<String, Object>> rsList = new ArrayList<>(_lvNormal.getCount() + _lvSoldout.getCount());
        // packOg clears focus on the field being edited first, which stores its count once more;
        // every count was stored as it was typed.
        packOg(rsList, _adaGoodsNormal);
        packOg(rsList, _adaGoodsSoldout);
        // Nothing was counted, so check mode ends without a request.
        if (rsList.isEmpty()) {
            setCheckMode(false, R.string.goods_check_stock);
            dg.dismiss();
            return;
        }
        // Body: ogs holds the {id, num} entries, st the shop type, fk the shop id, store the
        // current store's id and uid the shop's uid.
        Map<String, Object> rqMap = new HashMap<>();
        rqMap.put("ogs", rsList);
        ShopBean shop = ShopBean.getIns();
        rqMap.put("st", shop.getType());
        rqMap.put("fk", shop.getId());
        rqMap.put("store", _storeCur.getId());
        rqMap.put("uid", shop.getUid());
        // On success, both lists copy their counts into the stock and check mode ends. On failure
        // the mode stays on with the counts kept, so a second tap on finish sends them again.
        NetBbg.postBbgUi("store/addCheck", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    JSONObject obj = (JSONObject) msg.obj;
                    checkFinish(_adaGoodsNormal);
                    checkFinish(_adaGoodsSoldout);
                    setCheckMode(false, R.string.goods_check_stock);
                }
                dg.dismiss();
            }
        });
    }

    /**
     * Re-registers the right text with the new label and the same click handler. Both adapters
     * then redraw to show or hide their count fields. For example, true with finish enters the
     * mode and false with goods_check_stock leaves it.
     */
    private void setCheckMode(boolean checkMode, int optResid) {
        _isCheckMode = checkMode;
        _wtb.setTextRight(optResid, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCheck();
            }
        });
        _adaGoodsNormal.setCheckMode(checkMode);
        _adaGoodsSoldout.setCheckMode(checkMode);
    }

    /**
     * uploadCheck runs first, so the field being edited commits its text before the rows are read.
     * Only goods with a non-null count are added. For example, counts 5, null and 0 give two
     * entries; 0 is kept, since only null is skipped.
     */
    private void packOg(List<Map<String, Object>> rsList, AdapterGoods adaGoods) {
        adaGoods.uploadCheck();
        int len = adaGoods.getCount();
        for (int i = 0; i < len; i++) {
            BeanGoods goods = adaGoods.getItem(i);
            if (goods.getNumCheck() != null) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("id", goods.getId());
                map.put("num", goods.getNumCheck());
                rsList.add(map);
            }
        }
    }

    /**
     * Each goods with a count takes it as its stock. numCheck is not cleared, so the next check
     * mode shows the last counts in the fields.
     */
    private void checkFinish(AdapterGoods adaGoods) {
        int len = adaGoods.getCount();
        for (int i = 0; i < len; i++) adaGoods.getItem(i).checkFinish();
    }

    /**
     * Named in the InjectView click attributes. The search field also routes here but has no case,
     * so its clicks do nothing.
     */
    public void onClickCallBack(View view) {
        switch (view.getId()) {
            case R.id.gm_tv_add_cata:
                showDialogAddStore();
                break;
        }
    }

    /**
     * Called by init for the first store and by AdaC when a row is tapped. Both lists are replaced
     * before _storeCur changes.
     */
    void checkStore(BeanStore store) {
        _adaGoodsNormal.setGoodses(store.getListNormal());
        _adaGoodsSoldout.setGoodses(store.getListSoldout());
        _storeCur = store;
    }

    @SuppressLint("InflateParams")
    void showDialogAddStore() {
        // Null before the stores have loaded.
        if (_adapterC == null) return;
        // Only one store is supported: with any store present, a message saying so is shown and no
        // dialog opens.
        if (_adapterC.getCount() > 0) {
            MyUtils.showDialogRsNoCodeBbg(this, "当前支持一个库房，如果您需要添加多个库房，或有库房管理的其他需求，请随时联系示例商店，我们将最大努力满足您的需求");
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);
        final AlertDialog dialog;
        // The name is trimmed before the check. An empty name only shows a toast; the standard
        // AlertDialog button closes the dialog either way.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.mt2_add_cata)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = etName.getText().toString().trim();
                        if (MyUtils.isEmpty(name)) toast(R.string.main_tab02_t_classify_null);
                        else rqAddCata(name);
                    }
                }).create();
        // Raises the keyboard once the dialog is on screen, so typing can start at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //弹出键盘
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    /**
     * Sends the shop id and the name. On success the new store's id is read from the response's
     * data field, 0 if absent, and the store is appended through AdaC.
     */
    private void rqAddCata(final String name) {
        Map<String, Object> map = new HashMap<>();
        map.put("fk", ShopBean.getIns().getId());
        map.put("name", name);
        NetBbg.postBbgUi("store/addStore", map, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    _adapterC.addStore(new BeanStore(BbgJSONUtil.getLong(jo, "data", 0L), name));
                    // Runs only when the new store is the first in the list; it adds tag 268435456
                    // to the shop.
                    if (_adapterC.getCount() == 1)
                        ShopBean.getIns().addTag(268435456);
                }
            }
        });
    }
}
