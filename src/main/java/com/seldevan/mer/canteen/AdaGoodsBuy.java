/*
 * Fills the goods list of the canteen ordering screen from a shared list of BeanGoods. Each row
 * shows the abbreviation, mark, name, price with unit and original price, struck through when a
 * label is set, plus a badge with the quantity already in the cart of the given cart type. Rows
 * are recycled through a ViewHolder. Tapping the abbreviation area adds one to the cart and
 * tapping the name area opens the add dialog, both through LogicGoodsCanteen; a long press offers
 * to edit the goods in ActGoods. Each of these actions calls delayAutoRestart on the activity.
 */
package com.seldevan.mer.canteen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/************************************************************************
 * <pre>
 * File       : AdaGoodsBuy.java
 * Description: 商品列表
 * </pre>
 ***********************************************************************/
public final class AdaGoodsBuy extends BaseAdapter {

    private final List<BeanGoods> _listGoods;

    private final LayoutInflater _layoutInflater;

    /**
     * Not final because onResume swaps in the current activity. Click handlers read this field
     * when they fire, so dialogs and restart timing use the activity in place at that moment.
     */
    private ActCanteen _actCanteen;

    private LogicGoodsCanteen _logicCantenGoods;

    /**
     * Chooses which cart of each goods item the badge counts; it is passed to getCart.
     */
    private int _typeCart;

    public AdaGoodsBuy(ActCanteen actCanteen, LogicGoodsCanteen logicCantenGoods,
            List<BeanGoods> listGoods, int typeCart) {
        _actCanteen = actCanteen;
        _layoutInflater = LayoutInflater.from(actCanteen);
        _logicCantenGoods = logicCantenGoods;
        _listGoods = listGoods;
        _typeCart = typeCart;
    }

    void onResume(ActCanteen actCanteen) {
        _actCanteen = actCanteen;
    }

    @Override
    public int getCount() {
        return _listGoods.size();
    }

    @Override
    public Object getItem(int position) {
        return _listGoods.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final ViewHolder holder;
        // A row is inflated only when no recycled view is given; otherwise its holder is read back
        // from the tag. Every field below must therefore be set for each position, or a recycled
        // row would show the previous item's data.
        if (v == null) {
            v = _layoutInflater.inflate(R.layout.buy_item_goods, null);

            holder = new ViewHolder();
            holder.vAbbr = v.findViewById(R.id.big_v_abbr);
            holder.vName = v.findViewById(R.id.big_v_name);
            holder.tvAbbr = (TextView) v.findViewById(R.id.ibg_tv_abbr);
            holder.tvLabel = (TextView) v.findViewById(R.id.ibg_tv_label);
            holder.tvMark = (TextView) v.findViewById(R.id.ibg_tv_mark);
            holder.tvName = (TextView) v.findViewById(R.id.ibg_tv_name);
            holder.tvPrice = (TextView) v.findViewById(R.id.vp_tv_price);
            holder.tvPriceOrig = (TextView) v.findViewById(R.id.vp_tv_price_orig);
            holder.tvAmount = (TextView) v.findViewById(R.id.ibg_tv_amount);

            v.setTag(holder);
        } else
            holder = (ViewHolder) v.getTag();

        final BeanGoods goods = _listGoods.get(position);

        // 如果商品已点,需要做数量显示
        BeanCartGoods cart = goods.getCart(_typeCart);
        // A missing cart entry or a zero amount hides the badge; an amount of 3 shows "3".
        if (cart == null || cart.getAmount() == 0) {
            holder.tvAmount.setVisibility(View.GONE);
        } else {
            holder.tvAmount.setText(Integer.toString(cart.getAmount()));
            holder.tvAmount.setVisibility(View.VISIBLE);
        }

        // Without an abbreviation the first character of the name is used, so the name must be
        // non-empty in that case.
        holder.tvAbbr.setText(goods.getAbbr() == null ? goods.getName().substring(0, 1) : goods.getAbbr());

        // A mark of -1 or below shows an empty text.
        holder.tvMark.setText(goods.getMark() > -1 ? Integer.toString(goods.getMark()) : "");

        if (MyUtils.notEmpty(goods.getLabel())) {
            holder.tvLabel.setText(goods.getLabel());
            // The strike-through flag is set or cleared explicitly in both branches because
            // recycled views keep their old paint flags.
            holder.tvPriceOrig.setPaintFlags(holder.tvPriceOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvLabel.setVisibility(View.VISIBLE);
        } else {
            holder.tvPriceOrig.setPaintFlags(holder.tvPriceOrig.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvLabel.setVisibility(View.GONE);
        }

        holder.tvName.setText(goods.getName());

        {// 价格显示: 售价(带单位)及原价
            // The sale price gets "/" and the unit appended when a unit is present. The original
            // price is blank when it is null.
            StringBuilder sbPrice = new StringBuilder(MyUtils.getMoneyWithLabel(goods.getPrice()));
            if (MyUtils.notEmpty(goods.getUnit()))
                sbPrice.append("/").append(goods.getUnit());

            holder.tvPrice.setText(sbPrice);
            holder.tvPriceOrig.setText(goods.getPriceOrig() == null ? "" : MyUtils.getMoneyWithLabel(goods.getPriceOrig()));
        }

        // 以下设置点击事件
        {
            /** 单击商品: 添加进购物车, 或弹窗 */
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.big_v_abbr: // 点击商品标记: 添加到购物车
                            _logicCantenGoods.addGoodsToCart(goods);
                            _actCanteen.delayAutoRestart();
                            break;

                        case R.id.big_v_name: // 点击商品名称: 打开弹窗
                            _logicCantenGoods.showDialogAdd(goods);
                            _actCanteen.delayAutoRestart();
                            break;
                    }
                }
            };
            // Listeners are attached again on every bind because they capture this row's goods and
            // position. One listener serves both areas and tells them apart by view id.
            holder.vAbbr.setOnClickListener(clickListener);
            holder.vName.setOnClickListener(clickListener);

            /** 长按: 商品设置 */
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDialogOpt(position);
                    _actCanteen.delayAutoRestart();
                    // Returning true consumes the long press, so the plain click does not fire as
                    // well.
                    return true;
                }
            };
            holder.vAbbr.setOnLongClickListener(longClickListener);
            holder.vName.setOnLongClickListener(longClickListener);
        }
        return v;
    }

    /**
     * The dialog has only a modify button. Choosing it reads the list at that moment, hands the
     * goods at that position to ActGoods through its static setter and then starts ActGoods.
     */
    private void showDialogOpt(final int posi) {
        new AlertDialog.Builder(_actCanteen).setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActGoods.setGoodsSet(_listGoods.get(posi));
                _actCanteen.startActivity(new Intent(_actCanteen, ActGoods.class));
            }
        }).create().show();
    }

    private class ViewHolder {
        View vAbbr;

        View vName;

        TextView tvAbbr;

        TextView tvLabel;

        TextView tvMark;

        TextView tvName;

        TextView tvPrice;

        TextView tvPriceOrig;

        TextView tvAmount;
    }
}
