/*
 * Lists an orders entry at position 0 followed by one row per supplier, and tracks which row is
 * selected. Tapping a row's name selects it through setItemSelected, which repaints the list and
 * reports the position to the owner. Long-tapping a supplier name reports its position to the
 * owner instead. Supplier rows show the supplier's number only when it is at least 1.
 */
package com.seldevan.supply.buy.lib;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/**
 * 采购库采购界面 - 供应商列表适配器。第 0 行固定为订单入口。
 */
final class AdapterBuyLibSupplier extends BaseAdapter {

	/** 订单入口所在的位置，此处不显示供应商 */
	static final int POSI_ALL_ORDERS = 0;

	/**
	 * Held by reference, not copied, so the count follows the list's current size.
	 */
	private final List<BeanBuyLibSupplier> _suppliers;
	private final LayoutInflater _inf;
	private final IOwner _owner;
	/** 当前选中项的 position（0=订单，1+=供应商），默认首位 */
	private int _posiChecked;

	/**
	 * Resolved once in the constructor: the app color marks the selected name, white the
	 * unselected ones.
	 */
	private final int _colorApp;
	private final int _colorWhite;

	interface IOwner {
		void onSupplierLongClick(int position);
		void setSelectedItem(int position);
	}

	AdapterBuyLibSupplier(Context context,
			List<BeanBuyLibSupplier> suppliers,
			IOwner owner) {
		_inf = LayoutInflater.from(context);
		_suppliers = suppliers;
		_owner = owner;
		Resources res = context.getResources();
		_colorApp = res.getColor(R.color.app_style);
		_colorWhite = res.getColor(com.seldevan.common.R.color.white);
	}

	@Override
	public int getCount() {
		// One extra row for the orders entry: three suppliers give four rows.
		return _suppliers.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Position 0 has no supplier and returns null; position p maps to supplier p - 1.
		return position == 0 ? null : _suppliers.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.buy_lib_item_supplier, parent, false);
			holder = new ViewHolder();
			holder.vAll = v.findViewById(R.id.blis_v);
			holder.tvName = (TextView) v.findViewById(R.id.blis_tv_name);
            holder.tvOrderStatus = (TextView) v.findViewById(R.id.blis_tv_order_status);
			holder.tvNum = (TextView) v.findViewById(R.id.blis_tv_num);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The order status label is hidden in every row.
		holder.tvOrderStatus.setVisibility(View.GONE);
		// Selection colors are set in both branches so a recycled view never keeps the previous
		// row's highlight.
		if (position == _posiChecked) {
			holder.tvName.setTextColor(_colorApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tvName.setTextColor(_colorWhite);
		}

		if (position == POSI_ALL_ORDERS) {
			holder.tvName.setText(R.string.order);
			holder.tvNum.setVisibility(View.GONE);
			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the row that is already selected does nothing.
					if (position != _posiChecked)
						setItemSelected(position);
				}
			});
			// Clears a long-click listener a recycled supplier row may carry, since the orders
			// entry has none.
			holder.tvName.setOnLongClickListener(null);
		} else {
			BeanBuyLibSupplier supplier = _suppliers.get(position - 1);
			holder.tvName.setText(supplier.getName());
			int num = supplier.getNum();
			// Numbers below 1 hide the badge; the visibility is set in both cases for recycled
			// views.
			if (num < 1) {
				holder.tvNum.setVisibility(View.GONE);
			} else {
				holder.tvNum.setText(Integer.toString(num));
				holder.tvNum.setVisibility(View.VISIBLE);
			}

			holder.tvName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (position != _posiChecked)
						setItemSelected(position);
				}
			});
			holder.tvName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					_owner.onSupplierLongClick(position);
					return true;
				}
			});
		}
		return v;
	}

	/** 设置选中项 */
	final void setItemSelected(int adapterPosi) {
		// The position is stored before repainting so getView sees the new selection, and the
		// owner is told last.
		_posiChecked = adapterPosi;
		notifyDataSetChanged();
		_owner.setSelectedItem(adapterPosi);
	}

	final int getPosiChecked() {
		return _posiChecked;
	}

	private static final class ViewHolder {
		View vAll;
		TextView tvName, tvNum, tvOrderStatus;
	}
}
