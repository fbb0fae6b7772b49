/*
 * Binds a list of goods to grid cells, each showing the cart count, a short badge text, a sort
 * mark, a promotion label, the name and the prices. getView inflates a cell once and keeps its
 * text views in a ViewHolder stored as the view's tag. On reuse it reads them back, so every text,
 * visibility and paint flag is set again for each position. A null abbreviation falls back to the
 * first character of the name, a mark below zero shows as empty text, and a null original price
 * also shows as empty text. The list is held by reference, so the owner changes it and then calls
 * notifyDataSetChanged. A private dialog path opens ActGoods for a position once LogicGoods
 * reports it is initialized.
 */
package com.seldevan.mer.buy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/*
 * 商品列表适配器
 */
public final class AdaGoodsBuy extends BaseAdapter {
	private Context _context;
	private List<BeanGoods> _listGoods;
	private LayoutInflater _layoutInflater;

	public AdaGoodsBuy(Context mContext, List<BeanGoods> listGoods) {
		_context = mContext;
		_layoutInflater = LayoutInflater.from(mContext);
		// The list is kept, not copied; the owner fills and clears this same instance.
		_listGoods = listGoods;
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
		// The position doubles as the id, so an id stays tied to its goods only while the list
		// order stays the same.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View listItemView, ViewGroup parent) {
		ViewHolder holder = null;

		// A null view means there is no recycled cell, so the view ids are looked up only here and
		// cached in the holder.
		if (listItemView == null) {
			listItemView = _layoutInflater
					.inflate(R.layout.buy_item_goods, null);
			holder = new ViewHolder();
			holder.tvAbbr = (TextView) listItemView.findViewById(R.id.ibg_tv_abbr);
			holder.tvLabel = (TextView) listItemView.findViewById(R.id.ibg_tv_label);
			holder.tvMark = (TextView) listItemView.findViewById(R.id.ibg_tv_mark);
			holder.tvName = (TextView) listItemView.findViewById(R.id.ibg_tv_name);
			holder.tvPrice = (TextView) listItemView.findViewById(R.id.vp_tv_price);
			holder.tvPriceOrig = (TextView) listItemView.findViewById(R.id.vp_tv_price_orig);
			holder.tvAmount = (TextView) listItemView.findViewById(R.id.ibg_tv_amount);

			listItemView.setTag(holder);
		} else {
			holder = (ViewHolder) listItemView.getTag();
		}

		BeanGoods goods = _listGoods.get(position);
		BeanCartGoods cart = goods.getCart();
		
		//商品数量的显示
		if (cart != null && cart.getNum() != 0){
			holder.tvAmount.setText(Integer.toString(cart.getNum()));
			holder.tvAmount.setVisibility(View.VISIBLE);
		} else {
			holder.tvAmount.setVisibility(View.GONE);
		}
		
		// 角标文字
		holder.tvAbbr.setText(goods.getAbbr() == null ? goods.getName().substring(0, 1)
						: goods.getAbbr());
		// 排序标识
		holder.tvMark.setText(goods.getMark() > -1 ? Integer.toString(goods.getMark()) : "");
		// 促销标签
		if (MyUtils.notEmpty(goods.getLabel())) {
			// With a label, the original price is struck through. The else branch clears the flag
			// so that a recycled cell does not keep it.
			holder.tvLabel.setText(goods.getLabel());
			holder.tvPriceOrig.setPaintFlags(holder.tvPriceOrig.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvLabel.setVisibility(View.VISIBLE);
		} else {
			holder.tvPriceOrig.setPaintFlags(holder.tvPriceOrig.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvLabel.setVisibility(View.GONE);
		}

		// 商品名称
		holder.tvName.setText(goods.getName());

		// 商品当前价格及单位
		StringBuilder sbPrice = new StringBuilder(MyUtils.getMoneyWithLabel(goods.getPrice()));
		// When a unit is present it follows a slash, e.g. the money label followed by "/cup".
		if (MyUtils.notEmpty(goods.getUnit())) {
			sbPrice.append("/").append(goods.getUnit());
		}
		holder.tvPrice.setText(sbPrice);

		// 商品原价
		holder.tvPriceOrig.setText(goods.getPriceOrig() == null ? "" : MyUtils
				.getMoneyWithLabel(goods.getPriceOrig()));

		return listItemView;
	}

	/**
	 * Shows a dialog whose single modify button leads to setGoods for the given position.
	 */
	private void showDialogOpt(final int posi) {
		new AlertDialog.Builder(_context)
				.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setGoods(posi);
					}
				}).create().show();
	}
	
	//设置商品_ 跳转ActGoods
	private void setGoods(int posi) {
		LogicGoods logicGoods = LogicGoods.getIns();
		// Nothing opens while LogicGoods reports it is not initialized.
		if (logicGoods.unInit()) 
			return;
		gotoActGoods(posi);
	}

	private void gotoActGoods(int posi) {
		// ActGoods receives the goods through a static setter, so the setter has to run before the
		// activity starts.
		ActGoods.setGoodsSet(_listGoods.get(posi));
		_context.startActivity(new Intent(_context, ActGoods.class));
	}

	/**
	 * Holds the cached child views of one cell and is stored as that cell's tag.
	 */
	private class ViewHolder {
		TextView tvAbbr,tvAmount, tvLabel, tvMark, tvName,  tvPrice, tvPriceOrig;
	}
	
}
