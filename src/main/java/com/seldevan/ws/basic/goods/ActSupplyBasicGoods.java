/*
 * Runs the screen that adds a new supply goods record or edits an existing one, including its
 * tiered units (norms), barcode, category and the data owned by helper modules. A caller first
 * stores the goods and shop in static fields through setGoods. onCreate clones that source into a
 * working copy, wires the type, inspection, factory, supplier and member-price modules, and either
 * fills the form or fetches the detail. Norm tiers are kept in _listUnitDialog, with the smallest
 * unit's name held by _adapterUnitDialog; the norms dialog either posts a norms-only update or
 * applies the change locally. clickSave checks the input, lets each module pack the request map,
 * then posts addGoods or setGoods and writes the result back into the goods lists; onDestroy
 * clears the statics.
 */
package com.seldevan.ws.basic.goods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.mer.goods.self.ActGoodsScan;
import com.seldevan.supply.buy.BeanCataWsBasic;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdUnitBase;
import com.vellerix.mer.widget.WgInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 添加或修改商品<br>
 * 静态变量用后置空，防止内存泄漏。
 */
public final class ActSupplyBasicGoods extends BaseAct implements WdGoodsProdDay.IGoodsProdDayOwner, IMemberPriceHost {
    /**
     * Input shared with the launch site; it must be set before onCreate, which clones it so edits
     * go to _goods until a save succeeds. On a successful modify this object itself is updated,
     * since it is the instance held in the category lists. onDestroy nulls it.
     */
    private static SupplyGoodsDO _goodsSource;//输入
    /**
     * Set only by the three-argument setGoods. When non-null, a successful modify copies the new
     * values into it and sets RESULT_OK, and onDestroy skips notifySetGoods.
     */
    private static BeanSupplyGoodsWsBasic _goodsBuyer;//输入，可为null
    /**
     * Supplies the shop type sent as "st" and the shop id sent as "sid"/"sidCur" in every request
     * built here.
     */
    private static ISupplier _shop;
    /**
     * Working copy made in onCreate and re-cloned after each successful add, so the previously
     * added instance can stay in its category list.
     */
    private SupplyGoodsDO _goods;
    /**
     * Categories backing the spinner; isExistName also scans their normal and offline goods lists
     * for duplicate names.
     */
    private List<WsBasicCataDO> _catas;

    /**
     * Package-private overload that uses the current ShopBean as the supplier and leaves
     * _goodsBuyer untouched.
     */
    static final void setGoods(SupplyGoodsDO goods) {
        _goodsSource = goods;
        _shop = ShopBean.getIns();
    }

    public static final void setGoods(SupplyGoodsDO goods, ISupplier shop) {
        _goodsSource = goods;
        _shop = shop;
    }

    /**
     * Builds the source goods from a category and a buyer-side bean and keeps that bean so a
     * successful modify can update it.
     */
    public static final void setGoods(BeanSupplier shop, BeanCataWsBasic cata, BeanSupplyGoodsWsBasic goods) {
        _goodsSource = new SupplyGoodsDO(cata, goods);
        _goodsBuyer = goods;
        _shop = shop;
    }

    /**
     * Shop type read by the helper modules; it needs _shop to be set.
     */
    byte getSt() {
        return _shop.getType();
    }

    ISupplier getShop() {
        return _shop;
    }

    /**
     * True once onCreate sees an id greater than 0; clickSave then calls rqSetGoods instead of
     * rqAddGoods.
     */
    private boolean _isSet;
    /**
     * Set after a successful modify; onDestroy uses it to decide whether to broadcast the change.
     */
    private boolean _isSetSuc;

    boolean isSetGoods() {
        return _isSet;
    }

    @InjectView(id = R.id.sga_sga)
    private View vWhole;
    @InjectView(id = R.id.sga_tv_norms)
    private TextView tvNorms;
    @InjectView(id = R.id.sga_v_norms)
    private View vNorms;
    @InjectView(id = R.id.sga_et_unit)
    private EditText etUnit;
    @InjectView(id = R.id.sga_rg_unit)
    private WdUnitBase wub;
    @InjectView(id = R.id.sga_et_price)
    private EditText etPrice;
    @InjectView(click = "onClickCallback", id = R.id.sga_tv_add_norms)
    private TextView tvAddNorms;
    @InjectView(id = R.id.sga_sv)
    private ScrollView sv;
    private ModuleInspection _mInspection;
    private ModuleSupplier _ms;
    private ModuleFactory _mf;
    private ModuleMemberPrice _mMemberPrice;
    private ModuleGoodsTypeSupplyNew _mgts;
    @InjectView(id = R.id.sga_wtb)
    private WdTopBar wtb;
    @InjectView(click = "onClickCallback", id = R.id.ga_bt_save)
    private Button btSave;
    @InjectView(click = "onClickCallback", id = R.id.ga_tv_scan)
    private TextView tvBarcodeScan;
    @InjectView(click = "onClickCallback", id = R.id.ga_v_templ)
    private View vTempl;
    @InjectView(id = R.id.sga_wi_name)
    private WgInput wiName;
    @InjectView(id = R.id.ga_v_barcode)
    private View vBarcode;
    @InjectView(id = R.id.ga_tv_templ)
    private TextView tvTempl;
    @InjectView(id = R.id.sga_wgpd)
    private WdGoodsProdDay wdpd;
    @InjectView(id = R.id.ga_et_barcode)
    private EditText etBarcode;
    @InjectView(id = R.id.sga_wi_abs)
    private WgInput wiAbs;
    @InjectView(id = R.id.ga_sp_cata1)
    private Spinner spCata;
    @InjectView(id = R.id.sga_wpp)
    private WdPicPreview wpp;
    /**
     * Spinner adapter over _catas; the selected position is the index clickSave uses to pick the
     * category.
     */
    private ArrayAdapter<WsBasicCataDO> _adapterCata;

    /**
     * Besides driving the tier list, this adapter holds the smallest unit's name (getUnitMin),
     * which is read by the preview, the request builders and the save handlers.
     */
    private AdapterUnit _adapterUnitDialog;
    /**
     * Tiers without the smallest unit when there is no base unit; an empty list means the goods
     * has no norms, which shows the base-unit row and the add-norms button.
     */
    private final List<BeanUnit> _listUnitDialog = new ArrayList<>();

    /**
     * Last scanned barcode text; setBarcodeFromFactoryGoods falls back to it when the factory
     * goods carries no barcode.
     */
    private String barcodeScen = "";

    private AlphaAnimation mHideAnimation = null;

