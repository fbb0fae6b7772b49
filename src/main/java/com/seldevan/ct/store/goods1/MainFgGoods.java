/*
 * Shows the shop's goods screen: a category list beside a two-page pager of goods lists, with
 * actions to search, add goods or categories, take stock and reset stock. The shared LogicGoods
 * singleton holds the category tree and the checked category. This fragment registers a
 * GoodsWatcher with it when the activity is created and removes it when the view is destroyed. The
 * watcher turns each goods change into a reselected category or a redrawn list. The category
 * adapter is built only when the tree arrives, so views are injected and the pager is built before
 * initData is called.
 */
package com.seldevan.ct.store.goods1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopTag2;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.ActGoodsSearch;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class MainFgGoods extends Fragment {
    /**
     * Intent extra key that carries whether the new goods belongs to the normal list; it is true
     * when the first tab is selected.
     */
    public static final String INTENT_EXTRA_IS_NORMAL_LIST = "A";

    private Context mContext;
    @InjectView(id = R.id.gm_wtb)
    private WdTopBar _wtb;

    @InjectView(id = R.id.gm_tab)
    private TabLayout mTab;
    @InjectView(id = R.id.gm_vp)
    private ViewPager mViewPager;
    @InjectView(click = "onClickCallBack", id = R.id.gm_et_search)
    private EditText etSearch;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_take_stock)
    private TextView tvTakeStock;

    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_goods)
    private TextView tvAddGoods;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_put_in)
    private TextView tvPutIn;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_cata)
    private TextView tvAddCata;
    @InjectView(id = R.id.gm_sp_level)
    private Spinner spLevel;
    @InjectView(id = R.id.gm_lv_cata)
    private ListView lvCata;
    @InjectView(id = R.id.gm_v_goods)
    private View vGoods;

    /**
     * Top-level category adapter; showCataList makes a new one on every tree load, and the watcher
     * selects through it.
     */
    private AdaC _adapterC;
    private ListViewGoods _lvGoodsNormal;
    private ListViewGoods _lvGoodsOffline;
    //0普通商品  1线下商品列表
    private ListViewGoods[] viewList;
    /**
     * Read in initView from the shop's goods permission; initView runs before initTabLayout, so
     * both list views get the final value.
     */
    private boolean _hasPermGoods;
    /**
     * Set when the fragment stops or is hidden; while it is true, handleReback scrolls back to the
     * checked category.
     */
    private boolean isChanged;

    /**
     * Request type values; RQ_T_IMM is sent with the add-category request.
     */
    private final byte RQ_T_IMM = 0, RQ_T_STORE = 1;

    private ShopBean mShop = ShopBean.getIns();
    private LogicGoods _logic = LogicGoods.getIns();
    /**
     * Receives goods changes from LogicGoods. While this fragment is resumed it updates its lists
     * in place. Otherwise the change came from another screen, so the goods' category path and its
     * tab are selected, ready for when the user comes back.
     */
    private LogicGoods.GoodsWatcher _watcher = new LogicGoods.GoodsWatcher() {
        @Override
        public void refreshAllGoods() {
            initCataList();
        }

        @Override
        public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
            // With needChangeList, both lists of the goods' category are replaced; otherwise only
            // the list that holds the goods is redrawn.
            if (needChangeList) {
                if (isResumed()) {
                    setSelectedCata(goods.getCata());
                } else {
                    notifyFromAnotherAct(goods);
                }
            } else {
                (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
            }
        }

        @Override
        public void setGoodsSn(BeanGoods goods) {
            if (!isResumed()) {
                notifyFromAnotherAct(goods);
            }
        }

        @Override
        public void setGoodsCata(BeanGoods goods) {
            setCataForNotify(goods);
        }

        @Override
        public void setGoods(BeanGoods goods) {
            (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
        }

        @Override
        public void delGoods(BeanGoods goods) {
            if (isResumed()) {
                BeanCata cata = goods.getCata();
                // Reselects the deleted goods' category within its parent, using the last index of
                // its position path; for example, posi {2, 1} selects item 1 in category 2's
                // adapter.
                cata.getFather().getAdapter().setItemSelected(cata.getPosi()[cata.getPosi().length - 1]);
            } else {
                notifyFromAnotherAct(goods);
            }
        }

        @Override
        public void addGoods(BeanGoods goods) {
            // Goods added to the checked category go straight to index 0 of the matching list;
            // otherwise its category is selected instead.
            if (goods.getCata() == _logic.getCataChecked()) {
                (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).addGoods(goods, 0);
            } else {
                setCataForNotify(goods);
            }
        }

        private void notifyFromAnotherAct(BeanGoods goods) {
            setCataForNotify(goods);
            mTab.getTabAt((goods.isInNormalList() ? 0 : 1)).select();
        }

        // A position path has one entry for a top-level category and two for a child. posi[0]
        // selects in the top-level adapter, and for {3, 1} child 1 is also selected in category
        // 3's adapter. Only the first two entries are used.
        private void setCataForNotify(BeanGoods goods) {
            int[] posi = goods.getCata().getPosi();
            _adapterC.setItemSelected(posi[0]);
            if (posi.length > 1) {
                _logic.getCatas().get(posi[0]).getAdapter().setItemSelected(posi[1]);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        return inflater.inflate(R.layout.goods_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds the @InjectView fields and their onClickCallBack clicks; every later step uses
        // those views, so this comes first.
        InjectUtil.inject(this);
        // Redraws both goods lists once storage-read permission is granted; on refusal the
        // returned string resource is the one used.
        PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionsBbg.WatcherPermission() {
            @Override
            public int refused() {
                return R.string.t_perm_storage_goods;
            }

            @Override
            public void granted() {
                _lvGoodsNormal.notifyDataSetChanged();
                _lvGoodsOffline.notifyDataSetChanged();
            }
        });
        // The watcher is registered before this check, so a grant that follows it reaches the
        // watcher.
        PermissionsBbg.hasPerm(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // initView sets _hasPermGoods, which initTabLayout passes to both list views, so this
        // order matters.
        initView();
        initTabLayout();
        _logic.addGoodsWatcher(_watcher);
        // Loads the category tree; the category adapter is created only when the tree arrives.
        _logic.initData(getContext(), new LogicGoods.CallbackGetAll() {
            @Override
            public void suc(List<BeanCata> catas) {
                initCataList();
            }
        });
        _wtb.setTextRight(R.string.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches all of the shop's goods again; no callback is passed here.
                _logic.rqGetAllGoodsShop(mContext, null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        handleReback();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again restores the checked category; hiding it marks the state as
        // changed.
        if (!hidden) handleReback();
        else isChanged = true;
    }

    private void handleReback() {
        // Skips when nothing changed or when no categories are loaded, because the checked
        // position would point at nothing.
        if (isChanged && _logic.getCatas() != null && _logic.getCatas().size() > 0) {
            lvCata.setSelection(_logic.getCataCheckedPosi());
            _adapterC.setItemSelected(_logic.getCataCheckedPosi());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isChanged = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the LogicGoods singleton, which outlives this view and would otherwise
        // keep calling into views that are gone.
        _logic.removeGoodsWatcher(_watcher);
        mShop.getMode();
    }

    private void initTabLayout() {
        _lvGoodsNormal = new ListViewGoods(this, _hasPermGoods);
        _lvGoodsOffline = new ListViewGoods(this, _hasPermGoods);
        viewList = new ListViewGoods[]{_lvGoodsNormal, _lvGoodsOffline};
        // Tab titles come from R.array.tab_goods, in the same order as viewList.
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList, getResources().getStringArray(R.array.tab_goods));
        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);

        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links tab selection with page swipes, so getSelectedTabPosition also tells which page is
        // shown.
        mTab.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a swipe settles, the main activity's auto-restart is put off; the same call
                // is made before dialogs open.
                if (state == ViewPager.SCROLL_STATE_IDLE) ((ActMain) getActivity()).delayAutoRestart();
            }
        });
    }

    private void initView() {
        _wtb.setGoneBack();
        // Wholesalers get the put-in and take-stock buttons; other shop types get the add-goods
        // button.
        switch (mShop.getType()) {
            case ShopType.TYPE_WHOLESALER:
                tvPutIn.setVisibility(View.VISIBLE);
                tvTakeStock.setVisibility(View.VISIBLE);
                break;
            default:
                tvAddGoods.setVisibility(View.VISIBLE);
                break;
        }

        _hasPermGoods = mShop.hasPerm(ShopPerm.PERM_GOODS);
        if (_hasPermGoods) {
            // The reset-stock action is offered only when the shop has both the goods permission
            // and the stock tag.
            if (mShop.hasTag2(ShopTag2.TAG_STOCK)) {
                _wtb.setTextLeft(R.string.mt2_tv_stock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ActMain) getActivity()).delayAutoRestart();
                        showDialogResetStock();
                    }
                });
            }
        }
    }

    /**
     * Walks the tree depth-first. Only leaf categories, where getCatas() is null, hold goods, and
     * both their lists get prices for the level index.
     */
    private void updatePriceOfLevelCatas(final List<BeanCata> catas, int posiLevel) {
        for (int i = 0, len = catas.size(); i < len; i++) {
            BeanCata cata = catas.get(i);
            List<BeanCata> catasChild = cata.getCatas();
            if (catasChild == null) {
                updatePriceOfLevel(cata.getListNormal(), posiLevel);
                updatePriceOfLevel(cata.getListOffline(), posiLevel);
            } else {
                updatePriceOfLevelCatas(catasChild, posiLevel);
            }
        }
    }

    private void updatePriceOfLevel(final List<BeanGoods> goodses, int posiLevel) {
        for (int i = 0, len = goodses.size(); i < len; i++) {
            log("updatePriceOfLevel-i=" + i + "-posiLevel = " + posiLevel);
            goodses.get(i).updatePriceTextOfLevel(posiLevel);
        }
    }

    private void showDialogResetStock() {
        long timeResetStock = SharedPref.getIns().getTimeResetStock();
        // A stored time of 0 means no earlier reset, so the request is sent without asking.
        // Otherwise a dialog shows the last reset's formatted date between two strings and asks
        // first.
        if (timeResetStock == 0) rqResetStock();
        else {
            Resources resources = mContext.getResources();
            new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
                    .setMessage(new StringBuilder(resources.getString(R.string.mt2_dm_reset_stock_1))
                            .append(MyUtils.getFormatDate(timeResetStock)).append(resources.getString(R.string.mt2_dm_reset_stock_2)))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rqResetStock();
                        }
                    }).create().show();
        }
    }

    private void initCataList() {
        showCataList();
    }

    private void showCataList() {
        lvCata.setDividerHeight(0);
        // A new adapter is built on each call, so the list reflects the current tree in
        // LogicGoods.
        _adapterC = new AdaC(this, _logic, lvCata, _hasPermGoods);
        lvCata.setAdapter(_adapterC);
    }

    public void onClickCallBack(View view) {
        // Without the goods permission, every injected button only shows a toast.
        if (!_hasPermGoods) {
            toast(R.string.t_no_perm);
            return;
        }
        switch (view.getId()) {
            case R.id.gm_et_search:
                startActivity(new Intent(getActivity(), ActGoodsSearch.class));
                break;
            // Put-in and add-goods share one path; addGoods chooses the screen by shop type.
            case R.id.gm_tv_put_in:
                clickAddGoods();
                break;
            case R.id.gm_tv_add_cata:
                showDialogAddClassify(_logic);
                break;
            case R.id.gm_tv_add_goods:
                clickAddGoods();
                break;
            case R.id.gm_tv_take_stock:
                startActivity(new Intent(getActivity(), ActShelves.class));
                break;
        }
    }

    private void clickAddGoods() {
        List<BeanCata> catas = _logic.getCatas();
        // Goods need a category, so when there is none the user is offered the add-category dialog
        // instead.
        if (catas == null || catas.size() <= 0) {
            ((ActMain) getActivity()).delayAutoRestart();
            new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
                    .setMessage(R.string.dm_no_goods_cata)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialogAddClassify(_logic);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        } else addGoods();
    }

    private void addGoods() {
        // The new goods belongs to the normal list when the first tab is selected, and it takes
        // the currently checked category.
        BeanGoods goods = new BeanGoods(mTab.getSelectedTabPosition() == 0);
        goods.setCata(_logic.getCataChecked());
        // The goods is handed over through a static setter, not through the intent.
        ActGoods1.setGoodsSet(goods);
        Intent intent;
        // Wholesalers and TYPE_BGYPSL shops each use their own put-in screen; all other types use
        // ActGoods1.
        switch (mShop.getType()) {
            case ShopType.TYPE_WHOLESALER:
                intent = new Intent(mContext, ActGoodsPutIn.class);
                break;
            case ShopType.TYPE_BGYPSL:
                intent = new Intent(mContext, com.seldevan.mer.bgypsl.ActGoodsPutIn.class);
                break;
            default:
                intent = new Intent(mContext, ActGoods1.class);
                break;
        }
        intent.putExtra(INTENT_EXTRA_IS_NORMAL_LIST, mTab.getSelectedTabPosition() == 0);
        startActivityForResult(intent, 0);
    }

    /**
     * Shows a category by swapping its normal and offline goods lists into the two pages.
     */
    void setSelectedCata(BeanCata itemSelected) {
        _lvGoodsNormal.replaceGoods(itemSelected.getListNormal());
        _lvGoodsOffline.replaceGoods(itemSelected.getListOffline());
    }

    @SuppressLint("InflateParams")
    void showDialogAddClassify(final ICata father) {
        // Categories can be added here only under LogicGoods, the top level; for a BeanCata a
        // fixed message is shown and nothing is added.
        if (father instanceof BeanCata) {
            Toast.makeText(getActivity(), "暂不支持子分类，如有需要请在技术支持中反馈", Toast.LENGTH_SHORT).show();
            return;
        }
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);
        AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.mt2_add_cata)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = etName.getText().toString().trim();
                        // A name that is empty after trimming is refused with a toast; the dialog
                        // closes either way.
                        if (MyUtils.isEmpty(name)) {
                            Toast.makeText(mContext, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
                        } else {
                            rqAddCata(name, father);
                        }
                    }
                }).create();
        // Toggles the soft keyboard when the dialog appears, so the name can be typed at once.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    private void rqAddCata(final String name, final ICata father) {
        // On success, the id the server returns in data builds the new category, which gets a
        // one-entry position path.
        NetBbg.postBbgUi(new NetBbg.PostBbg() {
            @Override
            public void response(JSONObject jo) {
                if (NetBbg.isSuc(jo)) {
                    BeanCata cataNew = new BeanCata(BbgJSONUtil.getLong(jo, "data"), name, father, 0, new int[1]);
                    List<BeanCata> catas = father.getCatas();
                    // A parent with children just appends the new category. The top level has no
                    // list until the shop's goods have loaded, so the tree is fetched again, new
                    // category included, and the offer follows once it is shown. A parent without
                    // children moves its goods to the new child in the local database and makes
                    // that child the first and checked one. That branch casts father to BeanCata.
                    if (catas != null) {
                        cataNew.initGoodsList();
                        father.addCataNew(cataNew);
                    } else if (father instanceof LogicGoods) {
                        _logic.rqGetAllGoodsShop(mContext, new LogicGoods.CallbackGetAll() {
                            @Override
                            public void suc(List<BeanCata> cataList) {
                                showDialogAddCataSuc();
                            }
                        });
                        return;
                    } else {
                        DBGoodsService.getIns(mContext).setGoodsCid(father.getIdloc(), cataNew.getIdloc());
                        father.setCataCheckedPosi(0);
                        ((BeanCata) father).addFirstChildCata(cataNew);
                        _adapterC.notifyDataSetChanged();
                    }
                    showDialogAddCataSuc();
                }
            }

            @Override
            public String urlPath() {
                return "store/addCata";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<>();
                // Sends RQ_T_IMM with the name and the shop's id; the parent is used only when the
                // reply is handled.
                map.put("rqT", RQ_T_IMM);
                map.put("name", name);
                map.put("sid", ShopBean.getIns().getId());
                return map;
            }
        });
    }

    /**
     * Offers to go straight to adding goods, which places them in the checked category.
     */
    private void showDialogAddCataSuc() {
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
                .setMessage(R.string.cata_t_add_suc)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.title_goods_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addGoods();
                    }
                }).create().show();
    }

    private void rqResetStock() {
    }

    /**
     * Walks the tree depth-first; in leaf categories, each goods in the normal list gets its
     * default stock back. Goods with no default are skipped when their stock is null or -2. For
     * example, no default with stock 5 still becomes null. Offline lists are not touched.
     */
    private void resetStockCata(List<BeanCata> cataList) {
        for (BeanCata cata : cataList) {
            if (cata.isLast()) {
                for (BeanGoods goods : cata.getListNormal()) {
                    if (goods.getStockDef() == null && (goods.getStock() == null || goods.getStock() == -2))
                        continue;
                    goods.setStock(goods.getStockDef());
                }
            } else resetStockCata(cata.getCatas());
        }
    }

    private void toast(int resid) {
        Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
    }

    private void log(String msg) {
        Log.d("MainFgGoods", msg);
    }
}
