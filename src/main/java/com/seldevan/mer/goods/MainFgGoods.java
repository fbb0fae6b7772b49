/*
 * Shows the goods catalogue as a category list beside a two-page pager of goods lists, with tab 0
 * for the normal list and tab 1 for the offline list, all fed from the shared LogicGoods
 * singleton. onActivityCreated injects views and runs initView, which reads the goods permission,
 * before initTabLayout, which passes that flag into both ListViewGoods. It then registers a
 * GoodsWatcher so goods changes re-select the matching category, tab and row, loads data and
 * builds the category adapter. Clicks go through onClickCallBack and need the goods permission.
 * Adding a category or resetting stock goes to the server first and only on success updates
 * in-memory beans and the local database.
 */
package com.seldevan.mer.goods;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.putin.ActGoodsPutIn;
import com.seldevan.mer.goods.self.ActGoods;
import com.seldevan.mer.goods.shelves.ActShelves;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 商品分类
 */
public final class MainFgGoods extends Fragment {

    /**
     * Extra key for the add-goods intent; its value is true when tab 0 (the normal list) was
     * selected at launch.
     */
    public static final String INTENT_EXTRA_IS_NORMAL_LIST = "A";

    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_goods)
    private TextView tvAddGoods;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_put_in)
    private TextView tvPutIn;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_take_stock)
    private TextView tvTakeStock;
    @InjectView(id = R.id.gm_v_goods)
    private View vGoods;
    @InjectView(click = "onClickCallBack", id = R.id.gm_et_search)
    private EditText etSearch;
    @InjectView(id = R.id.gm_tab)
    private TabLayout mTab;
    @InjectView(id = R.id.gm_vp)
    private ViewPager mViewPager;
    /**
     * Pager pages in tab order: index 0 is the normal list and index 1 the offline list, matching
     * the tab indexes used by notifyFromAnotherAct.
     */
    private ListViewGoods[] viewList;
    private ListViewGoods _lvGoodsNormal;
    private ListViewGoods _lvGoodsOffline;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_cata)
    private TextView tvAddCata;   // 添加分类按钮
    @InjectView(id = R.id.gm_sp_level)
    private Spinner spLevel;   // 几级价格
    @InjectView(id = R.id.gm_lv_cata)
    private ListView lvCata;  // 分类列表
    @InjectView(id = R.id.gm_wtb)
    private WdTopBar _wtb;
    /**
     * Set once in initView; initTabLayout and showCataList pass it into constructors, so it must
     * be read before they run.
     */
    private boolean _hasPermGoods;   // 代表是否有权限编辑商品和分类
    private Context mContext;
    private AdaC _adapterC;
    private ShopBean mShop = ShopBean.getIns();
    private com.seldevan.mer.goods.LogicGoods _logic = com.seldevan.mer.goods.LogicGoods.getIns();
    /**
     * Registered with LogicGoods from onActivityCreated until onDestroyView. It turns goods
     * changes into list redraws while this fragment is resumed, or into jumping to the goods'
     * category, tab and row when the change came while another screen was in front.
     */
    private com.seldevan.mer.goods.LogicGoods.GoodsWatcher _watcher = new com.seldevan.mer.goods.LogicGoods.GoodsWatcher() {
        @Override
        public void refreshAllGoods() {
            initCataList();
        }

        @Override
        public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
            // When the goods moved between lists, a resumed fragment reloads both lists from the
            // goods' category; otherwise the category and tab holding it are selected.
            if (needChangeList) {  // 是否在新列表中
                if (isResumed()) {    // 本Act处在Resume状态
                    setSelectedCata(goods.getCata());
                } else {
                    notifyFromAnotherAct(goods);
                }
            } else {
                // 刷新当前列表的这个货品
                final ListViewGoods lv = goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline;
                lv.notifyDataSetChanged();
            }
        }

        @Override
        public void setGoodsSn(BeanGoods goods) {
            // While this fragment is resumed a serial-number change triggers nothing here.
            if (!isResumed()) {   // 不是本Act，是其他所有Act
                notifyFromAnotherAct(goods);
            }
        }

        @Override
        public void setGoodsCata(BeanGoods goods) {
            setCataForNotify(goods);
        }

        @Override
        public void setGoods(BeanGoods goods) {
            final ListViewGoods lv = goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline;
            lv.notifyDataSetChanged();
        }

        @Override
        public void delGoods(BeanGoods goods) {
            if (isResumed()) {  // 本Act处在Resume状态
                final BeanCata cata = goods.getCata();
                // The last entry of the position path is the category's index in its parent's
                // adapter; e.g. posi {2,3} re-selects item 3 in the parent adapter.
                cata.getFather().getAdapter().setItemSelected(cata.getPosi()[cata.getPosi().length - 1]);
            } else {
                notifyFromAnotherAct(goods);
            }
        }

        @Override
        public void addGoods(BeanGoods goods) {
            // Reference comparison with the checked category; if equal the goods is inserted at
            // the top (index 0) of its list, otherwise its category is selected instead.
            if (goods.getCata() == _logic.getCataChecked()) {
                final ListViewGoods lvGoods = goods.isInNormalList() ? _lvGoodsNormal : _lvGoodsOffline;
                lvGoods.addGoods(goods, 0);
            } else {
                setCataForNotify(goods);
            }
        }

        /**
         * 另一个Act发来通知的处理，选中该商品所在的分类和列表
         */
        private void notifyFromAnotherAct(BeanGoods goods) {
            setCataForNotify(goods); // 分类焦点选中当前
            // Tab 0 holds normal goods, tab 1 offline goods.
            mTab.getTabAt(goods.isInNormalList() ? 0 : 1).select();// 默认选中在架或离架！
        }

        private void setCataForNotify(BeanGoods goods) {
            // Status flag 2 routes the scroll to the offline list; any other status scrolls the
            // normal list to the goods' position.
            if (MyUtils.and(goods.getStatus(), 2)) {
                _lvGoodsOffline.setSelection(goods.getPosi());
            } else {
                _lvGoodsNormal.setSelection(goods.getPosi());
            }

            // 刷新分类Ui
            int[] posi = goods.getCata().getPosi();
            _adapterC.setItemSelected(posi[0]);
            if (posi.length > 1) {
                _logic.getCatas().get(posi[0]).getAdapter().setItemSelected(posi[1]);
            }
        }
    };

    /**
     * Set only by onActivityResult for request code 0 and cleared by handleReback once it has
     * re-selected the category.
     */
    private boolean isChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cached for dialogs and requests started later from callbacks.
        mContext = getContext();
        return inflater.inflate(R.layout.goods_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InjectUtil.inject(this);
        // When storage permission is granted both goods lists are redrawn; refused() supplies the
        // message resource to show.
        PermissionsBbg.addWatcherPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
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
        PermissionsBbg.hasPerm(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        initView();
        initTabLayout();
        // The watcher is added before data is loaded, then the category adapter is built over the
        // loaded LogicGoods.
        _logic.addGoodsWatcher(_watcher);
        _logic.initData(getContext(), null);
        initCataList();

        // The right top-bar button re-requests all of the shop's goods from the server.
        _wtb.setTextRight(R.string.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _logic.rqGetAllGoodsShop(mContext, null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on start and whenever the fragment becomes visible again; because the flag is
        // cleared after use, repeated calls do nothing.
        handleReback();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            handleReback();
        }
    }

    private void handleReback() {
        // 从添加Act回来，刷新一下
        if (isChanged && _logic.getCatas().size() > 0) {
            lvCata.setSelection(_logic.getCataCheckedPosi());
            _adapterC.setItemSelected(_logic.getCataCheckedPosi());
            isChanged = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one addGoods uses; results for other codes are ignored.
        if (requestCode == 0) {
            isChanged = true;
            handleReback();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops LogicGoods from calling into views that no longer exist.
        _logic.removeGoodsWatcher(_watcher);
        mShop.getMode();
    }

    @SuppressWarnings("deprecation")
    private void initTabLayout() {
        // Both lists take the permission flag, which is why initView runs before this method.
        _lvGoodsNormal = new com.seldevan.mer.goods.ListViewGoods(this, _hasPermGoods);
        _lvGoodsOffline = new com.seldevan.mer.goods.ListViewGoods(this, _hasPermGoods);
        viewList = new com.seldevan.mer.goods.ListViewGoods[]{
                _lvGoodsNormal,
                _lvGoodsOffline,
        };
        final AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList, getResources()
                .getStringArray(R.array.tab_goods));

        // The tab titles come from the tab_goods array; setupWithViewPager keeps the selected tab
        // and the pager page in step.
        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        mTab.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Once a swipe settles, the host's auto-restart is postponed; this cast requires
                // the host to be ActMain.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    ((ActMain) getActivity()).delayAutoRestart();
                }
            }
        });
    }

    private void initView() {
        _wtb.setGoneBack();
        // Wholesaler and BGYPSL shops get the put-in and stock-taking buttons; every other type
        // gets only the add-goods button.
        switch (mShop.getType()) {
            case ShopType.TYPE_WHOLESALER:
            case ShopType.TYPE_BGYPSL:
                tvPutIn.setVisibility(View.VISIBLE);
                tvTakeStock.setVisibility(View.VISIBLE);
                break;
            default:
                tvAddGoods.setVisibility(View.VISIBLE);
                break;
        }
        _hasPermGoods = mShop.hasPerm(ShopPerm.PERM_GOODS);
        // The left stock-reset button appears only with both the goods permission and the stock
        // tag.
        if (_hasPermGoods && mShop.hasTag2(ShopTag2.TAG_STOCK)) {
            _wtb.setTextLeft(R.string.mt2_tv_stock, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActMain) getActivity()).delayAutoRestart();
                    showDialogResetStock();
                }
            });
        }
    }

    /**
     * Walks the category tree. Categories with a null child list are leaves and have both their
     * normal and offline goods relabelled for price level posiLevel; other categories recurse into
     * their children.
     */
    private void updatePriceOfLevelCatas(List<BeanCata> catas, int posiLevel) {
        final int len = catas.size();
        for (int i = 0; i < len; i++) {

            BeanCata cata = catas.get(i);
            if (cata.getCatas() == null) {
                updatePriceOfLevel(cata.getListNormal(), posiLevel);
                updatePriceOfLevel(cata.getListOffline(), posiLevel);
            } else {
                updatePriceOfLevelCatas(cata.getCatas(), posiLevel);
            }
        }
    }

    private void updatePriceOfLevel(List<BeanGoods> goodses, int posiLevel) {
        final int len = goodses.size();
        for (int i = 0; i < len; i++) {
            Log.d("MainFgGoods", "updatePriceOfLevel-i=" + i + "-posiLevel = " + posiLevel);
            goodses.get(i).updatePriceTextOfLevel(posiLevel);
        }
    }

    /**
     * 重置库存
     */
    private void showDialogResetStock() {
        // A stored time of 0 means no reset is recorded, so the request is sent without asking;
        // otherwise the dialog shows the last reset date between two message parts and waits for
        // confirmation.
        long timeResetStock = SharedPref.getIns().getTimeResetStock();
        if (timeResetStock == 0) {
            rqResetStock();
        } else {
            Resources res = mContext.getResources();
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(new StringBuilder()
                            .append(res.getString(R.string.mt2_dm_reset_stock_1))
                            .append(MyUtils.getFormatDate(timeResetStock))
                            .append(res.getString(R.string.mt2_dm_reset_stock_2)))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            rqResetStock();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Called on creation and from refreshAllGoods; each call builds a fresh adapter.
     */
    private void initCataList() {
        showCataList();
    }

    private void showCataList() {
        lvCata.setDividerHeight(0);
        // A new adapter replaces the old one, keeping _adapterC the same instance that lvCata
        // shows, which the watcher relies on.
        _adapterC = new AdaC(this, _logic, lvCata, _hasPermGoods);
        lvCata.setAdapter(_adapterC);
    }

    /**
     * Without the goods permission every one of these clicks, search included, only shows the
     * no-permission toast.
     */
    public void onClickCallBack(View v) {
        if (_hasPermGoods) {
            switch (v.getId()) {
                case R.id.gm_tv_add_cata:// 点击分类添加
                    ((ActMain) getActivity()).delayAutoRestart();
                    showDialogAddClassify(_logic);
                    break;
                case R.id.gm_tv_add_goods:
                case R.id.gm_tv_put_in:
                    clickAddGoods();
                    break;
                case R.id.gm_tv_take_stock:
                    startActivity(new Intent(getActivity(), ActShelves.class));
                    break;
                case R.id.gm_et_search:
                    startActivity(new Intent(getActivity(), ActGoodsSearch.class));
                    break;
            }
        } else {
            toast(R.string.t_no_perm);
        }
    }

    private void clickAddGoods() {
        // Goods need a category, so when the category list is null or empty the user is offered to
        // add a top-level category instead.
        if (_logic.getCatas() == null || _logic.getCatas().size() <= 0) {
            ((ActMain) getActivity()).delayAutoRestart();
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.dialog_alert)
                    .setMessage(R.string.dm_no_goods_cata).setPositiveButton(
                            R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showDialogAddClassify(_logic);
                                }
                            }).setNegativeButton(R.string.cancel, null).create().show();
        } else {
            addGoods();
        }
    }

    private void addGoods() {
        Intent intent;
        // Store shops open the store add screen with no preset goods. Other shops get a new
        // BeanGoods for the selected tab's list and the checked category, handed to ActGoods
        // through a static setter before the chosen screen opens.
        if (mShop.isStore()) {
            intent = new Intent(mContext, ActGoodsStoreAdd.class);
        } else {
            final BeanGoods goodsSet = new BeanGoods(mTab.getSelectedTabPosition() == 0);
            goodsSet.setCata(_logic.getCataChecked());
            ActGoods.setGoodsSet(goodsSet);
            switch (mShop.getType()) {
                case ShopType.TYPE_WHOLESALER:
                    intent = new Intent(mContext, ActGoodsPutIn.class);
                    break;
                case ShopType.TYPE_BGYPSL:
                    intent = new Intent(mContext, com.seldevan.mer.bgypsl.ActGoodsPutIn.class);
                    break;
                default://其他
                    intent = new Intent(mContext, ActGoods.class);
                    break;
            }
        }
        intent.putExtra(INTENT_EXTRA_IS_NORMAL_LIST, mTab.getSelectedTabPosition() == 0);
        // Request code 0 makes onActivityResult mark the category for re-selection on return.
        com.seldevan.mer.goods.MainFgGoods.this.startActivityForResult(intent, 0);
    }

    /**
     * 切换为选中分类的在架和离架商品列表
     */
    void setSelectedCata(BeanCata itemSelected) {
        // 刷新页面数据
        _lvGoodsNormal.replaceGoods(itemSelected.getListNormal());
        // Both lists are replaced together, so the two tabs always show the same category.
        _lvGoodsOffline.replaceGoods(itemSelected.getListOffline());
    }

    /**
     * 添加分类弹框；father为子分类时暂不支持
     */
    @SuppressLint("InflateParams")
    void showDialogAddClassify(final ICata father) {
        // Only the LogicGoods root is accepted as the parent; a BeanCata parent gets a toast and
        // no dialog.
        boolean isAddFirstCata = father instanceof com.seldevan.mer.goods.LogicGoods;

        if (!isAddFirstCata && (father instanceof BeanCata)) {
            Toast.makeText(getActivity(),"暂不支持子分类，如有需要请在技术支持中反馈", Toast.LENGTH_SHORT).show();
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_et, null);
            final EditText etName = (EditText) view.findViewById(R.id.det);
            etName.setHint(R.string.hint_input_cata);

            final AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.mt2_add_cata).setView(view)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    final String name = etName.getText().toString().trim();
                                    // A name that is empty after trimming only shows a toast; the
                                    // dialog still closes, because the positive button dismisses
                                    // it.
                                    if (MyUtils.isEmpty(name)) {
                                        Toast.makeText(mContext,R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        // 添加分类数据
                                        rqAddCata(name, father);
                                    }
                                }
                            }).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) mContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is toggled when the dialog appears, so typing can start at
                    // once.
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });
            dialog.show();
        }
    }

    private void rqAddCata(final String name, final ICata father) {
        final Map<String, Object> map = new HashMap<>();
        map.put("name", name);

        // A top-level category gets path {0} and status 0. A child copies the parent's path padded
        // or cut to length 2 with the second index set to 0, e.g. parent {3} gives {3,0}. A child
        // is sent status 1 when the parent's status is non-zero, and isFirstChild is true when the
        // parent has no child list yet.
        byte statusCata = 0;
        int[] cataPosi;
        if (father instanceof com.seldevan.mer.goods.LogicGoods) {
            cataPosi = new int[1];
        } else {
            map.put("father", father.getId());
            cataPosi = Arrays.copyOf(((BeanCata) father).getPosi(), 2);
            cataPosi[1] = 0;
            if (((BeanCata) father).getStatus() != 0) {
                statusCata = 1;
                map.put("status", statusCata);
            }
            map.put("isFirstChild", father.getCatas() == null);
        }

        // Every request carries the shop's mode, type and id.
        map.put("mode", mShop.getMode());
        map.put("st", mShop.getType());
        map.put("fk", mShop.getId());
        final byte statusCataFinal = statusCata;
        final int[] cataPosiFinal = cataPosi;
        NetBbg.postBbgUi("goods/add_cata", map, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // On success the new category's server id is read from "data".
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    final BeanCata cataNew = new BeanCata(BbgJSONUtil.getLong(jo, "data"), name, father,
                            statusCataFinal, cataPosiFinal);
                    List<BeanCata> catas = father.getCatas();
                    // A parent that already has children just gets the new category with empty
                    // goods lists. For a first child, the parent's goods are re-pointed in the
                    // database from the parent's local id to the new category's, the checked
                    // position becomes 0, and the category adapter is refreshed.
                    if (catas != null) {
                        cataNew.initGoodsList();
                        father.addCataNew(cataNew);
                    } else {
                        DBGoodsService.getIns(mContext).setGoodsCid(father.getIdloc(), cataNew.getIdloc());
                        father.setCataCheckedPosi(0);
                        ((BeanCata) father).addFirstChildCata(cataNew);
                        _adapterC.notifyDataSetChanged();
                    }
                    // The database insert follows the success dialog and runs only after a
                    // successful response.
                    showDialogAddCataSuc(father);
                    // 编辑数据库
                    DBGoodsService.getIns(mContext).addCata(cataNew);
                }
            }
        });
    }

    /**
     * After success the user can add another category under the same parent or go straight to
     * adding goods.
     */
    private void showDialogAddCataSuc(final ICata father) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.cata_t_add_suc)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.mt2_add_cata, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogAddClassify(father);
                    }
                })
                .setPositiveButton(R.string.title_goods_add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addGoods();
                    }
                })
                .create().show();
    }

    /**
     * 重置库存rq
     */
    private void rqResetStock() {
        final Map<String, Object> map = new HashMap<>();
        map.put("id", mShop.getId());
        map.put("editor", AppContext.uid);
        final String url = MyProperUtil.getUrl(mContext, "reset_stock");
        // Parameters are packed with MyUtils.packPostData before posting; the response is handled
        // on the UI thread.
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(mContext) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                final JSONObject jo = response.jSON();
                // Success requires "ok" equal to 1. The current time is then saved, so the next
                // reset asks for confirmation and shows this time.
                if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
                    Toast.makeText(mContext,R.string.mt2_t_reset_stock, Toast.LENGTH_SHORT).show();
                    SharedPref.getIns().saveTimeResetStock(System.currentTimeMillis());

                    resetStockCata(_logic.getCatas());
                    DBGoodsService.getIns(mContext).batchResetStock();
                }
            }
        });
    }

    /**
     * 库存重置
     */
    private void resetStockCata(List<BeanCata> cataList) {
        // Only leaf categories (isLast) are reset and only their normal list; offline goods keep
        // their stock.
        for (BeanCata cata : cataList) {
            if (cata.isLast()) {
                for (BeanGoods goods : cata.getListNormal()) {
                    // Skipped only when there is no default stock and the stock is null or the
                    // sold-out pack marker. Otherwise the stock becomes the default: e.g. default
                    // 10 and stock 3 gives 10, while no default and stock 5 gives null.
                    if (!(goods.getStockDef() == null && (goods.getStock() == null || goods.getStock() == ConstSoldout.SOLDOUT_PACK))) {
                        goods.setStock(goods.getStockDef());
                    }
                }
            } else {
                resetStockCata(cata.getCatas());
            }
        }

    }

    /**
     * Short toast using the cached context.
     */
    private void toast(int resid) {
        Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
    }

}