    /**
     * setContentView must come before any use of the injected views. setGoods must already have
     * run, because the clone is taken from _goodsSource.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supply_goods_act);
        SupplyGoodsDO goods = _goodsSource.clone();
        _goods = goods;
        // When the shared logic has no categories yet, a one-entry list holding the goods' own
        // category keeps both the spinner and the category lookup in clickSave working.
        _catas = LogicGoodsWsBasic.getIns().getCatas();
        if (_catas == null) {
            _catas = new ArrayList<>();
            _catas.add(goods.getCata());
        }
        _adapterCata = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, _catas);
        spCata.setAdapter(_adapterCata);
        // The category's posi is used as the spinner index into _catas when it lies within the list.
        spCata.setSelection(goods.getCata().getPosi() < _catas.size() ? goods.getCata().getPosi() : 0);
        _mgts = new ModuleGoodsTypeSupplyNew(this);
        // Only the food-factory and non-food types show the barcode row; clickSave reads the
        // barcode only while the row is visible, so every other type saves a null code.
        _mgts.addWatcher(new ModuleGoodsTypeSupplyNew.TypeChangedWatcher() {
            @Override
            public void onChanged(byte typeNew) {
                switch (typeNew) {
                    case GoodsTypeSupply.TYPE_FOOD_FACTORY:
                    case GoodsTypeSupply.TYPE_UNFOOD:
                        vBarcode.setVisibility(View.VISIBLE);
                        break;
                    default:
                        vBarcode.setVisibility(View.GONE);
                        break;
                }
            }
        });
        _mInspection = new ModuleInspection(this);
        // The factory module gets the name input and the inspection module, so a chosen factory
        // can feed both.
        _mf = new ModuleFactory(this, wiName, _mInspection);
        _ms = new ModuleSupplier(this);
        // 工厂与供应商模块相互引用
        _mf.setModuleSupplier(_ms);
        // The two references are set only after both modules exist, because each constructor needs
        // the other object.
        _ms.setModuleFactory(_mf);
        _mMemberPrice = new ModuleMemberPrice(this);
        tvAddNorms.setText(new StringBuilder().append(getString(R.string.add1)).append(getString(R.string.goods_norms)));
        // Checking a base unit hides the norms row and stores the base on the working copy;
        // unchecking clears it to null and shows the row again.
        wub.bind(etUnit, new WdUnitBase.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean hasChecked) {
                if (hasChecked) {// 选中
                    vNorms.setVisibility(View.GONE);
                    _goods.setUnitBase(wub.getUnitBase());
                } else {
                    vNorms.setVisibility(View.VISIBLE);
                    _goods.setUnitBase(null);
                }
            }
        });
        _adapterUnitDialog = new AdapterUnit(this, _listUnitDialog);
        // A long press on the preview opens the norms dialog in modify mode, while the add button
        // opens it with isModify false.
        tvNorms.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialogNormsAll(true);
                return true;
            }
        });
        // At this point the tier list is still empty, so the base-unit row and the add button are
        // visible until showDetail fills the list.
        refreshUnitBaseRowVisibility();
        // The production-date widget is bound to the source goods rather than to the clone.
        wdpd.bindGoods(this, _goodsSource, _mgts);
        if (goods.getId() > 0L) {
            _isSet = true;
            wtb.setText(R.string.ag_dialog_set);
            wiName.setText(goods.getName());
            etPrice.setText(MyUtils.getMoneyNum(goods.getPrice()));
            etUnit.setText(goods.getUnit());
            // Goods that already carry detail render it at once; otherwise the detail is fetched
            // and showDetail runs from the response handler.
            if (goods.hasDetail()) {
                showDetail();
            } else {
                rqGetDetail();
            }
        } else {
            wtb.setText(R.string.title_goods_add);
            // For new goods, member prices show without detail and the template dialog opens right
            // away so the goods type gets chosen.
            _mMemberPrice.showDetail(goods, false);
            _mgts.showDialogTempl(null);
        }
    }

    @Override
    public Activity getMemberPriceActivity() {
        return this;
    }

    @Override
    public SupplyGoodsDO getGoodsSource() {
        return _goodsSource;
    }

    /**
     * A factory barcode greater than 0 wins; otherwise the field shows the last scan, which is
     * empty if nothing has been scanned.
     */
    void setBarcodeFromFactoryGoods(long barcode) {
        if (barcode > 0L) {
            etBarcode.setText(Long.toString(barcode));
        } else {
            etBarcode.setText(barcodeScen);
        }
    }

    /**
     * The field text is trimmed; when it is empty the source goods' barcode is used, and the
     * result is null when no source is set.
     */
    String getLocalBarcodeText() {
        String text = etBarcode.getText().toString().trim();
        if (text.length() <= 0) {
            text = _goodsSource == null ? null : _goodsSource.getBarcode();
        }
        return text;
    }

    /**
     * Keeps the field, the source and the working copy in step; a null or empty barcode clears all
     * three to empty text or null.
     */
    void applyBarcode(String barcode) {
        if (barcode == null || barcode.length() == 0) {
            etBarcode.setText("");
            if (_goodsSource != null) {
                _goodsSource.setBarcode(null);
            }
            if (_goods != null) {
                _goods.setBarcode(null);
            }
        } else {
            etBarcode.setText(barcode);
            if (_goodsSource != null) {
                _goodsSource.setBarcode(barcode);
            }
            if (_goods != null) {
                _goods.setBarcode(barcode);
            }
        }
    }


