/*
 * Shows a shop's goods grouped by category: a category list beside a two-page pager holding the
 * normal and offline goods of the selected category, plus a keyword search across every category.
 * The data lives in the shared LogicGoodsWsBasic singleton. initData loads it and its callback
 * builds the category list, and the refresh button requests all goods again. A GoodsWatcher
 * registered in onActivityCreated and removed in onDestroyView lets the logic push goods changes
 * into the visible lists. Typing in the search box swaps the category view for a flat result list,
 * and clearing the text swaps it back. Adding categories or goods and changing status from search
 * results all require the shop permission checked once at startup.
 */
package com.seldevan.ws.basic.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 商品管理
 *
 */
public final class FgWsBasicGoods extends Fragment {
    public static final String INTENT_EXTRA_IS_NORMAL_LIST = "A";
    private Context mContext;
    /**
     * Both are process-wide singletons; _catas below holds the list returned by _logic.getCatas(),
     * so categories inserted here go into that same list object.
     */
    private ShopBean mShop = ShopBean.getIns();
    private LogicGoodsWsBasic _logic = LogicGoodsWsBasic.getIns();
    /**
     * Read once in onActivityCreated; it decides whether the search long-click is attached and
     * whether add actions run, and it is passed to both goods pages and the category adapter.
     */
    private boolean _hasPermGoods;
    /**
     * These views are filled by InjectUtil.inject in onActivityCreated and stay null until then;
     * the click attribute routes taps to onClickCallBack.
     */
    @InjectView(id = R.id.gm_lv_cata)
    private ListView lvCata;
    @InjectView(id = R.id.gm_vp)
    private ViewPager mViewPager;
    @InjectView(id = R.id.gm_tab)
    private TabLayout mTab;
    @InjectView(id = R.id.gm_wtb)
    private WdTopBar _wtb;
    @InjectView(id = R.id.gm_v_search)
    private View vSearch;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_cata)
    private TextView tvAddCata;
    @InjectView(id = R.id.gm_et_search)
    private EditText etSearch;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_import)
    private TextView tvImport;
    @InjectView(click = "onClickCallBack", id = R.id.gm_tv_add_goods)
    private TextView tvAddGoods;
    @InjectView(id = R.id.gm_lv_search)
    private ListView lvSearch;
    @InjectView(id = R.id.gm_v_goods)
    private View vGoods;

    /**
     * Pager pages in tab order: index 0 holds normal goods and index 1 offline goods, matching the
     * tab_goods titles and the tab index 1 test in addGoods.
     */
    private ListViewGoods[] viewList;

    private ListViewGoods _lvGoodsNormal;
    private ListViewGoods _lvGoodsOffline;
    private AdaC _adapterC;
    private AdapterGoods _adapterSearch;
    private List<WsBasicCataDO> _catas;
    /**
     * Final because _adapterSearch keeps this exact list, so results are cleared and refilled in
     * place rather than replaced.
     */
    private final List<SupplyGoodsDO> _listSearch = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        return inflater.inflate(R.layout.goods_main, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any injected view is touched below; calling it after super keeps the
        // created view available for lookup.
        InjectUtil.inject(this);
        _hasPermGoods = ShopBean.getIns().hasPerm(4);
        // When storage permission is granted, both goods pages are redrawn; refused supplies the
        // message resource for a refusal.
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
        _wtb.setGoneBack();
        vSearch.setVisibility(View.VISIBLE);
        tvImport.setVisibility(View.VISIBLE);
        etSearch.setHint(R.string.buy_lib_hint_search);
        // Moves the calendar back one year from now; the resulting day string from MyUtils.getDay
        // is handed to the search adapter.
        Calendar cld = Calendar.getInstance();
        cld.set(Calendar.YEAR, cld.get(Calendar.YEAR) - 1);
        _adapterSearch = new AdapterGoods(mContext, _listSearch, MyUtils.getDay(cld));
        lvSearch.setAdapter(_adapterSearch);
        lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Goods are passed to the detail screen through a static setter, so it must be
                // called before startActivity.
                ActSupplyBasicGoods.setGoods(_listSearch.get(position));
                startActivity(new Intent(mContext, ActSupplyBasicGoods.class));
            }
        });
        // Without permission no long-click listener is set, so search rows only open details;
        // returning true consumes the long press.
        if (_hasPermGoods) {
            lvSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ((ActMain) getActivity()).delayAutoRestart();
                    showDialogSetStatus(position);
                    return true;
                }
            });
        }
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text reruns the filter from scratch; emptying the box, including
                // the setText("") in setSelectedCata, restores the category view.
                if (s.length() > 0) {
                    filterGoods(s.toString());
                } else {
                    resetVisibleGoods();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _wtb.setTextLeft(R.string.supply_title_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ActSupplyGoodsSearch.class));
            }
        });
        tvAddGoods.setVisibility(View.VISIBLE);
        PermissionsBbg.hasPerm(getActivity(), "android.permission.READ_EXTERNAL_STORAGE");
        // Must come before initData, because its callback reaches showCataGoods, which uses the
        // two pages created here.
        initTabLayout();
        // Registered before loading so changes reported during or after the load reach this
        // fragment.
        _logic.addGoodsWatcher(_watcher);
        _logic.initData(getContext(), new CallbackBbg() {
            @Override
            public void suc(Object ojb) {
                initCataList();
            }
        });
        _wtb.setTextRight(R.string.refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback is passed, so this screen changes only through the registered
                // watcher.
                _logic.rqGetAllGoodsShop(mContext, mShop, null);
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
        if (!hidden) {
            handleReback();
        }
    }

    private void handleReback() {
        if (isChanged) {
            _logic.getCatas().size();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addGoodsWatcher in onActivityCreated so the singleton stops calling into a
        // fragment whose views are gone.
        _logic.removeGoodsWatcher(_watcher);
    }

    private void initTabLayout() {
        // Both pages receive this fragment and the same permission flag; only the goods each one
        // is given differs.
        _lvGoodsNormal = new ListViewGoods(this, _hasPermGoods);
        _lvGoodsOffline = new ListViewGoods(this, _hasPermGoods);
        viewList = new ListViewGoods[]{_lvGoodsNormal, _lvGoodsOffline};
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList,
                getResources().getStringArray(R.array.tab_goods));
        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // setupWithViewPager links tab selection and swiping, so the selected tab position tracks
        // the current page.
        mTab.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE: once a swipe settles, the host
                // activity's auto restart is pushed back.
                if (state == 0) {
                    ((ActMain) getActivity()).delayAutoRestart();
                }
            }
        });
    }

    private void initCataList() {
        showCataList();
    }

    /**
     * Rebuilds the adapter on every call, at first load and on refreshAllGoods, and selects the
     * first category; with no categories the pages keep whatever they showed before.
     */
    private void showCataList() {
        lvCata.setDividerHeight(0);
        _catas = _logic.getCatas();
        _adapterC = new AdaC(this, _catas, lvCata, _hasPermGoods);
        lvCata.setAdapter(_adapterC);
        if (_catas.size() > 0) {
            setSelectedCata(_catas.get(0));
        }
    }

    public void onClickCallBack(View view) {
        // Import needs no permission; the add actions need it, and without it only a toast
        // appears.
        if (view.getId() == R.id.gm_tv_import) {
            showDialogImport();
        } else if (_hasPermGoods) {
            switch (view.getId()) {
                case R.id.gm_tv_add_cata:
                    ((ActMain) getActivity()).delayAutoRestart();
                    showDialogAddClassify();
                    break;
                case R.id.gm_tv_add_goods:
                case R.id.gm_tv_put_in:
                    clickAddGoods();
                    break;
            }
        } else {
            toast(R.string.t_no_perm);
        }
    }

    private boolean isChanged = false;

    /**
     * 导入 网商/厂商
     */
    private void showDialogImport() {
        // Choice 0 sends import_source byte 1 (supplier) and choice 1 sends byte 2 (factory) to
        // the organisation picker.
        CharSequence[] items = {getString(R.string.goods_import_from_supplier),
                getString(R.string.goods_import_from_factory)
        };
        new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(mContext, ActImportOrgSelect.class);
                intent.putExtra("import_source",
                        which == 0 ? (byte) 1 : (byte) 2);
                startActivity(intent);
            }
        }).create().show();
    }

    /**
     * 添加商品点击事件
     */
    private void clickAddGoods() {
        // New goods need a checked category, so with a null or empty list the user is asked to
        // create one first; confirming opens the add-category dialog.
        if (_logic.getCatas() != null && _logic.getCatas().size() > 0) {
            addGoods();
        } else {
            ((ActMain) getActivity()).delayAutoRestart();
            new AlertDialog.Builder(mContext).setTitle(R.string.dialog_alert)
                    .setMessage(R.string.dm_no_goods_cata)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            showDialogAddClassify();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    private void addGoods() {
        // The new goods take the adapter's checked category and are marked offline when tab index
        // 1 is selected, then go to the detail screen through the static setter.
        SupplyGoodsDO goods = new SupplyGoodsDO(_adapterC.getChecked(),
                mTab.getSelectedTabPosition() == 1);
        ActSupplyBasicGoods.setGoods(goods);
        startActivityForResult(new Intent(mContext, ActSupplyBasicGoods.class), 0);
    }

    /**
     * With search text present, clearing it makes onTextChanged call resetVisibleGoods, which
     * shows the adapter's checked category rather than itemSelected; otherwise itemSelected is
     * shown directly.
     */
    void setSelectedCata(WsBasicCataDO itemSelected) {
        if (etSearch.getText().length() > 0) {
            etSearch.setText("");
        } else {
            showCataGoods(itemSelected);
        }
    }

    private void showCataGoods(WsBasicCataDO itemSelected) {
        // Each page's contents are replaced with the category's own normal or offline list.
        _lvGoodsNormal.replaceGoods(itemSelected.getListNormal());
        _lvGoodsOffline.replaceGoods(itemSelected.getListOffline());
    }

    /**
     * Hides search results and empties them; the null check covers clearing the search before the
     * categories have loaded.
     */
    private void resetVisibleGoods() {
        vGoods.setVisibility(View.VISIBLE);
        lvSearch.setVisibility(View.GONE);
        _listSearch.clear();
        _adapterSearch.notifyDataSetChanged();
        if (_adapterC != null) {
            showCataGoods(_adapterC.getChecked());
        }
    }

    /**
     * posiGoods indexes _listSearch. The single menu item offers the opposite state: online for
     * goods now in the offline list, offline otherwise; choosing it calls changeGoodsStatus with
     * no callback.
     */
    private void showDialogSetStatus(int posiGoods) {
        final SupplyGoodsDO goods = _listSearch.get(posiGoods);
        String s1 = goods.isInOfflineList() ? getString(R.string.status_opt_online)
                : getString(R.string.goods_status_offline);
        new AlertDialog.Builder(mContext).setTitle(goods.getName()).setItems(new String[]{s1},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        _logic.changeGoodsStatus(mContext, goods, null);
                    }
                }).create().show();
    }

    /**
     * 按关键字搜索商品
     *
     * @param kw
     */
    private void filterGoods(String kw) {
        // Results are gathered in category order, each category's normal goods before its offline
        // goods; with _catas still null the list stays empty.
        vGoods.setVisibility(View.GONE);
        lvSearch.setVisibility(View.VISIBLE);
        _listSearch.clear();
        if (_catas != null) {
            int len = _catas.size();
            for (int i = 0; i < len; i++) {
                WsBasicCataDO cata = _catas.get(i);
                addMatchingGoods(cata.getListNormal(), kw);
                addMatchingGoods(cata.getListOffline(), kw);
            }
        }
        _adapterSearch.notifyDataSetChanged();
    }

    /**
     * A null list contributes nothing; matches are appended in list order.
     */
    private void addMatchingGoods(List<SupplyGoodsDO> goodses, String kw) {
        if (goodses != null) {
            SupplyGoodsDO goods;
            int size = goodses.size();
            for (int i = 0; i < size; i++) {
                goods = goodses.get(i);
                if (matchGoods(goods, kw)) {
                    _listSearch.add(goods);
                }
            }
        }
    }

    /**
     * Name matching is case-sensitive, Ename matching is not: kw "Tea" matches ename "green tea"
     * but not name "tea".
     */
    private static boolean matchGoods(SupplyGoodsDO g, String kw) {
        return (g.getName() != null && g.getName().contains(kw))
                || (g.getEname() != null && g.getEname().toLowerCase().contains(kw.toLowerCase()));
    }

    @SuppressLint("InflateParams")
    void showDialogAddClassify() {
        // No parent is given because the view is placed in the dialog, hence the lint suppression.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.mt2_add_cata)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Text is trimmed, so input of only spaces gets the empty-name toast and
                        // no request is sent; the dialog closes either way.
                        String name = etName.getText().toString().trim();
                        if (MyUtils.isEmpty(name)) {
                            Toast.makeText(mContext, R.string.main_tab02_t_classify_null,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            rqAddCata(name);
                        }
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Toggles the soft keyboard when the dialog appears so the user can type the name
                // at once.
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    private void rqAddCata(final String name) {
        // Request body: the category name, the shop id under fk and the shop type under st.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", name);
        map.put("fk", mShop.getId());
        map.put("st", mShop.getType());
        NetBbg.postBbgUi("supply/addCata", map, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    // If the list or adapter does not exist yet, the new category cannot be
                    // inserted locally, so all goods are requested again instead.
                    if (_catas == null || _adapterC == null) {
                        // The category list is not built yet; reload so it includes the new
                        // category.
                        toast(R.string.cata_t_add_suc);
                        _logic.rqGetAllGoodsShop(mContext, mShop, null);
                        return;
                    }
                    // The new category's id is read from the response's data field and the
                    // category is inserted at the front of the list.
                    JSONObject jo = (JSONObject) msg.obj;
                    List<WsBasicCataDO> catas = _catas;
                    _catas.add(0, new WsBasicCataDO(BbgJSONUtil.getLong(jo, "data").longValue(), name, 0));
                    // Renumbers posi to equal each category's index, which setCataForNotify relies
                    // on; for example [A(0), B(1)] plus C becomes [C(0), A(1), B(2)].
                    int len = catas.size();
                    for (int i = 0; i < len; i++) {
                        catas.get(i).setPosi(i);
                    }
                    // Selects the new top category, then offers adding another category or adding
                    // goods to it.
                    _adapterC.setItemSelected(0);
                    showDialogAddCataSuc();
                }
            }
        });
    }

    private void showDialogAddCataSuc() {
        // The neutral button reopens the add-category dialog; the positive button creates goods in
        // the checked category through addGoods.
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
                .setMessage(R.string.cata_t_add_suc)
                .setNeutralButton(R.string.mt2_add_cata, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialogAddClassify();
                    }
                })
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
        Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callbacks from the goods logic. Changes inside the checked category update the matching page
     * directly; other changes select the goods' category in the adapter by its posi.
     */
    private LogicGoodsWsBasic.GoodsWatcher _watcher = new LogicGoodsWsBasic.GoodsWatcher() {
        @Override
        public void refreshAllGoods() {
            initCataList();
        }

        @Override
        public void setGoodsStatus(SupplyGoodsDO goods) {
            // While search results show, they are redrawn, and the pages behind them are refreshed
            // when the goods belong to the checked category so they are current once the search is
            // cleared.
            if (lvSearch.getVisibility() == View.VISIBLE) {
                _adapterSearch.notifyDataSetChanged();
                if (_adapterC != null && goods.getCata() == _adapterC.getChecked()) {
                    showCataGoods(goods.getCata());
                }
            } else if (isResumed()) {
                setSelectedCata(goods.getCata());
            } else {
                setCataForNotify(goods);
            }
        }

        @Override
        public void setGoodsSn(SupplyGoodsDO goods) {
            // Serial-number changes are acted on only while the fragment is not resumed.
            if (!isResumed()) {
                setCataForNotify(goods);
            }
        }

        @Override
        public void setGoods(SupplyGoodsDO goods) {
            // isInOfflineList picks which of the two pages shows the goods.
            if (goods.getCata() == _adapterC.getChecked()) {
                (goods.isInOfflineList() ? _lvGoodsOffline : _lvGoodsNormal)
                        .notifyDataSetChanged();
            } else {
                setCataForNotify(goods);
            }
        }

        @Override
        public void delGoods(SupplyGoodsDO goods) {
            if (goods.getCata() == _adapterC.getChecked()) {
                (goods.isInOfflineList() ? _lvGoodsOffline : _lvGoodsNormal).delGoods(goods);
            } else {
                setCataForNotify(goods);
            }
        }

        @Override
        public void addGoods(SupplyGoodsDO goods) {
            // Inserted at index 0 so the new goods appear at the top of its page.
            if (goods.getCata() == _adapterC.getChecked()) {
                (goods.isInOfflineList() ? _lvGoodsOffline : _lvGoodsNormal).addGoods(goods, 0);
            } else {
                setCataForNotify(goods);
            }
        }

        // Uses the category's posi as the adapter position, so posi must match list order, as the
        // renumbering in rqAddCata keeps it.
        private void setCataForNotify(SupplyGoodsDO goods) {
            _adapterC.setItemSelected(goods.getCata().getPosi());
        }
    };
}
