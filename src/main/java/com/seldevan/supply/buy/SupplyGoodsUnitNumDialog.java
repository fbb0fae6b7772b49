/*
 * Shows an AlertDialog that lists the sellable units of a goods item as radio rows, each with its
 * own price label and quantity field, and reports the chosen unit, quantity and unit price through
 * Callback. show builds the rows with bindSingleUnitRow when the goods has no units, or
 * bindUnitsRows otherwise, which takes prices from calcEffPrices and picks a default row. Every
 * row is added through addSaleableRow into one shared saleableRows list. The selected index lives
 * in a one-element array so the row click listeners, setSelectedRow and the confirm handler all
 * read and write the same value. Confirm validates the selected row's text before calling back and
 * dismissing.
 */
package com.seldevan.supply.buy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.List;

/**
 * 供货网采购：单位与数量选择对话框。
 * 调用方通过 {@link Callback#onConfirm(BeanUnit, int, int)} 接收选中的单位（无多单位或删除时为 null）、新数量
 * 与该单位下的展示单价（分）。
 * <p>有多单位时，每个单位一行：有单位价用单位价；无单位价但 guid 或单位名与商品当前单位一致时用商品价；
 * 否则按下一级单位的价格折算。无法得到价格的单位列入不可售提示。</p>
 * <p>默认选中：guid 匹配 > 单位名匹配 > 最后一个可售行。</p>
 */
public final class SupplyGoodsUnitNumDialog {

    private SupplyGoodsUnitNumDialog() {}

    public interface Callback {
        /**
         * @param unit            选择的单位；无多单位或点「删除」时为 null
         * @param num             数量；点「删除」时为 0
         * @param displayPriceFen 该单位下的展示单价（分）；点「删除」时为 goods.getPrice()
         */
        void onConfirm(BeanUnit unit, int num, int displayPriceFen);
    }

    /** 可售行：unit 不为 null，或仅单件价（无 units 时） */
    private static final class SaleableRow {
        final BeanUnit unit;          // 单位；null 表示仅单件价
        final int priceFen;           // 展示单价（分）
        /**
         * Checked state is only ever changed by setSelectedRow; clicks on the row or its label
         * select it.
         */
        final RadioButton rb;
        final EditText etNum;         // 数量输入框
        final TextView tvUnit;

        SaleableRow(BeanUnit unit, int priceFen, RadioButton rb, EditText etNum, TextView tvUnit) {
            this.unit = unit;
            this.priceFen = priceFen;
            this.rb = rb;
            this.etNum = etNum;
            this.tvUnit = tvUnit;
        }
    }

