/*
 * Adapts one order's goods array to list rows and picks each row's layout by how many composition
 * items the goods has. With none, the row shows the name, amount and unit; with exactly one, the
 * composition name is appended to the goods name; with more, amount and unit are hidden and a
 * nested ListView is filled by the adapter from getAdapterComp. Taps on that nested list go back
 * through IAdapterOrderHasGoods to open the order's detail, and long presses dial the order's
 * phone through MyUtils.call. ViewHolder caches the view lookups of each recycled row.
 */
package com.seldevan.mer.order;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

/** 订单列表下面的商品列表 */
final class AdapterOrderItemGoods extends BaseAdapter {
	private LayoutInflater _inflater;
	private BeanOrder _order;
	private BeanOrderGoods[] _listGoods;
	private IAdapterOrderHasGoods _adapterOrder;

	/**
	 * The goods array is read once here and getCount dereferences it, so order.getListGoods() must
	 * not return null.
	 */
	AdapterOrderItemGoods(IAdapterOrderHasGoods adapterOrder, LayoutInflater inflater,
			BeanOrder order) {
		_listGoods = order.getListGoods();
		_order = order;
		_inflater = inflater;
		_adapterOrder = adapterOrder;
	}

	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public Object getItem(int position) {
		return _listGoods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int posiGoods, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item_goods, null);

			holder.tvAmount = (TextView) v.findViewById(R.id.oig_tv_amount);
			holder.tvUnit = (TextView) v.findViewById(R.id.oig_tv_unit);
			holder.tvName = (TextView) v.findViewById(R.id.oig_tv_name);
			holder.lvComp = (ListView) v.findViewById(R.id.oig_lv_comp);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Every branch below calls setVisibilityAmount, so a recycled row that last showed another
		// case gets its visibility reset.
		BeanOrderGoods goods = _listGoods[posiGoods];
		BeanOrderGoods.ItemComp[] listComp = goods.getListComp();
		if (listComp == null || listComp.length < 1) {
			setVisibilityAmount(holder, View.VISIBLE, View.GONE);
			holder.tvName.setText(goods.getName());
			holder.tvAmount.setText(Integer.toString(goods.getAmount()));
			holder.tvUnit.setText(goods.getUnit());
		} else if (listComp.length == 1) {
			setVisibilityAmount(holder, View.VISIBLE, View.GONE);

			holder.tvAmount.setText(Integer.toString(goods.getAmount()));
			holder.tvUnit.setText(goods.getUnit());
			StringBuilder sb = new StringBuilder(goods.getName());
			sb.append(" ").append(goods.getListComp()[0].getName());
			holder.tvName.setText(sb);
		} else {
			// Two or more compositions replace the amount and unit with one nested row per
			// composition, each showing that composition's own amount.
			setVisibilityAmount(holder, View.GONE, View.VISIBLE);

			holder.tvName.setText(goods.getName());
			holder.lvComp.setAdapter(getAdapterComp(goods.getListComp(), goods.getUnit()));

			holder.lvComp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Every nested row routes to the same order, whichever composition was tapped.
					_adapterOrder.gotoDetail(_order);
				};
			});
			holder.lvComp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
						long id) {
					MyUtils.call(_inflater.getContext(), _order.getTel());
					return true;
				}

			});
		}

		return v;
	}

	/**
	 * Amount and unit always share one visibility, and the nested list gets the other value
	 * passed.
	 */
	private void setVisibilityAmount(ViewHolder holder, final int amountVisible,
			final int listVisible) {
		holder.tvAmount.setVisibility(amountVisible);
		holder.tvUnit.setVisibility(amountVisible);
		holder.lvComp.setVisibility(listVisible);
	}

	/**
	 * The unit is written only when a row is first inflated, because every row of one inner
	 * adapter shows the same unit and only name and amount vary by position.
	 */
	private BaseAdapter getAdapterComp(final BeanOrderGoods.ItemComp[] listComp, final String unit) {
		return new BaseAdapter() {

			@Override
			public View getView(int posiComp, View v, ViewGroup parent) {
				ViewHolder holder;
				if (v == null) {
					v = _inflater.inflate(R.layout.order_item_comp, null);
					holder = new ViewHolder();
					v.setTag(holder);

					holder.tvAmount = (TextView) v.findViewById(R.id.oic_tv_amount);
					holder.tvUnit = (TextView) v.findViewById(R.id.oic_tv_unit);
					holder.tvName = (TextView) v.findViewById(R.id.oic_tv_name);

					holder.tvUnit.setText(unit);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				BeanOrderGoods.ItemComp comp = listComp[posiComp];
				holder.tvName.setText(comp.getName());
				holder.tvAmount.setText(Integer.toString(comp.getAmount()));

				return v;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return listComp[position];
			}

			@Override
			public int getCount() {
				return listComp.length;
			}
		};
	}

	private class ViewHolder {
		TextView tvAmount, tvUnit, tvName;
		ListView lvComp;
	}

	/**
	 * Callback that the goods rows use to open the detail of their parent order.
	 */
	interface IAdapterOrderHasGoods {
		void gotoDetail(BeanOrder order);
	}
}
