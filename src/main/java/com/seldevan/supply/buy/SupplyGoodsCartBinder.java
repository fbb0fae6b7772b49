/*
 * Builds and fills the list-item view for one supply goods entry and ties its cart-quantity widget
 * to a unit-and-quantity dialog. inflate creates the view once and keeps a ViewHolder in its tag,
 * getHolder reads it back, and the bind methods then write name, price, unit, norms, category,
 * barcode and inspection date from a BeanSupplyGoodsWsBasic. When the dialog confirms a positive
 * number, applyLocalUnit changes the goods' unit, guid and price in place and bindBasicInfo
 * redraws the item, so the shared goods object and the view stay in step.
 */
package com.seldevan.supply.buy;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldevan.wholesale.goods.BeanUnit;
import com.seldevan.ws.basic.goods.GoodsTypeSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.WdCartNum;

import java.util.Calendar;

/**
 * 供货网商品明细 item 的视图绑定
 */
public final class SupplyGoodsCartBinder {

    private SupplyGoodsCartBinder() {}

    /**
     * A non-null convertView is returned untouched, so it must have come from an earlier call
     * here; only a fresh inflate looks up the child views and stores the holder in the tag.
     */
    public static View inflate(LayoutInflater inflater, View convertView, ViewGroup parent, boolean attachToRoot) {
        View v;
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            v = inflater.inflate(R.layout.supply_item_goods, parent, attachToRoot);
            holder.tvName = (TextView) v.findViewById(R.id.sig_tv_name);
            holder.tvAbs = (TextView) v.findViewById(R.id.sig_tv_abs);
            holder.tvPrice = (TextView) v.findViewById(R.id.sig_tv_price);
            holder.tvUnit = (TextView) v.findViewById(R.id.sig_tv_unit);
            holder.tvNorm = (TextView) v.findViewById(R.id.sig_tv_norm);
            holder.tvOffline = (TextView) v.findViewById(R.id.sig_tv_offline);
            holder.tvCtg = (TextView) v.findViewById(R.id.sig_tv_ctg);
            holder.tvInspectionTitle = (TextView) v.findViewById(R.id.sig_tv_title_inspection);
            holder.tvInspection = (TextView) v.findViewById(R.id.sig_tv_inspection);
            holder.tvBarcode = (TextView) v.findViewById(R.id.sig_tv_barcode);
            holder.vPrice = v.findViewById(R.id.sig_v_price);
            holder.wcn = (WdCartNum) v.findViewById(R.id.sig_wcn);
            holder.wcn.setVisibility(View.VISIBLE);
            v.setTag(holder);
        } else {
            v = convertView;
        }
        return v;
    }

    /**
     * Casts the tag set by inflate: a view whose tag was never set gives null, and a tag of
     * another type throws ClassCastException.
     */
    public static ViewHolder getHolder(View v) {
        return (ViewHolder) v.getTag();
    }

    public static class ViewHolder {
        public TextView tvName;
        TextView tvAbs;

        public TextView tvPrice;
        public TextView tvUnit;
        public TextView tvNorm;
        public TextView tvOffline;
        TextView tvCtg;
        TextView tvInspectionTitle;
        TextView tvInspection;
        TextView tvBarcode;
        /** 价格块 View */
        public View vPrice;
        public WdCartNum wcn;
    }

    /**
     * Fills the fields that change when a different unit is picked. The summary line is hidden
     * (GONE, taking no space) when empty, and the unit text is prefixed with "/" so it reads after
     * the price.
     */
    public static void bindBasicInfo(final ViewHolder holder, BeanSupplyGoodsWsBasic goods) {
        holder.tvName.setText(goods.getName());
        String absAndNorms = goods.getAbs();
        if (MyUtils.notEmpty(absAndNorms)) {
            holder.tvAbs.setText(absAndNorms);
            holder.tvAbs.setVisibility(View.VISIBLE);
        } else {
            holder.tvAbs.setVisibility(View.GONE);
        }

        holder.tvPrice.setText(MyUtils.getMoneyWithLabel(goods.getPrice()));
        holder.tvUnit.setText(new StringBuilder("/").append(goods.getUnit()));
        holder.tvNorm.setText(goods.getNorms());
    }


    public static void bindDetailInfo(Context context, ViewHolder holder, BeanSupplyGoodsWsBasic goods) {
        // Category text is a string resource chosen from the goods type.
        holder.tvCtg.setText(GoodsTypeSupply.getTypeResid(goods.getType()));

        Resources res = context.getResources();
        // 商品条码
        if (goods.getBarcode() < 1) {
            // A barcode below 1 counts as absent; otherwise the barcode label string is followed
            // directly by the number.
            holder.tvBarcode.setVisibility(View.GONE);
        } else {
            holder.tvBarcode.setText(new StringBuilder(res.getString(R.string.barcode)).append(goods.getBarcode()));
            holder.tvBarcode.setVisibility(View.VISIBLE);
        }

        int colorRed = res.getColor(R.color.red);
        int color = res.getColor(com.seldevan.common.R.color.green_wx);
        String no = res.getString(R.string.nothing);

        // 检验日期：早于一年前的今天显示为红色
        Calendar cld = Calendar.getInstance();
        // Shifts today back exactly one year; an inspection day earlier than that is drawn red,
        // any later day green.
        cld.set(Calendar.YEAR, cld.get(Calendar.YEAR) - 1);
        int todayLastYear = MyUtils.getDay(cld);
        int cerDay = goods.getCerDay();
        // With no inspection day (below 1), both inspection views are hidden and the method
        // returns early, except for type 1, which instead shows the "nothing" text in red.
        if (cerDay < 1) {
            if (goods.getType() != 1) {
                holder.tvInspectionTitle.setVisibility(View.GONE);
                holder.tvInspection.setVisibility(View.GONE);
                return;
            } else {
                holder.tvInspection.setTextColor(colorRed);
                holder.tvInspection.setText(no);
            }
        } else {
            holder.tvInspection.setTextColor(cerDay < todayLastYear ? colorRed : color);
            holder.tvInspection.setText(MyUtils.getDayFull(cerDay));
        }
        // Reached for type 1 without a date and for every dated goods; needed because a recycled
        // view may still have these views hidden from an earlier item.
        holder.tvInspectionTitle.setVisibility(View.VISIBLE);
        holder.tvInspection.setVisibility(View.VISIBLE);
    }

    static void bindCartNum(final ViewHolder holder, final BeanSupplyGoodsWsBasic goods, WdCartNum.OnAddSubListener listener) {
        // Passing 0 as the lower bound means no setNumMin call at all.
        bindCartNum(holder, goods, listener, (short) 0, true);
    }

    public static void bindCartNum(final ViewHolder holder, final BeanSupplyGoodsWsBasic goods, WdCartNum.OnAddSubListener listener, short numMin) {
        bindCartNum(holder, goods, listener, numMin, true);
    }

    /**
     * 绑定数量控件监听与数量对话框。
     * @param numMin             大于 0 时设为数量下限
     * @param subtractClearAtMin 传给 {@code wcn.setSubtractClearAtMin}；其他重载均传 true
     */
    public static void bindCartNum(final ViewHolder holder, final BeanSupplyGoodsWsBasic goods, WdCartNum.OnAddSubListener listener, short numMin, boolean subtractClearAtMin) {
        holder.wcn.setVisibility(View.VISIBLE);
        holder.wcn.setSubtractClearAtMin(subtractClearAtMin);
        // A numMin of 0 or less leaves whatever lower bound the widget already holds, which on a
        // recycled view may come from an earlier bind.
        if (numMin > 0) {
            holder.wcn.setNumMin(numMin);
        }
        holder.wcn.setNumMax(goods.getNumMax());
        holder.wcn.init(goods.getName(), goods.getNum(), listener);
        holder.wcn.setOnNumDialogListener(new WdCartNum.OnNumDialogListener() {
            @Override
            public boolean onShowNumDialog(final boolean isSub) {
                Context context = holder.wcn.getContext();
                // The dialog opens with the goods' current number, and isSub decides whether its
                // delete button is shown, which reports a quantity of 0.
                SupplyGoodsUnitNumDialog.show(context, goods, goods.getNum(), isSub, R.string.putin_buy_num, new SupplyGoodsUnitNumDialog.Callback() {
                    @Override
                    public void onConfirm(BeanUnit unit, int num, int displayPriceFen) {
                        // Only a positive number changes the goods' unit and price and redraws the
                        // basic fields; the number itself, including 0 from delete, is always
                        // handed back to the widget.
                        if (num > 0) {
                            applyLocalUnit(goods, unit, displayPriceFen);
                            bindBasicInfo(holder, goods);
                        }
                        holder.wcn.applyNumFromDialog(num);
                    }
                });

                return true;
            }
        });
    }

    /**
     * 将选定单位写入商品本地缓存
     * @param unit            选定的单位，为 null 或 id 不大于 0 时只更新单价
     * @param displayPriceFen 展示单价（分）
     */
    static void applyLocalUnit(BeanSupplyGoodsWsBasic goods, BeanUnit unit, int displayPriceFen) {
        // A chosen unit with an id above 0 becomes the goods' guid, its name becomes the unit, and
        // norms are recomputed after the new unit and price are set; otherwise only the price
        // changes, as in the single-unit case where the dialog returns a null unit with the goods'
        // own price.
        if (unit != null && unit.getId() > 0) {
            Long newGuid = unit.getId();
            Long oldGuid = goods.getGuid();
            if (oldGuid == null || oldGuid.longValue() != newGuid.longValue()) {
                goods.setGuid(newGuid);
            }
            goods.setUnit(unit.getName());
            goods.setPrice(displayPriceFen);
            goods.refreshNorms();
        } else {
            goods.setPrice(displayPriceFen);
        }
    }

}