    /**
     * 显示单位选择与数量输入对话框。
     * @param context    上下文
     * @param goods      商品（含 units、getName()、getPrice() 等）
     * @param initNum    初始数量，大于 0 时填入默认选中行
     * @param showDelete 是否显示「删除」按钮，点击时回调数量 0
     * @param numHintRes 数量输入框的提示文字资源
     * @param callback   点确定且校验通过，或点「删除」时回调
     */
    public static void show(final Context context, final BeanSupplyGoodsWsBasic goods, final int initNum,
                            final boolean showDelete, final int numHintRes, final Callback callback) {
        // Inflated without a parent because the dialog attaches the view through setView.
        final View root = LayoutInflater.from(context).inflate(R.layout.buy_lib_dialog_add_goods, null);
        final LinearLayout llSaleable = root.findViewById(R.id.bldag_ll_saleable);
        final TextView tvUnsaleable = root.findViewById(R.id.bldag_tv_unsaleable);

        final List<SaleableRow> saleableRows = new ArrayList<>();
        // -1 means no row is selected; it stays -1 when no unit can be priced, and confirm then
        // shows the select-unit toast.
        final int[] selected = new int[]{-1};

        final List<BeanUnit> units = goods.getUnits();
        if (units == null || units.isEmpty()) {
            bindSingleUnitRow(context, goods, llSaleable, saleableRows, selected, numHintRes);
        } else {
            bindUnitsRows(context, goods, units, llSaleable, tvUnsaleable, saleableRows, selected, numHintRes);
        }

        // 填入初始数量
        if (initNum > 0 && selected[0] >= 0 && selected[0] < saleableRows.size()) {
            saleableRows.get(selected[0]).etNum.setText(String.valueOf(initNum));
            saleableRows.get(selected[0]).etNum.setSelectAllOnFocus(true);
        }

        // The positive button gets a null listener here; its real handler is attached after show.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(goods.getName())
                .setView(root)
                .setPositiveButton(R.string.confirm, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog dg = builder.create();
        if (showDelete) {
            // Delete skips all validation and reports a null unit, quantity 0 and the goods'
            // current price.
            dg.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.goods_status_del), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onConfirm(null, 0, goods.getPrice());
                    dg.dismiss();
                }
            });
        }
        dg.show();
        // getButton returns null before show, so the handler is set afterwards. Replacing the
        // button's click listener also keeps the dialog open when a check fails, because only the
        // explicit dismiss closes it.
        dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected[0] < 0 || selected[0] >= saleableRows.size()) {
                    Toast.makeText(context, R.string.buy_lib_select_unit, Toast.LENGTH_SHORT).show();
                    return;
                }
                final SaleableRow row = saleableRows.get(selected[0]);
                String sNum = row.etNum.getText().toString().trim();
                // Empty text, and below it text that is not a valid int (letters, or a value above
                // 2147483647), both show the hint text as a toast.
                if (sNum.length() < 1) {
                    MyUtils.showToastNull(context, numHintRes);
                    return;
                }
                int numNew;
                try {
                    numNew = Integer.parseInt(sNum);
                } catch (NumberFormatException e) {
                    MyUtils.showToastNull(context, numHintRes);
                    return;
                }
                // 0 and negative numbers are rejected with the minimum-quantity toast.
                if (numNew < 1) {
                    Toast.makeText(context, R.string.t_num_min, Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.onConfirm(row.unit, Math.min(numNew, Integer.MAX_VALUE), row.priceFen);
                dg.dismiss();
            }
        });
    }

    /**
     * Used when the goods has no units: one row with a null unit and the goods' own price,
     * selected at once since it is the only choice. A null unit name becomes empty, so the label
     * then ends with "/".
     */
    private static void bindSingleUnitRow(final Context context, final BeanSupplyGoodsWsBasic goods,
                                         final LinearLayout llSaleable, final List<SaleableRow> saleableRows,
                                         final int[] selected, final int numHintRes) {
        String unitName = goods.getUnit() == null ? "" : goods.getUnit();
        String money = context.getString(R.string.money);
        StringBuilder label = new StringBuilder(money).append(MyUtils.getMoneyNum(goods.getPrice())).append('/').append(unitName);
        addSaleableRow(context, llSaleable, saleableRows, selected, null, goods.getPrice(), label, unitName, true, numHintRes);
    }

    private static void bindUnitsRows(final Context context, final BeanSupplyGoodsWsBasic goods, final List<BeanUnit> units,
                                     final LinearLayout llSaleable, final TextView tvUnsaleable,
                                     final List<SaleableRow> saleableRows, final int[] selected, final int numHintRes) {
        int len = units.size();
        // calcEffPrices returns one entry per unit, so eff[i] lines up with units.get(i).
        Integer[] eff = calcEffPrices(units, goods);  // 每个单位的展示单价，无法得到时为 null

        String money = context.getString(R.string.money);
        Long preferGuid = goods.getGuid();
        int defaultByGuid = -1, defaultByName = -1, lastSaleableIndex = -1;
        String often = goods.getUnit();
        StringBuilder unsaleable = new StringBuilder();
        for (int i = 0; i < len; i++) {
            BeanUnit u = units.get(i);
            // The smaller unit for the conversion text is the next unit in the list, or for the
            // last one the base unit from getUnitBase; empty means the "=num unit" part is left
            // out.
            String small = i + 1 < len ? units.get(i + 1).getName() : smallBaseName(goods.getUnitBase());
            CharSequence num = MyUtils.getTextDot1(u.getNum());
            if (eff[i] != null) {
                // label 展示该单位的单价及与下一级单位的换算
                StringBuilder label = new StringBuilder(money).append(MyUtils.getMoneyNum(eff[i]))
                        .append('/').append(u.getName());
                if (small != null && !small.isEmpty())
                    label.append('=').append(num).append(small);
                // Row indexes can differ from i, because unpriced units add no row, so every
                // default is stored as a row index rather than a unit index.
                int rowIndex = saleableRows.size();
                addSaleableRow(context, llSaleable, saleableRows, selected, u, eff[i], label, u.getName(), false, numHintRes);
                lastSaleableIndex = rowIndex;
                // Each match overwrites the last, so when several rows match, the later row in the
                // list wins.
                if (preferGuid != null && u.getId() > 0 && preferGuid == u.getId())
                    defaultByGuid = rowIndex;
                if (often != null && often.equals(u.getName()))
                    defaultByName = rowIndex;
            } else {
                // 无法得到价格的单位记入不可售提示
                if (small != null && !small.isEmpty()) {
                    if (unsaleable.length() > 0) unsaleable.append('\n');
                    unsaleable.append('1').append(u.getName()).append('=').append(num).append(small);
                }
            }
        }
        if (unsaleable.length() > 0) {
            tvUnsaleable.setText(unsaleable);
            tvUnsaleable.setVisibility(View.VISIBLE);
        }

        // Default order: a guid match, then a unit-name match, then the last priced row; with no
        // priced rows nothing is selected.
        if (defaultByGuid < 0 && defaultByName >= 0)
            defaultByGuid = defaultByName;
        if (defaultByGuid < 0)
            defaultByGuid = lastSaleableIndex;
        if (defaultByGuid >= 0)
            setSelectedRow(saleableRows, selected, defaultByGuid);
    }

    /**
     * 从最后一个单位往前计算各单位的展示单价：有单位价用单位价；guid 或单位名与商品当前单位一致时用商品价；
     * 否则按下一级单位的价格乘以 num / 10 折算；都不满足时为 null。
     */
    private static Integer[] calcEffPrices(List<BeanUnit> units, BeanSupplyGoodsWsBasic goods) {
        int len = units.size();
        Integer[] eff = new Integer[len];
        Long preferGuid = goods.getGuid();
        String often = goods.getUnit();
        int seedPrice = goods.getPrice();
        // Runs from the last unit backwards so eff[i + 1] is known before unit i needs it.
        // Example: units A (num 120, no price, no match) and B (price 500): eff[1] = 500, eff[0] =
        // 120 * 500 / 10 = 6000, with integer division dropping any remainder. An unpriced unit
        // with no match leaves null, and the null carries upward through every larger unit that
        // also lacks its own price or a match.
        for (int i = len - 1; i >= 0; i--) {
            BeanUnit u = units.get(i);
            if (u.getPrice() != null)
                eff[i] = u.getPrice();
            else if ((preferGuid != null && u.getId() > 0 && preferGuid == u.getId())
                    || (often != null && often.equals(u.getName())))
                eff[i] = seedPrice;
            else if (i + 1 < len && eff[i + 1] != null)
                eff[i] = u.getNum() * eff[i + 1] / 10;
        }
        return eff;
    }

    private static String smallBaseName(Byte unitBase) {
        // A null or unrecognised base unit gives an empty name, so the last unit's label shows no
        // conversion.
        if (unitBase == null) return "";
        String name = WdUnitBase.getUnit(unitBase);
        return name != null ? name : "";
    }

    private static void addSaleableRow(final Context context, final LinearLayout llSaleable,
                                       final List<SaleableRow> saleableRows, final int[] selected,
                                       final BeanUnit unit, final int priceFen, final CharSequence label,
                                       final String unitName, final boolean selectNow, final int numHintRes) {
        // Captured before the add, so it equals this row's position in saleableRows and is what
        // the click listeners select.
        final int index = saleableRows.size();
        // Inflated against llSaleable for layout params but not attached; addView attaches it
        // after the listeners are set.
        View row = LayoutInflater.from(context).inflate(R.layout.buy_lib_dialog_add_goods_unit_row, llSaleable, false);
        RadioButton rb = row.findViewById(R.id.bldagu_rb);
        TextView tvLabel = row.findViewById(R.id.bldagu_tv_label);
        EditText etNum = row.findViewById(R.id.bldagu_et_num);
        TextView tvUnit = row.findViewById(R.id.bldagu_tv_unit);
        tvLabel.setText(label);
        tvUnit.setText(unitName);
        etNum.setHint(numHintRes);
        saleableRows.add(new SaleableRow(unit, priceFen, rb, etNum, tvUnit));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedRow(saleableRows, selected, index);
            }
        });
        tvLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedRow(saleableRows, selected, index);
            }
        });
        llSaleable.addView(row);
        // Only the single-unit row selects itself here; bindUnitsRows picks its default after all
        // rows exist.
        if (selectNow)
            setSelectedRow(saleableRows, selected, index);
    }

    /**
     * Keeps exactly one row checked and shows the quantity field and unit only on that row. Hidden
     * rows keep any typed text, but confirm reads only the selected row.
     */
    private static void setSelectedRow(List<SaleableRow> saleableRows, int[] selected, int index) {
        int len = saleableRows.size();
        for (int i = 0; i < len; i++) {
            SaleableRow row = saleableRows.get(i);
            boolean on = i == index;
            row.rb.setChecked(on);
            int visibility = on ? View.VISIBLE : View.GONE;
            row.etNum.setVisibility(visibility);
            row.tvUnit.setVisibility(visibility);
        }
        selected[0] = index;
        // An index outside the list, such as -1, unchecks and hides every row and moves focus
        // nowhere.
        if (index >= 0 && index < saleableRows.size()) {
            saleableRows.get(index).etNum.requestFocus();
        }
    }
}
