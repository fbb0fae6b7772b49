/*
 * Lets a shop manage its gc entries, grouped into gcc categories, where each category holds a
 * normal list (status 0) and an offline list. Add, edit, move, reorder, status and delete actions
 * each send a server request, and a successful reply then updates the in-memory lists and the
 * local DBGoodsService store. The two tab lists are same-order copies of the selected category's
 * lists, refilled by selectCata, while the search, stock-order and checked lists refer to the same
 * BeanGc objects, so most edits refresh several adapters. In checkbox mode the ticked ids live in
 * _idsChecked, and the chosen rows and counts live in _listChecked and _gcNums;
 * saveCheckedGcToGoods writes them back to ActGoods' goods.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogSetSn;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品分类状态：0 为上架，2 为下架
 */
final public class ActGoodsChild extends BaseAct {
    @InjectView(id = R.id.gac_wtb)
    private WdTopBar _wtb;
    @InjectView(id = R.id.gac_lv_checked)
    private ListView lvChecked;
    /**
     * vHasChecked and vNoChecked are shown one at a time by checkGcCheckedNum, depending on
     * whether any row of the checked list is ticked.
     */
    @InjectView(id = R.id.gac_tv_checked)
    private View vHasChecked;
    @InjectView(id = R.id.gac_tv_no_checked)
    private View vNoChecked;

    @InjectView(id = R.id.gac_lv_cata)
    private ListView lvCata;
    @InjectView(click = "onClickCallBack", id = R.id.gac_tv_add_cata)
    private TextView tvAddCata;
    @InjectView(click = "onClickCallBack", id = R.id.gac_tv_stock_order)
    private TextView tvStockOrder;

    @InjectView(click = "onClickCallBack", id = R.id.gac_tv_add_goods)
    private TextView tvAddGoods;
    @InjectView(id = R.id.gac_v_checked)
    private View vChecked;
    /**
     * The view swapped out whenever the search list or the stock-order list takes its place.
     */
    @InjectView(id = R.id.gac_v_goods)
    private View vGoods;
    //商品列表
    @InjectView(id = R.id.gac_tab)
    private TabLayout mTab;
    /**
     * Its pages are lvGoodsNormal then lvGoodsOffline, so tab 0 is the normal list and tab 1 the
     * offline list.
     */
    @InjectView(id = R.id.gac_vp)
    private ViewPager mViewPager;
    @InjectView(id = R.id.gac_lv_stock_order)
    private ListView lvStockOrder;
    //
    private List<BeanGc> _listStockOrder;//保存有库存的商品分类，按库存升序
    /**
     * AdapterNoPic over _listStockOrder, created in both modes so the stock view works with or
     * without checkboxes.
     */
    private BaseAdapter _adapterStockOrder;

    //搜索
    @InjectView(id = R.id.gac_et_search)
    private EditText etSearch;
    @InjectView(id = R.id.gac_lv_search)
    private ListView lvSearch;
    /**
     * Filled by MyTextWatcher; whether it is empty decides which view comes back when stock order
     * is turned off.
     */
    private List<BeanGc> _listSearch;


    private boolean _isModeStockOrder = false;//当前是否是库存排列模式；否则商品正常排列模式

    /**
     * After initChecked fills it, check and unCheck replace the whole array on each toggle; it is
     * an empty array when checkbox mode is off.
     */
    private long[] _idsChecked;// 保存选中的gc id
    /**
     * A quarter of the screen height in pixels, set in showGcc; the checked list is capped to this
     * height.
     */
    private int _maxHeightLvChecked;

    private AdapterGcc _adapterGcc;
    /**
     * A category's position in this list is what _indexCata and the category spinner refer to.
     */
    private List<BeanGcc> _listGcc;//商品分类

    //普通商品列表
    private List<BeanGc> _listGoodsNormal, _listGoodsOffline;
    // 上架/下架 商品列表
    private ListView lvGoodsNormal, lvGoodsOffline;
    /**
     * _listGoodsNormal and _listGoodsOffline keep the selected category's entries in the same
     * order, so a position in a tab list also indexes the category list; rqSetGcStatus and rqDelGc
     * rely on this.
     */
    private AdapterGc _adapterGoodsNormal, _adapterGoodsOffline;

    private AdapterGcChecked _adapterChecked;

    private AdapterGc _adapterSearch;

    // 当前选中商品分类
    private int _indexCata;
    /**
     * A working copy cloned from the goods in initChecked; a newly ticked gc starts at 1.
     */
    private LongSparseArray<Integer> _gcNums;//用于设置商品分类：保存最终分配后分类的个数


    private DBGoodsService _dbGoods;

    /**
     * Null outside checkbox mode, which is why several methods test it. Rows stay after being
     * unticked; only ticked rows are saved.
     */
    private List<BeanGc> _listChecked;//显示在 选中的分类 列表

