/*
 * Shows one organization's catalog of categories and goods, and lets the shop import goods into
 * its own stock or undo an import. onCreate reads the organization from the intent and gets the
 * set of already-imported ids, either from the static per-shop cache or from supply/getBgids. Only
 * after that does it load the catalog, so the goods adapter built in showDetail receives that set.
 * The category list and the search box both refill the shared _goodses list that the goods adapter
 * shows. Imports go to a supplier flow or to doImport, which posts supply/addGoods and then adds a
 * local copy or settles a duplicate, while onRemoveGoods posts supply/unbindGoods.
 */
package com.seldevan.ws.basic.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.supply.buy.AdaCWsBasic;
import com.seldevan.supply.buy.BeanCataWsBasic;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从批发商/工厂品库导入商品。
 */
public final class ActImportGoods extends BaseAct implements AdaCWsBasic.IOwner, AdapterImportGoods.IOwner {
    /**
     * Intent keys read in onCreate. A missing org id or org type defaults to 0, and a missing
     * source defaults to 1, which isSupplierSource treats as a supplier import.
     */
    public static final String EXTRA_ORG_ID = "org_id";
    public static final String EXTRA_ORG_NAME = "org_name";
    public static final String EXTRA_ORG_TYPE = "org_type";
    public static final String EXTRA_SOURCE = "import_source";

    /**
     * Static, so it outlives one activity instance. It maps an org id to its imported-goods ids
     * and is valid only while _cacheKey still matches the current source and shop. The stored set
     * is the same instance assigned to _importedGids, so additions made through that field are
     * seen by later instances.
     */
    private static LongSparseArray<Set<Long>> _cacheImportedGids;
    /** Source and shop the cached sets belong to. */
    private static String _cacheKey;

    @InjectView(id = R.id.blsg_wtb)
    private WdTopBar wtb;
    @InjectView(id = R.id.blsg_lv_cata)
    private ListView lvCata;
    @InjectView(id = R.id.blsg_lv_goods)
    private ListView lvGoods;
    @InjectView(id = R.id.blsg_et_search)
    private EditText etSearch;

