/*
 * Edits a goods item's unit conversion chain in an AlertDialog, returns the result through
 * Callback, and packs unit lists into request parameters. show() turns the BeanUnit list into
 * NormsDraft rows: each conversion row reads one big equals num small, and an optional trailing
 * baseLayer row names the minimum unit. A rebuild Runnable re-derives the minimum row, inflates
 * one ViewHolderNormsRow per draft and wires watchers and listeners that write back into the
 * shared drafts. The confirm button copies views into drafts, normalises and validates them, then
 * builds the units, minimum unit, base unit, common unit and price in fen.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.WdUnitBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品规格（单位换算）编辑弹窗。
 * <p>
 * 确认结果经 {@link Callback} 返回；提交时可用 {@link #putUnitsToRqMap} 写入请求参数。
 */
public final class GoodsNormsAllDialog {

    /** 点确定后的回调 */
    public interface Callback {
        /**
         * 点确定后回调。
         *
         * @param dg       当前弹窗（可 dismiss）
         * @param units    各规格单位（含最小单位）
         * @param unitMin  最小单位名（无则null）
         * @param unitBase 基础单位枚举（无则null）
         * @param unit     常用单位名
         * @param priceText 常用单位标准价文本；不显示价格时为 ""
         * @param priceFen 常用单位标准价（分）；无则null
         */
        void onConfirm(AlertDialog dg, List<BeanUnit> units, String unitMin, Byte unitBase,
                String unit, String priceText, Integer priceFen);
    }

    /** RQ 中规格列表的键 */
    private static final String PARAM_UNITS = "units";

    /**
     * 弹窗内单条规格草稿。
     */
    static final class NormsDraft {
        /**
         * One conversion row means one big equals num small, and the edit watchers keep a row's
         * small equal to the next row's big. On a baseLayer row only big is used, as the minimum
         * unit name. num is held as text and parsed with MyUtils.tranStringToInt1 wherever it is
         * compared or multiplied.
         */
        String big;
        String num;
        String small;
        /**
         * price is the text the row currently shows. priceManual keeps the last non-empty typed
         * price, so switching autoConvert off can restore it and conversions still find a price
         * after the field was cleared.
         */
        String price;
        String priceManual;
        /**
         * A saleable row shows the price and common-unit controls, and any row above a saleable
         * row is forced saleable. often marks the common unit, and the listeners keep it on at
         * most one row.
         */
        boolean saleable;
        boolean often;
        /**
         * autoConvert rows take no typed price; their price is worked out from neighbouring rows
         * when needed.
         */
        boolean autoConvert;
        /** 最小单位行，非换算单位行 */
        boolean baseLayer;
        /** 已锁定规格，不可删改 */
        boolean locked;
        /** 单位主键；大于0时回传 units[].id */
        long unitId;

        /**
         * Null texts become empty strings, so later code calls length and trim on these four
         * fields without null checks. unitId starts at 0, which the confirm step treats as no id
         * to set.
         */
        NormsDraft(String big, String num, String small, String price, boolean saleable, boolean often,
                boolean autoConvert, boolean baseLayer) {
            this.big = big == null ? "" : big;
            this.num = num == null ? "" : num;
            this.small = small == null ? "" : small;
            this.price = price == null ? "" : price;
            this.priceManual = this.price;
            this.saleable = saleable;
            this.often = often;
            this.autoConvert = autoConvert;
            this.baseLayer = baseLayer;
            this.locked = false;
            this.unitId = 0L;
        }
    }

    /**
     * Holds only static members; the private constructor blocks instances.
     */
    private GoodsNormsAllDialog() {
    }

    /**
     * 不锁定既有规格的 {@link #show} 。
     */
    public static void show(
            final Activity act,
            boolean isModify,
            CharSequence goodsName,
            List<BeanUnit> units,
            CharSequence unitMin,
            Byte unitBase,
            String unit,
            String price,
            boolean hasPrice,
            final EditText unitEt,
            final EditText priceEt,
            final Callback callback) {
        // Passing false and null means no row is locked, and the lock check on confirm is skipped.
        show(act, isModify, goodsName, units, unitMin, unitBase, unit, price, hasPrice, unitEt, priceEt,
                false, null, callback);
    }

    /**
     * 规格编辑弹窗；确定后经 callback 返回结果。
     * <p>
     * lockExisting 为 true 时按 lockedBaseline 锁定既有规格行，确认时不允许删除这些规格。
     */
    public static void show(
            final Activity act,
            boolean isModify,
            CharSequence goodsName,
            List<BeanUnit> units,
            CharSequence unitMin,
            Byte unitBase,
            String unit,
            String price,
            final boolean hasPrice,
            final EditText unitEt,
            final EditText priceEt,
            final boolean lockExisting,
            List<BeanUnit> lockedBaseline,
            final Callback callback) {
        final String initUnitOffen = unit == null ? "" : unit;
        // Without the price UI the incoming price is dropped, so priceLive starts empty.
        final String initPrice = hasPrice ? (price == null ? "" : price) : "";
        // unitEt/priceEt 为 null 时由此保存常用单位与标准价
        final String[] unitLive = { initUnitOffen };
        final String[] priceLive = { initPrice };
        // drafts is the model for the whole dialog: every rebuild recreates the row views from it,
        // and the watchers write edits back into it.
        final List<NormsDraft> drafts = new ArrayList<>();
        List<BeanUnit> convUnits = units;
        BeanUnit minUnitInit = null;
        // A trailing unit with num below 1 and a non-blank name is taken as the minimum unit and
        // split off. Example: box 12, bag 6, piece 0 gives conversion rows box and bag, with piece
        // as minUnitInit.
        if (units != null && !units.isEmpty()) {
            BeanUnit lastU = units.get(units.size() - 1);
            if ((lastU.getNum() < 1 && lastU.getName() != null && lastU.getName().trim()
                    .length() > 0)) {
                minUnitInit = lastU;
                convUnits = units.subList(0, units.size() - 1);
            }
        }
        if (convUnits != null && !convUnits.isEmpty()) {
            for (int i = 0, len = convUnits.size(); i < len; i++) {
                final BeanUnit u = convUnits.get(i);
                String small;
                // Each conversion row's small unit is the next row's name; the last one falls back
                // to unitMin here and is overwritten by the resolved minimum name further down.
                if (i + 1 < len) {
                    small = convUnits.get(i + 1).getName();
                } else {
                    small = unitMin == null ? "" : unitMin.toString();
                }
                boolean often = u.getName() != null && u.getName().equals(initUnitOffen);
                String priceStr = "";
                boolean saleable;
                // A row starts saleable when it or any smaller conversion row has a price, or when
                // the minimum unit has one, matching the rule that rows above a saleable row are
                // saleable. Without the price UI every row is saleable.
                if (hasPrice) {
                    priceStr = u.getPrice() == null
                            ? ""
                            : MyUtils.getMoneyNum(u.getPrice()).toString();
                    saleable = false;
                    for (int j = i; j < len; j++) {
                        if (convUnits.get(j).getPrice() != null) {
                            saleable = true;
                            break;
                        }
                    }
                    if (!saleable && minUnitInit != null && minUnitInit.getPrice() != null) {
                        saleable = true;
                    }
                } else {
                    saleable = true;
                }
                // A row with no stored price starts in auto-convert mode.
                drafts.add(new NormsDraft(u.getName(),
                        MyUtils.getTextDot1(u.getNum()).toString(),
                        small, priceStr, saleable, often,
                        priceStr.length() == 0, // 无标准价格时为自动换算
                        false));
                // Keeps the unit's id so confirm can set it on the rebuilt BeanUnit.
                drafts.get(drafts.size() - 1).unitId = u.getId();
            }
        }
        // 最小单位行
        String minName = "";
        // Minimum name precedence: the split-off unit's name, then the name of unitBase, then the
        // trimmed unitMin.
        if (minUnitInit != null && minUnitInit.getName() != null) {
            minName = minUnitInit.getName();
        } else if (unitBase != null) {
            minName = WdUnitBase.getUnit(unitBase);
        } else if (unitMin != null && unitMin.toString().trim().length() > 0) {
            minName = unitMin.toString().trim();
        }
        if (minName.length() > 0) {
            if (!drafts.isEmpty()) {
                // 末个换算行的小单位即最小单位
                drafts.get(drafts.size() - 1).small = minName;
            }
            String priceStr = "";
            boolean often = minName.equals(initUnitOffen);
            boolean saleable;
            // A priced minimum unit makes the row saleable; an unpriced one is still saleable when
            // it is the common unit.
            if (hasPrice && minUnitInit != null) {
                priceStr = minUnitInit.getPrice() == null
                        ? ""
                        : MyUtils.getMoneyNum(minUnitInit.getPrice()).toString();
                saleable = minUnitInit.getPrice() != null;
                if (!saleable && often) {
                    saleable = true;
                }
            } else if (hasPrice) {
                saleable = often || priceStr.length() > 0;
            } else {
                saleable = true;
            }
            // The minimum row has empty num and small with baseLayer set, and it auto-converts
            // when it has no price.
            drafts.add(new NormsDraft(minName, "", "", priceStr, saleable,
                    often, priceStr.length() == 0, true));
            drafts.get(drafts.size() - 1).unitId = minUnitInit == null ? 0L : minUnitInit.getId();
        }

        // Locks drafts that match the baseline in order before any views exist, so the first
        // rebuild already shows them read-only.
        if (lockExisting) {
            markLockedByBaseline(drafts, lockedBaseline);
        }
        // 基线快照，确认时校验锁定规格未被删除
        final List<BeanUnit> lockSnap = copyUnitsBaseline(lockedBaseline);
        // Single-element arrays let the anonymous listeners below read and replace these values;
        // unitBaseDraft holds the base unit picked for the minimum row, or null.
        final Byte[] unitBaseDraft = new Byte[] { unitBase };
        final String initUnit = initUnitOffen;

        final View vRoot = LayoutInflater.from(act).inflate(R.layout.ws_basic_dg_units, null);
        final LinearLayout vRows = (LinearLayout) vRoot.findViewById(R.id.wbdu_v_rows);
        final List<ViewHolderNormsRow> holders = new ArrayList<>();
        // 「新增规格」按钮文字
        final CharSequence addText = new StringBuilder(act.getString(R.string.add1))
                .append(act.getString(R.string.goods_norms));
        // Title choice: the trimmed goods name if non-empty, else the modify text or the add-norms
        // text depending on isModify.
        final CharSequence title =
                (goodsName == null) ? "" : goodsName.toString().trim();
        final CharSequence dialogTitle = (title.length() > 0)
                ? title
                : (isModify
                ? new StringBuilder(act.getString(R.string.modify)).append(' ')
                .append(act.getString(R.string.goods_norms))
                : addText);

        final AlertDialog[] dgRef = new AlertDialog[1];
        final Runnable[] rebuildRef = new Runnable[1];
        // syncGuard is raised while code writes into neighbour fields so their watchers ignore the
        // echo; rebuilding blocks a nested rebuild triggered by callbacks that fire while rows are
        // filled.
        final boolean[] syncGuard = new boolean[] { false };
        final boolean[] rebuilding = new boolean[] { false };

        // Rebuild discards all row views and holders and recreates them from drafts, so anything
        // on screen must already be in drafts; the watchers write edits there as the user types.
        rebuildRef[0] = new Runnable() {
            @Override
            public void run() {
                // Re-entrant calls return at once; the finally block clears the flag even if
                // inflation throws.
                if (rebuilding[0] || vRows == null) {
                    return;
                }
                rebuilding[0] = true;
                try {
                // Normalises the minimum row against the last conversion row's small unit before
                // any views are made.
                syncEnsureMinLayer(drafts, initUnit, unitBaseDraft);
                vRows.removeAllViews();
                holders.clear();
                for (int i = 0; i < drafts.size(); i++) {
                    NormsDraft d = drafts.get(i);
                    View child = LayoutInflater.from(act).inflate(R.layout.ws_basic_ing_units_row, vRows, false);
                    vRows.addView(child);
                    ViewHolderNormsRow h = new ViewHolderNormsRow(act, child);
                    holders.add(h);
                    h.fill(d);
                    if (hasPrice) {
                        bindNormsPriceRow(i, h, holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    } else {
                        hidePriceUi(h);
                    }
                    TextView tvDel = (TextView) child.findViewById(R.id.wbur_tv_del);
                    final int row = i;
                    // Only one row hosts the base-unit picker; resolveWubHostIndex picks it.
                    boolean wubHost = (i == resolveWubHostIndex(drafts));
                    applyMinRowUi(h, d, wubHost);
                    // Runs after applyMinRowUi so the read-only state of locked rows is applied on
                    // top of the minimum-row layout.
                    applyLockedRowUi(h, tvDel, d, drafts, i);
                    if (!d.locked && tvDel != null) {
                        tvDel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Delete rules: with no locked row and more than one row, the
                                // tapped row goes and the new last row's small is cleared because
                                // nothing follows it. Otherwise a minimum row is removed through
                                // removeMinLayerClearAnchor, and any other row only when it is not
                                // the last. A lone unlocked conversion row cannot be deleted.
                                boolean anyLocked = hasAnyLocked(drafts);
                                if (!anyLocked && drafts.size() > 1) {
                                    drafts.remove(row);
                                    drafts.get(drafts.size() - 1).small = "";
                                } else if (row < drafts.size() && drafts.get(row).baseLayer) {
                                    removeMinLayerClearAnchor(drafts, unitBaseDraft, true);
                                } else if (row < drafts.size() - 1) {
                                    drafts.remove(row);
                                }
                                rebuildRef[0].run();
                            }
                        });
                    }
                    // The picker is bound to the name field on a minimum row and to the small
                    // field on a conversion row; hasUnitBase decides whether it starts with the
                    // drafted base unit selected.
                    bindUnitBaseOnEdit(h, d.baseLayer ? h.etBig : h.etSmall, holders, drafts,
                            unitBaseDraft, initUnit,
                            syncGuard, rebuilding, rebuildRef, unitBaseDraft[0] != null, d.baseLayer);
                }
                // Bound only after every holder exists, because the watchers write into
                // neighbouring rows' fields.
                bindAllNormsEditWatchers(holders, drafts, unitBaseDraft, initUnit, syncGuard,
                        rebuildRef[0]);
                if (hasPrice) {
                    // The three listener sets go on after all rows are filled, since each reads
                    // and changes other rows; applyNormsSaleableUi detaches them, so they are
                    // always rebound together after it runs.
                    rebindNormsSaleableListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    rebindNormsAutoConvertListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    rebindNormsOftenListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                }

                TextView tvAdd = createNormsAddButton(act, addText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no row is locked, or the last row is unlocked, a row is appended:
                        // the old last row's small is cleared and the new row gets initUnit as its
                        // small. In this branch lastLocked is always false, so new rows start
                        // neither saleable nor common. When the last row is locked, the new row
                        // goes right after the last locked conversion row instead, and nothing is
                        // added if that locked row is a minimum row.
                        boolean lastLocked = !drafts.isEmpty()
                                && drafts.get(drafts.size() - 1).locked;
                        if (!(hasAnyLocked(drafts) && lastLocked)) {
                            if (drafts.isEmpty()) {
                                drafts.add(new NormsDraft("", "", "", "", lastLocked, lastLocked, false, false));
                            } else {
                                drafts.get(drafts.size() - 1).small = "";
                                drafts.add(new NormsDraft("", "", initUnit, "",
                                        hasPrice && lastLocked, hasPrice && lastLocked, false, false));
                                NormsDraft cv = lastConversionDraft(drafts);
                                if (cv != null && cv.small.trim().length() == 0) {
                                    cv.small = initUnit;
                                }
                            }
                        } else {
                            int li = findLastLockedIndex(drafts);
                            if (li >= 0 && !drafts.get(li).baseLayer) {
                                drafts.get(li).small = "";
                                drafts.add(li + 1,
                                        new NormsDraft("", "", initUnit, "",
                                                hasPrice, hasPrice, false, false));
                                NormsDraft cv = lastConversionDraft(drafts);
                                if (cv != null && cv.small.trim().length() == 0) {
                                    int insertAt = drafts.indexOf(cv);
                                    // initUnit is written only when that row is not the final one.
                                    if (insertAt >= 0 && insertAt < drafts.size() - 1) {
                                        cv.small = initUnit;
                                    }
                                }
                            }
                        }
                        rebuildRef[0].run();
                    }
                });
                vRows.addView(tvAdd);

