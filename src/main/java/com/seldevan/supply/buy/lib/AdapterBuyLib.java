/*
 * Backs a purchasing list that runs in one of two modes. setSupplier fills a flat row list with
 * one supplier's orders followed by its goods. In that mode getView hands order rows to a nested
 * order adapter and binds goods rows itself, with quantity controls. setAllOrders instead shows
 * one row per supplier that has orders, each row with its own nested order list. Both setters
 * reset all shared state before filling it, so the last call decides the mode. Order changes in
 * any nested adapter come back through a shared callback that refreshes this list and then runs
 * the caller's onOrderChanged.
 */
package com.seldevan.supply.buy.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.AdapterOrderSupply;
import com.seldevan.supply.SupplyOrderDO;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplyGoodsCartBinder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdCartNum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 采购库采购界面适配器
 */
final class AdapterBuyLib extends BaseAdapter {

	/**
	 * View type ids returned by getItemViewType; they must stay distinct and below
	 * getViewTypeCount (3) so recycled views are only reused for rows of the same layout.
	 */
	private static final int TYPE_ORDER = 0;
	private static final int TYPE_GOODS = 1;
	private static final int TYPE_SUPPLIER_GROUP = 2;
	/** 全部订单模式：按供应商分组显示订单 */
	private boolean _allOrdersMode;
	/** 单供应商模式的行：前 _orderCount 项为订单，其后为商品 */
	private final List<Object> _rows = new ArrayList<>();
	/** 全部订单模式下有订单的供应商列表 */
	private final List<BeanBuyLibSupplier> _suppliersWithOrders = new ArrayList<>();

	private final Activity _act;
	private final LayoutInflater _inf;

	/**
	 * Boundary in _rows between orders and goods: positions below it are orders, so with 2 orders
	 * position 2 is the first goods row.
	 */
	private int _orderCount;
	/** 订单适配器（单供应商模式） */
	private BuyLibOrderAdapter _orderAdapter;

	private final AddSubListener _addSubListener;
	private final Runnable _onOrderChanged;
	private final GoodsOptListener _goodsOptListener;
	private SupplierClickListener _supplierClickListener;

	/** 供应商被点击 */
	interface SupplierClickListener {
		void onSupplierClick(BeanBuyLibSupplier supplier);
	}

	AdapterBuyLib(Activity act, AddSubListener addSubListener,
			Runnable onOrderChanged, GoodsOptListener goodsOptListener) {
		_act = act;
		_inf = LayoutInflater.from(act);
		_addSubListener = addSubListener;
		_onOrderChanged = onOrderChanged;
		_goodsOptListener = goodsOptListener;
	}

	final void setSupplierClickListener(SupplierClickListener l) {
		_supplierClickListener = l;
	}

	/** 设置当前供应商（退出全部订单模式） */
	final void setSupplier(BeanBuyLibSupplier supplier) {
		// All mode state is cleared first so nothing from the previous supplier or from all-orders
		// mode carries into the new rows.
		_rows.clear();
		_suppliersWithOrders.clear();
		_orderCount = 0;
		_orderAdapter = null;
		_allOrdersMode = false;

		if (supplier != null) {
			List<SupplyOrderWsDO> orders = supplier.getOrders();
			if (orders != null && !orders.isEmpty()) {
				_orderCount = orders.size();
				_rows.addAll(orders);
				BeanSupplier supp = supplier.toBeanSupplier();
				// The nested adapter is created only when there are orders; getView reaches it
				// only for positions below _orderCount, so with no orders it is never asked for a
				// view.
				_orderAdapter = new BuyLibOrderAdapter(
						_act, supplier, supp, orders, _orderChangedCallback
				);
			}
			// Goods are appended after the orders, keeping the orders-first layout that
			// getItemViewType and goodsPosi rely on.
			List<BeanSupplyGoodsWsBasic> goods = supplier.getGoods();
			if (goods != null)
				_rows.addAll(goods);
		}
		notifyDataSetChanged();
	}

