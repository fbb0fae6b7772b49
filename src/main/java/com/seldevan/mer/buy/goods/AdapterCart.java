/*
 * Lists cart goods, each row showing the goods name, a check box for combining, and either one
 * amount widget or a nested list of its comps. A row whose cart reports noComp uses comp 0 for its
 * amount, while other rows get an AdapterParams that lists every comp with its own amount widget.
 * Selection state lives outside the adapter: the current goods position in CartBase, the selected
 * comp index in each BeanCartGoods, and the checked positions in the set passed in. Amount changes
 * go to CartBase.add and subtrict, and clicks update these states and then refresh through
 * notifyDataSetChanged or CartBase.notifyAdapterCart.
 */
package com.seldevan.mer.buy.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.BeanCartGoods;
import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Set;

final class AdapterCart extends BaseAdapter{
	private BeanCartBase _order;
	private List<BeanGoods> _listGoods;
	private LayoutInflater _inflater;
	private Resources _resources;
	/**
	 * Positions of checked rows; the caller owns this set and name clicks change it in place.
	 */
	private Set<Integer> _setPosiCombine;
	private CartBase _cart;
	
	AdapterCart(Context mContext, CartBase cart, BeanCartBase order, Set<Integer> setPosiCombine){
		_order = order;
		_listGoods = order.getListGoods();
		_inflater = LayoutInflater.from(mContext);
		_resources = mContext.getResources();
		_setPosiCombine = setPosiCombine;
		_cart = cart;
	}
	
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view is ignored, so rows never
		// carry stale listeners or nested adapters.
		v = _inflater.inflate(R.layout.buy_goods_item_cart, null);
		final BeanGoods goods = _listGoods.get(position);
		final BeanCartGoods cart = goods.getCart();
		TextView tvName = (TextView) v.findViewById(R.id.igbc_tv_name);
		final CheckBox cb = (CheckBox) v.findViewById(R.id.idbc_cb);
		final WdCartNum widgetAmount = (WdCartNum) v.findViewById(R.id.igbc_wa);
		TextView tvRemark = (TextView)v.findViewById(R.id.igbc_tv_remark);
		cb.setChecked(_setPosiCombine.contains(position));
		if(cart.noComp()){
			int colorGoods, background;
			// The current goods row is drawn in inverted colors, with white text on the app color
			// instead of app-colored text on white.
			if(position != _cart.getPosiGoodsCur()){
				colorGoods = R.color.app_style;
				background = com.seldevan.common.R.color.white;
			}else{
				colorGoods = com.seldevan.common.R.color.white;
				background = R.color.app_style;
			}
			
			final BeanCartComp goodsParams = cart.getComps().get(0);
			tvName.setTextColor(_resources.getColor(colorGoods));
			tvName.setBackgroundColor(_resources.getColor(background));
			StringBuilder sbGoodsName = new StringBuilder();
			sbGoodsName.append(goods.getName());
			tvName.setText(sbGoodsName);
			
			widgetAmount.setVisibility(View.VISIBLE);
			widgetAmount.bindData(goodsParams);
			// Each step changes the cart by exactly one unit at comp 0's price; for example,
			// pressing add twice on a 5.00 comp calls add(1, 5.00) twice.
			widgetAmount.setOnNumChangedListener(new WdCartNum.OnNumChangedListener() {
				public void sub() {
					_cart.subtrict(1, goodsParams.getPrice(), goods);
				}
				public void add() {
					_cart.add(1, goodsParams.getPrice());
				}
			});
			
			tvRemark.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens the detail dialog at index 0, then makes this row current;
					// notifyDataSetChanged runs only when the current row actually changed.
					DialogGoodsDetail.showAsSet(_cart.getFragment(), goods, 0);
					if(_cart.getPosiGoodsCur() != position){
						_cart.setPosiGoodsCur(position);
						notifyDataSetChanged();
					}
				}
			});
		}else{
			tvName.setTextColor(_resources.getColor(R.color.app_style));
			tvName.setBackgroundColor(_resources.getColor(com.seldevan.common.R.color.white));
			tvName.setText(goods.getName());
			// Comp rows carry their own amount widgets, so the row-level widget and the remark are
			// hidden.
			widgetAmount.setVisibility(View.GONE);
			tvRemark.setVisibility(View.GONE);
			((ListView) v.findViewById(R.id.igbc_lv)).setAdapter(new AdapterParams(cart, position));
		}
		tvName.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Toggles membership using the check box's drawn state, which this getView set
				// from the same set, so the two stay in step.
				if(cb.isChecked())
					_setPosiCombine.remove(position);
				else
					_setPosiCombine.add(position);
				// Switching to another row also resets that row's selected comp to index 0;
				// clicking the current row keeps its selection.
				if(_cart.getPosiGoodsCur() != position){
					_cart.setPosiGoodsCur(position);
					cart.setSelectedCompPosi(0);
				}
				notifyDataSetChanged();
			}});
		return v;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return _order.getListGoods().get(position);
	}

	public int getCount() {
		return _order.getListGoods().size();
	}
	
	/**
	 * Nested adapter for one goods row's comps; _posiGoods ties it back to its row so that
	 * highlighting and subtraction refer to the right goods.
	 */
	private class AdapterParams extends BaseAdapter{
		private List<BeanCartComp> _listParams;
		private int _posiGoods;
		private BeanCartGoods _goods;
		
		AdapterParams(BeanCartGoods goods, int posiGoods){
			_listParams = goods.getComps();
			_posiGoods = posiGoods;
			_goods = goods;
		}
		
		public int getCount() {
			return _listParams.size();
		}

		public Object getItem(int position) {
			return _listParams.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View v, ViewGroup parent) {
			v = _inflater.inflate(R.layout.buy_cart_item_comp, null, false);
			final BeanCartComp goodsParams = _listParams.get(position);
			TextView tv = (TextView)v.findViewById(R.id.igbci_name);
			// A comp is highlighted only when its goods row is current and it is also that goods'
			// selected comp.
			if(_posiGoods == _cart.getPosiGoodsCur() && _goods.getSelectedCompPosi() == position){
				tv.setTextColor(_resources.getColor(com.seldevan.common.R.color.white));
				tv.setBackgroundColor(_resources.getColor(R.color.app_style));
			}else{
				tv.setTextColor(_resources.getColor(com.seldevan.common.R.color.black));
				tv.setBackgroundColor(_resources.getColor(com.seldevan.common.R.color.white));
			}
			
			tv.setText(goodsParams.getName());
			WdCartNum widgetAmount = (WdCartNum)v.findViewById(R.id.igbci_wa);
			widgetAmount.bindData(goodsParams);
			widgetAmount.setOnNumChangedListener(new WdCartNum.OnNumChangedListener() {
				public void sub() {
					// Checks the comp's amount as it stands when sub is called: below 1, the comp
					// is removed and the selection moves back one, so removing index 2 selects 1;
					// at index 0 the selection is left unchanged.
					if(goodsParams.getAmount() < 1){
						_listParams.remove(position);
						if(position > 0)
							_goods.setSelectedCompPosi(position - 1);
					}else{
						_goods.setSelectedCompPosi(position);
					}
					_cart.subtrict(1, goodsParams.getPrice(), _listGoods.get(_posiGoods));
					notifyDataSetChanged();
				}
				public void add() {
					_cart.add(1, goodsParams.getPrice());
					_goods.setSelectedCompPosi(position);
					notifyDataSetChanged();
				}
			});
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_goods.setSelectedCompPosi(position);
					// If another row was current, the outer list must redraw to move the
					// highlight, so the whole cart adapter is refreshed; otherwise only this
					// nested list is.
					if(_cart.getPosiGoodsCur() != _posiGoods){
						_cart.setPosiGoodsCur(_posiGoods);
						_cart.notifyAdapterCart();
					}else{
						notifyDataSetChanged();
					}
				}
			});
			return v;
		}
	}

}
