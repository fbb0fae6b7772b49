/*
 * Runs the production-factory section of the goods add/edit screen: choosing a factory, linking an
 * existing factory goods item or naming a new one, and getting that choice to the server. In plain
 * add mode, picks go straight into _factory, _factoryGoods and _fgid. packRqMap then copies them
 * into the save request, and rqSuc makes the saved fgid the new baseline. When the activity
 * reports isSetGoods, picks are held in the _pending fields and confirmed in a dialog. They are
 * then sent on their own through supply/setGoods with OP_SET_FACTORY, and on success the screen is
 * filled and barcode and cerDay are settled in turn. Each factory change is passed to the
 * inspection module and, when one is set, to the supplier module.
 */
package com.seldevan.ws.basic.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.ActSuppliers;
import com.seldevan.supply.buy.BeanCataWsBasic;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.DialogSelectOrg;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WgInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 商品新增/编辑「生产工厂」区块：工厂选择、关联工厂商品、确认 dialog、
 * 保存时 factory/fgid 打包、保存响应回填。
 *
 * 选出的工厂通过 {@link ModuleSupplier#setSupplierFromFactory} / {@link ModuleSupplier#syncFactoryDirectIfSame}
 * 同步给供货方区块。
 *
 * setGoods 编辑模式下设置/清空工厂由 supply/setGoods(op=6) 完成。
 */
final class ModuleFactory {
    private ActSupplyBasicGoods _act;
    private WgInput _wiName;
    private ModuleInspection _mInspection;

    private EditText etFactory, etFactoryGoods;
    private View vFactoryGoods;// 工厂商品区
    private CheckBox cbFactoryGoodsSameAsGoodsName;// 是否与商品名称相同

    /** 当前选中的生产工厂 */
    private BeanSupplier _factory;
    /** 当前关联的工厂商品；null 表示待新建的工厂商品 */
    private BeanSupplyGoodsWsBasic _factoryGoods;
    /** 供货方区块 */
    private ModuleSupplier _ms;
    /**
     * Read only by packRqMap, which checks it before anything else, so a missing factory blocks
     * saving even in setGoods mode.
     */
    private boolean _factoryRequired;

    /** 当前 / 上次回显或保存的工厂商品 id；保存前比较，未变化则不提交 */
    private long _fgid;
    /**
     * Written together with _fgid by showDetail, rqSuc and applyFactoryDetailUi, and reset to 0 by
     * clearFactoryLocal; 0 here means no factory goods has been saved yet.
     */
    private long _fgidPre;

    /** 防止同时打开多个选择弹框 */
    private boolean _showingDialog;
    /** 当前编辑是否改动过工厂/工厂商品 */
    private boolean _hasChanged = false;
    /** 是否由工厂商品选项把商品名称同步成工厂商品名 */
    private boolean _setWiNameByFactoryGoods;

    // setGoods 确认设置工厂 dialog 暂存（确认后据此打 supply/setGoods(op=6)）
    private BeanSupplier _pendingFactory;// 无暂存时为 null
    private BeanSupplyGoodsWsBasic _pendingFactoryGoods;// 已有工厂商品；null 表示需新建
    /**
     * 0 means the pending factory goods does not exist yet and is to be created by name; otherwise
     * it is the id of the chosen existing item.
     */
    private long _pendingFgid;
    private String _pendingFactoryGoodsName;
    private boolean _pendingSameAsGoodsName;

    /**
     * Looks up its views on the activity, so the activity's layout must already be set when this
     * is constructed; the listeners wired here are the only entry points to the selection dialogs.
     */
    ModuleFactory(ActSupplyBasicGoods act, WgInput wiName, ModuleInspection mInspection) {
        _act = act;
        _wiName = wiName;
        _mInspection = mInspection;
        etFactory = (EditText) act.findViewById(R.id.sga_et_factory);
        etFactoryGoods = (EditText) act.findViewById(R.id.sga_et_factory_goods_name);
        vFactoryGoods = act.findViewById(R.id.sga_v_factory_goods);
        cbFactoryGoodsSameAsGoodsName = (CheckBox) act.findViewById(R.id.sga_cb_factory_goods);

        etFactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogFactory();
            }
        });
        cbFactoryGoodsSameAsGoodsName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means the factory goods takes the goods name, so the separate name field
                // is hidden and packRqMap adds no factoryGoods key.
                etFactoryGoods.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        etFactoryGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen factory a tap does nothing. The current text is passed with
                // canAutoCheck false, so a matching item is only preselected in the list and never
                // picked automatically.
                if (_factory != null) {// 选择了工厂
                    showDialogFactoryGoods(_factory, etFactoryGoods.getText().toString(), false);
                }
            }
        });

        // These shop types get a different hint; any other type keeps the hint from the layout.
        switch (ShopBean.getIns().getType()) {
            case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
            case ShopType.TYPE_FACTORY:
            case ShopType.TYPE_WORKSHOP:
                etFactory.setHint(R.string.goods_hint_factory);
                break;
        }
    }

    void setModuleSupplier(ModuleSupplier ms) {
        this._ms = ms;
    }

    /** 生产工厂是否必选 */
    void setFactoryRequired(boolean required) {
        _factoryRequired = required;
    }

    boolean hasFactory() {
        return _factory != null;
    }

    BeanSupplier getFactory() {
        return _factory;
    }

    /** showDetail 时回显生产工厂+关联商品 */
    void showDetail(BeanSupplier factory, BeanSupplyGoodsWsBasic fg) {
        // A null factory leaves the section untouched. When factory is non-null, fg must be
        // non-null too, because its id and name are read. Setting _fgid and _fgidPre to the same
        // id makes an unchanged save send no factory keys. The name field is locked and the
        // checkbox hidden because an existing link shows a fixed name.
        if (factory != null) {
            _factory = factory;
            _factoryGoods = fg;
            _fgidPre = _fgid = fg.getId();
            etFactory.setText(factory.getName());
            vFactoryGoods.setVisibility(View.VISIBLE);
            etFactoryGoods.setText(fg.getName());
            etFactoryGoods.setFocusable(false);
            cbFactoryGoodsSameAsGoodsName.setVisibility(View.GONE);
            _mInspection.setFactory(_factory, _factoryGoods);
            // 同步供货方区块的生产工厂直发
            if (_ms != null) {
                _ms.syncFactoryDirectIfSame(factory);
            }
        }
    }

    // ===================== 工厂选择对话框 =====================

    private void showDialogFactory() {
        // The flag blocks a second list request while one is in flight; it is cleared once the
        // dialog is shown or an option is chosen.
        if (_showingDialog) return;
        _showingDialog = true;
        LogicSupply.getIns().rqGetFactoriesByGoods(_act, new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                List<BeanSupplier> factories = (List<BeanSupplier>) rs;
                boolean hasFactory = (_factory != null);
                // The delete entry appears only when a factory is already set; passing null for
                // its text leaves it out.
                CharSequence title = _act.getString(hasFactory ? R.string.factory_modify : R.string.please_select_factory);
                String deleteText = hasFactory ? _act.getString(R.string.factory_delete) : null;
                DialogSelectOrg.show(_act, title, _act.getString(R.string.factory_add_new), deleteText, factories, new DialogSelectOrg.Callback() {
                    @Override
                    public void onSelected(BeanSupplier org) {
                        _showingDialog = false;
                        showFactory(org);
                    }

                    @Override
                    public void onAddNew() {
                        _showingDialog = false;
                        Intent intentSuppliers = new Intent(_act, ActSuppliers.class);
                        // The source extra depends on whether the supplier module is in
                        // factory-direct mode. The result comes back through onActivityResult with
                        // request code R.id.sga_et_factory.
                        intentSuppliers.putExtra(ActSuppliers.INTENT_NAME_SOURCE, (_ms != null && _ms.isFactoryDirect()) ? ActSuppliers.SOURCE_BUY_GOODS_FACTORY_DIRECT : ActSuppliers.SOURCE_BUY_GOODS_FACTORY);
                        _act.startActivityForResult(intentSuppliers, R.id.sga_et_factory);
                    }

                    @Override
                    public void onDelete() {
                        _showingDialog = false;
                        confirmClearFactory();
                    }
                });
                // Reset straight after the dialog is shown, so the guard covers only the window
                // while the factory list loads.
                _showingDialog = false;
            }
        });
    }

    private void showFactory(BeanSupplier factory) {
        // In setGoods mode the current factory is not replaced yet: the goods choice that follows
        // stores a pending pick for confirmation. In add mode the factory is set at once and the
        // supplier block follows it. Both paths pass the goods name with canAutoCheck true, so an
        // exact name match is picked without showing the list.
        if (_act.isSetGoods()) {

            showDialogFactoryGoods(factory, _wiName.getText(), true);
        } else {
            _factory = factory;
            etFactory.setText(factory.getName());
            showDialogFactoryGoods(factory, _wiName.getText(), true);
            // 选定工厂后把供货方区块同步为同一方
            if (_ms != null) {
                _ms.setSupplierFromFactory(factory);
            }
        }
    }

    /** ActSuppliers 返回结果（requestCode 为 R.id.sga_et_factory）*/
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked. A returned org with id > 0 is used directly.
        if (data != null && data.hasExtra(ActSuppliers.EXTRA_ORG_ID)) {
            long id = data.getLongExtra(ActSuppliers.EXTRA_ORG_ID, 0);
            String name = data.getStringExtra(ActSuppliers.EXTRA_ORG_NAME);
            byte type = data.getByteExtra(ActSuppliers.EXTRA_ORG_TYPE, (byte) 0);
            if (id > 0) {
                showFactory(new BeanSupplier(id, name, type));
                return;
            }
        }
        // 未带回结果时，取货源方列表中最后一个工厂
        List<BeanSupplier> factories = LogicSupply.getIns().getSuppliers();
        if (factories != null) {
            for (int i = factories.size() - 1; i > -1; i--) {
                BeanSupplier factory = factories.get(i);
                if (factory.getType() == ShopType.TYPE_FACTORY || factory.getType() == ShopType.TYPE_WORKSHOP) {
                    showFactory(factory);
                    return;
                }
            }
        }
    }

    // ===================== 工厂商品对话框 =====================

    private void showDialogFactoryGoods(final BeanSupplier factory, final String name, final boolean canAutoCheck) {
        // In add mode the goods area is shown and the same-name box pre-checked before the detail
        // loads, so a newly named item defaults to the goods name. Picking an existing item
        // unchecks it again.
        if (factory == null) return;

        if (canAutoCheck && !_act.isSetGoods()) {
            vFactoryGoods.setVisibility(View.VISIBLE);
            cbFactoryGoodsSameAsGoodsName.setChecked(true);
        }

        final DialogProgressBbg dgProgress = new DialogProgressBbg(_act, R.string.loading);

        factory.rqDetail(new CallbackBbg() {
            @Override
            public void suc(Object rs) {
                dgProgress.dismiss();

                // A null detail result is treated as an empty catalogue, so the list holds only
                // the final "no matching goods" entry.
                BeanCataWsBasic[] catas = (BeanCataWsBasic[]) rs;
                if (catas == null) {
                    catas = new BeanCataWsBasic[0];
                }

                // posi is the index of the last filled slot (-1 while empty). checkPosi stays -1
                // unless a name matches, and -1 means no item is preselected.
                int checkPosi = -1, posi = -1;
                CharSequence[] items = new CharSequence[1000];
                final BeanSupplyGoodsWsBasic[] materials = new BeanSupplyGoodsWsBasic[1000];

                // Categories are flattened in order. For example, categories A:{x,y} and B:{z}
                // give items x, y, z at 0 to 2. If the name is "z", auto mode calls checkGoods on
                // z and returns without a list. Manual mode preselects position 2, and if the same
                // name occurs twice the later position wins.
                if (name != null) {// 按 name 匹配已有工厂商品
                    for (BeanCataWsBasic cata : catas) {
                        List<BeanSupplyGoodsWsBasic> goodses = cata.getGoodses();
                        for (int j = 0, lenj = goodses.size(); j < lenj; j++) {
                            posi++;
                            items[posi] = goodses.get(j).getName();
                            materials[posi] = goodses.get(j);
                            if (name.equals(items[posi])) {
                                if (canAutoCheck) {// 自动选择时
                                    checkGoods(factory, goodses.get(j));
                                    return;
                                } else {
                                    checkPosi = posi;// 需手动选择时设置checkedItem
                                }
                            }
                        }
                    }
                } else {
                    for (BeanCataWsBasic cata : catas) {
                        List<BeanSupplyGoodsWsBasic> goodses = cata.getGoodses();
                        for (int j = 0, lenj = goodses.size(); j < lenj; j++) {
                            posi++;
                            items[posi] = goodses.get(j).getName();
                            materials[posi] = goodses.get(j);
                        }
                    }
                }

                // Appends the "no matching goods" entry after the last item. With three items posi
                // becomes 3, goodses copies entries 0 to 2, and items keeps 4 entries.
                items[++posi] = "不存在对应商品";
                // 「不存在对应商品」项的位置
                final int newGoodsPosi = posi;
                final BeanSupplyGoodsWsBasic[] goodses = Arrays.copyOf(materials, posi);
                items = Arrays.copyOf(items, posi + 1);
                new AlertDialog.Builder(_act)
                        .setTitle(factory.getName())
                        .setSingleChoiceItems(items, checkPosi, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Any position before newGoodsPosi is an existing item. The last
                                // position opens the name input for creating a new one.
                                if (which < newGoodsPosi) {
                                    BeanSupplyGoodsWsBasic factoryGoods = goodses[which];
                                    // A null name comes only from a null goods name; in that case
                                    // the goods name is filled from the chosen item and the flag
                                    // records that this was done. Later, the goods name follows a
                                    // new pick only while it still equals the previously synced
                                    // factory goods name.
                                    if (name == null) {
                                        _setWiNameByFactoryGoods = true;
                                        _wiName.setText(factoryGoods.getName());
                                    } else if (_setWiNameByFactoryGoods && _factoryGoods != null
                                            && _wiName.getText() != null && _wiName.getText().equals(_factoryGoods.getName())) {
                                        // 当前名称仍与上次工厂商品名相同时才同步；用户已改名则不再覆盖
                                        _wiName.setText(factoryGoods.getName());
                                    }
                                    checkGoods(factory, factoryGoods);
                                } else {// 不存在对应商品...
                                    showInputFactoryGoodsName(factory);
                                }
                            }

                            /** 输入工厂商品名称，用于新增 */
                            private void showInputFactoryGoodsName(final BeanSupplier factorySel) {
                                // The input starts with the goods name and puts the cursor at its
                                // end so it can be edited straight away.
                                final EditText et = new EditText(_act);
                                et.setHint(R.string.factory_goods_name);
                                et.setMaxLines(1);
                                String def = _wiName.getText();
                                if (def == null) def = "";
                                et.setText(def);
                                if (def.length() > 0) {
                                    et.setSelection(def.length());
                                }
                                int pad = _act.getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mlr);
                                et.setPadding(pad, pad, pad, pad);
                                final AlertDialog dialog = new AlertDialog.Builder(_act)
                                        .setTitle(R.string.factory_goods_name)
                                        .setView(et)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.confirm, null)
                                        .create();
                                // The positive button's listener is replaced once the dialog is
                                // shown, so an empty entry only shows a toast and the dialog stays
                                // open. The button set at build time was given no listener.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface d) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                String input = et.getText().toString().trim();
                                                if (input.length() == 0) {
                                                    MyUtils.showToastNull(_act, R.string.factory_goods_name);
                                                } else {
                                                    dialog.dismiss();
                                                    checkAddNewGoods(factorySel, input);
                                                }
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                            }
                        }).create().show();
            }

            /** 选中已有工厂商品 */
            private void checkGoods(BeanSupplier factorySel, BeanSupplyGoodsWsBasic tag) {
                // In setGoods mode the pick is stored as pending with a real id and sent only
                // after the confirm dialog. In add mode it applies at once: the factory goods
                // barcode goes to the barcode area, the name field is locked, and _hasChanged
                // makes rqSuc record the link after save.
                if (_act.isSetGoods()) {
                    _pendingFactory = factorySel;
                    _pendingFactoryGoods = tag;
                    _pendingFgid = tag.getId();
                    _pendingFactoryGoodsName = tag.getName();
                    _pendingSameAsGoodsName = false;
                    confirmSetFactory(factorySel.getName(), tag.getName());
                } else {
                    _factory = factorySel;
                    etFactoryGoods.setText(tag.getName());
                    _act.setBarcodeFromFactoryGoods(tag.getBarcode());
                    cbFactoryGoodsSameAsGoodsName.setChecked(false);
                    cbFactoryGoodsSameAsGoodsName.setVisibility(View.GONE);
                    etFactoryGoods.setFocusable(false);
                    _factoryGoods = tag;
                    _fgid = tag.getId();
                    _mInspection.setFactory(_factory, tag);
                    _hasChanged = true;
                }
            }

            /** 新建工厂商品：选择「不存在对应商品」并填名称后调用 */
            private void checkAddNewGoods(BeanSupplier factorySel, String name) {
                // The name from the input dialog is never empty, so the goods-name fallback
                // applies only to other callers. sameAsName example: goods "Milk" with typed
                // "Milk" gives true, so the box is checked and packRqMap sends no factoryGoods.
                String goodsName = (name != null && name.length() > 0) ? name : _wiName.getText();
                if (goodsName == null) goodsName = "";
                String wiName = _wiName.getText();
                boolean sameAsName = (wiName != null && wiName.equals(goodsName));
                if (_act.isSetGoods()) {
                    _pendingFactory = factorySel;
                    _pendingFactoryGoods = null;
                    _pendingFgid = 0;
                    _pendingFactoryGoodsName = goodsName;
                    _pendingSameAsGoodsName = sameAsName;
                    confirmSetFactory(factorySel.getName(), goodsName);
                } else {
                    // _fgid 0 with a non-null _factory marks a factory goods to create on save.
                    // The name field stays focusable so the new name can still be edited.
                    _factory = factorySel;
                    _fgid = 0;
                    _factoryGoods = null;
                    etFactoryGoods.setText(goodsName);
                    cbFactoryGoodsSameAsGoodsName.setChecked(sameAsName);
                    cbFactoryGoodsSameAsGoodsName.setVisibility(View.VISIBLE);
                    etFactoryGoods.setFocusable(true);
                    _mInspection.setFactory(_factory, null);
                    _hasChanged = true;
                }
            }
        });
    }

    // ===================== addGoods 打包 =====================

    /**
     * 向保存 rq 打包 factory/factoryType 及 fgid 或 factoryGoods。
     * @return true=校验不通过（已 toast，调用方应中止保存）；false=可继续保存
     */
    boolean packRqMap(Map<String, Object> rqMap) {
        // Returns true to abort the save (the caller is expected to stop). The required check runs
        // before the setGoods early return, so it applies in both modes.
        if (_factoryRequired && _factory == null) {
            Toast.makeText(_act, R.string.factory_direct_required, Toast.LENGTH_SHORT).show();
            return true;
        }
        // setGoods 模式下工厂由 supply/setGoods 单独设置
        if (_act.isSetGoods()) {
            return false;
        }
        // 工厂商品未变化则不提交
        if (_fgid == _fgidPre && _fgid > 0) {
            return false;
        }
        // No factory means no factory keys at all. With a factory and a new item, a factoryGoods
        // name is required unless the same-name box is checked; when it is checked, only factory
        // and factoryType are added.
        if (_fgid == 0) {
            if (_factory == null) {
                return false;
            }
            if (!cbFactoryGoodsSameAsGoodsName.isChecked()) {
                String factoryGoodsName = etFactoryGoods.getText().toString().trim();
                if (factoryGoodsName.length() == 0) {
                    MyUtils.showToastNull(_act, R.string.factory_goods_name);
                    return true;
                }
                rqMap.put("factoryGoods", factoryGoodsName);
            }
        } else {
            rqMap.put("fgid", _fgid);
        }
        rqMap.put("factory", _factory.getId());
        rqMap.put("factoryType", _factory.getType());
        // Lets rqSuc write the link into the saved goods and reset the baseline once the save
        // succeeds.
        _hasChanged = true;
        return false;
    }

    /**
     * Runs after a successful save. For a newly created item it builds the bean from the
     * response's "fgid" (0 if absent) and from either the goods name or the field text, depending
     * on the checkbox. Equal _fgid and _fgidPre afterwards mean the next save sends no factory
     * keys.
     */
    void rqSuc(SupplyGoodsDO goods, JSONObject jo) {
        if (_hasChanged) {
            if (_factoryGoods == null) {
                _factoryGoods = new BeanSupplyGoodsWsBasic(BbgJSONUtil.getLong(jo, "fgid", 0), cbFactoryGoodsSameAsGoodsName.isChecked() ? _wiName.getText() : etFactoryGoods.getText().toString().trim());
            }
            goods.setFactory(_factory, _factoryGoods);
            _fgidPre = _fgid = _factoryGoods.getId();
        }
    }

    // ===================== setGoods 确认设置工厂 =====================

    /** 重置「确认设置工厂」dialog 暂存的 pending 状态 */
    private void clearPending() {
        _pendingFactory = null;
        _pendingFactoryGoods = null;
        _pendingFgid = 0;
        _pendingFactoryGoodsName = null;
        // With _pendingFactory null, rqSetFactory and fillSetFactoryMap fall back to _factory and
        // the on-screen fields.
        _pendingSameAsGoodsName = false;
    }

    /** setGoods 编辑模式下设置工厂前确认：确定则打 supply/setGoods(op=6)，取消则清暂存 */
    private void confirmSetFactory(String factoryName, String factoryGoodsName) {
        // Nulls become empty strings so the confirm message format never receives null arguments.
        if (factoryName == null) factoryName = "";
        if (factoryGoodsName == null) factoryGoodsName = "";
        new AlertDialog.Builder(_act)
                .setTitle(R.string.dialog_alert)
                .setMessage(_act.getString(R.string.factory_dm_set_confirm, factoryName, factoryGoodsName))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling drops only the pending pick; the factory already shown stays
                        // as it was.
                        clearPending();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqSetFactory();
                    }
                })
                .create()
                .show();
    }

    /** 清空生产工厂前确认 */
    private void confirmClearFactory() {
        new AlertDialog.Builder(_act)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.factory_dm_del_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rqClearFactory();
                    }
                })
                .create()
                .show();
    }

    /**
     * 解除该商品的工厂关联（supply/setGoods op=6）。
     * setGoods 模式下只有在后端确认成功后才清空界面（{@link #clearFactoryLocal}），失败则保留工厂不动。
     * 与 {@link #rqSetFactory} 同接口。
     */
    private void rqClearFactory() {
        // 统一新增（未进入 setGoods 编辑模式）：内存清空即可
        if (!_act.isSetGoods()) {
            // In add mode, clearing is local only; the next save then carries no factory keys
            // because _factory is null.
            clearFactoryLocal();
            return;
        }
        SupplyGoodsDO goods = _act.getGoodsSource();
        // A goods without a server id has nothing to unlink, so clearing is local only.
        if (goods == null || goods.getId() <= 0) {// 尚未成功新建过本地商品
            clearFactoryLocal();
            return;
        }
        Map<String, Object> rqMap = new HashMap<String, Object>();
        // Same op as setting a factory, but the map carries no factory, fgid or name keys; only
        // op, id and shop fields are sent.
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_FACTORY);
        rqMap.put("id", goods.getId());
        ShopBean shop = ShopBean.getIns();
        rqMap.put("st", shop.getType());
        rqMap.put("sid", shop.getId());
        rqMap.put("udid", shop.getUdid());
        rqMap.put("editor", shop.getUid());
        final DialogProgressBbg dgProgress = new DialogProgressBbg(_act, R.string.requesting);
        NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dgProgress.dismiss();
                // A non-200 response only closes the progress dialog. A server failure shows its
                // msg and keeps the factory shown.
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (NetBbg.isSuc(jo)) {// 后端确认已清空生产工厂，此时再清界面
                        clearFactoryLocal();
                        _act.markSetSucAndShowDialog();
                    } else {
                        Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /** 本地清空工厂：清 pending/_factory/_factoryGoods/_fgid、界面展示与内存态 */
    private void clearFactoryLocal() {
        // Also resets the baseline and change flag, cerDay, barcode and the goods source, so a
        // later save or set starts from no factory.
        clearPending();
        _factory = null;
        _factoryGoods = null;
        _fgid = 0;
        _fgidPre = 0;
        _hasChanged = false;
        etFactory.setText("");
        etFactoryGoods.setText("");
        vFactoryGoods.setVisibility(View.GONE);
        cbFactoryGoodsSameAsGoodsName.setVisibility(View.GONE);
        _mInspection.setFactory(null, null);
        // 一并清 cerDay
        _mInspection.applyCerDayFromFactory(0);
        // 一并清条码
        _act.applyBarcode(null);
        // 同步清商品源数据中的工厂与 cerDay
        SupplyGoodsDO g = _act.getGoodsSource();
        if (g != null) {
            g.setFactory(null, null);
            g.setCerDay(0);
        }
    }

    /**
     * setGoods 编辑模式下「确认设置工厂」：打 supply/setGoods(op=6)，
     * 成功后回填界面，再依次处理条码、cerDay，最后提示设置成功。
     */
    private void rqSetFactory() {
        // The pending pick takes priority over the current factory. The call silently does nothing
        // if there is no factory or the goods has no server id.
        BeanSupplier factory = (_pendingFactory != null) ? _pendingFactory : _factory;
        if (factory == null) return;// 无工厂则不提交
        SupplyGoodsDO goods = _act.getGoodsSource();
        if (goods == null || goods.getId() <= 0) return;// 尚未成功新建过本地商品，无从关联工厂
        // Barcode and cerDay are captured before the request, so the later comparisons use the
        // values from before the factory changed.
        final String localBarcode = _act.getLocalBarcodeText();
        final int localCerDay = goods.getCerDay();
        Map<String, Object> rqMap = new HashMap<String, Object>();
        // A validation failure has already shown a toast, and returns before op and id are added.
        if (!fillSetFactoryMap(rqMap, factory)) return;
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_FACTORY);
        rqMap.put("id", goods.getId());
        ShopBean shop = ShopBean.getIns();
        rqMap.put("st", shop.getType());
        rqMap.put("sid", shop.getId());
        rqMap.put("udid", shop.getUdid());
        rqMap.put("editor", shop.getUid());
        final DialogProgressBbg dgProgress = new DialogProgressBbg(_act, R.string.requesting);
        NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dgProgress.dismiss();
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    // Steps run in sequence: UI update, then barcode step, then cerDay step, then
                    // the success dialog. Each step starts the next only through its callback, so
                    // a failed barcode bind stops the chain before the success dialog.
                    if (NetBbg.isSuc(jo)) {
                        JSONObject dataJo = BbgJSONUtil.getJSONObject(jo, "data");
                        if (dataJo == null) dataJo = jo;// 兼容直接返回 data 平铺
                        final JSONObject data = dataJo;
                        applyFactoryDetailUi(data);
                        applyBarcodeFromFactoryRs(data, localBarcode, new Runnable() {
                            @Override
                            public void run() {
                                applyCerDayFromFactoryRs(data, localCerDay, new Runnable() {
                                    @Override
                                    public void run() {
                                        _act.markSetSucAndShowDialog();
                                    }
                                });
                            }
                        });
                    } else {
                        Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /** setGoods op=6 成功后套用结果到界面并联动供货方 */
    private void applyFactoryDetailUi(JSONObject data) {
        // Must run before clearPending, because all its inputs come from the pending fields. For
        // an existing item its own id and name are used. For a new item, fgid falls back to the
        // response's "fgid" and the name to the goods name when same-as-name was chosen, else
        // empty.
        BeanSupplier factory = (_pendingFactory != null) ? _pendingFactory : _factory;
        BeanSupplyGoodsWsBasic factoryGoods = _pendingFactoryGoods;
        long fgid = _pendingFgid;
        String gname = _pendingFactoryGoodsName;
        if (factoryGoods == null) {
            if (fgid <= 0 && data != null) fgid = BbgJSONUtil.getLong(data, "fgid", 0);
            if (gname == null || gname.length() == 0) {
                gname = _pendingSameAsGoodsName ? _wiName.getText() : "";
                if (gname == null) gname = "";
            }
            factoryGoods = new BeanSupplyGoodsWsBasic(fgid, gname);
        } else {
            fgid = factoryGoods.getId();
            gname = factoryGoods.getName();
        }
        _factory = factory;
        _factoryGoods = factoryGoods;
        // The baseline matches the new id and _hasChanged is false, so the server-side change is
        // not sent a second time.
        _fgid = _fgidPre = fgid;
        _hasChanged = false;
        etFactory.setText(factory != null ? factory.getName() : "");
        vFactoryGoods.setVisibility(View.VISIBLE);
        etFactoryGoods.setText(gname);
        etFactoryGoods.setFocusable(false);
        cbFactoryGoodsSameAsGoodsName.setChecked(false);
        cbFactoryGoodsSameAsGoodsName.setVisibility(View.GONE);
        _mInspection.setFactory(_factory, _factoryGoods);
        SupplyGoodsDO goods = _act.getGoodsSource();
        if (goods != null) goods.setFactory(_factory, _factoryGoods);
        if (_ms != null) _ms.setSupplierFromFactory(_factory);
        clearPending();
    }

    /** 读 JSONObject 中 code 的规范化字符串（trim，"null"/空归 null），取不到返回 null */
    private String readCodeFromRs(JSONObject data) {
        // For example, "code" of null, "  " or "null" all give null, and 123 gives "123".
        if (data == null || !data.has("code") || data.isNull("code")) return null;
        Object raw = data.opt("code");
        if (raw == null) return null;
        String c = String.valueOf(raw).trim();
        if (c.length() == 0 || "null".equals(c)) return null;
        return c;
    }

    /** 读 JSONObject 中 cerDay；大于 0 时返回，否则返回 null */
    private Integer readCerDayFromRs(JSONObject data) {
        // optInt returns 0 for a missing or non-numeric value, so 0, negatives and text all give
        // null; 30 gives 30.
        if (data == null || !data.has("cerDay") || data.isNull("cerDay")) return null;
        int cd = data.optInt("cerDay", 0);
        return cd > 0 ? cd : null;
    }

    /**
     * 有码 → 与本地条码不同时回填条码区，然后调 onDone；
     * 无码 → 弹「补全条码」，用户输入则调 supply/setGoods(op=1) 绑定，稍后填写则直接调 onDone。
     */
    private void applyBarcodeFromFactoryRs(JSONObject data, final String localBarcode, final Runnable onDone) {
        // With no code returned, the patch dialog opens with the local barcode as default. onDone
        // runs after a successful bind or when the user picks the later option.
        String codeRs = readCodeFromRs(data);
        if (codeRs == null) {
            // 不强制，用户可稍后填写
            DialogPatchBarcode.show(_act, _act.getString(R.string.factory_fill_barcode),
                    localBarcode, _act.getString(R.string.factory_fill_later),
                    new DialogPatchBarcode.Callback() {
                        @Override
                        public void onConfirm(String barcode) {
                            rqSetCode(barcode, onDone);
                        }

                        @Override
                        public void onNegative() {
                            if (onDone != null) onDone.run();
                        }
                    });
            return;
        }
        // The barcode area is updated only when the returned code differs from the local one, or
        // when there is no local one.
        if (localBarcode == null || !codeRs.equals(localBarcode)) {
            _act.applyBarcode(codeRs);
        }
        if (onDone != null) onDone.run();
    }

    /**
     * supply/setGoods(op=1) 设置商品条码。成功则改条码区并调 onDone；失败仅 toast。
     */
    private void rqSetCode(final String barcode, final Runnable onDone) {
        // With no server id it returns without calling onDone. rqSetFactory has already checked
        // the id, so this path is not reached from there.
        final SupplyGoodsDO goods = _act.getGoodsSource();
        if (goods == null || goods.getId() <= 0) return;// 尚未成功新建过本地商品，无从绑码
        final ShopBean shop = ShopBean.getIns();
        Map<String, Object> rqMap = new HashMap<String, Object>();
        // Uses OP_SET_CODE and sends the app version, with no editor key, unlike the factory
        // calls.
        rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_CODE);
        rqMap.put("id", goods.getId());
        rqMap.put("code", barcode);
        rqMap.put("st", shop.getType());
        rqMap.put("sid", shop.getId());
        rqMap.put("udid", shop.getUdid());
        rqMap.put("apk", AppContext.utils.getVersion());
        final DialogProgressBbg progress = new DialogProgressBbg(_act, R.string.requesting);
        NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.dismiss();
                if (NetBbg.isCode200(msg)) {
                    JSONObject jo = (JSONObject) msg.obj;
                    if (NetBbg.isSuc(jo)) {
                        // The barcode area changes only after the server confirms. On failure
                        // onDone is not run, so any chained steps stop.
                        _act.applyBarcode(barcode);
                        if (onDone != null) onDone.run();
                    } else {
                        Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * 结果无 cerDay → 交给验货区块提示补填；有 cerDay → 与本地不同时回填，然后调 onDone。
     */
    private void applyCerDayFromFactoryRs(JSONObject data, final int localCerDay, final Runnable onDone) {
        // A missing cerDay hands onDone to the inspection module to run after its prompt.
        // Otherwise the Integer is unboxed and compared: local 30 and result 30 change nothing,
        // while result 45 is applied.
        Integer cerRs = readCerDayFromRs(data);
        if (cerRs == null) {
            _mInspection.promptFillCerFromFactory(localCerDay, onDone);
        } else {
            if (cerRs != localCerDay) {// 变了才更改
                _mInspection.applyCerDayFromFactory(cerRs);
            }
            if (onDone != null) onDone.run();
        }
    }

    /** 打包 supply/setGoods(op=6) 中 op/id 以外的参数；@return false=校验不通过（已 toast） */
    private boolean fillSetFactoryMap(Map<String, Object> rqMap, BeanSupplier factory) {
        // The pending pick, when present, supplies fgid, same-name flag and name; otherwise _fgid
        // and the on-screen fields do. Examples: pending fgid 12 sends "fgid" 12 only; pending new
        // item "Milk" with same-name true sends "name" "Milk".
        rqMap.put("factory", factory.getId());
        rqMap.put("factoryType", factory.getType());
        // 已有工厂商品传 fgid，否则传名称新建
        long fgid = (_pendingFactory != null) ? _pendingFgid : _fgid;
        if (fgid > 0) {
            rqMap.put("fgid", fgid);
        } else {
            boolean sameAsName = (_pendingFactory != null) ? _pendingSameAsGoodsName : cbFactoryGoodsSameAsGoodsName.isChecked();
            if (sameAsName) {
                // The pending name is checked first even on the same-name path, and the goods name
                // is the fallback only when nothing is pending.
                String goodsName = (_pendingFactoryGoodsName != null) ? _pendingFactoryGoodsName : _wiName.getText();
                if (goodsName == null || goodsName.length() == 0) {
                    MyUtils.showToastNull(_act, R.string.goods_detail_name);
                    return false;
                }
                rqMap.put("name", goodsName);
            } else {
                String factoryGoodsName = (_pendingFactoryGoodsName != null) ? _pendingFactoryGoodsName : etFactoryGoods.getText().toString().trim();
                if (factoryGoodsName.length() == 0) {
                    MyUtils.showToastNull(_act, R.string.factory_goods_name);
                    return false;
                }
                rqMap.put("factoryGoods", factoryGoodsName);
            }
        }
        return true;
    }
}