	/** 全部订单模式：按供应商分组显示全部有订单的供应商 */
	final void setAllOrders(List<BeanBuyLibSupplier> suppliers) {
		_rows.clear();
		_suppliersWithOrders.clear();
		_orderCount = 0;
		_orderAdapter = null;
		_allOrdersMode = true;

		if (suppliers != null) {
			int len = suppliers.size();
			for (int i = 0; i < len; ++i) {
				// Suppliers without orders are left out, so three suppliers where one has none
				// yield two rows; each element must be non-null because getOrders is called on it.
				BeanBuyLibSupplier s = suppliers.get(i);
				List<SupplyOrderWsDO> orders = s.getOrders();
				if (orders != null && !orders.isEmpty())
					_suppliersWithOrders.add(s);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// In all-orders mode only the supplier list counts; _rows was cleared by setAllOrders and
		// stays empty.
		return _allOrdersMode ? _suppliersWithOrders.size() : _rows.size();
	}

	@Override
	public Object getItem(int position) {
		return _allOrdersMode ? _suppliersWithOrders.get(position) : _rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (_allOrdersMode)
			return TYPE_SUPPLIER_GROUP;
		// In single-supplier mode the type comes purely from the position relative to the
		// order/goods boundary.
		return (position < _orderCount) ? TYPE_ORDER : TYPE_GOODS;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_SUPPLIER_GROUP) {
			SupplierGroupHolder holder;
			if (v == null) {
				v = _inf.inflate(R.layout.supplier_item_has_order, parent, false);
				holder = new SupplierGroupHolder();
				holder.tvSupplier = (TextView) v.findViewById(R.id.siho_tv_name);
				holder.lvOrders = (ListView) v.findViewById(R.id.siho_lv_order);
				v.setTag(holder);
			} else {
				holder = (SupplierGroupHolder) v.getTag();
			}

			final BeanBuyLibSupplier supplier = _suppliersWithOrders.get(position);
			holder.tvSupplier.setText(supplier.getName());
			// A fresh nested adapter is built on every bind, so a recycled group row shows the
			// current supplier's orders and reports changes through the shared callback.
			BuyLibOrderAdapter adapter = new BuyLibOrderAdapter(_act, supplier, supplier.toBeanSupplier(), supplier.getOrders(), _orderChangedCallback);
			holder.lvOrders.setAdapter(adapter);

			holder.tvSupplier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_supplierClickListener != null)
						_supplierClickListener.onSupplierClick(supplier);
				}
			});
			return v;
		}

		// Order rows are delegated with the same position, which lines up because orders fill the
		// first _orderCount rows in the same sequence as the nested adapter's list.
		if (type == TYPE_ORDER)
			return _orderAdapter.getView(position, v, parent);

		v = SupplyGoodsCartBinder.inflate(_inf, v, parent, false);
		SupplyGoodsCartBinder.ViewHolder holder = SupplyGoodsCartBinder.getHolder(v);

		final BeanSupplyGoodsWsBasic goods = (BeanSupplyGoodsWsBasic) _rows.get(position);
		// Index within the goods part, handed to the long-click listener: with 2 orders, position
		// 5 gives 3.
		final int goodsPosi = position - _orderCount;
		SupplyGoodsCartBinder.bindBasicInfo(holder, goods);
		SupplyGoodsCartBinder.bindDetailInfo(_act, holder, goods);

		// Status 0 is the only state with an editable quantity; any other status shows a text
		// label instead.
		final boolean normal = (goods.getStatus() == 0);
		if (_goodsOptListener != null)
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					_goodsOptListener.onGoodsLongClick(goodsPosi);
					return true;
				}
			});
		// Clears a click listener left on a recycled view, since goods rows here react only to
		// long clicks.
		v.setOnClickListener(null);

		// Both branches set every visibility, gravity and name color they touch, so a view
		// recycled from the other branch is fully reset.
		if (normal) {
			holder.vPrice.setVisibility(View.VISIBLE);
			((LinearLayout) holder.vPrice).setGravity(Gravity.NO_GRAVITY);
			holder.tvOffline.setVisibility(View.GONE);
			holder.tvPrice.setVisibility(View.VISIBLE);
			holder.tvUnit.setVisibility(View.VISIBLE);
			holder.tvNorm.setVisibility(View.VISIBLE);
			holder.tvName.setTextColor(Color.BLACK);
			holder.wcn.setVisibility(View.VISIBLE);
			// Quantity edits go to the outer listener together with the bound goods; the
			// getNumBase value is raised to at least 1 before narrowing to short, so a base of 0
			// is passed as 1.
			SupplyGoodsCartBinder.bindCartNum(holder, goods, new WdCartNum.OnAddSubListener() {
				@Override
				public final void setNum(int num) {
					_addSubListener.setNum(goods, num);
				}
			}, (short)Math.max(1, goods.getNumBase()), false);

		} else {
			// Statuses matched by isOfflineStatus get the offline label; any other non-zero status
			// gets the deleted label.
			boolean offline = isOfflineStatus(goods.getStatus());
			holder.vPrice.setVisibility(View.VISIBLE);
			((LinearLayout) holder.vPrice).setGravity(Gravity.END);
			holder.tvPrice.setVisibility(View.GONE);
			holder.tvUnit.setVisibility(View.GONE);
			holder.tvNorm.setVisibility(View.GONE);
			holder.wcn.setVisibility(View.GONE);
			holder.tvOffline.setVisibility(View.VISIBLE);
			holder.tvOffline.setText(offline
					? R.string.buy_lib_goods_status_offline
					: R.string.buy_lib_goods_status_del);
			holder.tvName.setTextColor(Color.BLACK);
		}
		return v;
	}

	interface GoodsOptListener {
		void onGoodsLongClick(int goodsPosi);
	}

	interface AddSubListener {
		void setNum(BeanSupplyGoodsWsBasic goods, int num);
	}

	/**
	 * Shared by every nested order adapter: refreshes this list first, then notifies the owner if
	 * one was given.
	 */
	private final Runnable _orderChangedCallback = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
			if (_onOrderChanged != null)
				_onOrderChanged.run();
		}
	};

	/** 供应商行（全部订单模式列表项） */
	private static final class SupplierGroupHolder {
		TextView tvSupplier;
		ListView lvOrders;
	}

	/**
	 * True when any of the checks on bits 2, 1, 4, 8 or 0x10 passes; the first two go through
	 * MyUtils.and, the rest mask the byte as unsigned.
	 */
	private static boolean isOfflineStatus(byte status) {
		return MyUtils.and(status, (byte) 2)
				|| MyUtils.and(status, (byte) 1)
				|| (status & 0xFF & 4) != 0
				|| (status & 0xFF & 8) != 0
				|| (status & 0xFF & 0x10) != 0;
	}

	/**
	 * Keeps at most the last three digits: 12345 becomes "345", while 42 stays "42".
	 */
	private static CharSequence formatSnMax3(int sn) {
		String snStr = Integer.toString(sn);
		if (snStr.length() > 3) {
			snStr = snStr.substring(snStr.length() - 3);
		}
		return snStr;
	}

	/** 采购库订单适配器：订单变化时通知外部 */
	static final class BuyLibOrderAdapter extends AdapterOrderSupply {
		final Activity _act;
		final BeanBuyLibSupplier _libSupplier;

		private final Runnable _onChanged;

		BuyLibOrderAdapter(Activity act, BeanBuyLibSupplier libSupplier, BeanSupplier supplier,
				List<SupplyOrderWsDO> orderList, Runnable onChanged) {
			super(act, supplier, orderList);
			_act = act;
			_libSupplier = libSupplier;
			_onChanged = onChanged;
		}

		@Override
		protected void onSetStatusSuc(SupplyOrderDO order, JSONObject joRs) {
			// Only when the order has reached the got-goods status is the total refreshed from the
			// response's "total" field, with the current total passed as the fallback.
			if (order.getStatus() == OrderStatusNew.ORDER_STATUS_GOT_GOODS)
				order.setTotal(BbgJSONUtil.getInt(joRs, "total", order.getTotal()));
		}

		@Override
		protected void showDialogFinish(final SupplyOrderDO order) {
			// Only main-store shops get the goods-check flow; other shop types keep the base
			// dialog.
			if(ShopBean.getIns().getType() == ShopType.TYPE_STORE_MAIN){
				// Orders at or past hand-out go straight to the goods check; earlier ones first
				// get a warning offering to continue anyway, call the supplier, or dismiss.
				if (order.getStatus() >= OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT) {
					showDialogCheckOg(order);
				} else {
					new AlertDialog.Builder(_act)
							.setTitle(R.string.dialog_alert)
							.setMessage(R.string.order_t_set_status_got_goods_before_handout)
							.setNegativeButton(R.string.wso_status_handout, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showDialogCheckOg(order);
								}
							})
							.setPositiveButton(R.string.supplier_conn, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MyUtils.dial(_act, _libSupplier.getTel());
								}
							})
							.setNeutralButton(R.string.known, null)
							.create().show();
				}
			}else {
				super.showDialogFinish(order);
			}
		}

		final void showDialogCheckOg(final SupplyOrderDO order) {
			BuyLibDialogHelper.showDialogGoodsCheck(_act, _libSupplier, order, new BuyLibDialogHelper.GoodsCheckCallback() {
				@Override
				public void onSign() {
					// Signing the check requests the pre-got-goods status, with the got-goods
					// action as the label.
					rqSetStatus(order, OrderStatusNew.ORDER_STATUS_GOT_GOODS_PRE, R.string.order_opt_got_goods);
				}
			});
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			v = super.getView(position, v, parent);
			Object o = getItem(position);
			if (o instanceof SupplyOrderWsDO) {
				// The meal view may be absent from the inflated layout, so it is only filled when
				// found, with the sequence cut to three digits.
				TextView tvMeal = (TextView) v.findViewById(R.id.sio_tv_meal);
				if (tvMeal != null)
					tvMeal.setText(formatSnMax3(((SupplyOrderWsDO) o).getSn()));
			}
			return v;
		}

		@Override
		public void notifyDataSetChanged() {
			// Every refresh of this adapter also runs the change callback, so the outer list and
			// its owner update as well.
			super.notifyDataSetChanged();
			if (_onChanged != null)
				_onChanged.run();
		}
	}
}