                // After every rebuild the outside unit and price fields mirror the common row.
                // Example: a common row auto-converting from a smaller row worth 250 fen with num
                // 60 gives 250 * 60 / 10 = 1500 fen.
                if (hasPrice) {
                    int idx = findOftenIndex(drafts);
                    if (idx >= 0 && idx < holders.size()) {
                        NormsDraft owd = drafts.get(idx);
                        writeUnit(unitEt, unitLive, resolveDraftUnitName(holders.get(idx), owd));
                        Integer fen = resolveOftenEffectiveFen(holders, drafts, idx);
                        writePrice(priceEt, priceLive, fen == null ? null : MyUtils.getMoneyNum(fen).toString());
                    }
                }
                } finally {
                    rebuilding[0] = false;
                }
            }
        };
        // The first build runs before the dialog exists so its content is ready for setView.
        rebuildRef[0].run();

        // The positive button gets no listener here; the listener set on the button itself after
        // show() replaces the default handler, so the dialog stays open when validation fails and
        // the callback receives dg to dismiss it.
        final AlertDialog dg = new AlertDialog.Builder(act)
                .setTitle(dialogTitle)
                .setView(vRoot)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dgRef[0] = dg;
        dg.show();
        enableDialogSoftInput(dg);
        final String initUnitRef = initUnitOffen;
        dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows, an empty unit list is returned together with whatever the outside
                // fields hold.
                if (holders.isEmpty()) {
                    String unit = readUnit(unitEt, unitLive);
                    if (hasPrice) {
                        String txt = readPrice(priceEt, priceLive);
                        Integer fen = MyUtils.getIntMoney(txt);
                        callback.onConfirm(dg, new ArrayList<BeanUnit>(0), null, null, unit, txt, fen);
                    } else {
                        callback.onConfirm(dg, new ArrayList<BeanUnit>(0), null, null, unit, "", null);
                    }
                    return;
                }
                // Views are copied into drafts first; if promoting the minimum row changes the row
                // set, rows are rebuilt and copied again because the old holders no longer match
                // the drafts.
                syncNormsDrafts(holders, drafts);
                if (tryPromoteMinLayer(drafts, unitBaseDraft, initUnitRef)) {
                    rebuildRef[0].run();
                    syncNormsDrafts(holders, drafts);
                }
                // Aligns the minimum row with the base unit actually picked and shown, then makes
                // the first row saleable if none is.
                stripInvalidBaseLayer(holders, drafts, unitBaseDraft);
                ensureDefaultLargestSaleableOnConfirm(holders, drafts, hasPrice);
                // Listeners and price fields are re-wired because the steps above may have changed
                // saleable and common flags; at least one saleable row with a typed price is then
                // required.
                if (hasPrice) {
                    rebindNormsSaleableListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    rebindNormsAutoConvertListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    rebindNormsOftenListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    for (int j = 0; j < holders.size() && j < drafts.size(); j++) {
                        wireNormsPricePick(j, holders.get(j), holders, drafts, priceEt, priceLive);
                    }
                    syncNormsDrafts(holders, drafts);
                    if (!hasSaleableManualNormsPrice(holders, drafts)) {
                        Toast.makeText(act, R.string.norms_or_member_price_need_input, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                List<BeanUnit> outUnits = new ArrayList<>(holders.size());
                String unitMinNew = null;
                Byte unitBaseNew = null;
                // Index of the last saleable row, or -1; only that row gets a computed price when
                // it auto-converts.
                int minSaleableIdx = hasPrice ? findMinSaleableIndex(drafts) : -1;

                for (int i = 0; i < drafts.size(); i++) {
                    ViewHolderNormsRow h = holders.get(i);
                    NormsDraft d = drafts.get(i);
                    if (d.baseLayer) {
                        // Row 0 uses a silent read and is skipped when blank; later rows use
                        // getBaseName, which toasts and returns null so the whole confirm is
                        // abandoned.
                        String nm = (i == 0)
                                ? peekBaseOrBigName(h)
                                : h.getBaseName();
                        if (nm == null) {
                            return;
                        }
                        if (i == 0 && nm.length() == 0) {
                            continue;
                        }
                        BeanUnit u = new BeanUnit(nm);
                        if (d.unitId > 0L) {
                            u.setId(d.unitId);
                        }
                        if (hasPrice) {
                            Integer fen = resolveNormsConfirmPriceFen(h, drafts, holders, d, i,
                                    d.saleable, minSaleableIdx);
                            if (fen != null) {
                                u.setPrice(fen);
                            }
                        }
                        outUnits.add(u);
                        unitMinNew = nm;
                    } else {
                        String big = (i == 0)
                                ? h.etBig.getText().toString().trim()
                                : h.getBig();
                        if (big == null) {
                            return;
                        }
                        if (i == 0 && big.length() == 0) {
                            continue;
                        }
                        BeanUnit u;
                        // A conversion row at the end is sent as a plain unit without num and
                        // becomes the minimum unit; other rows need a small unit and a num of at
                        // least 1.
                        if (i == drafts.size() - 1) {
                            // 最后一行即最小单位
                            u = new BeanUnit(big);
                            unitMinNew = big;
                        } else {
                            String small = h.getSmall();
                            if (small == null) {
                                return;
                            }
                            int num = h.getNum();
                            if (num < 0) {
                                return;
                            }
                            u = new BeanUnit(big, num);
                            // unitMinNew is overwritten on each row, so after the loop it holds
                            // the minimum unit of the last row.
                            unitMinNew = small;
                        }
                        if (d.unitId > 0L) {
                            u.setId(d.unitId);
                        }
                        if (hasPrice) {
                            // A row counts as priced if it or any smaller row is saleable.
                            boolean priceOk = d.saleable || hasSmallerSaleable(drafts, i);
                            Integer fen = resolveNormsConfirmPriceFen(h, drafts, holders, d, i, priceOk,
                                    minSaleableIdx);
                            if (fen != null) {
                                u.setPrice(fen);
                            }
                        }
                        outUnits.add(u);
                    }
                }
                // Every baseline unit must still appear, in order, in the output; otherwise the
                // dialog stays open with a toast.
                if (lockExisting && !lockedBaselinePreserved(outUnits, lockSnap)) {
                    Toast.makeText(act, R.string.cer_goods_norms_lock_keep, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // The base unit comes from the last row whose picker is visible, and only while
                // its name still matches that row's big or small text.
                for (int k = holders.size() - 1; k >= 0; k--) {
                    if (holders.get(k).wub.getVisibility() == View.VISIBLE) {
                        unitBaseNew = resolveMatchingUnitBase(holders.get(k));
                        break;
                    }
                }
                unitBaseDraft[0] = (unitBaseNew == null) ? null : unitBaseNew;

                String unit = readUnit(unitEt, unitLive);
                String priceText = "";
                Integer priceFen = null;
                if (hasPrice) {
                    // ensureOftenOnConfirm first moves the common flag to the last saleable row if
                    // the current common row cannot be sold; that row's name and effective price
                    // then replace the outside values. Without a common row, or without the price
                    // UI, an empty unit falls back to the first output unit.
                    ensureOftenOnConfirm(drafts);
                    int oftenIdx = findOftenIndex(drafts);
                    if (oftenIdx >= 0 && oftenIdx < holders.size()) {
                        NormsDraft owd = drafts.get(oftenIdx);
                        String name = resolveDraftUnitName(holders.get(oftenIdx), owd);
                        if (name.length() > 0) {
                            unit = name;
                        }
                        priceFen = resolveOftenEffectiveFen(holders, drafts, oftenIdx);
                        if (priceFen != null) {
                            priceText = MyUtils.getMoneyNum(priceFen).toString();
                        }
                    } else if (unit.length() == 0 && !outUnits.isEmpty()) {
                        unit = outUnits.get(0).getName();
                    }
                } else if (unit.length() == 0 && !outUnits.isEmpty()) {
                    unit = outUnits.get(0).getName();
                }
                callback.onConfirm(dg, outUnits, unitMinNew, unitBaseNew, unit, priceText, priceFen);
            }
        });
    }

    /** 不显示价格时隐藏价格相关控件 */
    static void hidePriceUi(final ViewHolderNormsRow h) {
        // The saleable checkbox's parent view is hidden as a whole; only when it has no parent are
        // the checkbox and the price-and-common area hidden one by one.
        View parent = (View) h.cbSaleable.getParent();
        if (parent != null) {
            parent.setVisibility(View.GONE);
        } else {
            h.cbSaleable.setVisibility(View.GONE);
            h.vPriceOften.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------------
    // 提交用单位列表
    // ----------------------------------------------------------------------

    /**
     * 去掉末行；末行不是基础单位且无 unitBase 时以 unitMin 补一个最小单位（与倒数第二行同名则不补）。
     */
    public static List<BeanUnit> buildUnitsForPackNorms(List<BeanUnit> units,
            CharSequence unitMin, Byte unitBase) {
        // Empty or null input gives an empty list, never null.
        if (units == null || units.isEmpty()) {
            return new ArrayList<BeanUnit>(0);
        }
        // Every unit but the last is copied by reference. Example: box 12, bag 6, piece, with no
        // unitBase, piece not a base-unit name and unitMin piece, gives box, bag, then a new piece
        // with no id or price; had bag been named like unitMin, nothing would be appended.
        int len = units.size() - 1;
        List<BeanUnit> out = new ArrayList<BeanUnit>(len + 1);
        for (int i = 0; i < len; i++) {
            out.add(units.get(i));
        }
        BeanUnit last = units.get(len);
        boolean hasBaseName = WdUnitBase.isUnitBaseName(last.getName())
                || unitBase != null;
        if (!hasBaseName && unitMin != null) {
            String ms = unitMin.toString();
            BeanUnit prev = len > 0 ? units.get(len - 1) : null;
            if (prev == null || prev.getName() == null || !ms.equals(prev.getName())) {
                out.add(new BeanUnit(ms));
            }
        }
        return out;
    }

    /** {@link #buildUnitsForPackNorms} 后写入 RQ（空列表亦写 {@link #PARAM_UNITS}） */
    public static void putUnitsToRqMap(Map<String, Object> rqMap, List<BeanUnit> units,
            CharSequence unitMin, Byte unitBase) {
        List<BeanUnit> packed = buildUnitsForPackNorms(units, unitMin, unitBase);
        putPackedUnitsToRqMap(rqMap, packed);
    }

    /** 已 {@link #buildUnitsForPackNorms} 的结果写入 RQ */
    public static void putPackedUnitsToRqMap(Map<String, Object> rqMap, List<BeanUnit> packed) {
        // An empty Object array is written rather than leaving the key out, so the request carries
        // units even when there are none.
        if (packed == null || packed.isEmpty()) {
            rqMap.put(PARAM_UNITS, new Object[0]);
            return;
        }
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(packed.size());
        for (int j = 0, n = packed.size(); j < n; j++) {
            BeanUnit u = packed.get(j);
            // id is added only when positive, num only when at least 1 and price only when set, so
            // a minimum unit goes out without num.
            Map<String, Object> pm = new HashMap<String, Object>(4);
            pm.put("name", u.getName());
            if (u.getId() > 0L) {
                pm.put("id", u.getId());
            }
            if (u.getNum() >= 1) {
                pm.put("num", u.getNum());
            }
            if (u.getPrice() != null) {
                pm.put("price", u.getPrice());
            }
            list.add(pm);
        }
        rqMap.put(PARAM_UNITS, list);
    }

    /**
     * 跳过与基线按序匹配的前缀，返回其后的规格；首项无 id 时沿用基线末个匹配项的 id，名称不同则把该基线项补在最前。
     */
    public static List<BeanUnit> buildUnitsSegmentForNonOwn(List<BeanUnit> packed, List<BeanUnit> baseline) {
        if (packed == null || packed.isEmpty()) {
            return new ArrayList<BeanUnit>(0);
        }
        if (baseline == null || baseline.isEmpty()) {
            return new ArrayList<BeanUnit>(packed);
        }
        // Walks the longest prefix of packed that matches baseline item by item; bi counts matched
        // baseline items and start is the first unmatched index. When everything matched, the
        // result is empty.
        int bi = 0;
        int start = 0;
        for (int i = 0; i < packed.size() && bi < baseline.size()
                && unitMatchesBaseline(packed.get(i), baseline.get(bi)); i++) {
            bi++;
            start = i + 1;
        }
        if (start >= packed.size()) {
            return new ArrayList<BeanUnit>(0);
        }
        // If the first unmatched unit has no id, the segment starts one earlier at the last
        // matched unit so it begins with a known unit.
        if (packed.get(start).getId() <= 0L && start > 0) {
            start--;
        }
        List<BeanUnit> segment = new ArrayList<BeanUnit>(packed.subList(start, packed.size()));
        // Example: baseline box id 5 num 12 and packed box 12 without id, then bag 6. The prefix
        // gives start 1, bag has no id so start goes back to 0, and box, named like the anchor,
        // takes id 5; first is the same object as in packed, so packed sees that id too. With
        // differing names, a copy of the anchor with its id and num is put in front instead.
        if (!segment.isEmpty() && segment.get(0).getId() <= 0L && bi > 0) {
            BeanUnit anchor = baseline.get(bi - 1);
            if (anchor.getId() > 0L) {
                String anchorName = anchor.getName();
                BeanUnit first = segment.get(0);
                if (anchorName != null && anchorName.equals(first.getName())) {
                    first.setId(anchor.getId());
                } else {
                    BeanUnit head;
                    if (anchor.getNum() >= 1) {
                        head = new BeanUnit(anchor.getName(), anchor.getNum());
                    } else {
                        head = new BeanUnit(anchor.getName());
                    }
                    head.setId(anchor.getId());
                    segment.add(0, head);
                }
            }
        }
        return segment;
    }

    // ----------------------------------------------------------------------
    // 锁定既有规格
    // ----------------------------------------------------------------------

    private static List<BeanUnit> copyUnitsBaseline(List<BeanUnit> src) {
        // Copies only name, num and id, skipping null or nameless units, so the snapshot does not
        // share objects with the caller's list.
        if (src == null || src.isEmpty()) {
            return new ArrayList<BeanUnit>(0);
        }
        List<BeanUnit> out = new ArrayList<BeanUnit>(src.size());
        for (int i = 0; i < src.size(); i++) {
            BeanUnit u = src.get(i);
            if (u == null || u.getName() == null) {
                continue;
            }
            BeanUnit c;
            if (u.getNum() >= 1) {
                c = new BeanUnit(u.getName(), u.getNum());
            } else {
                c = new BeanUnit(u.getName());
            }
            if (u.getId() > 0L) {
                c.setId(u.getId());
            }
            out.add(c);
        }
        return out;
    }

    /** 按顺序将 drafts 与基线对齐，匹配则 locked（名称+数量一致，或无数量的名称层一致） */
    private static void markLockedByBaseline(List<NormsDraft> drafts, List<BeanUnit> baseline) {
        // Each baseline item takes the next matching draft, skipping non-matching drafts without
        // locking them; the first baseline item with no match ends the scan and earlier locks
        // stay.
        if(drafts==null || baseline==null || baseline.isEmpty()) {
            return;
        }
        int di = 0;
        for (int bi=0; bi < baseline.size(); bi++) {
            BeanUnit b = baseline.get(bi);
            boolean matched = false;
            while (di < drafts.size()) {
                NormsDraft d = drafts.get(di++);
                if (draftMatchesBaseline(d, b)) {
                    d.locked = true;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return;
            }
        }
    }

    /**
     * A baseline unit with num of at least 1 matches only a conversion draft with the same name
     * and parsed num. One without num matches a draft of the same name, or any draft named with a
     * recognised base unit when the baseline name is not one, so a minimum row switched to a
     * base-unit name still matches a custom baseline name.
     */
    private static boolean draftMatchesBaseline(NormsDraft d, BeanUnit b) {
        String bName = (b.getName() == null)
                ? "" : b.getName();
        String dBig = (d.big == null)
                ? "" : d.big;
        if (b.getNum() >= 1) {
            return !d.baseLayer && bName.equals(dBig)
                    && MyUtils.tranStringToInt1(d.num) == b.getNum();
        }
        return bName.equals(dBig) || (!WdUnitBase.isUnitBaseName(bName)
                && WdUnitBase.isUnitBaseName(dBig));
    }

    /**
     * Same rule applied to output units, except the base-name case also requires the output unit
     * to have no num.
     */
    private static boolean unitMatchesBaseline(BeanUnit u, BeanUnit b) {
        String bName = (b.getName() == null)
                ? "" : b.getName();
        String uName = (u.getName() == null)
                ? "" : u.getName();
        if (b.getNum() >= 1) {
            return bName.equals(uName) && u.getNum() == b.getNum();
        }
        return bName.equals(uName) || (u.getNum() < 1
                && !WdUnitBase.isUnitBaseName(bName) && WdUnitBase.isUnitBaseName(uName));
    }

    /** 基线各项须按顺序出现在提交结果中，缺任一则 false */
    private static boolean lockedBaselinePreserved(List<BeanUnit> unitsNew, List<BeanUnit> baseline) {
        // Ordered subsequence test where extra units between baseline ones are allowed. Example:
        // baseline box, bag passes against output box, crate, bag, but fails against bag, box,
        // because bag is searched for only after box was found.
        if (baseline==null || baseline.isEmpty()) {
            return true;
        }
        if (unitsNew == null || unitsNew.isEmpty()) {
            return false;
        }
        int ui = 0;
        for (int bi = 0; bi < baseline.size(); bi++) {
            BeanUnit b = baseline.get(bi);
            boolean ok = false;
            while (ui < unitsNew.size()) {
                if (unitMatchesBaseline(unitsNew.get(ui++), b)) {
                    ok = true;
                    break;
                }
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    static boolean hasAnyLocked(List<NormsDraft> drafts) {
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).locked) {
                return true;
            }
        }
        return false;
    }

    static int findLastLockedIndex(List<NormsDraft> drafts) {
        for (int i = drafts.size() - 1; i >= 0; i--) {
            if (drafts.get(i).locked) {
                return i;
            }
        }
        return -1;
    }

    /**
     * index 为换算行、其后还有行且下一行未锁定时，才可在其后插入。
     */
    static boolean canInsertAfterLocked(List<NormsDraft> drafts, int index) {
        // A minimum row or the final row never allows insertion after it.
        if (index < 0 || index >= drafts.size() || drafts.get(index).baseLayer) {
            return false;
        }
        return index + 1 < drafts.size() && !drafts.get(index + 1).locked;
    }

    /**
     * 在最后一条锁定行之后追加更小的未锁定单位。
     */
    static boolean appendSmallerBelowLocked(List<NormsDraft> drafts, String initUnit) {
        // Returns false when nothing is locked. A locked minimum row becomes a conversion row with
        // empty num and small and gets a new unlocked minimum row after it; a locked conversion
        // row hands its small unit to a new row inserted after it, so the chain stays linked.
        int li = findLastLockedIndex(drafts);
        if (li < 0) {
            return false;
        }
        NormsDraft last = drafts.get(li);
        if (last.baseLayer) {
            last.baseLayer = false;
            last.num = "";
            last.small = "";
            drafts.add(li + 1, new NormsDraft("", "", "", "", false, false, true, true));
        } else {
            String prevSmall = last.small;
            last.small = "";
            drafts.add(li + 1, new NormsDraft("", "", prevSmall, "", false, false, true, false));
        }
        return true;
    }

    static void applyLockedRowUi(ViewHolderNormsRow h, View tvDel, NormsDraft d,
            List<NormsDraft> drafts, int index) {
        if (d == null) {
            return;
        }
        // Unlocked rows get the delete button and all three fields editable.
        if (!d.locked) {
            if (tvDel != null) {
                tvDel.setVisibility(View.VISIBLE);
            }
            setEtReadonly(h.etBig, false);
            setEtReadonly(h.etNum, false);
            setEtReadonly(h.etSmall, false);
            return;
        }
        if (tvDel != null) {
            tvDel.setVisibility(View.GONE);
        }
        // Locked rows: the name is always read-only, num is read-only once it parses to at least
        // 1, and small is read-only when the next row is also locked or, on a minimum row, when it
        // already has text, so an empty num or small can still be completed.
        setEtReadonly(h.etBig, true);
        boolean numReadonly = MyUtils.tranStringToInt1(d.num) >= 1;
        setEtReadonly(h.etNum, numReadonly);
        boolean nextLocked = index + 1 < drafts.size() && drafts.get(index + 1).locked;
        boolean smallEmpty = d.small == null || d.small.trim().length() == 0;
        boolean smallReadonly = nextLocked || (d.baseLayer && !smallEmpty);
        setEtReadonly(h.etSmall, smallReadonly);
    }

    /**
     * Read-only means not focusable, clickable or long-clickable and no cursor; the field stays
     * enabled and code can still set its text.
     */
    private static void setEtReadonly(EditText et, boolean readonly) {
        if (et == null) {
            return;
        }
        et.setFocusable(!readonly);
        et.setFocusableInTouchMode(!readonly);
        et.setCursorVisible(!readonly);
        et.setLongClickable(!readonly);
        et.setClickable(!readonly);
    }

    // ----------------------------------------------------------------------
    // 常用单位 / 标准价读写
    // ----------------------------------------------------------------------

    static String readUnit(EditText unitEt, String[] unitLive) {
        // The outside EditText wins when given; unitLive is read only when there is none.
        return unitEt == null || unitEt.getText() == null
                ? (unitLive[0] == null ? "" : unitLive[0])
                : unitEt.getText().toString().trim();
    }

    static String readPrice(EditText priceEt, String[] priceLive) {
        return priceEt == null || priceEt.getText() == null
                ? (priceLive[0] == null ? "" : priceLive[0])
                : priceEt.getText().toString().trim();
    }

    /**
     * Updates the live copy first, then mirrors into the EditText if one exists, so readUnit gives
     * the same answer either way.
     */
    private static void writeUnit(EditText unitEt, String[] unitLive, String v) {
        unitLive[0] = v;
        if (unitEt != null) {
            unitEt.setText(v);
        }
    }

    /**
     * Null becomes an empty string before storing and mirroring.
     */
    static void writePrice(EditText priceEt, String[] priceLive, CharSequence value) {
        String v = value == null ? "" : value.toString();
        priceLive[0] = v;
        if (priceEt != null) {
            priceEt.setText(v);
        }
    }

    // ----------------------------------------------------------------------
    // 最小单位行与基础单位控件
    // ----------------------------------------------------------------------

    private static String peekBaseOrBigName(ViewHolderNormsRow h) {
        // Unlike getBaseName this never toasts and returns empty rather than null, so confirm can
        // silently skip a blank first row.
        if (h == null) {
            return "";
        }
        String nm = "";
        if (h.tvBaseName != null && h.tvBaseName.getVisibility() == View.VISIBLE) {
            nm = h.tvBaseName.getText().toString().trim();
        }
        if (nm.length() == 0) {
            nm = h.etBig.getText().toString().trim();
        }
        return nm;
    }

    /** 最小单位行是否只显示名称 */
    static boolean isMinNameOnlyUi(NormsDraft d) {
        // A minimum row is shown as a plain label only when unlocked and named with a recognised
        // base unit; locked or custom-named minimum rows keep the full formula fields.
        return d != null && d.baseLayer && !d.locked && WdUnitBase.isUnitBaseName(d.big);
    }

    /** 显示基础单位控件的行号 */
    static int resolveWubHostIndex(List<NormsDraft> drafts) {
        // Cases: a conversion row at the end hosts the picker itself; a label-only minimum row at
        // the end passes it to the nearest conversion row above; a formula-style minimum row at
        // the end hosts it. -1 means no host.
        if (drafts == null || drafts.isEmpty()) {
            return -1;
        }
        final int last = drafts.size() - 1;
        if (!drafts.get(last).baseLayer) {
            for (int i = last; i >= 0; i--) {
                if (!drafts.get(i).baseLayer) {
                    return i;
                }
            }
            return -1;
        }
        if (isMinNameOnlyUi(drafts.get(last))) {
            for (int i = last - 1; i >= 0; i--) {
                if (!drafts.get(i).baseLayer) {
                    return i;
                }
            }
            return -1;
        }
        return last;
    }

    static void applyMinRowUi(ViewHolderNormsRow h, NormsDraft d, boolean wubHost) {
        // Label-only minimum rows hide the formula and show the name; formula-style minimum rows
        // show the fields filled from the draft; conversion rows always show the formula. Only the
        // host row then shows the picker.
        if (d.baseLayer) {
            boolean nameOnly = isMinNameOnlyUi(d);
            if (nameOnly) {
                if (h.vFormula != null) {
                    h.vFormula.setVisibility(View.GONE);
                }
                if (h.tvBaseName != null) {
                    h.tvBaseName.setVisibility(View.VISIBLE);
                    h.tvBaseName.setText(d.big);
                }
            } else {
                if (h.vFormula != null) {
                    h.vFormula.setVisibility(View.VISIBLE);
                }
                if (h.vConvTail != null) {
                    h.vConvTail.setVisibility(View.VISIBLE);
                }
                if (h.tvBaseName != null) {
                    h.tvBaseName.setVisibility(View.GONE);
                }
                h.etBig.setText(d.big);
                h.etNum.setText(d.num == null ? "" : d.num);
                h.etSmall.setText(d.small == null ? "" : d.small);
            }
        } else {
            if (h.vFormula != null) {
                h.vFormula.setVisibility(View.VISIBLE);
            }
            if (h.vConvTail != null) {
                h.vConvTail.setVisibility(View.VISIBLE);
            }
            if (h.tvBaseName != null) {
                h.tvBaseName.setVisibility(View.GONE);
            }
        }
        h.wub.setVisibility(wubHost ? View.VISIBLE : View.GONE);
    }

    static void bindUnitBaseOnEdit(final ViewHolderNormsRow h, final EditText bindET,
            final List<ViewHolderNormsRow> holders, final List<NormsDraft> drafts,
            final Byte[] unitBaseDraft, final String initUnit, final boolean[] syncGuard,
            final boolean[] rebuilding, final Runnable[] rebuildRef, boolean hasUnitBase,
            final boolean onMinFormula) {
        // Picker changes are ignored while code writes fields or rebuilds. A cleared choice just
        // rebuilds; a chosen base unit writes its name into the bound field under syncGuard,
        // renames the minimum row when bound there, makes sure a minimum row with that name
        // exists, then rebuilds.
        h.wub.bind(bindET, new WdUnitBase.Callback() {
            @Override
            public void onUnitBaseChanged(Byte unitBase) {
                if (syncGuard[0] || rebuilding[0]) {
                    return;
                }
                unitBaseDraft[0] = unitBase;
                if (unitBase == null) {
                    rebuildRef[0].run();
                    return;
                }
                String sn = WdUnitBase.getUnit(unitBase);
                syncGuard[0] = true;
                try {
                    bindET.setText(sn);
                } finally {
                    syncGuard[0] = false;
                }
                if (onMinFormula && !drafts.isEmpty()) {
                    drafts.get(drafts.size() - 1).big = sn;
                }
                ensureMinLayer(drafts, sn, initUnit);
                rebuildRef[0].run();
            }
        });
        // Initial state: the drafted base unit when there is one, otherwise no selection.
        if (hasUnitBase) {
            h.wub.setUnitBase(unitBaseDraft[0]);
        } else {
            h.wub.clearSelection();
        }
    }

    private static boolean removeMinLayerClearAnchor(List<NormsDraft> drafts, Byte[] unitBaseDraft,
            boolean clearParentSmallIfMatch) {
        // Returns false unless the last row is an unlocked minimum row. The parent's small is
        // cleared only when it still names the removed unit, because syncEnsureMinLayer would
        // recreate the row from a non-empty small on the next rebuild.
        if (drafts.isEmpty() || !drafts.get(drafts.size() - 1).baseLayer) {
            return false;
        }
        if (drafts.get(drafts.size() - 1).locked) {
            return false;
        }
        String anchor = drafts.get(drafts.size() - 1).big;
        removeBaseLayer(drafts);
        unitBaseDraft[0] = null;
        if (clearParentSmallIfMatch) {
            NormsDraft lc = lastConversionDraft(drafts);
            if (lc != null && anchor != null && anchor.length() > 0 && anchor.equals(lc.small)) {
                lc.small = "";
            }
        }
        return true;
    }

    /**
     * Takes the base unit from the last row with a visible picker, using the same name check as
     * confirm.
     */
    static void captureUnitBaseFromHolders(List<ViewHolderNormsRow> holders, Byte[] unitBaseDraft) {
        for (int i = holders.size() - 1; i >= 0; i--) {
            ViewHolderNormsRow h = holders.get(i);
            if (h.wub.getVisibility() == View.VISIBLE) {
                unitBaseDraft[0] = resolveMatchingUnitBase(h);
                return;
            }
        }
    }

    static String firstConvBig(List<NormsDraft> drafts) {
        for (int i = 0; i < drafts.size(); i++) {
            if (!drafts.get(i).baseLayer) {
                return drafts.get(i).big;
            }
        }
        return "";
    }

    /**
     * True when index is a conversion row and only minimum rows follow it.
     */
    private static boolean isLastConversionIndex(List<NormsDraft> drafts, int index) {
        for (int k = index + 1; k < drafts.size(); k++) {
            if (!drafts.get(k).baseLayer) {
                return false;
            }
        }
        return !drafts.get(index).baseLayer;
    }

    /**
     * Nearest conversion row from the end, or null when the list is empty or holds only minimum
     * rows.
     */
    static NormsDraft lastConversionDraft(List<NormsDraft> drafts) {
        for (int i = drafts.size() - 1; i >= 0; i--) {
            if (!drafts.get(i).baseLayer) {
                return drafts.get(i);
            }
        }
        return null;
    }

    /**
     * Keeps the chain closed: the last conversion row's small becomes minName, then an existing
     * trailing minimum row is renamed, or a new one is appended that starts unsaleable and
     * auto-converting, and common only if it equals initUnit. Blank names change nothing.
     */
    static void ensureMinLayer(final List<NormsDraft> drafts, String minName, String initUnit) {
        minName = minName == null ? "" : minName.trim();
        if (minName.length() == 0) {
            return;
        }
        NormsDraft lc = lastConversionDraft(drafts);
        if (lc != null) {
            lc.small = minName;
        }
        if (!drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer) {
            drafts.get(drafts.size() - 1).big = minName;
            return;
        }
        boolean often = minName.equals(initUnit);
        drafts.add(new NormsDraft(minName, "", "", "", false, often, true, true));
    }

    /**
     * Runs before every rebuild. No conversion rows: unlocked minimum rows are dropped unless a
     * base unit is chosen. Empty small: a locked minimum row relinks the small to its name,
     * otherwise minimum rows and the base unit are cleared. A chosen base unit whose name equals
     * small is kept; otherwise the base unit is looked up again from small and the minimum row is
     * named after small.
     */
    static void syncEnsureMinLayer(List<NormsDraft> drafts, String initUnit, Byte[] unitBaseDraft) {
        NormsDraft lc = lastConversionDraft(drafts);
        if (lc == null) {
            if (unitBaseDraft[0] == null) {
                removeBaseLayer(drafts);
            }
            return;
        }
        String small = lc.small == null ? "" : lc.small.trim();
        if (small.length() == 0) {
            if (!drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer
                    && drafts.get(drafts.size() - 1).locked) {
                lc.small = drafts.get(drafts.size() - 1).big;
            } else {
                removeBaseLayer(drafts);
                unitBaseDraft[0] = null;
            }
            return;
        }
        if (unitBaseDraft[0] != null) {
            String bn = WdUnitBase.getUnit(unitBaseDraft[0]);
            if (bn.length() > 0 && bn.equals(small)) {
                ensureMinLayer(drafts, bn, initUnit);
                return;
            }
            unitBaseDraft[0] = null;
        }
        Byte ub = WdUnitBase.resolveUnitBaseByName(small);
        unitBaseDraft[0] = ub;
        ensureMinLayer(drafts, small, initUnit);
    }

    /**
     * Pops trailing minimum rows until the last row is a conversion row or locked; a locked
     * minimum row is never removed.
     */
    static void removeBaseLayer(List<NormsDraft> drafts) {
        while (!drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer
                && !drafts.get(drafts.size() - 1).locked) {
            drafts.remove(drafts.size() - 1);
        }
    }

    /**
     * Same effect as removeMinLayerClearAnchor with parent clearing, without a return value.
     */
    static void deleteBaseNameLayer(final List<NormsDraft> drafts, final Byte[] unitBaseDraft) {
        if (drafts.isEmpty() || !drafts.get(drafts.size() - 1).baseLayer) {
            return;
        }
        if (drafts.get(drafts.size() - 1).locked) {
            return;
        }
        String baseName = drafts.get(drafts.size() - 1).big;
        removeBaseLayer(drafts);
        unitBaseDraft[0] = null;
        NormsDraft lc = lastConversionDraft(drafts);
        if (lc != null && baseName.length() > 0 && baseName.equals(lc.small)) {
            lc.small = "";
        }
    }

    /** 末个换算行的小单位变化后同步最小单位行；返回是否需要重建 */
    private static boolean applySmallContentChange(final List<NormsDraft> drafts, final int i,
            final Byte[] unitBaseDraft, final String initUnit) {
        // Only the last conversion row drives the minimum row. An empty small removes the
        // following minimum row; otherwise the base unit is looked up from small and the minimum
        // row is created or renamed. Rebuild is needed when a minimum row was added, renamed, or
        // switched between a base-unit name and a custom name, which changes its layout; typing
        // box over an existing minimum row box returns false.
        if (i < 0 || i >= drafts.size() || drafts.get(i).baseLayer
                || !isLastConversionIndex(drafts, i)) {
            return false;
        }
        NormsDraft d = drafts.get(i);
        String small = d.small == null ? "" : d.small.trim();
        if (small.length() == 0) {
            return clearChildMinWhenSmallEmpty(drafts, i, unitBaseDraft);
        }
        Byte ub = WdUnitBase.resolveUnitBaseByName(small);
        unitBaseDraft[0] = ub;
        boolean hadBase = !drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer;
        String prevBase = hadBase ? drafts.get(drafts.size() - 1).big : null;
        ensureMinLayer(drafts, small, initUnit);
        boolean hasBase = !drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer;
        String nowBase = hasBase ? drafts.get(drafts.size() - 1).big : null;
        boolean nameChanged = (prevBase == null) ? (nowBase != null)
                : !prevBase.equals(nowBase);
        boolean modeChanged = hadBase && hasBase
                && WdUnitBase.isUnitBaseName(prevBase)
                != WdUnitBase.isUnitBaseName(nowBase);
        return !hadBase || nameChanged || modeChanged;
    }

    /** 小单位清空时移除紧随其后的最小单位行（锁定行除外） */
    private static boolean clearChildMinWhenSmallEmpty(final List<NormsDraft> drafts, final int i,
            final Byte[] unitBaseDraft) {
        // Removes a minimum row only when it directly follows the row; the parent's small is
        // already empty, so it is not cleared again.
        if (i + 1 < drafts.size() && drafts.get(i + 1).baseLayer) {
            return removeMinLayerClearAnchor(drafts, unitBaseDraft, false);
        }
        return false;
    }

    /** 最后一个可售（或其下有可售行）的行号 */
    private static int findMinSaleableIndex(List<NormsDraft> drafts) {
        // Any row above a saleable row qualifies too, so this works out to the index of the last
        // saleable row, or -1 when none is saleable.
        if (drafts == null) {
            return -1;
        }
        int minIdx = -1;
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).saleable || hasSmallerSaleable(drafts, i)) {
                minIdx = i;
            }
        }
        return minIdx;
    }

    private static int findOftenIndex(List<NormsDraft> drafts) {
        if (drafts == null) {
            return -1;
        }
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).often) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Keeps the current common row when it is saleable or has a saleable row below it; otherwise
     * the common flag moves to the last saleable row, and with no saleable row it is cleared
     * everywhere.
     */
    private static void ensureOftenOnConfirm(List<NormsDraft> drafts) {
        if (drafts == null || drafts.isEmpty()) {
            return;
        }
        for (int i = 0; i < drafts.size(); i++) {
            NormsDraft d = drafts.get(i);
            if (d.often && (d.saleable || hasSmallerSaleable(drafts, i))) {
                return;
            }
        }
        int minIdx = findMinSaleableIndex(drafts);
        for (int i = 0; i < drafts.size(); i++) {
            drafts.get(i).often = (i == minIdx);
        }
    }

    /**
     * Minimum rows prefer the visible label and fall back to the name field; conversion rows use
     * the name field.
     */
    private static String resolveDraftUnitName(ViewHolderNormsRow h, NormsDraft d) {
        if (h == null || d == null) {
            return "";
        }
        String nm;
        if (d.baseLayer) {
            nm = "";
            if (h.tvBaseName != null && h.tvBaseName.getVisibility() == View.VISIBLE) {
                nm = h.tvBaseName.getText().toString().trim();
            }
            if (nm.length() == 0) {
                nm = h.etBig.getText().toString().trim();
            }
        } else {
            nm = h.etBig.getText().toString().trim();
        }
        return nm;
    }

    /** 常用单位的标准价（分）：手填取行价，自动换算取折算价 */
    private static Integer resolveOftenEffectiveFen(List<ViewHolderNormsRow> holders,
            List<NormsDraft> drafts, int i) {
        // Manual rows use the field text, then the stored price, else null. Auto rows try
        // conversion from the next smaller row, then from a larger priced row rounded up, then the
        // recursive effective price.
        if (i < 0 || drafts == null || i >= drafts.size()) {
            return null;
        }
        NormsDraft d = drafts.get(i);
        ViewHolderNormsRow h = (holders != null && i < holders.size()) ? holders.get(i) : null;
        if (!d.autoConvert) {
            String t = (h == null) ? "" : h.etPrice.getText().toString().trim();
            if (t.length() > 0) {
                return MyUtils.getIntMoney(t);
            }
            if (d.price != null && d.price.trim().length() > 0) {
                return MyUtils.getIntMoney(d.price);
            }
            return null;
        }
        Integer fen = suggestNormsConvertFen(holders, drafts, i);
        if (fen == null) {
            fen = convertNormsFromLargerCeil(holders, drafts, i);
            if (fen == null) {
                fen = resolveNormsEffPriceFen(holders, drafts, i);
            }
        }
        return fen;
    }

    /**
     * Same first two conversions as the common-unit price, without the recursive fallback.
     */
    private static Integer resolveMinSaleableAutoConvertFen(List<ViewHolderNormsRow> holders,
            List<NormsDraft> drafts, int minIdx) {
        Integer fen = suggestNormsConvertFen(holders, drafts, minIdx);
        if (fen == null) {
            fen = convertNormsFromLargerCeil(holders, drafts, minIdx);
        }
        return fen;
    }

    /** 确认时本行写入的价格（分）：手填取输入；自动换算仅最小可售行取折算价 */
    private static Integer resolveNormsConfirmPriceFen(ViewHolderNormsRow h, List<NormsDraft> drafts,
            List<ViewHolderNormsRow> holders, NormsDraft d, int i, boolean priceOk, int minIdx) {
        // Auto rows send a computed price only on the last saleable row and none otherwise. Manual
        // rows send the field text, or nothing when it is empty.
        if (!priceOk) {
            return null;
        }
        if (d.autoConvert) {
            return (minIdx >= 0 && i == minIdx)
                    ? resolveMinSaleableAutoConvertFen(holders, drafts, i) : null;
        }
        String t = h.etPrice.getText().toString().trim();
        if (t.length() == 0) {
            return null;
        }
        return MyUtils.getIntMoney(t);
    }

    /**
     * Passes when any effectively saleable manual row has a price, read from its field, or from
     * its draft when it has no holder. Auto rows never count, so a chain priced only by conversion
     * is rejected.
     */
    private static boolean hasSaleableManualNormsPrice(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts) {
        if (drafts == null || drafts.isEmpty()) {
            return false;
        }
        for (int i = 0; i < drafts.size(); i++) {
            NormsDraft d = drafts.get(i);
            boolean ok = d.saleable || hasSmallerSaleable(drafts, i);
            if (!ok || d.autoConvert) {
                continue;
            }
            if (i < holders.size()) {
                if (!isNormsPriceEmpty(holders.get(i), d)) {
                    return true;
                }
            } else if (d.price != null && d.price.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** 无可售行时默认最大规格可售（无常用单位时同时设为常用） */
    private static void ensureDefaultLargestSaleableOnConfirm(List<ViewHolderNormsRow> holders,
            List<NormsDraft> drafts, boolean hasPrice) {
        // Only with the price UI. When no row is saleable, row 0 becomes saleable, and also common
        // if no row is common; the row UI is refreshed to match.
        if (!hasPrice || drafts == null || drafts.isEmpty()) {
            return;
        }
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).saleable) {
                return;
            }
        }
        NormsDraft largest = drafts.get(0);
        largest.saleable = true;
        boolean hasOften = false;
        for (int j = 0; j < drafts.size(); j++) {
            if (drafts.get(j).often) {
                hasOften = true;
                break;
            }
        }
        if (!hasOften) {
            largest.often = true;
        }
        if (holders != null && !holders.isEmpty()) {
            applyNormsSaleableUi(holders, drafts);
        }
    }

    /**
     * Lets applySmallContentChange settle the minimum row for the last conversion row, and reports
     * a rebuild only when the row count or the presence of a trailing minimum row changed; a
     * rename alone returns false.
     */
    private static boolean tryPromoteMinLayer(List<NormsDraft> drafts, Byte[] unitBaseDraft, String initUnit) {
        NormsDraft lc = lastConversionDraft(drafts);
        if (lc == null) {
            return false;
        }
        int idx = drafts.indexOf(lc);
        String small = lc.small == null ? "" : lc.small.trim();
        if (small.length() == 0) {
            return false;
        }
        boolean hadBase = !drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer;
        int before = drafts.size();
        applySmallContentChange(drafts, idx, unitBaseDraft, initUnit);
        boolean afterBase = !drafts.isEmpty() && drafts.get(drafts.size() - 1).baseLayer;
        return drafts.size() != before || hadBase != afterBase;
    }

    private static void stripInvalidBaseLayer(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts,
            Byte[] unitBaseDraft) {
        // Finds the last conversion row; with none, or no view for it, the base unit and trailing
        // minimum rows are cleared.
        int convIdx = -1;
        for (int i = 0; i < drafts.size(); i++) {
            if (!drafts.get(i).baseLayer) {
                convIdx = i;
            }
        }
        if (convIdx < 0 || convIdx >= holders.size()) {
            unitBaseDraft[0] = null;
            removeBaseLayer(drafts);
            return;
        }
        ViewHolderNormsRow lc = holders.get(convIdx);
        Byte ub = resolveMatchingUnitBase(lc);
        String small = lc.etSmall.getText().toString().trim();
        // Without a matching picked base unit the minimum row follows the typed small, or is
        // removed when small is empty; with one, it is named after the base unit. initUnit is
        // passed empty, so a minimum row added here is not common.
        if (ub == null) {
            unitBaseDraft[0] = null;
            if (small.length() == 0) {
                removeBaseLayer(drafts);
            } else {
                ensureMinLayer(drafts, small, "");
            }
        } else {
            unitBaseDraft[0] = ub;
            ensureMinLayer(drafts, WdUnitBase.getUnit(ub), "");
        }
    }

    private static Byte resolveMatchingUnitBase(ViewHolderNormsRow h) {
        // A picked base unit counts only while the picker is visible and its name equals the row's
        // small text, or else its big text; a stale pick gives null.
        if (h == null || h.wub.getVisibility() != View.VISIBLE) {
            return null;
        }
        Byte ub = h.wub.getUnitBase();
        if (ub == null) {
            return null;
        }
        String sn = WdUnitBase.getUnit(ub);
        if (sn.length() == 0) {
            return null;
        }
        String small = h.etSmall.getText().toString().trim();
        if (sn.equals(small)) {
            return ub;
        }
        String big = h.etBig.getText().toString().trim();
        return sn.equals(big) ? ub : null;
    }

    private static boolean hasSmallerSaleable(List<NormsDraft> drafts, int i) {
        // Scans only rows after i, which hold the smaller units.
        for (int j = i + 1; j < drafts.size(); j++) {
            if (drafts.get(j).saleable) {
                return true;
            }
        }
        return false;
    }

    static void applyNormsSaleableUi(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts) {
        // Applies the cascade: a row above any saleable row is forced saleable with its checkbox
        // hidden, and an unsaleable row loses often. Listeners are removed before setChecked so
        // these updates fire no callbacks, which means callers must rebind them afterwards. The
        // price-and-common area shows only on saleable rows and the price box only on manual rows.
        for (int i = 0; i < holders.size() && i < drafts.size(); i++) {
            ViewHolderNormsRow h = holders.get(i);
            NormsDraft d = drafts.get(i);
            boolean force = hasSmallerSaleable(drafts, i);
            if (force) {
                d.saleable = true;
            }
            if (!d.saleable) {
                d.often = false;
            }
            h.cbSaleable.setOnCheckedChangeListener(null);
            h.cbSaleable.setVisibility(force ? View.GONE : View.VISIBLE);
            h.cbSaleable.setChecked(d.saleable);
            h.cbAutoConvert.setOnCheckedChangeListener(null);
            h.cbAutoConvert.setVisibility(View.VISIBLE);
            h.cbAutoConvert.setChecked(d.autoConvert);
            h.rbOften.setOnCheckedChangeListener(null);
            h.rbOften.setChecked(d.often);
            h.vPriceOften.setVisibility(d.saleable ? View.VISIBLE : View.GONE);
            if (h.vPriceEdit != null) {
                h.vPriceEdit.setVisibility(d.autoConvert ? View.GONE : View.VISIBLE);
            }
        }
    }

    static void bindNormsPriceRow(final int i,
            final ViewHolderNormsRow h,
            final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final EditText unitEt, final EditText priceEt,
            final String[] unitLive, final String[] priceLive) {
        // Applies the same cascade as applyNormsSaleableUi to one row, then sets the price field
        // mode and adds two watchers. It runs once per freshly inflated row, so each watcher is
        // added once per view.
        final NormsDraft d = drafts.get(i);
        boolean force = hasSmallerSaleable(drafts, i);
        if (force) {
            d.saleable = true;
        }
        if (!d.saleable) {
            d.often = false;
        }
        h.cbSaleable.setOnCheckedChangeListener(null);
        h.cbSaleable.setVisibility(force ? View.GONE : View.VISIBLE);
        h.cbSaleable.setChecked(d.saleable);
        h.cbAutoConvert.setOnCheckedChangeListener(null);
        h.cbAutoConvert.setVisibility(View.VISIBLE);
        h.cbAutoConvert.setChecked(d.autoConvert);
        h.rbOften.setOnCheckedChangeListener(null);
        h.rbOften.setChecked(d.often);
        h.vPriceOften.setVisibility(d.saleable ? View.VISIBLE : View.GONE);
        if (h.vPriceEdit != null) {
            h.vPriceEdit.setVisibility(d.autoConvert ? View.GONE : View.VISIBLE);
        }

        wireNormsPricePick(i, h, holders, drafts, priceEt, priceLive);

        h.etPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while the price field is not focusable, where only code changes its
                // text. Typed text updates the draft price, non-empty text also priceManual, and
                // the common row mirrors it to the outside price.
                if (!h.etPrice.isFocusable()) {
                    return;
                }
                String v = s == null ? "" : s.toString().trim();
                d.price = v;
                if (v.length() > 0) {
                    d.priceManual = v;
                }
                if (h.rbOften.isChecked()) {
                    writePrice(priceEt, priceLive, v);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        h.etBig.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The common row's name is mirrored out only while the user edits it, not when
                // code fills the field.
                if (h.etBig.hasFocus() && h.rbOften.isChecked()) {
                    writeUnit(unitEt, unitLive, s == null ? "" : s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** 可售勾选联动：勾选时其上各行一并可售，取消时不再为常用 */
    static void rebindNormsSaleableListeners(final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final EditText unitEt, final EditText priceEt,
            final String[] unitLive, final String[] priceLive) {
        for (int i = 0; i < holders.size() && i < drafts.size(); i++) {
            final int idx = i;
            final ViewHolderNormsRow h = holders.get(i);
            final NormsDraft d = drafts.get(i);
            h.cbSaleable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking a row makes every row above it saleable; unchecking drops its
                    // common flag. The whole UI is then refreshed, which detaches every listener,
                    // so all three sets are rebound and every price field re-wired.
                    d.saleable = isChecked;
                    if (isChecked) {
                        for (int k = 0; k < idx; k++) {
                            drafts.get(k).saleable = true;
                        }
                    } else {
                        d.often = false;
                    }
                    applyNormsSaleableUi(holders, drafts);
                    rebindNormsSaleableListeners(holders, drafts, unitEt, priceEt, unitLive,
                            priceLive);
                    rebindNormsAutoConvertListeners(holders, drafts, unitEt, priceEt, unitLive,
                            priceLive);
                    rebindNormsOftenListeners(holders, drafts, unitEt, priceEt, unitLive, priceLive);
                    for (int j = 0; j < holders.size() && j < drafts.size(); j++) {
                        wireNormsPricePick(j, holders.get(j), holders, drafts, priceEt, priceLive);
                    }
                }
            });
        }
    }

    /** 自动换算联动。切换后重算价格输入框可点与显示 */
    static void rebindNormsAutoConvertListeners(final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final EditText unitEt, final EditText priceEt,
            final String[] unitLive, final String[] priceLive) {
        for (int i = 0; i < holders.size() && i < drafts.size(); i++) {
            final int idx = i;
            final NormsDraft d = drafts.get(i);
            final ViewHolderNormsRow h = holders.get(i);
            h.cbAutoConvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning auto on saves the field or stored price into priceManual and clears
                    // the field; turning it off restores priceManual. The field mode is then
                    // recomputed for this row only.
                    if (isChecked) {
                        String cur = h.etPrice.getText().toString().trim();
                        if (cur.length() == 0) {
                            cur = d.price;
                        }
                        if (cur.length() > 0) {
                            d.priceManual = cur;
                        }
                        d.autoConvert = true;
                        d.price = "";
                        h.etPrice.setText("");
                    } else {
                        d.autoConvert = false;
                        d.price = d.priceManual == null ? "" : d.priceManual;
                        h.etPrice.setText(d.price);
                    }
                    if (h.vPriceEdit != null) {
                        h.vPriceEdit.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                    }
                    wireNormsPricePick(idx, h, holders, drafts, priceEt, priceLive);
                }
            });
        }
    }

    static void wireNormsPricePick(final int i,
            final ViewHolderNormsRow h,
            final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final EditText priceEt,
            final String[] priceLive) {
        // Price field modes: auto rows are cleared and inert, unsaleable rows are inert, and
        // saleable manual rows show price or priceManual and become editable when that is
        // non-empty or no conversion exists. Otherwise a tap fills the converted price: next row
        // worth 250 fen with num 60 gives 250 * 60 / 10 = 1500 fen, shown through
        // MyUtils.getMoneyNum, then the field becomes editable with focus.
        final NormsDraft d = drafts.get(i);
        boolean canEdit = d.saleable && !d.autoConvert;
        h.etPrice.setEnabled(canEdit);
        if (d.autoConvert) {
            h.etPrice.setText("");
            h.etPrice.setFocusable(false);
            h.etPrice.setFocusableInTouchMode(false);
            h.etPrice.setClickable(false);
            h.etPrice.setOnClickListener(null);
            return;
        }
        if (!d.saleable) {
            h.etPrice.setFocusable(false);
            h.etPrice.setFocusableInTouchMode(false);
            h.etPrice.setClickable(false);
            h.etPrice.setOnClickListener(null);
            return;
        }
        if (d.price != null && d.price.length() > 0) {
            h.etPrice.setText(d.price);
        } else if (d.priceManual != null && d.priceManual.length() > 0) {
            h.etPrice.setText(d.priceManual);
        } else {
            h.etPrice.setText("");
        }
        if (!isNormsPriceEmpty(h, d)) {
            setNormsPriceDirectEditable(h, false);
            return;
        }
        Integer suggestFen = suggestNormsConvertFen(holders, drafts, i);
        if (suggestFen == null) {
            setNormsPriceDirectEditable(h, false);
            return;
        }

        // 价格为空且可折算：点击时填入折算价后转为可编辑
        h.etPrice.setFocusable(false);
        h.etPrice.setFocusableInTouchMode(false);
        h.etPrice.setClickable(true);
        h.etPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer fen = suggestNormsConvertFen(holders, drafts, i);
                if (fen == null) {
                    setNormsPriceDirectEditable(h, true);
                    return;
                }
                String show = MyUtils.getMoneyNum(fen).toString();
                d.price = show;
                d.priceManual = show;
                h.etPrice.setText(show);
                setNormsPriceDirectEditable(h, true);
                if (h.rbOften.isChecked()) {
                    writePrice(priceEt, priceLive, show);
                }
            }
        });
    }

    /**
     * Empty only when both the field text and the stored price are blank.
     */
    static boolean isNormsPriceEmpty(ViewHolderNormsRow h, NormsDraft d) {
        String t = h.etPrice.getText().toString().trim();
        return t.length() <= 0 && (d.price == null || d.price.trim().length() <= 0);
    }

    static void setNormsPriceDirectEditable(ViewHolderNormsRow h, boolean openKeyboard) {
        // Clears the tap handler so further taps just edit; focus is requested only when asked, to
        // raise the keyboard after a tap-fill.
        h.etPrice.setOnClickListener(null);
        h.etPrice.setClickable(true);
        h.etPrice.setFocusable(true);
        h.etPrice.setFocusableInTouchMode(true);
        h.etPrice.setEnabled(true);
        if (openKeyboard) {
            h.etPrice.requestFocus();
        }
    }

    /** 按下一行（更小单位）价格 × 数量 / 10 折算；最小单位行改由上方较大单位向上取整折算 */
    static Integer suggestNormsConvertFen(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts,
            int i) {
        // Minimum rows are priced from a larger row. Conversion rows take the next row's effective
        // price times num divided by 10 with integer division: 333 fen and num 25 give 8325 / 10 =
        // 832. Null when the next price is missing, num is below 1, or the row is last.
        if (i < 0 || i >= drafts.size()) {
            return null;
        }
        if (drafts.get(i).baseLayer) {
            return convertNormsFromLargerCeil(holders, drafts, i);
        }
        Integer smallFen = resolveNormsEffPriceFen(holders, drafts, i + 1);
        if (smallFen == null) {
            return null;
        }
        int num = readNormsNum(holders, drafts, i);
        if (num < 1) {
            return null;
        }
        return smallFen * num / 10;
    }

    /**
     * 由上方最近一个有手填价的换算行，按各层数量连乘向上取整折算本行价格。
     */
    private static Integer convertNormsFromLargerCeil(List<ViewHolderNormsRow> holders,
            List<NormsDraft> drafts, int minIdx) {
        // Walks upward from the row, skipping minimum rows, multiplying qty by each num and den by
        // 10, and stops at the first row with a manual price, returning price * den / qty rounded
        // up. Example: bag num 60 without price, then box num 120 priced 6000: qty 7200, den 100,
        // (600000 + 7199) / 7200 = 84 fen. Null for row 0, a num below 1 on the way, or no priced
        // row.
        if (minIdx <= 0) {
            return null;
        }
        long qty = 1L;
        long den = 1L;
        for (int j = minIdx - 1; j >= 0; j--) {
            NormsDraft dj = drafts.get(j);
            if (dj.baseLayer) {
                continue;
            }
            int n = readNormsNum(holders, drafts, j);
            if (n < 1) {
                return null;
            }
            qty *= n;
            den *= 10L;
            Integer bigFen = storedNormsManualFen(holders, drafts, j);
            if (bigFen != null) {
                // Adding qty - 1 before the long division rounds the result up.
                return (int) ((bigFen * den + qty - 1L) / qty);
            }
        }
        return null;
    }

    private static Integer storedNormsManualFen(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts,
            int i) {
        // Auto rows have no stored price. Otherwise the draft price, then the field text, then
        // priceManual is used, so a price cleared from the field still counts.
        NormsDraft d = drafts.get(i);
        if (d.autoConvert) {
            return null;
        }
        String t = d.price;
        if ((t == null || t.length() == 0) && i < holders.size()) {
            t = holders.get(i).etPrice.getText().toString().trim();
        }
        if (t != null && t.length() > 0) {
            return MyUtils.getIntMoney(t);
        }
        if (d.priceManual != null && d.priceManual.length() > 0) {
            return MyUtils.getIntMoney(d.priceManual);
        }
        return null;
    }

    private static int readNormsNum(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts, int i) {
        // The field text wins when non-blank, otherwise the draft's num; callers treat anything
        // below 1 as missing.
        int num = -1;
        if (i < holders.size()) {
            String nt = holders.get(i).etNum.getText().toString().trim();
            if (nt.length() > 0) {
                num = MyUtils.tranStringToInt1(nt);
            }
        }
        if (num < 1 && i < drafts.size()) {
            num = MyUtils.tranStringToInt1(drafts.get(i).num);
        }
        return num;
    }

    /** 本层有效标准价（分）：手填价优先，否则由下一行价格按数量折算 */
    private static Integer resolveNormsEffPriceFen(List<ViewHolderNormsRow> holders,
            List<NormsDraft> drafts, int i) {
        // Recursive toward smaller rows. Manual rows use draft price, field text, then
        // priceManual; without any, and for auto rows, the price is the next row's effective price
        // times num divided by 10. The last row gives null unless it holds a manual price.
        // Example: nums 5 and 30 above a last row priced 200 fen give 200 * 30 / 10 = 600, then
        // 600 * 5 / 10 = 300 for row 0.
        if (i < 0 || i >= drafts.size()) {
            return null;
        }
        NormsDraft d = drafts.get(i);
        if (d.autoConvert) {
            if (i >= drafts.size() - 1) {
                return null;
            }
        } else {
            String t = d.price;
            if ((t == null || t.length() == 0) && i < holders.size()) {
                t = holders.get(i).etPrice.getText().toString().trim();
            }
            if (t != null && t.length() > 0) {
                return MyUtils.getIntMoney(t);
            }
            if (d.priceManual != null && d.priceManual.length() > 0) {
                return MyUtils.getIntMoney(d.priceManual);
            }
            if (i >= drafts.size() - 1) {
                return null;
            }
        }
        Integer smallFen = resolveNormsEffPriceFen(holders, drafts, i + 1);
        if (smallFen == null) {
            return null;
        }
        int num = readNormsNum(holders, drafts, i);
        if (num < 1) {
            return null;
        }
        return smallFen * num / 10;
    }

    /** 常用单位单选联动 */
    static void rebindNormsOftenListeners(final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final EditText unitEt, final EditText priceEt,
            final String[] unitLive, final String[] priceLive) {
        // Acts as a radio group across rows: checking one row sets often only there, updates every
        // radio with listeners detached and rebinds. The row's name and non-empty price go to the
        // outside fields. An unsaleable row with a visible checkbox is checked through the
        // checkbox so its saleable cascade runs; otherwise the draft is marked saleable directly.
        for (int i = 0; i < holders.size() && i < drafts.size(); i++) {
            final int idx = i;
            final ViewHolderNormsRow h = holders.get(i);
            final NormsDraft d = drafts.get(i);
            h.rbOften.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        for(int k = 0; k < drafts.size(); k++) {
                            drafts.get(k).often = (k == idx);
                        }
                        for(int k = 0; k < holders.size(); k++) {
                            holders.get(k).rbOften.setOnCheckedChangeListener(null);
                            holders.get(k).rbOften.setChecked(k == idx);
                        }
                        rebindNormsOftenListeners(holders, drafts, unitEt, priceEt, unitLive,
                                priceLive);
                        String name = h.etBig.getText().toString().trim();
                        if(name.length() > 0) {
                            writeUnit(unitEt, unitLive, name);
                        }
                        String txt = h.etPrice.getText().toString().trim();
                        if(txt.length() > 0) {
                            writePrice(priceEt, priceLive, txt);
                        }
                        if(!d.saleable && h.cbSaleable.getVisibility() == View.VISIBLE) {
                            h.cbSaleable.setChecked(true);
                        } else {
                            d.saleable = true;
                        }
                    } else {
                        d.often = false;
                    }
                }
            });
        }
    }

    /** 允许弹窗内输入框弹出软键盘 */
    static void enableDialogSoftInput(AlertDialog dg) {
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the row fields raise the soft keyboard;
        // ADJUST_RESIZE shrinks the window above it and STATE_VISIBLE asks for it to show.
        if (dg == null || dg.getWindow() == null) {
            return;
        }
        dg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /** 「新增规格」按钮 */
    static TextView createNormsAddButton(Activity act, CharSequence text, View.OnClickListener l) {
        // A wrapped, horizontally centred text button with vertical margins; gravity 17 is
        // Gravity.CENTER and the text colour is opaque white.
        TextView tv = new TextView(act);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        int mt = act.getResources().getDimensionPixelSize(R.dimen.mt);
        lp.topMargin = mt;
        lp.bottomMargin = mt;
        tv.setLayoutParams(lp);
        tv.setText(text);
        tv.setBackgroundResource(com.seldevan.common.R.drawable.bt_blue);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(15f);
        tv.setPadding(act.getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mtp),
                act.getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mtb),
                act.getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mtp),
                act.getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mtb));
        tv.setGravity(17);
        tv.setOnClickListener(l);
        return tv;
    }

    static void syncNormsDrafts(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts) {
        // Copies only rows present in both lists; toDraft can turn a formula-style minimum row
        // into a conversion row.
        int n = Math.min(holders.size(), drafts.size());
        for (int i = 0; i < n; i++) {
            holders.get(i).toDraft(drafts.get(i));
        }
    }

    /** 行数一致且各最小单位行的显示方式与草稿一致时才可从界面回写草稿 */
    static boolean canSyncNormsDrafts(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts) {
        // False when row counts differ or a minimum row's label visibility no longer matches what
        // isMinNameOnlyUi expects for its draft.
        if (holders.size() != drafts.size()) {
            return false;
        }
        for (int i = 0; i < drafts.size(); i++) {
            NormsDraft d = drafts.get(i);
            ViewHolderNormsRow h = holders.get(i);
            if (d.baseLayer) {
                boolean nameOnlyDraft = isMinNameOnlyUi(d);
                boolean nameOnlyUi = h.tvBaseName != null && h.tvBaseName.getVisibility() == View.VISIBLE;
                if (nameOnlyDraft != nameOnlyUi) {
                    return false;
                }
            }
        }
        return true;
    }

    static void bindAllNormsEditWatchers(final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final Byte[] unitBaseDraft, final String initUnit,
            final boolean[] syncGuard, final Runnable rebuild) {
        // Keeps neighbouring rows linked, the small unit of one conversion row being the big unit
        // of the next. Each watcher acts only while its own field has focus and syncGuard is down,
        // so text written into a neighbour does not echo back.
        for (int i = 0; i < holders.size() && i < drafts.size(); i++) {
            final int index = i;
            final ViewHolderNormsRow h = holders.get(i);
            if (!drafts.get(i).baseLayer) {
                h.etBig.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (syncGuard[0] || !h.etBig.hasFocus()) {
                            return;
                        }
                        String big = s == null ? "" : s.toString().trim();
                        syncGuard[0] = true;
                        try {
                            // Editing a name renames the previous conversion row's small: with
                            // rows box 12 bag and bag 6 piece, typing sack into row 1 sets row 0's
                            // small to sack. Clearing the name removes the row above when its num
                            // and name are blank.
                            if (index > 0
                                    && !drafts.get(index - 1).baseLayer) {
                                holders.get(index - 1).etSmall.setText(s);
                                drafts.get(index - 1).small = big;
                            }
                            if (index < drafts.size()) {
                                drafts.get(index).big = big;
                            }
                        } finally {
                            syncGuard[0] = false;
                        }
                        if (big.length() == 0
                                && tryRemoveEmptyPrevRow(holders, drafts, index)) {
                            rebuild.run();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                h.etNum.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (syncGuard[0] || !h.etNum.hasFocus() || index >= drafts.size()) {
                            return;
                        }
                        drafts.get(index).num = s == null ? "" : s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                h.etSmall.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (syncGuard[0] || !h.etSmall.hasFocus()) {
                            return;
                        }
                        // Typed small becomes the next row's name, label included when that row is
                        // a minimum row. On the last conversion row it can add, rename or remove
                        // the minimum row and rebuild; otherwise an emptied small removes the next
                        // row when its num and small are blank.
                        String small = s == null ? "" : s.toString().trim();
                        syncGuard[0] = true;
                        try {
                            if (index + 1 < holders.size() && index + 1 < drafts.size()
                                    && drafts.get(index + 1).baseLayer) {
                                ViewHolderNormsRow base = holders.get(index + 1);
                                if (base.tvBaseName != null) {
                                    base.tvBaseName.setText(s);
                                }
                                base.etBig.setText(s);
                                drafts.get(index + 1).big = small;
                            } else if (index + 1 < holders.size()) {
                                holders.get(index + 1).etBig.setText(s);
                                if (index + 1 < drafts.size()) {
                                    drafts.get(index + 1).big = small;
                                }
                            }
                            if (index < drafts.size()) {
                                drafts.get(index).small = small;
                            }
                        } finally {
                            syncGuard[0] = false;
                        }
                        if (isLastConversionIndex(drafts, index)
                                && applySmallContentChange(drafts, index, unitBaseDraft, initUnit)) {
                            rebuild.run();
                            return;
                        }
                        if (small.length() == 0 && tryRemoveEmptyNextRow(holders, drafts, index)) {
                            rebuild.run();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                continue;
            }
            // Label-only minimum rows have no editable fields to watch.
            if (isMinNameOnlyUi(drafts.get(i))) {
                continue;
            }
            // Formula-style minimum rows get the same name and num watchers as conversion rows.
            h.etBig.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (syncGuard[0] || !h.etBig.hasFocus()) {
                        return;
                    }
                    String big = s == null ? "" : s.toString().trim();
                    syncGuard[0] = true;
                    try {
                        if (index > 0
                                && index - 1 < drafts.size()
                                && !drafts.get(index - 1).baseLayer) {
                            holders.get(index - 1).etSmall.setText(s);
                            drafts.get(index - 1).small = big;
                        }
                        if (index < drafts.size()) {
                            drafts.get(index).big = big;
                        }
                    } finally {
                        syncGuard[0] = false;
                    }
                    if (big.length() == 0
                            && tryRemoveEmptyPrevRow(holders, drafts, index)) {
                        rebuild.run();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            h.etNum.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (syncGuard[0] || !h.etNum.hasFocus() || index >= drafts.size()) {
                        return;
                    }
                    drafts.get(index).num = s == null ? "" : s.toString().trim();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            h.etSmall.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (syncGuard[0] || !h.etSmall.hasFocus()) {
                        return;
                    }
                    String small = s == null ? "" : s.toString().trim();
                    if (index >= drafts.size()) {
                        return;
                    }
                    NormsDraft cur = drafts.get(index);
                    // Typing a small unit on the minimum row turns it into a conversion row and
                    // appends a new minimum row named after the recognised base unit, or after the
                    // typed text, then rebuilds. Clearing it drops the base unit and possibly an
                    // empty next row.
                    cur.small = small;
                    if (small.length() > 0) {
                        // 填了小单位：本行转为换算行，并补上新的最小单位行
                        cur.baseLayer = false;
                        Byte ub = WdUnitBase.resolveUnitBaseByName(small);
                        unitBaseDraft[0] = ub;
                        String baseName = ub != null ? WdUnitBase.getUnit(ub) : small;
                        ensureMinLayer(drafts, baseName, initUnit);
                        rebuild.run();
                        return;
                    }
                    if (unitBaseDraft[0] != null) {
                        unitBaseDraft[0] = null;
                    }
                    if (tryRemoveEmptyNextRow(holders, drafts, index)) {
                        rebuild.run();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    private static boolean isBlankField(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * The field text is checked before the draft so typing not yet synced still counts as content.
     */
    private static boolean isBlankNumAt(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts, int i) {
        if (i < 0 || i >= drafts.size()) {
            return true;
        }
        if (i < holders.size()) {
            String v = holders.get(i).etNum.getText().toString().trim();
            if (v.length() > 0) {
                return false;
            }
        }
        return isBlankField(drafts.get(i).num);
    }

    /**
     * For label-only rows a non-empty label counts as a name too.
     */
    private static boolean isBlankBigAt(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts, int i) {
        if (i < 0 || i >= drafts.size()) {
            return true;
        }
        if (i < holders.size()) {
            ViewHolderNormsRow h = holders.get(i);
            if (h.tvBaseName != null && h.tvBaseName.getVisibility() == View.VISIBLE) {
                String v = h.tvBaseName.getText().toString().trim();
                if (v.length() > 0) {
                    return false;
                }
            }
            String v = h.etBig.getText().toString().trim();
            if (v.length() > 0) {
                return false;
            }
        }
        return isBlankField(drafts.get(i).big);
    }

    private static boolean isBlankSmallAt(List<ViewHolderNormsRow> holders, List<NormsDraft> drafts, int i) {
        if (i < 0 || i >= drafts.size()) {
            return true;
        }
        if (i < holders.size()) {
            String v = holders.get(i).etSmall.getText().toString().trim();
            if (v.length() > 0) {
                return false;
            }
        }
        return isBlankField(drafts.get(i).small);
    }

    /** 下一行数量与小单位均为空时删除该行（锁定行除外） */
    private static boolean tryRemoveEmptyNextRow(final List<ViewHolderNormsRow> holders, final List<NormsDraft> drafts, final int index) {
        // Removes the next row when both its num and small are blank in field and draft; locked
        // rows stay. Holders are not touched, so callers rebuild when it returns true.
        int next = index + 1;
        if (next >= drafts.size() || drafts.get(next).locked) {
            return false;
        }
        if (!isBlankNumAt(holders, drafts, next) || !isBlankSmallAt(holders, drafts, next)) {
            return false;
        }
        drafts.remove(next);
        return true;
    }

    /** 上一行数量与大单位均为空时删除该行（锁定行除外） */
    private static boolean tryRemoveEmptyPrevRow(final List<ViewHolderNormsRow> holders,
            final List<NormsDraft> drafts, final int index) {
        // Mirror of the next-row rule for the row above, checking num and name.
        int prev = index - 1;
        if (prev < 0 || drafts.get(prev).locked) {
            return false;
        }
        if (!isBlankNumAt(holders, drafts, prev) || !isBlankBigAt(holders, drafts, prev)) {
            return false;
        }
        drafts.remove(prev);
        return true;
    }

    // ----------------------------------------------------------------------
    // 规格行控件
    // ----------------------------------------------------------------------

    static final class ViewHolderNormsRow {
        final Activity act;
        final EditText etBig;
        final EditText etNum;
        final EditText etSmall;
        final EditText etPrice;
        final CheckBox cbSaleable;
        final CheckBox cbAutoConvert;
        final RadioButton rbOften;
        final View vPriceOften;
        final View vPriceEdit;
        final View vFormula;
        final View vConvTail;
        final TextView tvBaseName;
        final WdUnitBase wub;

        /**
         * Looks up each control in the row layout; the code null-checks vPriceEdit, vFormula,
         * vConvTail and tvBaseName before using them.
         */
        ViewHolderNormsRow(Activity act, View v) {
            this.act = act;
            this.etBig = (EditText) v.findViewById(R.id.wbur_et_big);
            this.etNum = (EditText) v.findViewById(R.id.wbur_et_num);
            this.etSmall = (EditText) v.findViewById(R.id.wbur_et_small);
            this.etPrice = (EditText) v.findViewById(R.id.wbur_et_price);
            this.cbSaleable = (CheckBox) v.findViewById(R.id.wbur_cb_saleable);
            this.cbAutoConvert = (CheckBox) v.findViewById(R.id.wbur_cb_auto_convert);
            this.rbOften = (RadioButton) v.findViewById(R.id.wbur_rb_often);
            this.vPriceOften = v.findViewById(R.id.wbur_v_price_often);
            this.vPriceEdit = v.findViewById(R.id.wbur_v_price_edit);
            this.vFormula = v.findViewById(R.id.wbur_v_formula);
            this.vConvTail = v.findViewById(R.id.wbur_v_conv_tail);
            this.tvBaseName = (TextView) v.findViewById(R.id.wbur_tv_base_name);
            this.wub = (WdUnitBase) v.findViewById(R.id.wbur_wub);
        }

        /**
         * Minimum rows named with a recognised base unit show empty num and small; auto rows show
         * an empty price.
         */
        void fill(NormsDraft d) {
            if (d.baseLayer) {
                if (tvBaseName != null) {
                    tvBaseName.setText(d.big);
                }
                etBig.setText(d.big);
                if (WdUnitBase.isUnitBaseName(d.big)) {
                    etNum.setText("");
                    etSmall.setText("");
                } else {
                    etNum.setText(d.num == null ? "" : d.num);
                    etSmall.setText(d.small == null ? "" : d.small);
                }
            } else {
                etBig.setText(d.big);
                etNum.setText(d.num);
                etSmall.setText(d.small);
            }
            etPrice.setText(d.autoConvert ? "" : d.price);
        }

        /**
         * Reads the row back. A label-only minimum row keeps only its name; a formula-style one
         * reads all fields and becomes a conversion row. A hidden checkbox counts as saleable, as
         * when the row is forced or the price UI is off; common also needs saleable and a visible
         * checked radio.
         */
        void toDraft(NormsDraft d) {
            if (d.baseLayer) {
                if (tvBaseName != null && tvBaseName.getVisibility() == View.VISIBLE) {
                    d.big = tvBaseName.getText().toString().trim();
                    if (d.big.length() == 0) {
                        d.big = etBig.getText().toString().trim();
                    }
                    d.num = "";
                    d.small = "";
                } else {
                    d.big = etBig.getText().toString().trim();
                    d.num = etNum.getText().toString().trim();
                    d.small = etSmall.getText().toString().trim();
                    d.baseLayer = false;
                }
            } else {
                d.big = etBig.getText().toString().trim();
                d.num = etNum.getText().toString().trim();
                d.small = etSmall.getText().toString().trim();
            }
            d.autoConvert = cbAutoConvert.getVisibility() == View.VISIBLE
                    && cbAutoConvert.isChecked();
            if (d.autoConvert) {
                d.price = "";
            } else {
                d.price = etPrice.getText().toString().trim();
                if (d.price.length() > 0) {
                    d.priceManual = d.price;
                }
            }
            d.saleable = cbSaleable.getVisibility() != View.VISIBLE || cbSaleable.isChecked();
            d.often = d.saleable && rbOften.getVisibility() == View.VISIBLE && rbOften.isChecked();
        }

        /**
         * Returns null after a toast when the row has no name, which makes confirm stop.
         */
        String getBaseName() {
            String nm = "";
            if (tvBaseName != null && tvBaseName.getVisibility() == View.VISIBLE) {
                nm = tvBaseName.getText().toString().trim();
            }
            if (nm.length() == 0) {
                nm = etBig.getText().toString().trim();
            }
            if (nm.length() == 0) {
                MyUtils.showToastNull(act, R.string.goods_unit_small);
                return null;
            }
            return nm;
        }

        String getBig() {
            String big = etBig.getText().toString().trim();
            if (big.length() == 0) {
                MyUtils.showToastNull(act, R.string.goods_unit_big);
                return null;
            }
            return big;
        }

        String getSmall() {
            String small = etSmall.getText().toString().trim();
            if (small.length() == 0) {
                MyUtils.showToastNull(act, R.string.goods_unit_small);
                return null;
            }
            return small;
        }

        /**
         * Returns -1 after a toast for blank input or a value below 1; confirm stops on any
         * negative result.
         */
        int getNum() {
            String numStr = etNum.getText().toString().trim();
            if (numStr.length() == 0) {
                MyUtils.showToastNull(act, R.string.putin_buy_num);
                return -1;
            }
            int num = MyUtils.tranStringToInt1(numStr);
            if (num < 1) {
                Toast.makeText(act, R.string.t_num_zero, Toast.LENGTH_SHORT).show();
                return -1;
            }
            return num;
        }
    }
}