    private long _orgId;
    private String _orgName;
    private byte _orgType;
    private byte _source;
    private ShopBean _shop;
    private BeanSupplier _org;
    /**
     * Replaced in onCreate by the cached set or in rqBgids by a fresh one, and then handed to the
     * goods adapter in showDetail. It must therefore be assigned before showDetail runs.
     */
    private Set<Long> _importedGids = new HashSet<>();
    /** 工厂商品 fgid → 本地商品 id，移除已导入时可同时解除工厂冠名。 */
    private final java.util.Map<Long, Long> _fgidToLocalId = new java.util.HashMap<>();
    /**
     * Stays null until a non-empty catalog arrives, which is why showCataGoods checks for null.
     */
    private BeanCataWsBasic[] _catas;
    private AdaCWsBasic _adaC;
    private AdapterImportGoods _adapterGoods;
    /**
     * The last category chosen, defaulting to 0. Clearing the search text returns to this
     * category.
     */
    private int _cataPosi;
    /**
     * The adapter holds this exact list, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final List<BeanSupplyGoodsWsBasic> _goodses = new ArrayList<BeanSupplyGoodsWsBasic>();
    /**
     * Goods from every category, flattened in category order. Search scans this list, so results
     * can span categories.
     */
    private final List<BeanSupplyGoodsWsBasic> _goodsAll = new ArrayList<BeanSupplyGoodsWsBasic>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_lib_supplier_goods);

        Intent inte = getIntent();
        _orgId = inte.getLongExtra(EXTRA_ORG_ID, 0);
        _orgName = inte.getStringExtra(EXTRA_ORG_NAME);
        _orgType = inte.getByteExtra(EXTRA_ORG_TYPE, (byte) 0);
        _source = inte.getByteExtra(EXTRA_SOURCE, (byte) 1);
        _shop = ShopBean.getIns();

        wtb.setText(_orgName);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any non-empty text switches to search results, and empty text restores the
                // remembered category. Before the catalog has loaded, search finds nothing and the
                // null adapter check skips the refresh.
                if (text.length() > 0)
                    showSearchRs(text.toString());
                else
                    showCataGoods(_cataPosi);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Built once and reused for the catalog request, for the import dialog and as the factory
        // attached to imported goods.
        _org = new BeanSupplier(_orgId, _orgName, _orgType);

        // The first instance, or one for another source or shop, creates a fresh cache and always
        // asks the server. Later instances reuse the cached set for this org and skip the request;
        // a null lookup means this org was never loaded, so the request runs.
        String cacheKey = _source + "_" + _shop.getType() + "_" + _shop.getId();
        // Key example: source 1, shop type 2 and shop id 7 give "1_2_7". A different key drops
        // every cached set, not only this org's.
        if (_cacheImportedGids == null || !cacheKey.equals(_cacheKey)) {
            _cacheImportedGids = new LongSparseArray<Set<Long>>();
            _cacheKey = cacheKey;
            rqBgids();
        } else {
            // A null result means this org was never loaded under the current key, including after
            // an earlier failed request, because a failure caches nothing.
            _importedGids = _cacheImportedGids.get(_orgId);
            if (_importedGids != null)
                loadOrgDetail();
            else
                rqBgids();
        }
    }

    /**
     * Only source 1 takes the supplier path; every other value uses the import dialog and
     * doImport.
     */
    private boolean isSupplierSource() {
        return _source == 1;
    }

    /**
     * Only org types 11 and 12 get the factory link and the fgid-to-local-id bookkeeping in
     * doImport and applyLocalAdd.
     */
    private boolean isFactoryOrgType() {
        return _orgType == 11
                || _orgType == 12;
    }

    /** 拉批发商/工厂目录。 */
    private void loadOrgDetail() {
        // The dialog is dismissed in suc, and the result is cast to a category array before
        // showDetail.
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
        _org.rqDetail(new CallbackBbg() {
            @Override
            public void suc(Object obj) {
                dg.dismiss();
                showDetail((BeanCataWsBasic[]) obj);
            }
        });
    }

    private void rqBgids() {
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
        // Example request for source 1, shop type 2, org type 11, shop 7 and org 9:
        // supply/getBgids?source=1&sta=2&stb=11&a=7&b=9.
        StringBuilder url = new StringBuilder("supply/getBgids")
                .append("?source=").append(_source)
                .append("&sta=").append(_shop.getType())
                .append("&stb=").append(_orgType)
                .append("&a=").append(_shop.getId())
                .append("&b=").append(_orgId);
        NetBbg.getBbgUi(url, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();
                // On failure, nothing is cached and the catalog is not requested, so the screen
                // stays empty.
                if (NetBbg.isSuc(msg)) {
                    // The set is put into the cache before parsing, so the cache and the field
                    // share one instance.
                    _importedGids = new HashSet<Long>();
                    _cacheImportedGids.put(_orgId, _importedGids);
                    JSONObject jo = (JSONObject) msg.obj;
                    JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
                    if (ja != null) {
                        final int len = ja.length();
                        for (int i = 0; i < len; ++i) {
                            Object v = ja.opt(i);
                            // Only JSON numbers count. A string entry, null or any non-positive
                            // value becomes 0 or less and is dropped.
                            long gid = v instanceof Number ? ((Number) v).longValue() : 0;
                            if (gid > 0)
                                _importedGids.add(gid);
                        }
                    }
                    // Chained here so the catalog is shown only once the imported set is filled.
                    loadOrgDetail();
                }
            }
        });
    }

    /**
     * 拉取工厂已导入商品，构建 fgid → 本地 id 映射。
     */
    private void rqFactoryBindings(final CallbackBbg callback) {
        StringBuilder url = new StringBuilder("supply/getGoodsesFactory")
                .append("?rqT=").append(_shop.getType())
                .append("&id=").append(_shop.getId())
                .append("&factory=").append(_orgId);
        NetBbg.getBbgUi(url, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                _importedGids.clear();
                _fgidToLocalId.clear();
                if (NetBbg.isSuc(msg)) {
                    JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
                    if (ja != null) {
                        final int len = ja.length();
                        for (int i = 0; i < len; ++i) {
                            JSONObject gJo = BbgJSONUtil.getJSONObjectAt(ja, i);
                            if (gJo == null)
                                continue;
                            long fgid = BbgJSONUtil.getLong(gJo, "fgid", 0);
                            long localId = BbgJSONUtil.getLong(gJo, "id", 0);
                            if (fgid > 0) {
                                _importedGids.add(fgid);
                                if (localId > 0)
                                    _fgidToLocalId.put(fgid, localId);
                            }
                        }
                    }
                }
                if (callback != null)
                    callback.suc(null);
            }
        });
    }

    /**
     * A null or empty catalog returns early and leaves both lists without adapters.
     */
    private void showDetail(BeanCataWsBasic[] catas) {
        if (catas == null || catas.length < 1)
            return;
        _catas = catas;
        buildGoodsAll(catas);
        // Passing this as owner routes category clicks to setSelectedCata.
        _adaC = new AdaCWsBasic(this, this, catas);
        lvCata.setAdapter(_adaC);
        _adapterGoods = new AdapterImportGoods(this, _goodses, _importedGids, this);
        lvGoods.setAdapter(_adapterGoods);
        int len = catas.length;
        // Marks the first category with a non-empty goods list as selected. If every category is
        // empty, none is selected and the goods list stays empty.
        for (int i = 0; i < len; ++i) {
            if (catas[i].getGoodses() != null && catas[i].getGoodses().size() > 0) {
                _adaC.setItemSelected(i);
                return;
            }
        }
    }

    /**
     * Goods listed in several categories appear once per category here.
     */
    private void buildGoodsAll(BeanCataWsBasic[] catas) {
        _goodsAll.clear();
        int len = catas.length;
        for (int i = 0; i < len; ++i) {
            List<BeanSupplyGoodsWsBasic> list = catas[i].getGoodses();
            if (list != null && !list.isEmpty())
                _goodsAll.addAll(list);
        }
    }

    /**
     * A linear scan over every goods item for each change of the text. The category column is
     * hidden while results are shown.
     */
    private void showSearchRs(String kw) {
        _goodses.clear();
        int size = _goodsAll.size();
        for (int i = 0; i < size; ++i) {
            BeanSupplyGoodsWsBasic g = _goodsAll.get(i);
            if (matchGoods(g, kw))
                _goodses.add(g);
        }
        if (_adapterGoods != null)
            _adapterGoods.notifyDataSetChanged();
        lvCata.setVisibility(View.GONE);
    }

    /**
     * The name match is case-sensitive. The English name is lowercased on both sides, so "Ap"
     * matches an ename of "apple".
     */
    private static boolean matchGoods(BeanSupplyGoodsWsBasic g, String kw) {
        return (g.getName() != null && g.getName().contains(kw))
                || (g.getEname() != null && g.getEname().toLowerCase().contains(kw.toLowerCase()));
    }

    /**
     * posi must be a valid index into _catas when the catalog is loaded.
     */
    private void showCataGoods(int posi) {
        _goodses.clear();
        List<BeanSupplyGoodsWsBasic> lg = _catas == null ? null : _catas[posi].getGoodses();
        if (lg != null && !lg.isEmpty())
            _goodses.addAll(lg);
        if (_adapterGoods != null)
            _adapterGoods.notifyDataSetChanged();
        lvCata.setVisibility(View.VISIBLE);
    }

    @Override
    public void setSelectedCata(int posi) {
        // Stored first because clearing the text fires onTextChanged with empty text, which shows
        // _cataPosi. Without the clear, the category is shown directly.
        _cataPosi = posi;
        if (etSearch.getText().length() > 0)
            etSearch.setText("");
        else
            showCataGoods(posi);
    }

    @Override
    public void onImportGoods(final BeanSupplyGoodsWsBasic goods) {
        // The supplier flow does its own request. On success, only the adapter is told the id is
        // imported, with no local copy built here.
        if (isSupplierSource()) {
            LogicImportSupplierGoods.show(this, _orgId, _orgName, _orgType, goods,
                    new LogicImportSupplierGoods.SucCallback() {
                        @Override
                        public void onSuc(BeanSupplyGoodsWsBasic src, boolean stocked) {
                            _adapterGoods.addImportedGid(src.getId());
                            showImportSuc(src.getName());
                        }
                    });
            return;
        }
        // Every non-supplier source confirms units, price and category in the dialog, and then
        // doImport sends the request.
        DialogImportGoods.show(this, goods, false, true, _org,
                new DialogImportGoods.Callback() {
                    @Override
                    public void onConfirm(BeanUnit buyUnit, short buyNum, int sellPriceFen,
                            String sellUnit, Byte unitBase, final List<BeanUnit> units,
                            final String unitMin, final WsBasicCataDO cata,
                            final List<Map<String, Object>> levelsAdd, final Long supplierId,
                            boolean noStock, final boolean sameBuyPrice) {
                        doImport(goods, buyUnit, buyNum, sellPriceFen, sellUnit, unitBase,
                                units, unitMin, cata, levelsAdd, supplierId, noStock, sameBuyPrice);
                    }
                });
    }

    private void doImport(final BeanSupplyGoodsWsBasic src, final BeanUnit buyUnit, final short buyNum,
            final int sellPriceFen, final String sellUnit,
            final Byte unitBase, final List<BeanUnit> units, final String unitMin,
            final WsBasicCataDO cata, final List<Map<String, Object>> levelsAdd,
            final Long supplierId, final boolean noStock, final boolean sameBuyPrice) {
        // A unit is required only when a sell price is given. For example, price 0 with an empty
        // unit shows a toast and sends nothing, while price -1 with an empty unit goes through.
        if ((sellUnit == null || sellUnit.length() == 0) && sellPriceFen > -1) {
            Toast.makeText(this, R.string.goods_unit, Toast.LENGTH_SHORT).show();
            return;
        }
        // A goods type below 1 falls back to the factory food type.
        final byte type = src.getType() < 1 ? GoodsTypeSupply.TYPE_FOOD_FACTORY : src.getType();
        // A category with status 2 creates the goods offline; any other status creates it as
        // normal.
        final byte status = cata.getStatus() == 2
                ? GoodsStatus.GOODS_STATUS_OFFLINE_C : GoodsStatus.GOODS_STATUS_NORMAL;

        Map<String, Object> rqMap = new java.util.HashMap<>();
        // sameBuyPrice sends -1 as the price and skips the unit list below, leaving price and
        // units to the source goods.
        rqMap.put("price", sameBuyPrice ? -1 : sellPriceFen);
        rqMap.put("unit", sellUnit);
        rqMap.put("cid", cata.getId());
        rqMap.put("status", status);
        if (unitBase != null)
            rqMap.put("unitBase", unitBase);
        rqMap.put("st", _shop.getType());
        rqMap.put("editor", _shop.getUid());
        rqMap.put("sid", _shop.getId());
        rqMap.put("udid", _shop.getUdid());
        if (!sameBuyPrice && units != null && !units.isEmpty())
            GoodsNormsAllDialog.putUnitsToRqMap(rqMap, units, unitMin, unitBase);
        if (levelsAdd != null && !levelsAdd.isEmpty())
            rqMap.put("levelsAdd", levelsAdd);
        if (supplierId != null && supplierId > 0)
            rqMap.put("supplier", supplierId);
        // The org and source goods id are always sent, whatever the source, so the server can bind
        // the new goods to the source goods.
        rqMap.put("factory", _orgId);
        rqMap.put("factoryType", _orgType);
        rqMap.put("fgid", src.getId());

        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
        NetBbg.postBbgUi("supply/addGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A transport failure only closes the progress dialog, while a business failure
                // also shows the server message.
                if (!NetBbg.isCode200(msg)) {
                    dg.dismiss();
                    return;
                }
                JSONObject jo = (JSONObject) msg.obj;
                if (!NetBbg.isSuc(jo)) {
                    dg.dismiss();
                    Toast.makeText(ActImportGoods.this, BbgJSONUtil.getString(jo, "msg"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
                // Marked as imported as soon as the server accepts, whether the goods is new or
                // already existed.
                _adapterGoods.addImportedGid(src.getId());
                boolean exist = data != null && BbgJSONUtil.getBoolean(data, "exist", false);
                // exist means the server already had local goods for this source goods, so no
                // second local copy is added and only price and unit are compared.
                if (exist) {
                    long localId = BbgJSONUtil.getLong(data, "id", 0);
                    if (isFactoryOrgType() && localId > 0)
                        _fgidToLocalId.put(src.getId(), localId);
                    dg.dismiss();
                    handleImportExist(data, src, sellPriceFen, sellUnit, sameBuyPrice);
                } else {
                    // A new goods is mirrored into the local category list before the success
                    // dialog appears.
                    applyLocalAdd(src, cata, sellPriceFen, sellUnit, unitBase, units, unitMin, type,
                            status, supplierId, noStock,
                            sameBuyPrice, data);
                    dg.dismiss();
                    showImportSuc(src.getName());
                }
            }
        });
    }

    /**
     * 重复导入：本地已有商品的售价或单位与本次不一致时询问是否以本次售价覆盖。
     */
    private void handleImportExist(final JSONObject data, final BeanSupplyGoodsWsBasic src,
            final int sellPriceFen, final String sellUnit, final boolean sameBuyPrice) {
        // The import price comes from priceImport when the server sends it. Otherwise it is the
        // source price under sameBuyPrice, or else the chosen sell price.
        int existPrice = BbgJSONUtil.getInt(data, "price", 0);
        final int importPrice = data.has("priceImport")
                ? BbgJSONUtil.getInt(data, "priceImport", 0)
                : sameBuyPrice ? src.getPrice() : sellPriceFen;
        String existUnit = BbgJSONUtil.getString(data, "unit");
        // A missing unit in the reply falls back to the locally cached goods, then to an empty
        // string.
        if (existUnit == null || existUnit.length() == 0) {
            SupplyGoodsDO local = LogicGoodsWsBasic.getIns().getGoods(BbgJSONUtil.getLong(data, "id", 0));
            existUnit = local == null || local.getUnit() == null ? "" : local.getUnit();
        }
        // Under sameBuyPrice, the source unit is used unless it is null or empty, in which case
        // the chosen sell unit is used.
        String importUnit = sameBuyPrice
                ? src.getUnit() == null || src.getUnit().length() == 0 ? sellUnit : src.getUnit()
                : sellUnit;
        if (importUnit == null)
            importUnit = "";
        // Example: existing 1200 "box" against imported 1200 "box" goes straight to success, while
        // 1200 against 1500 asks the user.
        if (existPrice == importPrice && existUnit.equals(importUnit)) {
            showImportSuc(src.getName());
            return;
        }
        final long localId = BbgJSONUtil.getLong(data, "id", 0);
        final String importUnitFinal = importUnit;
        // Empty units are shown as "-" in the question.
        String msg = getString(R.string.goods_import_exist_price_msg,
                MyUtils.getMoneyWithLabel(existPrice),
                existUnit.length() == 0 ? "-" : existUnit,
                MyUtils.getMoneyWithLabel(importPrice),
                importUnit.length() == 0 ? "-" : importUnit);
        // Not cancelable, so the user must pick one button. Keeping the price only shows success;
        // the other button sends the overwrite request.
        new AlertDialog.Builder(this)
                .setTitle(R.string.goods_import_exist_price_title)
                .setMessage(msg)
                .setNegativeButton(R.string.goods_import_keep_price,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showImportSuc(src.getName());
                            }
                        })
                .setPositiveButton(R.string.goods_import_use_import_price,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rqSetExistImportPrice(localId, importPrice, importUnitFinal);
                            }
                        })
                .setCancelable(false).create().show();
    }

    private void rqSetExistImportPrice(long localId, final int importPrice, final String importUnit) {
        // Without a local id, or without the goods in the local cache, no request is made and the
        // success dialog opens with an empty name.
        if (localId <= 0) {
            showImportSuc("");
            return;
        }
        final SupplyGoodsDO goods = LogicGoodsWsBasic.getIns().getGoods(localId);
        if (goods == null) {
            showImportSuc("");
            return;
        }
        Map<String, Object> rqMap = new java.util.HashMap<>();
        rqMap.put("id", localId);
        // OP_SET_ALL sends the whole record, so every field is copied from the local goods and
        // only price and unit are replaced.
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_ALL);
        rqMap.put("price", importPrice);
        rqMap.put("name", goods.getName());
        rqMap.put("unit", importUnit);
        rqMap.put("abs", goods.getAbs());
        rqMap.put("cid", goods.getCata().getId());
        rqMap.put("type", goods.getType());
        rqMap.put("status", goods.getStatus());
        rqMap.put("unitBase", goods.getUnitBase());
        String barcode = goods.getBarcode();
        if (barcode != null && barcode.length() > 0)
            rqMap.put("code", barcode);
        rqMap.put("st", _shop.getType());
        rqMap.put("sid", _shop.getId());
        rqMap.put("editor", _shop.getUid());
        rqMap.put("udid", _shop.getUdid());
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
        NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();
                if (!NetBbg.isCode200(msg))
                    return;
                JSONObject jo = (JSONObject) msg.obj;
                if (!NetBbg.isSuc(jo)) {
                    Toast.makeText(ActImportGoods.this, BbgJSONUtil.getString(jo, "msg"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // The local record is changed only after the server succeeds, and then listeners
                // are notified.
                goods.set(goods.getCata(), goods.getName(), importPrice, importUnit, goods.getAbs(),
                        goods.getStatus(), goods.getType(), goods.getUnitBase(), null, goods.getUnits(),
                        goods.getBarcode());
                LogicGoodsWsBasic.getIns().notifySetGoods(goods);
                showImportSuc(goods.getName());
            }
        });
    }

    private void applyLocalAdd(BeanSupplyGoodsWsBasic src, WsBasicCataDO cata, int sellPriceFen,
            String sellUnit, Byte unitBase, List<BeanUnit> units, String unitMin,
            byte type, byte status, Long supplierId, boolean noStock, boolean sameBuyPrice,
            JSONObject data) {
        SupplyGoodsDO goods = new SupplyGoodsDO(cata, false);
        // Follows the request's rules: sameBuyPrice takes the source's price, unit, unit base and
        // units. The unit falls back to sellUnit only when the source unit is null. A barcode of 0
        // or less becomes null.
        goods.set(cata, src.getName(),
                sameBuyPrice ? src.getPrice() : sellPriceFen,
                sameBuyPrice ? src.getUnit() == null ? sellUnit : src.getUnit() : sellUnit,
                src.getAbs(), status, type,
                sameBuyPrice ? src.getUnitBase() : unitBase,
                sameBuyPrice ? null : (unitMin == null || unitMin.length() == 0 ? null : unitMin),
                sameBuyPrice ? src.getUnits() : units,
                src.getBarcode() > 0 ? Long.toString(src.getBarcode()) : null);
        if (noStock)
            goods.addTag((byte) 8);
        if (data != null)
            goods.setAddRs(data);
        // A supplier source always makes this org the supplier. Otherwise the supplier chosen in
        // the dialog is used only when it is positive.
        if (isSupplierSource())
            goods.setSupplierId(_orgId);
        else if (supplierId != null && supplierId > 0)
            goods.setSupplierId(supplierId);
        // The mapping is recorded only when the goods already has a positive id.
        if (isFactoryOrgType()) {
            goods.setFactory(_org, new BeanSupplyGoodsWsBasic(src.getId(), src.getName()));
            if (goods.getId() > 0)
                _fgidToLocalId.put(src.getId(), goods.getId());
        }
        // Inserted at the head of its category before listeners are notified.
        cata.getListGoods(false).add(0, goods);
        LogicGoodsWsBasic.getIns().notifyAddGoods(goods);
    }

    private void showImportSuc(String name) {
        // "Continue" just closes the dialog so more goods can be imported, and the other button
        // finishes the activity.
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.dialog_alert)
                .setMessage(getString(R.string.goods_import_suc, name))
                .setNegativeButton(R.string.goods_import_continue, null)
                .setPositiveButton(R.string.abuy_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    @Override
    public void onRemoveGoods(final BeanSupplyGoodsWsBasic goods) {
        // The unbind request carries shop id, org id, goods id, source and shop type. Nothing
        // local changes unless the server succeeds.
        final long bgid = goods.getId();
        Map<String, Object> rqMap = new java.util.HashMap<>();
        rqMap.put("a", _shop.getId());
        rqMap.put("b", _orgId);
        rqMap.put("bgid", bgid);
        rqMap.put("source", _source);
        rqMap.put("sta", _shop.getType());
        final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
        NetBbg.postBbgUi("supply/unbindGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dg.dismiss();
                if (!NetBbg.isCode200(msg))
                    return;
                JSONObject jo = (JSONObject) msg.obj;
                if (!NetBbg.isSuc(jo)) {
                    Toast.makeText(ActImportGoods.this, BbgJSONUtil.getString(jo, "msg"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                _adapterGoods.removeImportedGid(bgid);
                // For non-supplier sources, the local goods linked to this factory goods loses its
                // factory link and cert day, and the mapping entry is dropped.
                if (!isSupplierSource()) {
                    SupplyGoodsDO local = findLocalByFactoryFgid(bgid);
                    if (local != null) {
                        local.setFactory(null, null);
                        local.setCerDay(0);
                    }
                    _fgidToLocalId.remove(bgid);
                }
                toast(R.string.goods_import_remove);
            }
        });
    }

    /** 在本店商品中按工厂冠名查找。 */
    private SupplyGoodsDO findLocalByFactoryFgid(long fgid) {
        // Searches each category's normal list, then its offline list, and returns the first
        // match. It returns null when the local catalog is null or nothing matches.
        List<WsBasicCataDO> cs = LogicGoodsWsBasic.getIns().getCatas();
        if (cs == null)
            return null;
        final int lenCata = cs.size();
        for (int i = 0; i < lenCata; ++i) {
            WsBasicCataDO cata = cs.get(i);
            SupplyGoodsDO found = findInListByFactoryFgid(cata.getListNormal(), fgid);
            if (found != null)
                return found;
            found = findInListByFactoryFgid(cata.getListOffline(), fgid);
            if (found != null)
                return found;
        }
        return null;
    }

    private SupplyGoodsDO findInListByFactoryFgid(List<SupplyGoodsDO> list, long fgid) {
        if (list == null || list.isEmpty())
            return null;
        final int size = list.size();
        for (int i = 0; i < size; ++i) {
            SupplyGoodsDO g = list.get(i);
            BeanSupplier factory = g.getFactory();
            BeanSupplyGoodsWsBasic factoryGoods = g.getFactoryGoods();
            // Both the factory id and the factory goods id must match, so the same goods id from
            // another factory is not matched.
            if (factory != null && factory.getId() == _orgId
                    && factoryGoods != null && factoryGoods.getId() == fgid)
                return g;
        }
        return null;
    }
}