    private AsynImageLoader _imageLoader = AsynImageLoader.getIns();
    /**
     * Created lazily in getListGoodsFixed and keyed by gc id.
     */
    private Map<Long, StringBuilder> _mapGoodsFixed;//dialog显示的商品集合不变，缓存起来
    private static final int REQUEST_IMAGE = 0x00;
    public static final int REQUEST_IMAGE_PREVIEW = 0x01;
    private ImageView ivPic;
    /**
     * Image for the gc dialog that is open now: null until an image is cropped, then a local path,
     * then replaced by the upload result when that result is non-null.
     */
    private String picPath;
    private ShopBean mShop = ShopBean.getIns();


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_act_child);
        _dbGoods = DBGoodsService.getIns(this);
        initView();
    }

    private void initView() {
        showGcc();
    }

    private void showGcc() {
        _listGcc = mShop.getListGcc();
        _listStockOrder = new ArrayList<>();
        // A missing extra counts as true, so checkbox mode is the default.
        boolean isCheckBoxVisible = getIntent().getBooleanExtra(INTENT_EXTRA_SHOW_CHECKBOX, true);
        if (isCheckBoxVisible) {
            _adapterStockOrder = new AdapterNoPic(this, _listStockOrder);
            initChecked();
        } else {
            // Outside checkbox mode no id is ever ticked, and _listChecked and _adapterChecked
            // stay null.
            _idsChecked = new long[0];
            _adapterStockOrder = new AdapterNoPic(this, _listStockOrder);
        }
        lvStockOrder.setAdapter(_adapterStockOrder);

        _adapterGcc = new AdapterGcc(this, _listGcc);
        lvCata.setAdapter(_adapterGcc);


        _listGoodsNormal = new ArrayList<>();
        _listGoodsOffline = new ArrayList<>();

        // The first category is shown at start, which matches the initial _indexCata of 0.
        if (_listGcc.size() > 0) {
            BeanGcc beanGcc = _listGcc.get(0);
            _listGoodsNormal.addAll(beanGcc.getListNormal());
            _listGoodsOffline.addAll(beanGcc.getListOffline());
        }

        lvGoodsNormal = new ListView(this);
        lvGoodsOffline = new ListView(this);
        // The normal list and the search list get checkboxes, but the offline list does not, since
        // switchChecked refuses to tick an offline entry.
        _adapterGoodsNormal = new AdapterGc(this, _listGoodsNormal, isCheckBoxVisible, false);
        lvGoodsNormal.setAdapter(_adapterGoodsNormal);
        _adapterGoodsOffline = new AdapterGc(this, _listGoodsOffline, false, false);
        lvGoodsOffline.setAdapter(_adapterGoodsOffline);

        _listSearch = new ArrayList<>();
        _adapterSearch = new AdapterGc(this, _listSearch, isCheckBoxVisible, true);
        lvSearch.setAdapter(_adapterSearch);
        // The watcher takes a snapshot of all entries when it is built, so it has to be added
        // after _listGcc is set.
        etSearch.addTextChangedListener(new MyTextWatcher());
        lvCata.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the category that is already selected does nothing.
                if (_indexCata != position) {
                    selectCata(position);
                }
            }
        });

        // Putting the normal page before the offline page makes tab 0 the normal list and tab 1
        // the offline list; isInTabNormal, onClickCallBack and posiGcExist depend on this order.
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(new View[]{lvGoodsNormal, lvGoodsOffline}, getResources().getStringArray(R.array.tab_goods));
        mTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mTab.setTabGravity(TabLayout.GRAVITY_FILL);
        mTab.setupWithViewPager(mViewPager);


        if (isCheckBoxVisible) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            // For a display 1920 pixels high this gives 480.
            _maxHeightLvChecked = dm.heightPixels / 4;

            // The right top-bar button commits the selection to the goods and closes the screen.
            _wtb.setOnClickListenerRight(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCheckedGcToGoods();
                    finish();
                }
            });
            vChecked.setVisibility(View.VISIBLE);

            // Tapping a row toggles its tick only in these four lists; the offline list has no tap
            // handler.
            lvGoodsNormal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switchChecked(_listGoodsNormal.get(position), _adapterGoodsNormal);
                }
            });
            lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switchChecked(_listSearch.get(position), _adapterSearch);
                }
            });
            lvStockOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switchChecked(_listStockOrder.get(position), _adapterStockOrder);
                }
            });
            lvChecked.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row of the checked list toggles it in place, and the row stays
                    // listed; checkGcCheckedNum then updates the empty-state view.
                    switchChecked(_listChecked.get(position), _adapterChecked);
                    checkGcCheckedNum();
                }
            });

            lvChecked.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    showDialogGcOpt(_listChecked, position, lvChecked, true, _adapterChecked);
                    return true;
                }
            });
        }

        // A long press opens the options dialog. Passing true gives the normal, offline and
        // checked lists a reorder item, which the search and stock lists do not get.
        lvGoodsNormal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogGcOpt(_listGoodsNormal, position, lvGoodsNormal, true, _adapterGoodsNormal);
                return true;
            }
        });
        lvGoodsOffline.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogGcOpt(_listGoodsOffline, position, lvGoodsOffline, true, _adapterGoodsOffline);
                return true;
            }
        });
        lvSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogGcOpt(_listSearch, position, lvSearch, false, _adapterSearch);
                return true;
            }
        });
        lvStockOrder.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogGcOpt(_listStockOrder, position, lvStockOrder, false, _adapterStockOrder);
                return true;
            }
        });

        // A long press on a category offers delete or rename.
        lvCata.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDialogGccOpt(position);
                return true;
            }
        });
    }

    /**
     * Shows the has-checked view as soon as one listed row is ticked and then caps the list
     * height; with no ticked row, or an empty list, it shows the no-checked view.
     */
    private void checkGcCheckedNum() {
        for (BeanGc beanGc : _listChecked) {
            if (beanGc.isChecked(_idsChecked)) {
                vHasChecked.setVisibility(View.VISIBLE);
                vNoChecked.setVisibility(View.GONE);
                checkGcCheckedHeight();
                return;
            }
        }
        vHasChecked.setVisibility(View.GONE);
        vNoChecked.setVisibility(View.VISIBLE);
    }

    private void checkGcCheckedHeight() {
        // The measured height comes from the last layout pass, so the cap applies only once the
        // list has been measured taller than a quarter of the screen.
        if (_listChecked.size() > 2) {//保证lv有子项
            if (lvChecked.getMeasuredHeight() > _maxHeightLvChecked) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _maxHeightLvChecked);
                lvChecked.setLayoutParams(layoutParams);
            }
        }
    }

    private void initChecked() {
        vChecked.setVisibility(View.VISIBLE);
        BeanGoods goods = ActGoods.getGoodsSet();
        List<BeanGc> listGcOfGoods = goods.getGcs();
        int length = listGcOfGoods.size();
        // One slot for each gc of the goods. addIdsChecked fills the slots in category order,
        // normal list before offline, so each of the goods' gcs is expected to be found once among
        // the categories.
        _idsChecked = new long[length];
        _listChecked = new ArrayList<>(listGcOfGoods);
        // Cloned so that count edits stay local until saveCheckedGcToGoods copies them back.
        _gcNums = goods.getGcNums().clone();
        if (length > 0) {
            int i = 0;
            List<BeanGcc> listGcc = _listGcc;
            for (int j = 0, len = listGcc.size(); j < len; j++) {
                BeanGcc gcc = listGcc.get(j);
                i = addIdsChecked(listGcOfGoods, gcc.getListNormal(), i);
                i = addIdsChecked(listGcOfGoods, gcc.getListOffline(), i);
            }
        }
        // Runs after _listChecked is set, since it walks that list.
        checkGcCheckedNum();
        _adapterChecked = new AdapterGcChecked(this, _listChecked, _gcNums);
        lvChecked.setAdapter(_adapterChecked);
    }

    /**
     * Writes the id of each entry in listGc that the goods uses into _idsChecked, starting at slot
     * i, and returns the next free slot. Example: with i = 2 and two matches, slots 2 and 3 are
     * filled and 4 is returned.
     */
    private int addIdsChecked(List<BeanGc> listGcOfGoods, List<BeanGc> listGc, int i) {
        for (int j = 0, len = listGc.size(); j < len; j++) {
            BeanGc gc = listGc.get(j);
            if (isInGoods(listGcOfGoods, gc.getId())) {
                _idsChecked[i++] = gc.getId();
            }
        }
        return i;
    }

    /**
     * A linear search by id, not by identity, so a different BeanGc object with the same id also
     * matches.
     */
    private boolean isInGoods(List<BeanGc> listGcOfGoods, long gcid) {
        for (BeanGc inGoods : listGcOfGoods) {
            if (inGoods.getId() == gcid) {
                return true;
            }
        }
        return false;
    }

    //切换商品分类
    private void selectCata(int position) {
        // Position -1 clears both shown lists without reading _listGcc, which rqDelGcc relies on
        // when the last category is removed. The shown lists are refilled rather than replaced, so
        // the adapters keep the same list objects.
        _indexCata = position;
        _adapterGcc.setPosiChecked(position);
        _adapterGcc.notifyDataSetChanged();
        _listGoodsNormal.clear();
        _listGoodsOffline.clear();
        if (position > -1) {
            BeanGcc beanGcc = _listGcc.get(position);
            _listGoodsNormal.addAll(beanGcc.getListNormal());
            _listGoodsOffline.addAll(beanGcc.getListOffline());
        }
        _adapterGoodsNormal.notifyDataSetChanged();
        _adapterGoodsOffline.notifyDataSetChanged();
    }

    /**
     * Refreshes the other views after gc changed in the view behind adapter. A change from the
     * checked list refreshes the search list and both tab lists. Any other change updates the
     * checked list when it exists, and a change from search also refreshes the tabs if the gc's
     * category sn equals _indexCata.
     */
    void nofifyGcChecked(BeanGc gc, BaseAdapter adapter) {
        if (adapter == _adapterChecked) {
            _adapterSearch.notifyDataSetChanged();//adapter为 null 的时候（无多选），notify无效，所以这里直接写上
            _adapterGoodsNormal.notifyDataSetChanged();
            _adapterGoodsOffline.notifyDataSetChanged();
        } else {
            if (_listChecked != null) {
                notifyListChecked(gc);
            }
            if (adapter == _adapterSearch) {
                if (gc.getGcc().getSn() == _indexCata) {//当前商品分类
                    _adapterGoodsNormal.notifyDataSetChanged();
                    _adapterGoodsOffline.notifyDataSetChanged();
                }

            }
        }
    }

    private void notifyListChecked(BeanGc gc) {
        // If gc is already a row, the checked list is refreshed and scrolled to it. Otherwise a
        // newly ticked gc is appended with a count of 1, and an unticked gc that is not listed is
        // ignored.
        int i = 0;
        long gcid = gc.getId();
        for (int len = _listChecked.size(); i < len; i++) {
            BeanGc gcInChecked = _listChecked.get(i);
            if (gcInChecked.getId() == gcid) {
                _adapterChecked.notifyDataSetChanged();
                lvChecked.setSelection(i);
                checkGcCheckedNum();
                return;
            }
        }
        //如果 已选中list 中没有此 商品分类，且此商品分类已选中，则加入list
        if (gc.isChecked(_idsChecked)) {
            _listChecked.add(gc);
            _gcNums.put(gc.getId(), 1);
            _adapterChecked.notifyDataSetChanged();
            vHasChecked.setVisibility(View.VISIBLE);
            vNoChecked.setVisibility(View.GONE);
            if (i > 0) {
                lvChecked.setSelection(i - 1);
                checkGcCheckedHeight();
            }
        }
    }

    private void showDialogGcOpt(final List<BeanGc> listGc, final int position, final ListView lv, final boolean isGoodsList, final BaseAdapter adapter) {
        final BeanGc gc = listGc.get(position);
        Resources resources = getResources();
        String[] opt;
        // Item layout: 0 edits and 1 toggles status. Lists that allow reordering then get reorder
        // and delete (four items), the others only delete (three items), so the meaning of index 2
        // depends on isGoodsList.
        if (isGoodsList) {
            opt = new String[4];
            opt[2] = resources.getString(R.string.set_order);
        } else {
            opt = new String[3];
        }
        opt[0] = resources.getString(R.string.agc_bt_set_gc);
        // The label offers taking the gc offline unless it is already offline, in which case it
        // offers putting it back online.
        opt[1] = resources.getString((gc.getStatus() != GoodsStatus.GOODS_STATUS_OFFLINE ? R.string.status_opt_offline : R.string.status_opt_online));
        opt[opt.length - 1] = resources.getString(com.seldevan.common.R.string.del);
        new AlertDialog.Builder(this).setTitle(gc.getName()).setItems(opt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0://set
                        showGc(gc, gc.getGcc().getSn(), gc.getStatus(), adapter);
                        break;
                    case 1://set status
                        clickSetGcStatus(gc, position, listGc, adapter);
                        break;
                    case 2://set order/del
                        if (isGoodsList) {
                            // For the checked list, DialogSetSn gets no request path and no
                            // notify, so only the local order changes. The other lists send the
                            // new order to the server and copy it into the store through
                            // getSetGcSnNotify.
                            if (listGc != _listChecked) {
                                new DialogSetSn<>(ActGoodsChild.this, position, lv, listGc, R.string.agc_bt_set_gc_sn, "goods/set_gc_sn", getRqSetSn(), getSetGcSnNotify(listGc));
                            } else {
                                new DialogSetSn<>(ActGoodsChild.this, position, lv, listGc, R.string.agc_bt_set_gc_sn, null, null);
                            }
                        } else {
                            showDialogDelGc(gc, position, listGc, adapter);
                        }
                        break;
                    case 3://dialog del
                        showDialogDelGc(gc, position, listGc, adapter);
                        break;
                }
            }

            // Built when reorder is chosen: the gc's category id, the shop id, and whether the
            // normal tab is selected.
            private Map<String, Object> getRqSetSn() {
                Map<String, Object> map = new HashMap<>();
                map.put("fk", gc.getGcc().getId());
                map.put("sid", mShop.getId());
                map.put("normal", isInTabNormal());//是否是 上架列表
                return map;
            }
        }).create().show();
    }

    /**
     * Copies a move from posiFrom to posiTo in listGc into the local store.
     */
    private DialogSetSn.PositionChangeNotify getSetGcSnNotify(final List<BeanGc> listGc) {
        return new DialogSetSn.PositionChangeNotify() {
            public void positionChangeNotify(int posiFrom, int posiTo) {
                _dbGoods.setGcSn(listGc, posiFrom, posiTo);
            }
        };
    }

    /**
     * Opens the gc form for a new entry in the selected category, with the given status (0 normal,
     * 2 offline).
     */
    private void showGcAdd(int statusNew) {
        showGc(null, _indexCata, statusNew, null);
    }

    @SuppressLint("InflateParams") private void showGc(final BeanGc gcDO, int cataIndex, final int statusNew, final BaseAdapter adapterGoods) {
        final List<BeanGcc> listGcc = _listGcc;
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_child, null);
        // Cleared so that only an image picked in this dialog counts; for edits, saveGc falls back
        // to the old picture.
        picPath = null;
        ivPic = (ImageView) view.findViewById(R.id.dgc_im);
        ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageSelector();
            }
        });
        final EditText etName = (EditText) view.findViewById(R.id.dgc_et_name);
        final TextView tvAlert = (TextView) view.findViewById(R.id.dgc_tv_alert);
        final Spinner spCatalog = (Spinner) view.findViewById(R.id.dc_sp_category);
        final WgStock ws = (WgStock) view.findViewById(R.id.dc_ws);

        if (null != gcDO) {
            etName.setText(gcDO.getName());
            ws.initData(gcDO.getStock(), null, false);
            _imageLoader.showImgSmallGoods(ivPic, gcDO.getPic());
        }

        // Any change to the name hides the error line.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvAlert.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ArrayAdapter<BeanGcc> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listGcc);
        spCatalog.setAdapter(categoryAdapter);
        // cataIndex is used as a spinner position; for an edit the caller passes the gc's category
        // sn.
        spCatalog.setSelection(cataIndex);
        int title = R.string.agc_bt_add_gc;
        if (null != gcDO) {
            title = R.string.ag_dialog_set;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(view)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The button listeners are replaced after show() so that a click no longer closes the
        // dialog by itself; this lets the positive button keep it open on a name error.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = etName.getText().toString();
                if (MyUtils.notEmpty(name)) {
                    // posiExist is {category index, 0 for normal or 1 for offline, index in that
                    // list}; tapping the alert line then jumps to that entry.
                    final int[] posiExist = findGcName(name, gcDO);
                    if (null != posiExist) {
                        showToastGcNameError(tvAlert, R.string.ag_t_name_exist);
                        tvAlert.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                posiGcExist(posiExist);
                            }
                        });
                    } else {
                        final BeanGcc gccNew = listGcc.get(spCatalog.getSelectedItemPosition());
                        // The image is uploaded only if one was picked and the loader reports it
                        // needs uploading; otherwise the gc is saved at once with picPath as it
                        // is.
                        if (picPath == null || !_imageLoader.needUpload(picPath)) {
                            saveGc(gccNew, gcDO, name, ws.getStock(), statusNew, dialog, tvAlert, adapterGoods);
                        } else {
                            rqUploadPic(gccNew, gcDO, name, ws.getStock(), statusNew, dialog, tvAlert, adapterGoods);
                        }
                    }
                } else {
                    showToastGcNameError(tvAlert, R.string.ag_t_name_null);
                }
            }
        });
    }

    /**
     * Returns a newline-separated list of names of goods that use gc: the current goods first if
     * it has gc ticked now, then the cached names of other goods. An empty result means no goods
     * uses it. The cached part is built once per gc id, and the current goods is checked fresh on
     * each call because its ticks change. Example: other goods A and B use gc, and the current
     * goods has it ticked, so the result is the current name, A and B, each followed by a newline.
     */
    private StringBuilder getListGoodsFixed(BeanGc gc) {
        StringBuilder sbGoodsFixed;
        Long gcid = gc.getId();
        if (null == _mapGoodsFixed) {
            _mapGoodsFixed = new HashMap<>();
            sbGoodsFixed = new StringBuilder();
            addGoodsFixedToList(gc.getId(), LogicGoods.getIns().getCatas(), sbGoodsFixed);
            _mapGoodsFixed.put(gcid, sbGoodsFixed);
        } else {
            sbGoodsFixed = _mapGoodsFixed.get(gcid);
            //此商品分类尚未缓存
            if (null == sbGoodsFixed) {
                sbGoodsFixed = new StringBuilder();
                addGoodsFixedToList(gc.getId(), LogicGoods.getIns().getCatas(), sbGoodsFixed);
                _mapGoodsFixed.put(gcid, sbGoodsFixed);
            }
        }
        StringBuilder rsList = new StringBuilder();
        if (gc.isChecked(_idsChecked)) {//当前商品选中了此分类，也要列出
            rsList.append(ActGoods.getGoodsSet().getName()).append("\n");
        }
        rsList.append(sbGoodsFixed);
        return rsList;
    }

    /**
     * Walks the category tree depth first. Leaf categories (isLast) hold goods in their normal
     * list, and other categories recurse into their children. Only normal-list goods are scanned,
     * and the current goods is skipped by id.
     */
    private void addGoodsFixedToList(long gcid, List<BeanCata> listCata, StringBuilder rsList) {
        BeanGoods goods;
        List<BeanGoods> listGoods;
        long gidCur = ActGoods.getGoodsSet().getId();
        for (Iterator<BeanCata> itrCata = listCata.iterator(); itrCata.hasNext(); ) {
            BeanCata cata = itrCata.next();
            if (cata.isLast()) {
                listGoods = cata.getListNormal();
                for (Iterator<BeanGoods> itrGoods = listGoods.iterator(); itrGoods.hasNext(); ) {
                    goods = itrGoods.next();
                    if (goods.getId() != gidCur && isInGoods(goods.getGcs(), gcid)) {
                        rsList.append(goods.getName()).append("\n");
                    }
                }
            } else {
                addGoodsFixedToList(gcid, cata.getCatas(), rsList);
            }
        }
    }

    /**
     * posiExist[1] also serves as the tab index, since tab 0 is the normal list and tab 1 the
     * offline list. The found flag is set before selectCata refreshes the adapters, so the
     * refreshed rows see it.
     */
    private void posiGcExist(int[] posiExist) {
        BeanGcc gcc = _listGcc.get(posiExist[0]);

        BeanGc gcFound;
        ListView lvGoods;
        if (posiExist[1] == 0) {
            lvGoods = lvGoodsNormal;
            gcFound = gcc.getListNormal().get(posiExist[2]);
        } else {
            lvGoods = lvGoodsOffline;
            gcFound = gcc.getListOffline().get(posiExist[2]);
        }
        gcFound.setFound(true);
        selectCata(posiExist[0]);
        TabLayout.Tab tab = mTab.getTabAt(posiExist[1]);
        tab.select();
        lvGoods.setSelection(posiExist[2]);
    }

    /**
     * Scans every category, normal list then offline list, for an exact case-sensitive name match,
     * and returns {category index, 0 or 1, index in the list}, or null if there is none. gcCur is
     * skipped by identity, so saving an edit without renaming is not a clash. Example: a match at
     * the third offline entry of the second category returns {1, 1, 2}.
     */
    private int[] findGcName(String name, BeanGc gcCur) {
        List<BeanGcc> listGcc = _listGcc;
        List<BeanGc> listNormal, listOffline;
        for (int i = 0; i < listGcc.size(); i++) {
            BeanGcc gcc = listGcc.get(i);
            listNormal = gcc.getListNormal();
            for (int j = 0; j < listNormal.size(); j++) {
                if (listNormal.get(j).getName().equals(name)) {
                    if (gcCur != null && gcCur == listNormal.get(j)) {
                        continue;
                    }
                    return new int[]{i, 0, j};
                }
            }
            listOffline = gcc.getListOffline();
            for (int j = 0; j < listOffline.size(); j++) {
                if (listOffline.get(j).getName().equals(name)) {
                    if (gcCur != null && gcCur == listOffline.get(j)) {
                        continue;
                    }
                    return new int[]{i, 1, j};
                }
            }
        }
        return null;
    }

    /**
     * The handler runs after the upload. A non-null msg.obj replaces picPath with its string;
     * otherwise picPath keeps the local path. The gc is saved in both cases.
     */
    private void rqUploadPic(final BeanGcc gcc, final BeanGc gcDO, final String name, final Integer stock, final int statusNew, final AlertDialog dialog, final TextView tvAlert, final BaseAdapter adapter) {
        _imageLoader.uploadImgGoods(this, picPath, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    picPath = msg.obj.toString();
                }
                saveGc(gcc, gcDO, name, stock, statusNew, dialog, tvAlert, adapter);
            }
        });
    }

    /**
     * A null gcDO means add. For an edit with no new image, the old picture is carried over so
     * that getGcData sends it.
     */
    private void saveGc(BeanGcc gcc, BeanGc gcDO, String name, Integer stock, int statusNew, AlertDialog dialog, TextView tvAlert, BaseAdapter adapter) {
        if (null == gcDO) {
            addGc(gcc, name, stock, statusNew, dialog, tvAlert);
        } else {
            if (picPath == null) {
                picPath = gcDO.getPic();
            }
            rqSetGc(gcc, gcDO, name, stock, dialog, tvAlert, adapter);
        }
    }

    private void addGc(final BeanGcc gcc, final String name, final Integer stock, final int statusNew, final AlertDialog dialogGc, final TextView tvAlert) {
        Map<String, Object> map = getGcData(gcc.getId(), name, stock);
        map.put("sid", mShop.getId());
        map.put("status", statusNew);

        String url = MyProperUtil.getUrl(this, "add_gc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                // Only ok = 1 counts as success; any other reply shows the name-exists message in
                // the dialog.
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    JSONObject jo = BbgJSONUtil.getJSONObject(response.jSON(), "data");
                    // The server id and sn come from data and default to 0 when absent.
                    BeanGc gcDO = new BeanGc(BbgJSONUtil.getLong(jo, "id", 0L), BbgJSONUtil.getInt(jo, "sn", 0), name, null, picPath, gcc, statusNew, stock);
                    // A new entry goes to the front of its category list, and to the front of the
                    // shown list only if that category is selected.
                    if (statusNew == 0) {
                        gcc.getListNormal().add(0, gcDO);
                        if(gcc.getSn() == _indexCata){
                            _listGoodsNormal.add(0, gcDO);
                            _adapterGoodsNormal.notifyDataSetChanged();
                        }
                    } else {
                        gcc.getListOffline().add(0, gcDO);
                        if (gcc.getSn() == _indexCata) {
                            _listGoodsOffline.add(0, gcDO);
                            _adapterGoodsOffline.notifyDataSetChanged();
                        }
                    }

                    showDialogAddSuc(dialogGc, statusNew);
                    // The adapter is null here. In checkbox mode, notifyListChecked finds the new
                    // gc neither listed nor ticked; outside checkbox mode _adapterChecked is null
                    // too, so the first branch refreshes every list.
                    nofifyGcChecked(gcDO, null);
                    _dbGoods.addGc(gcDO, gcc.getIdloc());
                } else {
                    showToastGcNameError(tvAlert, R.string.ag_t_name_exist);
                }
            }
        });
    }

    /**
     * Negative closes the form. Positive closes it and opens a fresh add form with the same
     * status, so several entries can be added in a row.
     */
    private void showDialogAddSuc(final AlertDialog dialogGc, final int statusNew) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_detail_d_add)
            .setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialogGc.dismiss();
                }
            }).setPositiveButton(R.string.goods_detail_d_add_pos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogGc.dismiss();
                showGcAdd(statusNew);
            }
        }).create().show();
    }

    private void rqSetGc(final BeanGcc gcc, final BeanGc gcDO, final String name, final Integer stock, final AlertDialog dialogGc, final TextView tvAlert, final BaseAdapter adapter) {
        Map<String, Object> map = getGcData(gcc.getId(), name, stock);
        map.put("id", gcDO.getId());
        String url = MyProperUtil.getUrl(this, "set_gc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    // The category changed, so gcDO moves from its old category to the new one in
                    // sn order. gcDO is removed by identity from its old category's list and from
                    // the shown list when it is there.
                    if (gcDO.getGcc() != gcc) {
                        if (gcDO.getStatus() == 0) {
                            gcDO.getGcc().getListNormal().remove(gcDO);
                            _listGoodsNormal.remove(gcDO);
                            addToListGc(gcDO, gcc.getListNormal());
                        } else {
                            gcDO.getGcc().getListOffline().remove(gcDO);
                            _listGoodsOffline.remove(gcDO);
                            addToListGc(gcDO, gcc.getListOffline());
                        }
                    }
                    // RESULT_OK lets the screen that opened this one know the data changed.
                    ActGoodsChild.this.setResult(RESULT_OK);
                    // The move above reads gcDO's old category, so it must run before setData is
                    // given the new one.
                    gcDO.setData(name, null, stock, picPath, gcc);
                    dialogGc.dismiss();
                    // adapter is the list the edit came from; nofifyGcChecked then refreshes the
                    // related views.
                    adapter.notifyDataSetChanged();
                    nofifyGcChecked(gcDO, adapter);
                    _dbGoods.setGc(gcDO, gcc.getIdloc());
                } else {
                    showToastGcNameError(tvAlert, R.string.ag_t_name_exist);
                }
            }
        });
    }

    /**
     * Taking a normal entry offline first shows a warning listing any goods that still use it;
     * putting an entry back online needs no warning.
     */
    private void clickSetGcStatus(final BeanGc gc, final int position, final List<BeanGc> listGc, final BaseAdapter adapter) {
        if (gc.getStatus() == 0) {
            StringBuilder listContainsGc = getListGoodsFixed(gc);
            if (listContainsGc.length() == 0) {
                rqSetGcStatus(gc, position, listGc, adapter);
            } else {
                showDialogOffline(gc, position, listGc, adapter, listContainsGc);
            }
        } else {
            rqSetGcStatus(gc, position, listGc, adapter);
        }
    }

    private void showDialogOffline(final BeanGc gc, final int position, final List<BeanGc> listGc, final BaseAdapter adapter, StringBuilder listContainsGc) {
        StringBuilder sbMsg = new StringBuilder(getResources().getString(R.string.agc_d_child_offline));
        sbMsg.append(listContainsGc);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(sbMsg)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm_offline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqSetGcStatus(gc, position, listGc, adapter);
                    }
                }).create().show();
    }

    private void rqSetGcStatus(final BeanGc gc, final int position, final List<BeanGc> listGc, final BaseAdapter adapter) {
        final int statusEnd;
        // Status toggles between 0 and 2.
        if (gc.getStatus() == 0) {
            statusEnd = 2;
        } else {
            statusEnd = 0;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("id", gc.getId());
        map.put("fk", mShop.getId());
        map.put("status", (byte) statusEnd);
        map.put("editor", AppContext.uid);

        String url = MyProperUtil.getUrl(this, "set_gc_status");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    gc.setStatus((byte) statusEnd);
                    // From a tab list, position indexes both the shown list and the category list,
                    // since the shown list is a same-order copy. The gc is then inserted by sn
                    // into the other list, which is recopied and scrolled to.
                    if (adapter == _adapterGoodsNormal) {
                        listGc.remove(position);
                        gc.getGcc().getListNormal().remove(position);
                        lvGoodsOffline.setSelection(addToListGc(gc, gc.getGcc().getListOffline()));
                        _listGoodsOffline.clear();
                        _listGoodsOffline.addAll(gc.getGcc().getListOffline());
                    } else if (adapter == _adapterGoodsOffline) {
                        listGc.remove(position);
                        gc.getGcc().getListOffline().remove(position);
                        lvGoodsNormal.setSelection(addToListGc(gc, gc.getGcc().getListNormal()));
                        _listGoodsNormal.clear();
                        _listGoodsNormal.addAll(gc.getGcc().getListNormal());

                    } else {//普通商品和下架商品都判断
                        // From the search, stock or checked lists, the gc is moved by identity,
                        // and the shown tabs are rebuilt only if its category is selected.
                        boolean isGccCur = gc.getGcc().getSn() == _indexCata;
                        if ((byte) statusEnd == 0) {
                            gc.getGcc().getListOffline().remove(gc);
                            int index = addToListGc(gc, gc.getGcc().getListNormal());
                            if (isGccCur) {
                                lvGoodsNormal.setSelection(index);
                            }
                        } else {
                            gc.getGcc().getListNormal().remove(gc);
                            int index = addToListGc(gc, gc.getGcc().getListOffline());
                            if (isGccCur) {
                                lvGoodsOffline.setSelection(index);
                            }
                        }
                        if (isGccCur) {
                            _listGoodsOffline.clear();
                            _listGoodsOffline.addAll(gc.getGcc().getListOffline());
                            _listGoodsNormal.clear();
                            _listGoodsNormal.addAll(gc.getGcc().getListNormal());
                        }
                    }
                    // Any view may show this gc, so every adapter is refreshed.
                    _adapterGoodsNormal.notifyDataSetChanged();
                    _adapterGoodsOffline.notifyDataSetChanged();
                    _adapterSearch.notifyDataSetChanged();
                    if (_adapterChecked != null) {
                        _adapterChecked.notifyDataSetChanged();
                    }
                    _dbGoods.setGcStatus(gc);
                }
            }
        });
    }

    /**
     * Keeps listTo in descending sn order: the gc goes before the first entry with a smaller sn
     * and that index is returned, or it is appended and the old size is returned. Example: sns [9,
     * 5, 2] and sn 6 give index 1 and [9, 6, 5, 2]; an equal sn goes after the existing entries.
     */
    private int addToListGc(BeanGc gc, List<BeanGc> listTo) {
        int i = 0;
        int len = listTo.size();
        int snGc = gc.getSn();//商品按sn排序
        for (; i < len; i++) {
            if (listTo.get(i).getSn() < snGc) {
                listTo.add(i, gc);
                return i;
            }
        }
        listTo.add(gc);
        return i;
    }

    /**
     * Asks before deleting. For a normal entry, the message also lists the goods that use it, and
     * a neutral button offers taking it offline instead, which goes through clickSetGcStatus and
     * its own warning.
     */
    private void showDialogDelGc(final BeanGc gc, final int position, final List<BeanGc> listGc, final BaseAdapter adapter) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.dialog_alert).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rqDelGc(gc, position, listGc, adapter);
            }
        });
        StringBuilder sbMsg = new StringBuilder(getResources().getString(R.string.agc_d_child_del1));
        if (gc.getStatus() == 0) {
            StringBuilder sbContainsGoodsFixed = getListGoodsFixed(gc);
            if (sbContainsGoodsFixed.length() > 0) {
                sbMsg.append(getResources().getString(R.string.agc_d_child_del2)).append(sbContainsGoodsFixed);
            }
            dialog.setNeutralButton(R.string.status_opt_offline, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clickSetGcStatus(gc, position, listGc, adapter);
                }
            });
        }
        dialog.setMessage(sbMsg).create().show();
    }

    private void rqDelGc(final BeanGc gc, final int position, final List<BeanGc> listGc, final BaseAdapter adapter) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", gc.getId());
        map.put("fk", mShop.getId());
        map.put("editor", AppContext.uid);
        String url = MyProperUtil.getUrl(this, "del_gc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    // listGc and position belong to the list the long press came from.
                    listGc.remove(position);
                    adapter.notifyDataSetChanged();
                    // For a tab list, the same position also indexes the category list.
                    if (adapter == _adapterGoodsNormal) {
                        gc.getGcc().getListNormal().remove(position);
                        removeFromListChecked(gc);
                    } else if (adapter == _adapterGoodsOffline) {
                        gc.getGcc().getListOffline().remove(position);
                        removeFromListChecked(gc);
                    } else if (adapter == _adapterSearch) {
                        removeFromListChecked(gc);
                        removeFromListGc(gc);
                    } else {
                        if (_listSearch.remove(gc)) {
                            _adapterSearch.notifyDataSetChanged();
                        }
                        removeFromListGc(gc);
                    }
                    _dbGoods.delGc(gc);
                }
            }
        });
    }

    /**
     * Removing a deleted gc saves the selection to the goods at once, so the goods no longer lists
     * it.
     */
    private void removeFromListChecked(BeanGc gc) {
        if (_listChecked != null) {
            int index = _listChecked.indexOf(gc);
            if (index >= 0) {
                _listChecked.remove(index);
                _adapterChecked.notifyDataSetChanged();
                saveCheckedGcToGoods();
            }
        }
    }

    /**
     * The list is chosen by status, so this must run while the status still matches the list that
     * holds the gc.
     */
    private void removeFromListGc(BeanGc gc) {
        if (gc.getStatus() == 0) {
            gc.getGcc().getListNormal().remove(gc);
            if (_listGoodsNormal.remove(gc)) {
                _adapterGoodsNormal.notifyDataSetChanged();
            }
        } else {
            gc.getGcc().getListOffline().remove(gc);
            if (_listGoodsOffline.remove(gc)) {
                _adapterGoodsOffline.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the message in the dialog's own alert line rather than in a toast, so it stays beside
     * the name field.
     */
    private void showToastGcNameError(TextView tvAlert, int toastId) {
        tvAlert.setText(toastId);
        tvAlert.setVisibility(View.VISIBLE);
    }

    /**
     * The negative button deletes and the positive button edits; the dialog has no title or
     * message.
     */
    private void showDialogGccOpt(final int position) {
        new AlertDialog.Builder(this).setNegativeButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialogDelGcc(position);
            }
        }).setPositiveButton(R.string.agc_bt_set_gcc, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialogGcc(position);
            }
        }).create().show();
    }

    private void showDialogDelGcc(final int position) {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.agc_dm_cc_del)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqDelGcc(position);
                    }
                }).create().show();
    }

    private void rqDelGcc(final int position) {
        final BeanGcc gcc = _listGcc.get(position);
        Map<String, Object> map = new HashMap<>();
        map.put("id", gcc.getId());
        map.put("fk", mShop.getId());
        String url = MyProperUtil.getUrl(this, "del_gcc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    // The removed category is passed straight to the store.
                    _dbGoods.delGcc(_listGcc.remove(position));
                    // After removal, a selected index equal to the size is out of range, so the
                    // selection steps back one; -1 clears the shown lists when no category is
                    // left. Removing an earlier category also steps it back one, and removing the
                    // selected one reloads the shown lists.
                    if (position < _indexCata || _indexCata == _listGcc.size()) {
                        // Example: with three categories and the third selected, deleting index 2
                        // leaves a size of 2, so the selection moves to 1. Deleting index 0 while
                        // index 1 is selected moves the selection to 0.
                        selectCata(_indexCata - 1);
                    } else if (position == _indexCata) {
                        selectCata(_indexCata);
                    } else {
                        _adapterGcc.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the goods' gc list and counts from the checked entries of _listChecked and their
     * counts in _gcNums, which the rows keep up to date as they are ticked and typed, whether or
     * not they are shown. An empty count field means 1.
     */
    private void saveCheckedGcToGoods() {
        // Both are cleared in place, so the goods keeps the same list and array objects; the saved
        // order follows _listChecked.
        List<BeanGc> listGcOfGoods = ActGoods.getGoodsSet().getGcs();
        LongSparseArray<Integer> gcNums = ActGoods.getGoodsSet().getGcNums();

        listGcOfGoods.clear();
        gcNums.clear();

        for (int i = 0, len = _listChecked.size(); i < len; i++) {
            BeanGc gc = _listChecked.get(i);
            if (gc.isChecked(_idsChecked)) {
                listGcOfGoods.add(gc);
                // The count comes from the working copy; a gc ticked on this screen got 1 in
                // notifyListChecked.
                gcNums.put(gc.getId(), _gcNums.get(gc.getId()));
            }
        }

        setResult(RESULT_OK);
    }

    /**
     * Tab 0 is the normal list because of the page order set in showGcc.
     */
    private boolean isInTabNormal() {
        return mTab.getSelectedTabPosition() == 0;
    }


    public void onClickCallBack(View v) {
        switch (v.getId()) {
            case R.id.gac_tv_stock_order:
                clickStockOrder();
                break;
            case R.id.gac_tv_add_cata:
                // -1 opens the category form in add mode.
                showDialogGcc(-1);
                break;
            case R.id.gac_tv_add_goods:
                // Adding a gc needs a category to exist, and the new gc's status follows the
                // selected tab.
                if (_listGcc.size() > 0) {
                    if (isInTabNormal()) {
                        showGcAdd(0);
                    } else {
                        showGcAdd(2);
                    }
                } else {
                    showDialogNoCata();
                }
                break;
        }
    }

    private void clickStockOrder() {
        if (_isModeStockOrder) {
            hiddenStockOrder();
            // Leaving stock order brings back the search results if there are any, otherwise the
            // category view.
            if (_listSearch.isEmpty()) {
                vGoods.setVisibility(View.VISIBLE);
            } else {
                lvSearch.setVisibility(View.VISIBLE);
            }
        } else {
            if (System.currentTimeMillis() - mShop.getTimeGetStockGc() > 60 * 1000) {//防止刷新太频繁
                rqGetStock();
            } else {
                // Within 60,000 ms of the last fetch, the list is built from the stock already
                // held, and only once; a fetch rebuilds it.
                if (_uninitedStockOrder) {
                    stockOrder();
                    _uninitedStockOrder = false;
                }
                showStockOrder();
            }
        }
    }

    /**
     * True until the stock list is first built; clickStockOrder and rqGetStock both clear it.
     */
    private boolean _uninitedStockOrder = true;

    private void hiddenStockOrder() {
        tvStockOrder.setText(R.string.stock_order);
        _isModeStockOrder = false;
        lvStockOrder.setVisibility(View.GONE);
    }

    /**
     * Hides whichever view is current: the search list when it has results, otherwise the category
     * view.
     */
    private void showStockOrder() {
        tvStockOrder.setText(R.string.normal_order);
        _isModeStockOrder = true;
        if (_listSearch.isEmpty()) {
            vGoods.setVisibility(View.GONE);
        } else {
            lvSearch.setVisibility(View.GONE);
        }
        lvStockOrder.setVisibility(View.VISIBLE);
        _adapterStockOrder.notifyDataSetChanged();
    }

    /**
     * Builds _listStockOrder from every category, normal list then offline list, skipping entries
     * with no stock value.
     */
    private void stockOrder() {
        int len = _listGcc.size();
        for (int i = 0; i < len; i++) {
            BeanGcc gcc = _listGcc.get(i);
            addToListStockOrder(gcc.getListNormal());
            addToListStockOrder(gcc.getListOffline());
        }
    }

    private void addToListStockOrder(List<BeanGc> listGc) {
        int len = listGc.size();
        for (int i = 0; i < len; i++) {
            BeanGc gc = listGc.get(i);
            if (gc.getStock() != null) {
                addToListStockOrder(gc);
            }
        }
    }

    /**
     * Keeps the list in ascending stock order by inserting before the first entry with a larger
     * stock. Example: stocks [1, 4, 4, 7] and a new 4 give index 3, so equal stocks keep their
     * arrival order.
     */
    private void addToListStockOrder(BeanGc gc) {
        int stock = gc.getStock();
        List<BeanGc> listStockOrder = _listStockOrder;
        int size = listStockOrder.size();
        for (int i = 0; i < size; i++) {
            if (stock < listStockOrder.get(i).getStock()) {
                listStockOrder.add(i, gc);
                return;
            }
        }
        listStockOrder.add(gc);
    }

    private void rqGetStock() {
        // The time is stamped before the request, so the 60-second limit in clickStockOrder
        // applies even if the request fails.
        mShop.setTimeGetStockGc(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        map.put("sid", mShop.getId());
        map.put("type", 1);

        String url = MyProperUtil.getUrl(this, "get_stock");
        new DhNet(url, map).doGet(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
                    JSONArray array = BbgJSONUtil.getJSONArray(response.jSON(), "data");
                    // An empty data array leaves every view and the old stock list as they were.
                    if (array.length() > 0) {
                        _listStockOrder.clear();
                        updateStock(getMapStock(array));
                        _uninitedStockOrder = false;
                        showStockOrder();
                        _adapterGoodsNormal.notifyDataSetChanged();
                        _adapterGoodsOffline.notifyDataSetChanged();
                        _adapterSearch.notifyDataSetChanged();
                        if (_adapterChecked != null) {
                            _adapterChecked.notifyDataSetChanged();
                        }
                    }
                }
            }

            // Each item is a [gc id, stock] pair; malformed items are logged and skipped.
            private Map<Long, Integer> getMapStock(JSONArray array) {
                int length = array.length();
                Map<Long, Integer> mapStock = new HashMap<>(length);
                JSONArray arrayItem;
                for (int i = 0; i < length; i++) {
                    try {
                        arrayItem = array.getJSONArray(i);
                        mapStock.put(arrayItem.getLong(0), arrayItem.getInt(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return mapStock;
            }

            // Each matched id is removed from the map, and the walk stops once the map is empty.
            // Entries missing from the reply keep their old stock but are left out of the rebuilt
            // stock list.
            private void updateStock(Map<Long, Integer> mapStock) {
                Integer stock;
                List<BeanGcc> listGcc = _listGcc;
                for (BeanGcc gcc : listGcc) {
                    for (BeanGc gc : gcc.getListNormal()) {
                        stock = mapStock.remove(gc.getId());
                        if (null != stock) {
                            gc.setStock(stock);
                            addToListStockOrder(gc);
                            if (mapStock.isEmpty()) {
                                return;
                            }
                        }
                    }

                    for (BeanGc gc : gcc.getListOffline()) {
                        stock = mapStock.remove(gc.getId());
                        if (null != stock) {
                            gc.setStock(stock);
                            addToListStockOrder(gc);
                            if (mapStock.isEmpty()) {
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Offers creating a category straight away.
     */
    private void showDialogNoCata() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.dm_no_goods_cata)
            .setPositiveButton(R.string.agc_bt_add_gcc, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showDialogGcc(-1);
                }
            }).create().show();
    }

    /**
     * Single-image selection with the camera option; the result comes back under REQUEST_IMAGE.
     */
    private void openImageSelector() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_IMAGE:
                if (resultCode == RESULT_OK) {
                    // Only the first path is used, in line with the single-select mode.
                    List<String> path = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
                    beginCrop(Uri.fromFile(new File(path.get(0))));
                }
                break;
            case REQUEST_IMAGE_PREVIEW:
                Bundle bundle = data.getExtras();
                int position = bundle.getInt("position");
                // A position other than -1 clears the picked image and restores the placeholder.
                if (position != -1) {
                    picPath = null;
                    ivPic.setImageDrawable(getResources().getDrawable(R.drawable.icon_addpic_unfocused));
                }
                break;
            case Crop.REQUEST_CROP:
                handleCrop(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Crops to a square into one fixed cache file, which each crop overwrites.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(this);
    }

    /**
     * The cropped file is handed to the loader, and the path it returns becomes picPath and is
     * shown in the dialog; a cancelled crop changes nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            picPath = _imageLoader.saveCropGoods(uri.getPath());
            _imageLoader.showImgBigGoods(ivPic, picPath);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    ///////////////////
    @SuppressLint("InflateParams") private void showDialogGcc(final int position) {
        // A position above -1 edits that category; -1 adds a new one.
        String title;
        boolean isEdit;
        if (position > -1) {
            isEdit = true;
        } else {
            isEdit = false;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);
        if (isEdit) {
            etName.setText(_listGcc.get(position).getName());
            title = getResources().getString(R.string.agc_bt_set_gcc);
        } else {
            title = getResources().getString(R.string.agc_bt_add_gcc);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(view)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Only the positive button is replaced, so an empty name keeps the dialog open with a
        // toast. A valid name closes the dialog right away, before the reply arrives.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = etName.getText().toString();
                if (MyUtils.notEmpty(name)) {
                    if (isEdit) {
                        setGcc(position, name);
                    } else {
                        addGcc(name);
                    }
                    dialog.cancel();
                } else {
                    toast(R.string.agc_t_gcc_not_null);
                }
            }
        });
    }

    private void addGcc(final String name) {
        Map<String, Object> map = new HashMap<>();
        map.put("sid", mShop.getId());
        map.put("name", name);

        String url = MyProperUtil.getUrl(this, "add_gcc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                // Here success is the reply code 1017, not the ok flag that the gc requests check.
                if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 1017) {
                    // The new category's sn is its index, the old list size, since other code
                    // compares a category's sn with _indexCata.
                    _indexCata = _listGcc.size();
                    BeanGcc gcc = new BeanGcc(JSONUtil.getLong(response.jSON(), "data").longValue(), name, _indexCata);
                    _listGcc.add(gcc);
                    selectCata(_indexCata);
                    ActGoodsChild.this.setResult(RESULT_OK);
                    // Shows the category view in case the search list was up; the search text is
                    // left as it is.
                    resetVisibleGoods();
                    _dbGoods.addGcc(gcc);
                }
            }
        });
    }

    /**
     * Only the name changes, and the current status is sent back unchanged. Success is the reply
     * code 1018.
     */
    private void setGcc(final int position, final String name) {
        final BeanGcc gccDO = _listGcc.get(position);
        Map<String, Object> map = new HashMap<>();

        map.put("id", gccDO.getId());
        map.put("sid", mShop.getId());
        map.put("name", name);
        map.put("status", gccDO.getStatus());
        String url = MyProperUtil.getUrl(this, "set_gcc");
        new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(this) {
            @Override
            public void doInUI(Response response, Integer transfer) {
                if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 1018) {
                    gccDO.setName(name);
                    _adapterGcc.notifyDataSetChanged();
                    ActGoodsChild.this.setResult(RESULT_OK);
                    _dbGoods.setGcc(gccDO);
                }
            }
        });
    }

    /**
     * Common fields for both add_gc and set_gc. It reads picPath, so the image must be settled
     * (uploaded or carried over) before it is called; stock may be null.
     */
    private Map<String, Object> getGcData(long gccid, String name, Integer stock) {
        Map<String, Object> map = new HashMap<>();
        map.put("gccid", gccid);
        map.put("name", name);
        map.put("stock", stock);
        map.put("pic", picPath);
        return map;
    }

    /**
     * Shows the category view and hides the search results; the stock list is left as it is.
     */
    private void resetVisibleGoods() {
        vGoods.setVisibility(View.VISIBLE);
        lvSearch.setVisibility(View.GONE);
    }

    /**
     * A ticked entry can always be unticked, but only a status 0 entry can be ticked; an offline
     * entry returns without any refresh.
     */
    private void switchChecked(BeanGc gc, BaseAdapter adapterGc) {
        if (gc.isChecked(_idsChecked)) {
            unCheck(gc);
        } else {
            if (gc.getStatus() != 0) {
                return;
            } else {
                check(gc);
            }
        }
        adapterGc.notifyDataSetChanged();
        nofifyGcChecked(gc, adapterGc);
    }

    /**
     * Grows the array by one with the new id at the end. It is called only for an unticked gc, so
     * the ids stay unique.
     */
    private void check(BeanGc gc) {
        long gcid = gc.getId();
        _idsChecked = Arrays.copyOf(_idsChecked, _idsChecked.length + 1);
        _idsChecked[_idsChecked.length - 1] = gcid;
    }

    /**
     * Copies every id except gc's into an array one shorter, so gc's id must be present exactly
     * once; switchChecked calls it only after isChecked returns true.
     */
    private void unCheck(BeanGc gc) {
        long[] idsNew;
        long[] idsPre = _idsChecked;
        int lengthPre = idsPre.length;
        idsNew = new long[lengthPre - 1];
        int j = 0;
        long idUncheck = gc.getId();
        for (int i = 0; i < lengthPre; i++) {
            if (idsPre[i] != idUncheck) {
                idsNew[j++] = idsPre[i];
            }
        }
        _idsChecked = idsNew;
    }

    /**
     * Returns the live array. check and unCheck assign a new array, so a reference held across a
     * toggle goes stale.
     */
    long[] getIdsChecked() {
        return _idsChecked;
    }


    @Override protected void toast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override protected void log(String msg) {
        Log.i("ActGoodsChild", msg);
    }

    ///////////////////
    //MyTextWatcher
    private class MyTextWatcher implements TextWatcher {
        /**
         * A snapshot of every entry, all normal lists first and then all offline lists, taken when
         * the watcher is built.
         */
        private List<BeanGc> _listAll = new ArrayList<>();

        MyTextWatcher() {
            List<BeanGcc> listGcc = ActGoodsChild.this._listGcc;
            for (BeanGcc gcc : listGcc) {
                _listAll.addAll(gcc.getListNormal());
            }
            for (BeanGcc gcc : listGcc) {
                _listAll.addAll(gcc.getListOffline());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text switches to search: it leaves stock mode and hides the category view.
            if (s.length() != 0) {
                lvSearch.setVisibility(View.VISIBLE);
                hiddenStockOrder();
                vGoods.setVisibility(View.GONE);
                lvStockOrder.setVisibility(View.GONE);

                List<BeanGc> listSearch = _listSearch;
                listSearch.clear();
                for (BeanGc gc : _listAll) {
                    // Matching is a case-sensitive substring test on the name. The membership test
                    // drops snapshot entries that are no longer in their category's lists, such as
                    // deleted ones.
                    if (gc.getName().contains(s) && (gc.getGcc().getListNormal().contains(gc) || gc.getGcc().getListOffline().contains(gc))) {
                        listSearch.add(gc);
                    }
                }
                _adapterSearch.notifyDataSetChanged();
            } else {
                // Clearing the text returns to the category view.
                resetVisibleGoods();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }


    ////////////
    // INTENT
    ////////////
    /**
     * 是否显示 CHEKCKED 列表（分配商品分类）
     */
    public final static String INTENT_EXTRA_SHOW_CHECKBOX = "A";
}