    /**
     * 获取商品详情
     */
    private void rqGetDetail() {
        // GET query made of the goods id, its tag and the shop type.
        StringBuilder sb = new StringBuilder("supply/getGoodsDetail").append("?id=").append(_goods.getId())//
                .append("&tag=").append(_goods.getTag())//
                .append("&st=").append(_shop.getType());//
        NetBbg.getBbgUi(sb, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only a successful reply fills the detail; on failure the form keeps the name,
                // price and unit already shown.
                if (NetBbg.isSuc(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    // The "data" object is parsed into the source goods, which also receives the
                    // shop and the working copy, and showDetail then reads from _goods.
                    _goodsSource.setDetail(BbgJSONUtil.getJSONObject(jo, "data"), _shop, _goods);
                    showDetail();
                }
            }
        });

    }

    /**
     * Splits the units into the tier list and the smallest unit. Example: units [box, pack, piece]
     * with no base unit give unitMin "piece" and tiers [box, pack]. With a base unit, the base
     * unit's text becomes unitMin and every unit is listed.
     */
    private void showDetail() {
        SupplyGoodsDO goods = _goods;
        if (goods.getUnits() != null) {
            if (goods.getUnitBase() != null) {// 基本计量单位不为空
                _adapterUnitDialog.setUnitMin(WdUnitBase.getUnit(goods.getUnitBase()));
                _listUnitDialog.addAll(goods.getUnits());
            } else {// 基本计量单位为空
                int iLast = goods.getUnits().size() - 1;
                _adapterUnitDialog.setUnitMin(goods.getUnits().get(iLast).getName());
                _listUnitDialog.addAll(goods.getUnits().subList(0, iLast));
            }
            _adapterUnitDialog.notifyDataSetChanged();
        } else {// 规格信息为空
            // Without norms, the base-unit radio shows the stored base instead.
            wub.setUnitBase(goods.getUnitBase());
        }
        // Runs after the list is filled, so the base row, the preview and the add button reflect
        // the loaded tiers.
        refreshUnitBaseRowVisibility();
        wiAbs.setText(goods.getAbs());
        // Each module renders its own part of the detail; inspection gets the source goods and the
        // factory module.
        wdpd.showDetail();
        _mgts.showDetail(goods.getType());
        _ms.showDetail(goods.getSupplierId());
        _mf.showDetail(goods.getFactory(), goods.getFactoryGoods());
        _mInspection.showDetail(_goodsSource, _mf);
        _mMemberPrice.showDetail(goods, true);
        // The field is changed only when a barcode exists, so a scan entered earlier is kept
        // otherwise.
        if (goods.getBarcode() != null) {
            etBarcode.setText(goods.getBarcode().toString());
        }
    }

    /**
     * 点击事件
     *
     * @param v
     */
    public void onClickCallback(View v) {
        // The scan request code is the scan view's id, which onActivityResult matches to route the
        // result.
        switch (v.getId()) {
            case R.id.ga_tv_scan:// 扫描
                // With the camera permission the scanner starts directly; otherwise a watcher is
                // registered that starts it once PermissionsBbg reports the grant.
                if (PermissionsBbg.hasPerm(this, Manifest.permission.CAMERA)) {
                    startActivityForResult(new Intent(ActSupplyBasicGoods.this, ActGoodsScan.class),
                            R.id.ga_tv_scan);
                } else {
                    PermissionsBbg.addWatcherPermission(Manifest.permission.CAMERA,
                            new PermissionsBbg.WatcherPermission() {
                                @Override
                                public int refused() {
                                    return 0;
                                }

                                @Override
                                public void granted() {
                                    startActivityForResult(new Intent(ActSupplyBasicGoods.this, ActGoodsScan.class),
                                            R.id.ga_tv_scan);
                                }
                            });
                }
                break;
            case R.id.sga_tv_add_norms:
                showDialogNormsAll(false);
                break;
            case R.id.ga_bt_save:
                clickSave();
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Forwards the permission result to PermissionsBbg so the watcher registered in
        // onClickCallback can fire.
        PermissionsBbg.onRequestPermissionsResult(ActSupplyBasicGoods.this, permissions, grantResults);
    }

    /**
     * Snapshots the tiers, unitMin, base unit, unit and price before the dialog opens, so
     * confirmNorms can tell whether anything really changed.
     */
    private void showDialogNormsAll(boolean isModify) {
        String curUnit = etUnit.getText() == null ? "" : etUnit.getText().toString().trim();

        // 打开对话框时捕获快照，保存时比对以判断规格是否真实有变化
        List<BeanUnit> openUnits = buildOpenNormsUnits();
        // Each unit is cloned because the dialog receives openUnits and may change those objects,
        // which would otherwise alter the snapshot too.
        final List<BeanUnit> snapUnits = new ArrayList<>(openUnits.size());
        for (int i = 0, len = openUnits.size(); i < len; i++) {
            snapUnits.add(openUnits.get(i).clone());
        }
        final String snapUnitMin = _adapterUnitDialog.getUnitMin() == null ? null : _adapterUnitDialog.getUnitMin().toString();
        final Byte snapUnitBase = _goods.getUnitBase();
        final String snapUnit = curUnit;
        // The price is kept in two forms: parsed by getIntMoney (possibly null) for the
        // comparison, and as raw text for the dialog's price field.
        final Integer snapPrice = MyUtils.getIntMoney(etPrice.getText() == null ? "" : etPrice.getText().toString().trim());
        final String snapMoneyText = etPrice.getText() == null ? "" : etPrice.getText().toString().trim();

        final String snapName = wiName.getText();
        final CharSequence snapUnitMinForDialog = _adapterUnitDialog.getUnitMin();
        final Byte snapUnitBaseForDialog = _goods.getUnitBase();

        // The unit and price EditTexts are handed to the dialog along with the snapshot values.
        GoodsNormsAllDialog.show(this, isModify, snapName, openUnits, snapUnitMinForDialog, snapUnitBaseForDialog,
                curUnit, snapMoneyText, true, //
                etUnit, etPrice, //
                new GoodsNormsAllDialog.Callback() {
                    @Override
                    public void onConfirm(AlertDialog dg, List<BeanUnit> unitsNew, String unitMin, Byte unitBase,
                                          String unit, String priceTextOut, Integer priceFen) {
                        // The dialog's priceFen is not passed on; confirmNorms parses priceTextOut
                        // again, so the check and the request use the same value.
                        confirmNorms(dg, snapUnits, snapUnitMin, snapUnitBase, snapUnit, snapPrice, //
                                unitsNew, unitMin, unitBase, unit, priceTextOut);
                    }
                });
    }

    /**
     * 构建打开对话框时的规格数据<br>
     * 在 {@link #_listUnitDialog} 基础上，若列表中没有最小单位则追加到末尾；
     * 最小单位名称在有基本计量单位时取其文案，否则取 {@code _adapterUnitDialog.getUnitMin()}；
     * 追加项优先从商品已有规格中复制，找不到则新建。
     */
    private List<BeanUnit> buildOpenNormsUnits() {
        // The list shares the BeanUnit objects already in _listUnitDialog, because addAll copies
        // references; only an appended smallest unit is a separate object. Example: tiers [box,
        // pack] and unitMin "piece" give [box, pack, piece].
        List<BeanUnit> list = new ArrayList<>(_listUnitDialog.size() + 1);
        list.addAll(_listUnitDialog);
        Byte ub = _goods.getUnitBase();
        String minName;
        if (ub != null) {
            minName = WdUnitBase.getUnit(ub);
        } else {
            CharSequence um = _adapterUnitDialog.getUnitMin();
            minName = um == null ? "" : um.toString().trim();
        }
        // An empty smallest-unit name means there is nothing to append.
        if (minName.length() == 0) {
            return list;
        }
        // If the name is already a tier, nothing is appended, so it never appears twice.
        for (int i = 0; i < list.size(); i++) {
            if (minName.equals(list.get(i).getName())) {
                return list;
            }
        }
        List<BeanUnit> gu = _goods.getUnits();
        if (gu != null) {
            // Searching from the end returns the last same-named unit of the goods; its clone
            // keeps that unit's number and price.
            for (int i = gu.size() - 1; i >= 0; i--) {
                BeanUnit u = gu.get(i);
                if (minName.equals(u.getName())) {
                    list.add(u.clone());
                    return list;
                }
            }
        }
        // With no stored match, a new unit holding only the name is appended.
        list.add(new BeanUnit(minName));
        return list;
    }

    /**
     * 保存规格弹窗：已有商品 ID 且内容有变化才调接口，否则只更新本地
     */
    private void confirmNorms(final AlertDialog dg, List<BeanUnit> snapUnits, String snapUnitMin, Byte snapUnitBase,
                              String snapUnit, Integer snapPrice, //
                              final List<BeanUnit> unitsNew, final String unitMin, final Byte unitBase, final String unit,
                              String priceText) {
        // Only goods that exist on the server (id greater than 0) with a real change trigger a
        // request. New goods keep the norms locally until clickSave sends them along with the
        // other fields.
        Integer priceFen = MyUtils.getIntMoney(priceText == null ? "" : priceText);
        boolean dirty = isNormsDirty(snapUnits, snapUnitMin, snapUnitBase, snapUnit, snapPrice, //
                unitsNew, unitMin, unitBase, unit, priceFen);
        if (_goods.getId() > 0L && dirty) {
            // An unparseable price is sent as 0.
            rqSetGoodsNorms(dg, unitsNew, unitMin, unitBase, unit, priceText, priceFen == null ? 0 : priceFen);
        } else {
            // With syncSource false the source goods stays untouched, and the dialog closes at
            // once.
            applyNormsLocal(unitsNew, unitMin, unitBase, unit, priceText, false);
            dg.dismiss();
        }
    }

    /**
     * 比较打开时快照与确认时的规格是否有变化<br>
     * 任一项不同即视为 dirty
     */
    private boolean isNormsDirty(List<BeanUnit> snapUnits, String snapUnitMin, Byte snapUnitBase,
                                 String snapUnit, Integer snapPrice, //
                                 List<BeanUnit> unitsNew, String unitMin, Byte unitBase, String unit, Integer priceFen) {
        // Checks the scalar fields first, then the tier count, then each tier in order by name,
        // number and price; the first difference returns true.
        if (!eqStr(snapUnit, unit)) {
            return true;
        }
        if (!eqInt(snapPrice, priceFen)) {
            return true;
        }
        if (!eqByte(snapUnitBase, unitBase)) {
            return true;
        }
        if (!eqStr(snapUnitMin, unitMin)) {
            return true;
        }
        int n1 = snapUnits == null ? 0 : snapUnits.size();
        int n2 = unitsNew == null ? 0 : unitsNew.size();
        if (n1 != n2) {
            return true;
        }
        for (int i = 0; i < n1; i++) {
            BeanUnit a = snapUnits.get(i);
            BeanUnit b = unitsNew.get(i);
            if (!eqStr(a.getName(), b.getName())) {
                return true;
            }
            if (a.getNum() != b.getNum()) {
                return true;
            }
            if (!eqInt(a.getPrice(), b.getPrice())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats null and the empty string as equal: eqStr(null, "") and eqStr("", null) are true,
     * while eqStr("a", null) is false.
     */
    private static boolean eqStr(String a, String b) {
        if (a == null) {
            return b == null || b.length() == 0;
        }
        if (b == null) {
            return a.length() == 0;
        }
        return a.equals(b);
    }

    /**
     * Unlike eqStr, null equals only null; two equal values compare by equals rather than by
     * reference.
     */
    private static boolean eqInt(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean eqByte(Byte a, Byte b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 应用规格到内存对象<br>
     * 空规格时 units 与 unitMin 均以 null 写入
     *
     * @param syncSource 仅在 id&gt;0 走过接口写库时为 true，同步到 _goodsSource
     */
    private void applyNormsLocal(List<BeanUnit> unitsNew, String unitMin, Byte unitBase, String unit, String priceText,
                                 boolean syncSource) {
        // The tier list is rebuilt from scratch from the filtered units.
        _listUnitDialog.clear();
        List<BeanUnit> unitsPersist = filterUnitsWithoutOrphanBase(unitsNew, unitBase, unitMin);
        if (unitsPersist != null && !unitsPersist.isEmpty()) {
            // Without a base unit, a last entry with a number below 1 is the smallest unit and
            // stays out of the tier list. Example: [box(num 100), piece(num 0)] leave [box] in the
            // list.
            if (unitBase == null && unitsPersist.get(unitsPersist.size() - 1).getNum() < 1) {
                _listUnitDialog.addAll(unitsPersist.subList(0, unitsPersist.size() - 1));// 去掉最后一个基本计量单位
            } else {
                _listUnitDialog.addAll(unitsPersist);
            }
        }
        _adapterUnitDialog.setUnitMin(unitMin);
        _goods.setUnitBase(unitBase);
        // An empty unit leaves the current unit text in place.
        if (unit != null && unit.length() > 0) {
            etUnit.setText(unit);
        }
        // The price field changes when the text parses or is non-empty, so a null or empty price
        // keeps what is already typed.
        Integer priceFen = MyUtils.getIntMoney(priceText == null ? "" : priceText);
        if (priceFen != null) {
            etPrice.setText(priceText);
        } else if (priceText != null && priceText.length() > 0) {
            etPrice.setText(priceText);
        }
        // Fallbacks: an unparseable price keeps the goods' current price, and an empty unit keeps
        // its current unit.
        int price = priceFen != null ? priceFen : _goods.getPrice();
        String unitSave = (unit != null && unit.length() > 0) ? unit : _goods.getUnit();
        // With no tiers left, both the units and unitMin are stored as null, matching the
        // empty-norms rule in the javadoc.
        List<BeanUnit> unitsForSet = (unitsPersist != null && !unitsPersist.isEmpty()) ? unitsPersist : null;
        CharSequence unitMinForSet = unitsForSet == null ? null : unitMin;
        _goods.set(_goods.getCata(), _goods.getName(), price, unitSave, _goods.getAbs(),//
                _goods.getStatus(), _goods.getType(), unitBase, unitMinForSet, unitsForSet, _goods.getBarcode());
        // The source goods changes only after the server has accepted the norms, so cancelling a
        // later edit cannot leave unsaved values in the shared lists.
        if (syncSource && _goodsSource != null) {
            int priceSrc = priceFen != null ? priceFen : _goodsSource.getPrice();
            String s = (unit != null && unit.length() > 0) ? unit : _goodsSource.getUnit();
            _goodsSource.set(_goodsSource.getCata(), _goodsSource.getName(), priceSrc, s, _goodsSource.getAbs(), //
                    _goodsSource.getStatus(), _goodsSource.getType(), unitBase, unitMinForSet, unitsForSet,
                    _goodsSource.getBarcode());
        }
        _adapterUnitDialog.notifyDataSetChanged();
        refreshUnitBaseRowVisibility();
    }

    /**
     * 无基本计量单位时，去掉 num&lt;1 且名称为基本计量单位的规格，与最小单位同名的除外
     */
    private static List<BeanUnit> filterUnitsWithoutOrphanBase(List<BeanUnit> unitsNew, Byte unitBase, String unitMin) {
        // With a base unit set, or with no units, the input list itself is returned; otherwise a
        // new list is built.
        if (unitsNew == null || unitsNew.isEmpty() || unitBase != null) {
            return unitsNew;
        }
        String min = unitMin == null ? "" : unitMin.trim();
        List<BeanUnit> out = new ArrayList<>(unitsNew.size());
        for (int i = 0; i < unitsNew.size(); i++) {
            BeanUnit u = unitsNew.get(i);
            // Tiers with a number of 1 or more, and tiers whose name WdUnitBase does not treat as
            // a base-unit name, are always kept. Example: with unitMin "piece", a base-named tier
            // with num 0 is dropped unless that tier's name is "piece".
            if (u.getNum() >= 1 || !WdUnitBase.isUnitBaseName(u.getName())) {
                out.add(u);
                continue;
            }
            if (min.length() != 0 && min.equals(u.getName())) {
                out.add(u);
            }
        }
        return out;
    }

    private void rqSetGoodsNorms(final AlertDialog dg, final List<BeanUnit> unitsNew, final String unitMin,
                                 final Byte unitBase, final String unit, //
                                 final String priceText, final int priceFen) {
        // Filtering once and reusing the same list for both the request and applyNormsLocal keeps
        // the stored norms equal to what was sent.
        final List<BeanUnit> unitsPersist = filterUnitsWithoutOrphanBase(unitsNew, unitBase, unitMin);
        Map<String, Object> rqMap = new HashMap<>();
        rqMap.put("id", _goods.getId());
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_NORMS);
        rqMap.put("price", priceFen);
        rqMap.put("unit", unit);
        rqMap.put("unitBase", unitBase);
        rqMap.put("st", _shop.getType());
        rqMap.put("sidCur", _shop.getId());
        rqMap.put("editor", ShopBean.getIns().getUid());
        rqMap.put("apk", AppContext.utils.getVersion());
        if (unitsPersist != null && !unitsPersist.isEmpty()) {
            addRqMapUnits(rqMap, unitsPersist, unitMin, unitBase);
        } else {
            // An explicit empty array tells the server that the norms are cleared.
            rqMap.put("units", new Object[0]);// 无规格时传空数组
        }
        final DialogProgressBbg progress = new DialogProgressBbg(this, R.string.requesting);
        NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The progress dialog closes on every reply. On a non-200 status or a failed
                // result the norms dialog stays open, so the user can retry.
                progress.dismiss();
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (!NetBbg.isSuc(jo)) {
                        Toast.makeText(ActSupplyBasicGoods.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        // syncSource true copies the accepted norms into the source goods as well.
                        applyNormsLocal(unitsPersist, unitMin, unitBase, unit, priceText, true);
                        dg.dismiss();
                        _mMemberPrice.promptAfterNormsSetSuc();
                    }
                }
            }
        });
    }

    /**
     * 按当前是否存在规格刷新基本计量单位行的可见性<br>
     * 有规格：隐藏该行；无规格：显示该行<br>
     * 规格预览与"添加规格"按钮在 {@link #refreshNormsUi} 内控制
     */
    private void refreshUnitBaseRowVisibility() {
        // Called after every change to the tier list, so the base row, the preview and the add
        // button always match its emptiness.
        wub.setVisibility(_listUnitDialog.isEmpty() ? View.VISIBLE : View.GONE);
        refreshNormsUi();
    }

    /**
     * 刷新规格预览 TextView 与"添加规格"按钮<br>
     * 有梯度规格时：预览可见、按钮隐藏；否则：预览清空并隐藏、按钮可见
     */
    private void refreshNormsUi() {
        if (_listUnitDialog.isEmpty()) {
            tvNorms.setText("");
            tvNorms.setVisibility(View.GONE);
            tvAddNorms.setVisibility(View.VISIBLE);
        } else {
            tvNorms.setText(buildNormsText());
            tvNorms.setVisibility(View.VISIBLE);
            tvAddNorms.setVisibility(View.GONE);
        }
    }

    /**
     * Effective prices are computed from the last tier to the first, so a tier without a price can
     * be derived from the next smaller one. Example: [box(num 100, no price), bag(num 60, price
     * 300)] gives eff[1] = 300 and eff[0] = 100 * 300 / 10 = 3000, with integer division
     * truncating.
     */
    private CharSequence buildNormsText() {
        int len = _listUnitDialog.size();
        Integer[] eff = new Integer[len];//有效价格（有填则用，未填则由下一档小单位按数量折算）
        for (int i = len - 1; i >= 0; --i) {
            BeanUnit u = _listUnitDialog.get(i);
            if (u.getPrice() != null) {
                eff[i] = u.getPrice();
            } else if (i + 1 < len && eff[i + 1] != null && u.getNum() >= 1) {
                eff[i] = u.getNum() * eff[i + 1] / 10;
            }
        }
        String money = getString(R.string.money);
        StringBuilder sb = new StringBuilder();
        Byte unitBase = _goods.getUnitBase();
        String baseName = unitBase == null ? null : WdUnitBase.getUnit(unitBase);
        for (int i = 0; i < len; ++i) {
            BeanUnit u = _listUnitDialog.get(i);
            // A tier counts as the base layer when its number is below 1, or when it is the last
            // entry and named after the base unit.
            boolean isBaseLayer = u.getNum() < 1 || //
                    (baseName != null && baseName.equals(u.getName()) && i == len - 1);
            // A trailing base layer with no effective price adds no line at all.
            if (i == len - 1 && eff[i] == null && isBaseLayer) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // Base-layer lines read as money, price, "/" and the name; without a price, the name
            // is shown together with the not-for-sale text.
            if (isBaseLayer) {
                if (eff[i] != null) {
                    sb.append(money).append(MyUtils.getMoneyNum(eff[i])).append('/').append(u.getName());
                } else {
                    sb.append(u.getName()).append('（').append(u.getName()).append("不可售）");
                }
            } else {
                // The smaller unit is the next tier's name, or unitMin for the last tier, which
                // gives lines such as "price/box=60 bag".
                String small;
                if (i + 1 < len) {
                    small = _listUnitDialog.get(i + 1).getName();
                } else {
                    small = _adapterUnitDialog.getUnitMin() == null ? "" : _adapterUnitDialog.getUnitMin().toString();
                }
                CharSequence num = MyUtils.getTextDot1(u.getNum());
                if (eff[i] != null) {
                    sb.append(money).append(MyUtils.getMoneyNum(eff[i])).append('/').append(u.getName())//
                            .append('=').append(num).append(' ').append(small);
                } else {
                    sb.append("1 ").append(u.getName()).append('=').append(num).append(' ').append(small)
                            .append('（').append(u.getName()).append("不可售）");
                }
            }
        }
        return sb;
    }

    /**
     * 判断规格单位是否可售<br>
     * 有规格时：该档有填价，或其下一档（更小单位）可售，即为可售；
     * 无规格时：与销售单位同名且已填价格即为可售
     */
    @Override
    public boolean isNormsUnitSaleable(String unitName) {
        // Without tiers, only the sale unit counts, and it is saleable once the price text is
        // non-empty; the text is not parsed.
        if (unitName == null) {
            return false;
        }
        if (_listUnitDialog.isEmpty()) {
            String sell = etUnit.getText().toString().trim();
            if (!unitName.equals(sell)) {
                return false;
            }
            CharSequence priceText = etPrice.getText();
            return priceText != null && priceText.toString().trim().length() > 0;
        }
        // buildOpenNormsUnits includes the smallest unit, so it can be looked up too. Saleability
        // flows upward: [box, pack, piece(priced)] are all saleable, while [box(priced), piece]
        // leave piece unsaleable. The first name match decides, and an unknown name gives false.
        List<BeanUnit> units = buildOpenNormsUnits();
        int len = units.size();
        if (len == 0) {
            return false;
        }
        boolean[] saleable = new boolean[len];
        for (int i = len - 1; i >= 0; --i) {
            saleable[i] = units.get(i).getPrice() != null//
                    || (i + 1 < len && saleable[i + 1]);
        }
        for (int i = 0; i < len; ++i) {
            if (unitName.equals(units.get(i).getName())) {
                return saleable[i];
            }
        }
        return false;
    }

    final WdPicPreview getWpp() {
        return wpp;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open picture preview and leaves the activity only when no preview
        // is showing.
        if (wpp != null && wpp.getVisibility() == View.VISIBLE) {
            wpp.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. The inspection dialog gets the first chance,
        // then the request code, a view id, selects the module.
        if (resultCode == Activity.RESULT_OK) {
            if (GoodsInspectionDialog.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
            switch (requestCode) {
                case R.id.sga_et_supplier:
                    _ms.onActivityResult(requestCode, resultCode, data);
                    break;
                case R.id.sga_et_factory:
                    _mf.onActivityResult(requestCode, resultCode, data);
                    break;
                case R.id.sga_tv_add_inpection:
                    _mInspection.onActivityResult(requestCode, resultCode, data);
                    break;
                case R.id.ga_tv_scan :
                    // A scan can also belong to the barcode patch dialog, which returns true when
                    // it consumes the result.
                    if(DialogPatchBarcode.onActivityResult(requestCode, resultCode, data)) {
                        return;
                    }
                    // 仅在补丁条码对话框未处理该扫码结果时，才修改 barcodeScen
                    barcodeScen = data.getCharSequenceExtra(ActGoodsScan.INTENT_BARCODE).toString();//展示扫码结果
                    etBarcode.setText(barcodeScen);
                    // 焦点移到下一个输入项
                    etBarcode.focusSearch(View.FOCUS_DOWN).requestFocus();
            }
        }
    }

    /**
     * Checks run in this order: name, duplicate name, price, unit, goods type, then the modules.
     * Each message is shown by the failing check, and nothing is sent until all pass.
     */
    private void clickSave() {
        String name = wiName.getText();
        if (name == null) {
            MyUtils.showToastNull(this, R.string.goods_detail_name);
        } else if (isExistName(name)) {
            toast(R.string.ag_t_name_exist);
        } else {
            String price = etPrice.getText().toString();
            if (!MyUtils.isNumNotEmpty(price)) {
                MyUtils.showToastNull(this, R.string.goods_detail_price);
            } else {
                int priceValue = MyUtils.getIntMoney(price);
                String unit = getUnit();
                if (unit != null) {
                    List<BeanUnit> unitsNew = null;
                    Byte unitBase;
                    // With tiers, the list object itself and the working copy's base unit are
                    // used; otherwise the base comes from the radio and no units are sent.
                    if (!_listUnitDialog.isEmpty()) {// 有规格
                        unitsNew = _listUnitDialog;
                        unitBase = _goods.getUnitBase();
                    } else {// 无规格
                        unitBase = wub.getUnitBase();
                    }
                    byte type = _mgts.getType();
                    // A type below 1 counts as unset and opens the template dialog instead of
                    // saving.
                    if (type < 1) {// 未设置
                        _mgts.showDialogTempl(null);
                    } else {// 已设置
                        Map<String, Object> rqMap = new HashMap<>();
                        // Each module's packRqMap returns true to stop the save. The order is
                        // factory, supplier, inspection, then member price, and the progress
                        // dialog is created only after all four return false.
                        if (!_mf.packRqMap(rqMap)) {
                            if (!_ms.packRqMap(rqMap)) {
                                if (!_mInspection.packRqMap(rqMap)) {
                                    if (!_mMemberPrice.packRqMap(rqMap, _goodsSource)) {
                                        final DialogProgressBbg dgProgress = new DialogProgressBbg(this, R.string.requesting);
                                        wdpd.packRqMap(rqMap);
                                        WsBasicCataDO cata = _catas.get(spCata.getSelectedItemPosition());
                                        // The status flags are OR-ed: the offline flag when the
                                        // goods sits in the offline list, and OFFLINE_C when the
                                        // chosen category's status is 2.
                                        byte status = 0;
                                        if (_goods.isInOfflineList()) {
                                            status |= GoodsStatus.GOODS_STATUS_OFFLINE;
                                        }
                                        if (cata.getStatus() == 2) {
                                            status |= GoodsStatus.GOODS_STATUS_OFFLINE_C;
                                        }
                                        String abs = wiAbs.getText();
                                        String barcode = null;
                                        // An empty barcode is sent as null; an invalid one shows a
                                        // toast, closes the progress dialog and aborts.
                                        if (vBarcode.getVisibility() == View.VISIBLE) {
                                            barcode = etBarcode.getText().toString().trim();
                                            if (barcode.length() == 0) {
                                                barcode = null;
                                            } else if (!MyUtils.isBarcodeGoods(barcode)){
                                                toast(R.string.barcode_t_error);
                                                dgProgress.dismiss();
                                                return;
                                            }
                                        }
                                        // Fills the keys shared by add and modify; rqSetGoods then
                                        // adds "id" and "apk", and rqAddGoods adds "sid" and the
                                        // units.
                                        getRqMap(rqMap, cata, name, priceValue, unit, abs, status, type, unitBase, barcode);
                                        if (_isSet) {
                                            rqSetGoods(rqMap, cata, name, priceValue, unit, abs, status, type, unitBase,
                                                    unitsNew, barcode, dgProgress);
                                        } else {
                                            // New goods also need the production-date widget to
                                            // accept its input, or the save stops there.
                                            if (wdpd.checkForAddGoods()) {
                                                rqAddGoods(rqMap, cata, name, priceValue, unit, abs, status, type,
                                                        unitBase, unitsNew, barcode, dgProgress);
                                            } else {
                                                dgProgress.dismiss();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getUnit() {
        // An empty unit shows the missing-unit toast and returns null, which clickSave treats as
        // abort.
        String unit = etUnit.getText().toString().trim();
        if (unit.length() == 0) {
            MyUtils.showToastNull(this, R.string.goods_unit);
            unit = null;
        }
        return unit;
    }

    /**
     * 构建会员价弹窗需要展示的规格列表<br>
     * 有梯度规格时取全部梯度，并在末尾补上最小单位（未设置时用销售单位）；
     * 无梯度规格时只含销售单位。销售单位为空时返回 null。
     */
    @Override
    public List<BeanUnit> buildUnitsForMemberPrice() {
        // Reads the unit field directly, so an empty unit returns null without a toast. Example:
        // tiers [box, pack], an empty unitMin and unit "bag" give [box, pack, bag].
        String unitName = etUnit.getText().toString().trim();
        if (unitName.length() == 0) {
            return null;
        }
        List<BeanUnit> list = new ArrayList<>();
        List<BeanUnit> goodsUnits = _goods.getUnits();
        if (!_listUnitDialog.isEmpty()) {// 有梯度规格
            int len = _listUnitDialog.size();
            for (int i = 0; i < len; ++i) {
                // The tier objects themselves go into the list, not copies.
                list.add(_listUnitDialog.get(i));
            }
            CharSequence minCs = _adapterUnitDialog.getUnitMin();
            String s = minCs != null ? minCs.toString().trim() : "";
            if (s.length() == 0) {
                s = unitName;
            }
            if (!containsUnitName(list, s)) {
                // The smallest unit is taken from the goods' stored units when one has that name,
                // otherwise a new unit is created.
                list.add(findUnitByName(goodsUnits, s));
            }
            return list;
        } else {// 无梯度规格
            list.add(findUnitByName(goodsUnits, unitName));
            return list;
        }
    }

    /**
     * <p>列表中是否已含名为 {@code name} 的项。</p>
     */
    private static boolean containsUnitName(List<BeanUnit> list, String name) {
        int len = list.size();
        for (int i = 0; i < len; ++i) {
            if (name.equals(list.get(i).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>在 {@code goodsUnits} 中按名查找规格，找不到则新建一个同名规格。</p>
     */
    private static BeanUnit findUnitByName(List<BeanUnit> goodsUnits, String name) {
        if (goodsUnits != null) {
            int len = goodsUnits.size();
            for (int i = 0; i < len; ++i) {
                BeanUnit u = goodsUnits.get(i);
                if (name.equals(u.getName())) {
                    return u;
                }
            }
        }
        return new BeanUnit(name);
    }

    /**
     * Scans both the normal and the offline goods of every category.
     */
    private boolean isExistName(String name) {
        List<WsBasicCataDO> catas = _catas;
        for (int i = 0, len = catas.size(); i < len; ++i) {
            WsBasicCataDO cata = catas.get(i);
            if (isExistName(cata.getListNormal(), name) || isExistName(cata.getListOffline(), name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first goods with that name decides; when it is the source object itself, matched by
     * reference, the name is allowed, so editing goods can keep its own name.
     */
    private boolean isExistName(List<SupplyGoodsDO> goodses, String name) {
        for (int i = 0, len = goodses.size(); i < len; ++i) {
            if (goodses.get(i).getName().equals(name)) {
                return goodses.get(i) != _goodsSource;
            }
        }
        return false;
    }

    private void rqAddGoods(Map<String, Object> rqMap, final WsBasicCataDO cata, final String name, final int price,
                            final String unit, final String abs, final byte status, //
                            final byte type, final Byte unitBase, final List<BeanUnit> unitsNew, final String barcode,
                            final DialogProgressBbg dgProgress) {
        // Units are sent only when tiers exist, built through buildOpenNormsUnits so the smallest
        // unit is included last.
        rqMap.put("sid", _shop.getId());
        if (unitsNew != null) {
            addRqMapUnits(rqMap);
        }
        // When the inspection module holds a file, the request is posted together with that file
        // through postBbgFile.
        Uri file = _mInspection.getFile();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (NetBbg.isSuc(jo)) {
                        jo = BbgJSONUtil.getJSONObject(jo, "data");
                        // On success the working copy receives the saved values, each module reads
                        // its part of the response, and the goods is inserted at the head of its
                        // category's normal or offline list.
                        SupplyGoodsDO goods = _goods;
                        goods.set(cata, name, price, unit, abs, status, //
                                type, unitBase, _adapterUnitDialog.getUnitMin(), unitsNew, barcode);
                        _mf.rqSuc(goods, jo);
                        _ms.rqSuc(goods, jo);
                        _mInspection.rqSuc(goods, jo);
                        _mMemberPrice.rqSuc(goods, jo);
                        wdpd.addGoodsSuc(goods, jo);
                        goods.setAddRs(jo);
                        cata.getListGoods(goods.isInOfflineList()).add(0, goods);
                        LogicGoodsWsBasic.getIns().notifyAddGoods(goods);
                        showDialogAddSuc();
                    } else {
                        Toast.makeText(ActSupplyBasicGoods.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
                // The progress dialog closes on every reply, including a non-200 status.
                dgProgress.dismiss();
            }
        };
        if (file == null) {
            NetBbg.postBbgUi("supply/addGoods", rqMap, false, handler);
        } else {
            NetBbg.postBbgFile(this, "supply/addGoods", rqMap, file, false, handler);
        }
    }

    private void rqSetGoods(Map<String, Object> rqMap, final WsBasicCataDO cata, final String name, final int price,
                            final String unit, final String abs, final byte status, //
                            final byte type, final Byte unitBase, final List<BeanUnit> unitsNew, final String barcode,
                            final DialogProgressBbg dgProgress) {
        Uri file = _mInspection.getFile();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (NetBbg.isSuc(jo)) {
                        // The modify updates the source object in place, because that instance is
                        // the one referenced by the category lists.
                        SupplyGoodsDO goods = _goodsSource;
                        // A changed category moves the goods, matched by reference, from the old
                        // category's list into the new category.
                        if (goods.getCata() != cata) {
                            goods.getCata().getListGoods(goods.isInOfflineList()).remove(goods);
                            cata.addGoods(goods);
                        }
                        // The old price is compared before set overwrites it.
                        boolean isPriceSet = goods.getPrice() != price;
                        goods.set(cata, name, price, unit, abs, status, type, unitBase, _adapterUnitDialog
                                .getUnitMin(), unitsNew, barcode);
                        _mf.rqSuc(goods, jo);
                        _ms.rqSuc(goods, jo);
                        _mInspection.rqSuc(goods, jo);
                        _mMemberPrice.rqSuc(goods, jo);
                        showDialogSetSuc();
                        _isSetSuc = true;
                        if (_goodsBuyer != null) {
                            _goodsBuyer.update(_goodsSource);
                            setResult(Activity.RESULT_OK);
                        }
                        // The price-notice dialog appears only when the price changed and the shop
                        // type is TYPE_STORE_LOW.
                        if (isPriceSet && _shop.getType() == ShopType.TYPE_STORE_LOW) {
                            showDialogNotifyPriceChanged();
                        }
                    } else {
                        Toast.makeText(ActSupplyBasicGoods.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
                dgProgress.dismiss();
            }
        };
        // "id" and "apk" are added after the shared fields and before the post.
        rqMap.put("id", _goods.getId());
        rqMap.put("apk", AppContext.utils.getVersion());
        if (file == null) {
            NetBbg.postBbgUi("supply/setGoods", rqMap, false, handler);
        } else {
            NetBbg.postBbgFile(this, "supply/setGoods", rqMap, file, false, handler);
        }
    }

    private void getRqMap(Map<String, Object> rqMap, WsBasicCataDO cata, String name, int price, String unit,
                          String abs, byte status, byte type, Byte unitBase, String barcode) {
        rqMap.put("price", price);
        rqMap.put("name", name);
        rqMap.put("unit", unit);
        rqMap.put("abs", abs);
        rqMap.put("cid", cata.getId());
        rqMap.put("type", type);
        rqMap.put("status", status);
        rqMap.put("unitBase", unitBase);
        // The barcode travels under "code" and is null when the barcode row is hidden or empty.
        rqMap.put("code", barcode);
        rqMap.put("st", _shop.getType());
        rqMap.put("editor", ShopBean.getIns().getUid());
    }

    private void addRqMapUnits(Map<String, Object> rqMap) {
        // The tiers with their smallest unit last, as putUnitsToRqMap drops the last unit for unitMin.
        addRqMapUnits(rqMap, buildOpenNormsUnits(), _adapterUnitDialog.getUnitMin(), _goods.getUnitBase());
    }

    private void addRqMapUnits(Map<String, Object> rqMap, List<BeanUnit> units,
                               CharSequence unitMin, Byte unitBase) {
        // GoodsNormsAllDialog.putUnitsToRqMap formats the units, unitMin and base for the request.
        GoodsNormsAllDialog.putUnitsToRqMap(rqMap, units, unitMin, unitBase);
    }

    private void showDialogAddSuc() {
        // After an add, the template dialog's success callback clears the form and takes a fresh
        // clone, so the next add does not change the goods just put into the list.
        _mgts.showDialogTempl(new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                resetForAddMore();
                _goods = _goodsSource.clone();
            }
        });
    }

    /**
     * 标记修改成功并弹出提示
     */
    void markSetSucAndShowDialog() {
        // Marks the modify as successful so that onDestroy notifies the change, then asks whether
        // to keep editing.
        _isSetSuc = true;
        showDialogSetSuc();
    }

    void showDialogSetSuc() {
        // "Modify" keeps the screen and flashes it; "finish" closes the activity.
        new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.goods_detail_d_modify)//
                .setNegativeButton(R.string.goods_detail_dt_modify, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        flash();
                    }
                }).setPositiveButton(R.string.goods_detail_dt_finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    @Override
    protected void onDestroy() {
        // The change is broadcast only for a successful modify that did not come through the buyer
        // path. The statics are then cleared, so the next launch needs setGoods again.
        super.onDestroy();
        if (_isSetSuc && _goodsBuyer == null) {
            LogicGoodsWsBasic.getIns().notifySetGoods(_goodsSource);
        }
        _goodsBuyer = null;
        _goodsSource = null;
        _shop = null;
    }

    private void flash() {
        // A 200 ms fade-out is started and then a 100 ms fade-in on the same view, and the form
        // scrolls back to the top to show that it is still open.
        if (mHideAnimation != null) {
            mHideAnimation.cancel();
        }
        mHideAnimation = new AlphaAnimation(1f, 0f);
        mHideAnimation.setDuration(200L);
        mHideAnimation.setFillAfter(true);
        vWhole.startAnimation(mHideAnimation);

        mHideAnimation = new AlphaAnimation(0f, 1f);
        mHideAnimation.setDuration(100L);
        mHideAnimation.setFillAfter(true);
        vWhole.startAnimation(mHideAnimation);
        sv.smoothScrollTo(0, 0);
    }

    private void resetForAddMore() {
        // Name, abstract, price, production data and tiers are cleared; the unit, barcode,
        // category and modules keep their values for the next add.
        wiName.setText("");
        wiAbs.setText("");
        etPrice.setText("");
        wdpd.resetForAddMore();
        _listUnitDialog.clear();
        _adapterUnitDialog.notifyDataSetChanged();
        refreshUnitBaseRowVisibility();
    }

    @Override
    public String getGoodsName() {
        return wiName.getText();
    }

    @Override
    public void setGoodsName(String name) {
        wiName.setText(name);
    }

    private void showDialogNotifyPriceChanged() {
        // Reuses the day-query layout with its query button hidden. Begin and end default to today
        // until a date is picked.
        View v = LayoutInflater.from(this).inflate(R.layout.wd_query_day, null);
        final Calendar cldBegin = Calendar.getInstance();
        final TextView etBegin = (TextView) v.findViewById(R.id.wqd_tv_begin);
        etBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ActSupplyBasicGoods.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        cldBegin.set(year, month, dayOfMonth);
                        etBegin.setText(MyUtils.getDayText(year, month, dayOfMonth));
                    }
                }, cldBegin.get(Calendar.YEAR), cldBegin.get(Calendar.MONTH), //
                        cldBegin.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        v.findViewById(R.id.wqd_bt_query).setVisibility(View.GONE);
        final TextView etEnd = (TextView) v.findViewById(R.id.wqd_tv_end);
        final Calendar cldEnd = Calendar.getInstance();
        etEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(ActSupplyBasicGoods.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        cldEnd.set(year, month, dayOfMonth);
                        etEnd.setText(MyUtils.getDayText(year, month, dayOfMonth));
                    }
                }, cldEnd.get(Calendar.YEAR), cldEnd.get(Calendar.MONTH), //
                        cldEnd.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        final AlertDialog dg = new AlertDialog.Builder(this).setTitle(R.string.supply_dt_notify_price).setView(v)//
                .setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.supply_dbt_not_set_order_price,
                        null).create();
        dg.show();
        // The listener is attached after show so that a failed check keeps the dialog open. A
        // begin date must be picked and must not be after the end date; the negative button only
        // closes the dialog.
        dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etBegin.getText().toString().length() == 0) {
                    MyUtils.showToastNull(ActSupplyBasicGoods.this, R.string.day_begin);
                } else if (cldBegin.getTimeInMillis() > cldEnd.getTimeInMillis()) {
                    Toast.makeText(ActSupplyBasicGoods.this, R.string.t_time_begin_gt_end, Toast.LENGTH_SHORT).show();
                } else {
                    rqNotifyPriceChanged(MyUtils.getDay(cldBegin), MyUtils.getDay(cldEnd));
                    dg.dismiss();
                }
            }
        });
    }

    /**
     * Sends the source goods' id and its already-updated price with the two days from
     * MyUtils.getDay. Success shows a confirmation, and a failure shows nothing.
     */
    private void rqNotifyPriceChanged(int dayBegin, int dayEnd) {
        Map<String, Object> rqMap = new HashMap<>();
        rqMap.put("gid", _goodsSource.getId());
        rqMap.put("sid", _shop.getId());
        rqMap.put("price", _goodsSource.getPrice());
        rqMap.put("dayBegin", dayBegin);
        rqMap.put("dayEnd", dayEnd);
        NetBbg.postBbgUi("supply/notifyOgPrice", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (NetBbg.isSuc(msg)) {
                    MyUtils.showDialogRqSuc(ActSupplyBasicGoods.this);
                }
            }
        });
    }

}
