/*
 * Drives the supermarket-type goods management screen: a category list beside a two-page pager of
 * goods lists, normal goods first and offline goods second. Category data comes from the shared
 * LogicWaterGoods singleton. Choosing a category copies its normal and offline lists into the two
 * ListViewGoods pages. Two watchers are registered in onActivityCreated and removed in
 * onDestroyView; they keep the pages in step with single-goods changes and full reloads. The goods
 * permission is read once at startup and gates the action buttons. Adding a category posts to the
 * server, selects the new entry and then offers to open the put-in screen.
 */
package com.seldevan.water.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 商品管理-超市类型首页
 */
public final class FgGoodsShop extends Fragment {
    /**
     * Fragments that the framework recreates need this public no-argument constructor.
     */
    public FgGoodsShop() {
    }

    /*源*/
    private boolean _hasPermGoods;  // 操作商品权限

    /*显*/
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_stock_order)
    private TextView tvStockOrder;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_put_in)
    private TextView tvPutIn;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_take_stock)
    private TextView tvTakeStock;
    @InjectView(click = "onClickCallBack", id = R.id.gm_et_search)
    private EditText etSearch;
    /*筛选*/
    @InjectView(id = R.id.gm_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.gm_sp_level)
    private Spinner spLevel;

    /*分类*/
    @InjectView(id = R.id.gm_lv_cata)
    private ListView lvCata;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_cata)
    private TextView tvAddCata;
    /**
     * Rebuilt by bindCataList each time the list is bound. Its checked category is the one that
     * new goods are filed under in addGoods.
     */
    private AdapterCata _adapterC;
    /**
     * Holds whatever list getCatas returned, without copying it. rqAddCata inserts into this same
     * list, and creates a fresh one when it is still null.
     */
    private List<WaterShopCataDO<WaterShopGoodsDO>> _catas;

    /*商品*/
    @InjectView(id = R.id.gm_v_goods)
    private View vGoods;
    @InjectView(id = R.id.gm_tab)
    private TabLayout mTab;
    @InjectView(id = R.id.gm_vp)
    private ViewPager mViewPager;
    /*  Array    普通商品，下架商品 */
    private ListViewGoods[] viewList;
    /**
     * Page order in viewList fixes tab order: index 0 is the normal page and index 1 the offline
     * page. addGoods relies on this through the selected tab position.
     */
    private ListViewGoods _lvGoodsNormal, _lvGoodsOffline;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.goods_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every @InjectView field is null until this runs. The click attributes also route taps to
        // onClickCallBack, so this must come before any view is touched.
        InjectUtil.inject(this);

        /*************************
         /                  初始化
         *************************/
        // 查看照片权限
        PermissionsBbg.addWatcherPermission("android.permission.READ_EXTERNAL_STORAGE",
                new PermissionsBbg.WatcherPermission() {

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
        PermissionsBbg.hasPerm(getActivity(), "android.permission.READ_EXTERNAL_STORAGE");

        // Read before initTabLayout because both ListViewGoods constructors take this flag.
        _hasPermGoods = ShopBean.getIns().hasPerm(ShopPerm.PERM_GOODS);
        initView();
        initTabLayout();

        // Both watchers are removed again in onDestroyView, so they never touch views of a
        // destroyed layout.
        _logic.addGoodsWatcher(_watcher);
        _logic.addGoodsWatcher(_watcherGetAll);

        // If categories are already loaded they are shown now. Otherwise the list stays empty
        // until refreshAllGoods fires.
        if (_logic.getCatas() != null) {
            showCataList();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        _logic.removeGoodsWatcher(_watcher);
        _logic.removeGoodsWatcher(_watcherGetAll);
    }

    // 商品观察者，关于商品的修改通知
    private LogicWaterGoods.ShopGoodsWatcher _watcher = new LogicWaterGoods.ShopGoodsWatcher() {
        @Override
        public void setGoodsStatus(WaterShopGoodsDO goods) {
            // A status change can move goods between the normal and offline pages, so both pages
            // are refreshed.
            _lvGoodsNormal.notifyDataSetChanged();

            _lvGoodsOffline.notifyDataSetChanged();
        }

        @Override
        public void setGoodsSn(WaterShopGoodsDO goods) {
            (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
        }

        @Override
        public void setGoodsCata(WaterShopGoodsDO goods) {
            setCataChecked(goods.getCata());
        }

        @Override
        public void setGoods(WaterShopGoodsDO goods) {
            // Compares category objects by reference. When the goods belong to the checked
            // category, only its page is redrawn. Otherwise checking that category reloads both
            // pages from its lists.
            if (goods.getCata() == _adapterC.getCataChecked()) {
                (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
            } else {
                setCataChecked(goods.getCata());
            }
        }

        @Override
        public void delGoods(WaterShopGoodsDO goods) {
            (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).notifyDataSetChanged();
        }

        @Override
        public void addGoods(WaterShopGoodsDO goods) {
            // Inserts at the top of the displayed copy only. The source list held by the page is
            // not changed here.
            if (goods.getCata() == _adapterC.getCataChecked()) {
                (goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline).addGoods(goods, 0);
            } else {
                setCataChecked(goods.getCata());
            }
        }
    };
    //  获取所有分类商品监视器
    private LogicWaterGoods.GoodsWatcherGetAll _watcherGetAll = new LogicWaterGoods.GoodsWatcherGetAll() {
        @Override
        public void refreshAllGoods() {
            showCataList();
        }
    };

    // 初始化Tab
    private void initTabLayout() {
        // Both pages get the same permission flag, which decides whether their long-press menus
        // exist.
        _lvGoodsNormal = new ListViewGoods(getContext(), _hasPermGoods);
        _lvGoodsOffline = new ListViewGoods(getContext(), _hasPermGoods);

        viewList = new ListViewGoods[]{_lvGoodsNormal, _lvGoodsOffline};

        // Titles from R.array.tab_goods are paired with viewList by index, so the array order must
        // match normal then offline.
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList, getResources().getStringArray(R.array.tab_goods));

        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);


        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links tab selection and paging both ways, so getSelectedTabPosition in addGoods always
        // matches the visible page.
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
                // delayAutoRestart is called only when a swipe settles. The cast requires the host
                // activity to be ActMain.
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    ((ActMain) getActivity()).delayAutoRestart();
            }
        });
    }

    // 初始化视图界面
    private void initView() {
        // Supermarket mode hides the stock-order button and the filter bar, and shows put-in and
        // take-stock.
        tvStockOrder.setVisibility(View.GONE);
        wtb.setVisibility(View.GONE);
        tvPutIn.setVisibility(View.VISIBLE);
        tvTakeStock.setVisibility(View.VISIBLE);
    }

    // 显示商品目录
    private void showCataList() {
        // Called at start and on every full reload. When at least one category exists, the first
        // one is checked. With none, the pages keep whatever they showed before.
        lvCata.setDividerHeight(0);
        _catas = _logic.getCatas();

        bindCataList();
        if (_catas.size() > 0)
            checkCata(0);
    }

    private void bindCataList() {
        // A new adapter is built on each call, so it wraps the current _catas object. The old
        // checked position is lost until checkCata sets it again.
        _adapterC = new AdapterCata(getContext(), _catas);
        lvCata.setAdapter(_adapterC);
        lvCata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                checkCata(position);
            }
        });
    }

    // 选中某个分类
    private void checkCata(int posiCata) {
        // posiCata must be a valid index into _catas. Example: with [Drinks, Snacks], checkCata(1)
        // marks Snacks, loads its normal list into page one and loads its offline list into page
        // two.
        _adapterC.setPosiChecked(posiCata);
        WaterShopCataDO<WaterShopGoodsDO> cata = _catas.get(posiCata);
        _lvGoodsNormal.replaceGoods(cata.getListNormal());
        _lvGoodsOffline.replaceGoods(cata.getListOffline());
    }

    /**
     * 当请求回来商品，需要选中其分类
     */
    private void setCataChecked(WaterShopCataDO cataDO) {
        // Matches by id rather than by reference, so a different object with the same id still
        // finds the local entry. The first match wins, and no match leaves the selection
        // unchanged.
        final long cid = cataDO.getId();
        List<WaterShopCataDO<WaterShopGoodsDO>> catas = _catas;
        int len = catas.size();

        for (int i = 0; i < len; i++) {
            if (catas.get(i).getId() == cid) {
                checkCata(i);
                break;
            }
        }
    }

    /**
     * etSearch is wired here too. It matches no inner case, so with permission a tap does nothing,
     * and without permission it shows the no-permission toast. The stock-order id is handled
     * before the permission check and does nothing.
     */
    public void onClickCallBack(View view) {
        switch (view.getId()) {
            case R.id.gm_tv_stock_order:
                break;
            default:
                if (_hasPermGoods) {
                    switch (view.getId()) {
                        case R.id.gm_tv_put_in:
                            clickAddGoods();
                            break;
                        case R.id.gm_tv_add_cata:
                            ((ActMain) getActivity()).delayAutoRestart();
                            showDialogAddClassify();
                            break;
                        case R.id.gm_tv_take_stock:
                            startActivity(new Intent(getActivity(), ActShelves.class));
                            break;
                    }
                } else {
                    toast(R.string.t_no_perm);
                }
                break;
        }
    }

    private void clickAddGoods() {
        // Put-in needs at least one category, because new goods are filed under the checked one.
        // With none, a dialog offers to create a category first.
        if (_logic.getCatas() != null && _logic.getCatas().size() > 0) {
            addGoods();
        } else {
            ((ActMain) getActivity()).delayAutoRestart();
            new android.app.AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_alert)
                    .setMessage(R.string.dm_no_goods_cata)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialogAddClassify();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    }

    private void addGoods() {
        Intent intent = new Intent(getContext(), ActGoodsPutIn.class);
        intent.putExtra(ActGoodsPutIn.INTENT_NAME_TARGET, ActGoodsPutIn.TARGET_WATER_SHOP);  // 超市
        // Passes true only when tab 0, the normal page, is selected.
        WaterShopGoodsDO goods = new WaterShopGoodsDO(mTab.getSelectedTabPosition() == 0);
        goods.setCata(_adapterC.getCataChecked());
        // The draft goods is handed over through the static setter before the put-in screen starts
        // with TARGET_WATER_SHOP.
        ActShopGoodsWater.setGoods(goods);
        startActivity(intent);
    }

    /***********************
     /               添加目录
     ***********************/
    @SuppressLint("InflateParams")
    private void showDialogAddClassify() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);

        AlertDialog dialog = new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.mt2_add_cata)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is trimmed, so input made only of spaces counts as empty. The
                        // dialog closes in either case, because this is a plain builder listener.
                        String name = etName.getText().toString().trim();
                        if (MyUtils.isEmpty(name)) {
                            toast(R.string.main_tab02_t_classify_null);
                        } else {
                            rqAddCata(name);
                        }
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Toggles the soft keyboard when the dialog appears, so the name field can be
                // typed into at once.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    private void rqAddCata(final String name) {
        NetBbg.postBbgUi(new NetBbg.PostBbg() {

            @Override
            public String urlPath() {
                return "water/addGoodsCata";
            }

            @Override
            public Map<String, Object> request() {
                Map<String, Object> map = new HashMap<>();
                // "fk" carries the current shop id, and "name" carries the trimmed text from the
                // dialog.
                map.put("fk", ShopBean.getIns().getId());
                map.put("name", name);

                return map;
            }

            @Override
            public void response(final JSONObject jo) {
                // A non-success response leaves the list unchanged and shows nothing.
                if (NetBbg.isSuc(jo)) {
                    final long cid = BbgJSONUtil.getLong(jo, "data");
                    // When no categories were loaded yet, this creates the list and binds an
                    // adapter, so checkCata below has both.
                    if (_catas == null) {
                        _catas = new ArrayList<>();
                        bindCataList();
                    }
                    // The new category goes to the top. Example: [A, B] becomes [New, A, B], and
                    // checkCata(0) then selects New.
                    _catas.add(0, new WaterShopCataDO(cid, name));

                    checkCata(0);
                    // The success dialog's positive button calls addGoods, which files the new
                    // goods under the category just checked.
                    showDialogAddCataSuc();
                }
            }
        });
    }

    private void showDialogAddCataSuc() {
        new android.app.AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.cata_t_add_suc)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.title_goods_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addGoods();
                    }
                })
                .create().show();
    }

    private void toast(int resid) {
        Toast.makeText(getContext(), resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Field initializers run at construction, so this is set before onActivityCreated uses it.
     */
    private LogicWaterGoods _logic = LogicWaterGoods.getIns();

    private void log(String msg) {
        Log.d("MainFgGoods", msg);
    }
}
