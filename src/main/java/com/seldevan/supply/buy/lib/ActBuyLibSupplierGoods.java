/*
 * Shows one supplier's goods by category, lets the user search them, and adds goods to or removes
 * them from the user's goods library. onCreate reads the supplier from the intent, fills _libGids
 * with the ids already stored locally for that supplier, then requests the supplier detail. When
 * the categories arrive, showDetail flattens them into _goodsAll and selects the first category
 * that has goods. _goodses is the one list the goods adapter shows; it is refilled in place, from
 * the chosen category or from a keyword search over _goodsAll. Each add or remove marks _changed
 * and sets an OK result that carries the supplier extras.
 */
package com.seldevan.supply.buy.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.AdaCWsBasic;
import com.seldevan.supply.buy.BeanCataWsBasic;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.wholesale.goods.BeanUnit;
import com.seldevan.ws.basic.goods.LogicImportSupplierGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 商品库-供货商-商品
 */
public final class ActBuyLibSupplierGoods extends BaseAct implements AdaCWsBasic.IOwner,
        AdapterBuyLibSupplierGoods.IOwner {
    /**
     * These keys are used both to read the launching intent and to build the result intent.
     */
    public static final String EXTRA_SUPPLIER_ID = "supplier_id";
    public static final String EXTRA_SUPPLIER_NAME = "supplier_name";
    public static final String EXTRA_SUPPLIER_TYPE = "supplier_type";

    @InjectView(id = R.id.blsg_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.blsg_et_search)
    private EditText etSearch;
    @InjectView(id = R.id.blsg_lv_cata)
    private ListView lvCata;
    @InjectView(id = R.id.blsg_lv_goods)
    private ListView lvGoods;

    private AdaCWsBasic _adaC;
    private AdapterBuyLibSupplierGoods _adapterGoods;

    /**
     * This is 0 when the launching intent has no supplier id.
     */
    private long _supplierId;
    private String _supplierName;
    /**
     * 供货商类型
     */
    private byte _supplierType;
    private BeanSupplier _supplier;

    private final LogicBuyLib _logic = LogicBuyLib.getIns();
    /**
     * gid
     */
    private final Set<Long> _libGids = new HashSet<Long>();
    /**
     * The goods adapter holds this same list, so it is cleared and refilled, never replaced,
     * before each notifyDataSetChanged.
     */
    private final List<BeanSupplyGoodsWsBasic> _goodses = new ArrayList<BeanSupplyGoodsWsBasic>();
    /**
     * Holds the goods of every category, so a search covers all categories and not just the
     * selected one.
     */
    private final List<BeanSupplyGoodsWsBasic> _goodsAll = new ArrayList<BeanSupplyGoodsWsBasic>();
    private BeanCataWsBasic[] _catas;
    /**
     * Remembers the selected category, so clearing the search text can return to it; it starts at
     * 0.
     */
    private int _cataPosi;
    /**
     * 是否改变过
     */
    private boolean _changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_lib_supplier_goods);

        Intent intent = getIntent();
        _supplierId = intent.getLongExtra(EXTRA_SUPPLIER_ID, 0);
        _supplierName = intent.getStringExtra(EXTRA_SUPPLIER_NAME);
        _supplierType = intent.getByteExtra(EXTRA_SUPPLIER_TYPE, (byte) 0);

        // If this supplier has no local library entry, _libGids stays empty and no goods are
        // marked as already added.
        BeanBuyLibSupplier libSupplier = _logic.findSupplier(_supplierId);
        if (libSupplier != null) {
            List<BeanSupplyGoodsWsBasic> libGoods = libSupplier.getGoods();
            int len = libGoods.size();
            for (int i = 0; i < len; i++) {
                _libGids.add(libGoods.get(i).getId());
            }
        }

        wtb.setText(_supplierName);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text searches all goods; empty text, including after setText(""),
                // shows the remembered category again.
                if (s.length() > 0) {
                    filterGoods(s.toString());
                } else {
                    showCataGoods(_cataPosi);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        _supplier = new BeanSupplier(_supplierId, _supplierName, _supplierType);
        // The dialog is dismissed only in the suc callback.
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
        _supplier.rqDetail(new CallbackBbg() {
            @Override
            public void suc(Object obj) {
                dg.dismiss();
                showDetail((BeanCataWsBasic[]) obj);
                // Runs after showDetail, so the Function button is added only once the detail has
                // arrived.
                setupFunctionIfHasAccount();
            }
        });
    }

    /**
     * 有账户时显示功能按钮
     */
    private void setupFunctionIfHasAccount() {
        // No button is added when the cap or its account is null or empty.
        if (_supplier == null || _supplier.getCap() == null) return;
        String account = _supplier.getCap().getAccount();
        if (account == null || account.length() < 1) {
            return;
        }
        wtb.setTextRight(R.string.function, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFunction();
            }
        });
    }

    private void showDialogFunction() {
        // The same account checks run again before the dialog is shown, because the copied value
        // comes from here.
        if (_supplier == null || _supplier.getCap() == null) return;
        final String account = _supplier.getCap().getAccount();
        if (account == null || account.length() < 1) {
            return;
        }
        final CharSequence[] items = {getString(R.string.account)};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog has a single item, so index 0 is the only choice and it copies the
                // account.
                if (which == 0) {
                    MyUtils.copy(ActBuyLibSupplierGoods.this, account);
                }
            }
        }).create().show();
    }

    private void showDetail(BeanCataWsBasic[] catas) {
        // With null or empty categories nothing is set up: _catas stays null and both adapters
        // stay unset, so later filter and category calls change only the lists.
        if (catas == null || catas.length < 1) return;

        _catas = catas;
        buildGoodsAll(catas);
        _adaC = new AdaCWsBasic(this, this, catas);
        lvCata.setAdapter(_adaC);

        //region setup default
        _adapterGoods = new AdapterBuyLibSupplierGoods(this, _goodses, _libGids, this);
        lvGoods.setAdapter(_adapterGoods);

        int len = catas.length;
        // Selects the first category that has goods. For example, if category 0 is empty and
        // category 1 has three goods, index 1 is selected. If every category is empty, none is
        // selected.
        for (int i = 0; i < len; i++) {
            if (catas[i].getGoodses() == null || catas[i].getGoodses().size() <= 0) {
                continue;
            }

            _adaC.setItemSelected(i);
            break;
        }
        //endregion setup default
    }

    /**
     * 创建所有商品
     */
    private void buildGoodsAll(BeanCataWsBasic[] catas) {
        // Clearing first keeps a repeated call from adding the goods twice.
        _goodsAll.clear();

        int len = catas.length;
        for (int i = 0; i < len; i++) {
            List<BeanSupplyGoodsWsBasic> goodses = catas[i].getGoodses();
            if (goodses == null || goodses.isEmpty()) {
                continue;
            }
            _goodsAll.addAll(goodses);
        }
    }

    private void filterGoods(String kw) {
        _goodses.clear();

        BeanSupplyGoodsWsBasic goods;
        int size = _goodsAll.size();
        for (int i = 0; i < size; i++) {
            goods = _goodsAll.get(i);
            if (!matchGoods(goods, kw)) continue;
            _goodses.add(goods);
        }
        if (_adapterGoods != null) {
            _adapterGoods.notifyDataSetChanged();
        }
    }

    /**
     * The name must contain the keyword exactly, case included, while the English name is matched
     * ignoring case. For example, with keyword "App", a goods item whose name lacks it but whose
     * ename is "apple" still matches.
     */
    private static boolean matchGoods(BeanSupplyGoodsWsBasic g, String kw) {
        if (g.getName() == null || !g.getName().contains(kw)) {
            String ename = g.getEname();
            if ((ename == null || !ename.toLowerCase().contains(kw.toLowerCase()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示该类商品
     */
    private void showCataGoods(int posi) {
        _goodses.clear();

        // A missing category array or an out-of-range position leaves the list empty.
        if (_catas != null && posi >= 0 && posi < _catas.length) {
            List<BeanSupplyGoodsWsBasic> goodsesCur = _catas[posi].getGoodses();
            if (goodsesCur != null && !goodsesCur.isEmpty()) {
                _goodses.addAll(goodsesCur);
            }
        }

        if (_adapterGoods != null) {
            _adapterGoods.notifyDataSetChanged();
        }

    }

    //region AdaCWsBasic.IOwner
    @Override
    public void setSelectedCata(int posi) {
        // The position is stored first because clearing the search fires the text watcher, which
        // shows _cataPosi. That path replaces the direct showCataGoods call, so the list is
        // refreshed once.
        _cataPosi = posi;
        if (etSearch.getText().length() > 0) {
            etSearch.setText("");
        } else {
            showCataGoods(posi);
        }
    }
    //endregion AdaCWsBasic.IOwner

    //region 补充商品
    @Override
    public void onAddGoods(final BeanSupplyGoodsWsBasic goods) {
        // Wholesaler, main store and central kitchen chain shops go through the supplier import
        // flow; every other shop type uses the add dialog below.
        byte st = ShopBean.getIns().getType();
        if (st == ShopType.TYPE_WHOLESALER || st == ShopType.TYPE_STORE_MAIN || st == ShopType.TYPE_CENTRAL_KITCHEN_CHAIN) {
            LogicImportSupplierGoods.show(this, _supplierId, _supplierName, _supplierType, goods,
                    new LogicImportSupplierGoods.SucCallback() {
                        @Override
                        public void onSuc(BeanSupplyGoodsWsBasic src, boolean stocked) {
                            // Only stocked goods are marked as in the library and flagged as a
                            // change, but the success dialog is shown in both cases.
                            if (stocked) {
                                _adapterGoods.addLibGid(src.getId());
                                _changed = true;
                                setResult(Activity.RESULT_OK, buildResultIntent());
                            }
                            showDialogAddSuc();
                        }
                    });
            return;
        }

        BuyLibDialogHelper.showDialogAddGoods(ActBuyLibSupplierGoods.this, goods, new BuyLibDialogHelper.AddCallback() {
            @Override
            public void onAdd(BeanUnit unit, short num, int displayPriceFen) {
                // The dialog returns the price in fen, which is written onto the goods before the
                // request.
                goods.setPrice(displayPriceFen);
                if (unit != null) {
                    goods.setUnit(unit.getName());
                    // A unit id of 0 or less becomes a null guid, the same value sent when no unit
                    // was chosen.
                    Long guid = unit.getId() > 0 ? unit.getId() : null;
                    goods.setGuid(guid);
                    goods.refreshNorms();
                    rqAddGoods(goods, num, guid);
                } else {
                    rqAddGoods(goods, num, null);
                }
            }
        });
    }

    private Intent buildResultIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_SUPPLIER_ID, _supplierId);
        intent.putExtra(EXTRA_SUPPLIER_NAME, _supplierName);
        intent.putExtra(EXTRA_SUPPLIER_TYPE, _supplierType);
        return intent;
    }

    /**
     * After the request succeeds, the goods id is added to the adapter's library set, and an OK
     * result is set right away, so it holds even if the screen closes another way.
     */
    private void rqAddGoods(final BeanSupplyGoodsWsBasic goods, short num, Long guid) {
        _logic.rqAddGoods(this, _supplierId, _supplierName, _supplierType, goods, num, guid,
                new CallbackBbg() {
                    @Override
                    public void suc(Object obj) {
                        _adapterGoods.addLibGid(goods.getId());
                        _changed = true;
                        setResult(Activity.RESULT_OK, buildResultIntent());
                        showDialogAddSuc();
                    }
                });
    }

    private void showDialogAddSuc() {
        // Clearing the search fires the watcher, which shows the current category again before the
        // dialog opens.
        etSearch.setText("");
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
                .setMessage(R.string.buy_lib_add_suc)
                .setNegativeButton(R.string.add_continue, null)
                .setPositiveButton(R.string.abuy_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }
    //endregion 补充商品

    //region 移除商品
    @Override
    public void onRemoveGoods(final BeanSupplyGoodsWsBasic goods) {
        // The server delete comes first; the local library and the adapter mark are updated only
        // when it succeeds.
        _logic.rqDelLibGoods(this, _supplierId, goods.getId(), new CallbackBbg() {
            @Override
            public void suc(Object obj) {
                _logic.removeLocalGoods(_supplierId, goods.getId());
                _adapterGoods.removeLibGid(goods.getId());
                _changed = true;
                setResult(Activity.RESULT_OK, buildResultIntent());
                toast(R.string.buy_lib_del_suc);
            }
        });
    }
    //endregion 移除商品

    @Override
    public void finish() {
        // The result is set only when something changed; otherwise the activity ends with
        // Android's default canceled result.
        if (_changed) setResult(Activity.RESULT_OK, buildResultIntent());
        super.finish();
    }
}
