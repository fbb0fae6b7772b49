/*
 * Builds the cart list as a flat sequence of rows, each either a supplier header or one of that
 * supplier's goods, from the suppliers given to rebuild. Headers show name, count and money total.
 * Goods rows reuse the shared cart binder and send quantity edits to the AddSubListener.
 * getItemViewType reads the type stored in each CartRow, so headers and goods rows recycle
 * separately.
 */
package com.seldevan.supply.buy.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplyGoodsCartBinder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.WdCartNum;

import java.util.ArrayList;
import java.util.List;

/**
 * 采购库采购界面 - 购物车适配器（含供应商头 + 商品）
 */
final class AdapterBuyLibCart extends BaseAdapter {

	/**
	 * Stored in CartRow and returned directly as the view type, so both must stay within 0 to
	 * getViewTypeCount minus one.
	 */
	private static final int TYPE_SUPPLIER = 0;
	private static final int TYPE_GOODS = 1;

	/**
	 * One list row; the factories set exactly one of supplier or goods, matching type.
	 */
	private static final class CartRow {
		private final int type;
		private final BeanBuyLibSupplier supplier;
		private final BeanSupplyGoodsWsBasic goods;

		private CartRow(int type, BeanBuyLibSupplier supplier, BeanSupplyGoodsWsBasic goods) {
			this.type = type;
			this.supplier = supplier;
			this.goods = goods;
		}

		private static CartRow supplier(BeanBuyLibSupplier s) {
			return new CartRow(TYPE_SUPPLIER, s, null);
		}

		private static CartRow goods(BeanSupplyGoodsWsBasic g) {
			return new CartRow(TYPE_GOODS, null, g);
		}
	}

	private static final class SupplierHolder {
		TextView tvName, tvNum, tvTotal;
	}

	private final List<CartRow> _rows = new ArrayList<>();
	private final LayoutInflater _inf;
	private final Context _context;
	private final AdapterBuyLib.AddSubListener _addSubListener;

	AdapterBuyLibCart(Context context, AdapterBuyLib.AddSubListener addSubListener) {
		_inf = LayoutInflater.from(context);
		_context = context;
		_addSubListener = addSubListener;
	}

	/** 根据供应商结构重建行（供应商头 + 其下商品），仅保留数量>0 的商品 */
	final void rebuild(List<BeanBuyLibSupplier> suppliers) {
		_rows.clear();
		if (suppliers != null) {
			for (int i = 0, len = suppliers.size(); i < len; ++i) {
				BeanBuyLibSupplier s = suppliers.get(i);
				// Suppliers whose getNum is below 1 get no header and none of their goods.
				if (s.getNum() < 1)
					continue;
				_rows.add(CartRow.supplier(s));
				List<BeanSupplyGoodsWsBasic> goods = s.getGoods();
				// Only goods with a positive number follow the header: goods with numbers 2, 0, 1
				// give a header plus two rows. getGoods must not return null here.
				for (int j = 0, lenj = goods.size(); j < lenj; ++j) {
					BeanSupplyGoodsWsBasic g = goods.get(j);
					if (g.getNum() > 0)
						_rows.add(CartRow.goods(g));
				}
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _rows.size();
	}

	@Override
	public Object getItem(int position) {
		return _rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return _rows.get(position).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CartRow row = _rows.get(position);
		return row.type == TYPE_SUPPLIER
				? bindSupplierView(convertView, parent, row.supplier)
				: bindGoodsView(convertView, parent, row.goods);
	}

	private View bindSupplierView(View convertView, ViewGroup parent, BeanBuyLibSupplier s) {
		SupplierHolder holder;
		View v = convertView;
		if (v == null) {
			holder = new SupplierHolder();
			v = _inf.inflate(R.layout.buy_lib_item_cart_supplier, parent, false);
			holder.tvName = (TextView) v.findViewById(R.id.blcs_tv_name);
			holder.tvNum = (TextView) v.findViewById(R.id.blcs_tv_num);
			holder.tvTotal = (TextView) v.findViewById(R.id.blcs_tv_total);
			v.setTag(holder);
		} else {
			holder = (SupplierHolder) v.getTag();
		}
		holder.tvName.setText(s.getName());
		holder.tvNum.setText(Integer.toString(s.getNum()));
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(s.getTotal()));
		return v;
	}

	private View bindGoodsView(View convertView, ViewGroup parent, final BeanSupplyGoodsWsBasic goods) {
		View v = SupplyGoodsCartBinder.inflate(_inf, convertView, parent, false);
		SupplyGoodsCartBinder.ViewHolder holder = SupplyGoodsCartBinder.getHolder(v);
		SupplyGoodsCartBinder.bindBasicInfo(holder, goods);
		// Price is shown only for status 0; visibility is set in both cases so a recycled view is
		// reset.
		if (goods.getStatus() == 0)
			holder.vPrice.setVisibility(View.VISIBLE);
		else
			holder.vPrice.setVisibility(View.GONE);
		SupplyGoodsCartBinder.bindDetailInfo(_context, holder, goods);
		// Quantity edits go to the shared listener with the bound goods; the getNumBase value is
		// raised to at least 1.
		SupplyGoodsCartBinder.bindCartNum(holder, goods, new WdCartNum.OnAddSubListener() {
			@Override
			public final void setNum(int num) {
				_addSubListener.setNum(goods, num);
			}
		}, (short) Math.max(1, goods.getNumBase()), false);
		return v;
	}
}
