/*
 * Lazily created singleton that caches the current shop's supplier list, so it is fetched once and
 * then reused. rqGetSuppliers builds a query from ShopBean, shows a progress dialog and, on
 * success, fills the list from the response's manager, chain-shop and wholesale arrays in that
 * order. getFactories and getSuppliersForGoods answer from the cache or trigger that fetch first.
 * A login watcher registered in the constructor drops the cached list, the ordered-supplier list
 * and the unbound list, so the next access after a login fetches again. getSupplier looks a
 * supplier up by id in the cache and then in the unbound list.
 */
package com.seldevan.supply.buy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.buy.lib.ActBuyLib;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LogicSupply {
	/**
	 * Created on the first getIns call and kept for the life of the process.
	 */
	private static LogicSupply ins;

	/**
	 * Null means not loaded yet or cleared at login; every accessor uses null to decide whether to
	 * send the request.
	 */
	private List<BeanSupplier> suppliers;

	/**
	 * Only replaced through setSuppliersHasOrder, which also stamps refreshOrderTime.
	 */
	private List<BeanSupplier> suppliersHasOrder;

	/**
	 * Never null: the constructor creates it, and the login watcher only clears it.
	 */
	private List<BeanSupplier> suppliersUnbind;

	/**
	 * Milliseconds of the last setSuppliersHasOrder call; stays 0 until the first one.
	 */
	private long refreshOrderTime = 0;

	long getRefreshOrderTime() {
		return refreshOrderTime;
	}

	List<BeanSupplier> getSuppliersUnbind() {
		return suppliersUnbind;
	}

	public List<BeanSupplier> getSuppliers() {
		return suppliers;
	}

	/**
	 * 要获取suppliers,请调用getSuppliersForGoods(Context mContext, final CallbackBbg callback)或者
	 * rqGetSuppliers(Context mContext, final CallbackBbg callback)
	 */
	void setSuppliers(List<BeanSupplier> suppliers) {
		this.suppliers = suppliers;
	}

	/**
	 * A loaded cache is returned at once, without a dialog or request; otherwise the result
	 * arrives asynchronously through the handler.
	 */
	public void rqGetSuppliers(final Context mContext, final CallbackBbg callback) {
		if (suppliers != null) {
			if (callback != null) {
				callback.suc(suppliers);
			}
			return;
		}
		final DialogProgressBbg dg = new DialogProgressBbg(mContext, R.string.loading);
		ShopBean shop = ShopBean.getIns();
		// The buyFrom mask is 1 | 2 | 4 = 7, so the chain-canteen channel (8) is not requested.
		StringBuilder path = new StringBuilder("org/getSuppliersShop").append("?id=") //
				.append(shop.getId()) //
				.append("&st=").append(shop.getType()) //
				.append("&buyFrom=").append(BuyFrom.BUY_FROM_WHOLESALE | BuyFrom.BUY_FROM_MANAGER | BuyFrom.BUY_FROM_CHAIN_SHOP) //
				.append("&host=").append(AppContext.utils.getHostId());
		// The dids parameter is added only when the shop has one.
		if (shop.getDids() != null) {
			path.append("&dids=").append(shop.getDids());
		}
		NetBbg.getBbgUi(path, true, new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// Dismissed before any check, so the dialog also closes on HTTP or server failure.
				dg.dismiss();
				if (!NetBbg.isCode200(msg)) {
					return;
				}
				if (msg.obj != null) {
					JSONObject jo = (JSONObject) msg.obj;
					if (NetBbg.isSuc(jo)) {
						// The cache is replaced only on success; after a failure suppliers stays
						// null, and the next call retries.
						suppliers = new ArrayList<BeanSupplier>();
						jo = BbgJSONUtil.getJSONObject(jo, "data");

						// Each channel's array sits under its flag as a decimal string, e.g. key
						// "2" for manager; a missing key gives length 0.
						JSONArray ja = BbgJSONUtil.getJSONArray(jo, Byte.toString(BuyFrom.BUY_FROM_MANAGER));
						int len = ja == null ? 0 : ja.length();
						for (int i = 0; i < len; i++) {
							suppliers.add(new BeanSupplier(BbgJSONUtil.getJSONObjectAt(ja, i), BuyFrom.BUY_FROM_MANAGER));
						}

						ja = BbgJSONUtil.getJSONArray(jo, Byte.toString(BuyFrom.BUY_FROM_CHAIN_SHOP));
						len = ja == null ? 0 : ja.length();
						for (int i = 0; i < len; i++) {
							suppliers.add(new BeanSupplier(BbgJSONUtil.getJSONObjectAt(ja, i), BuyFrom.BUY_FROM_CHAIN_SHOP));
						}

						ja = BbgJSONUtil.getJSONArray(jo, Byte.toString(BuyFrom.BUY_FROM_WHOLESALE));
						len = ja == null ? 0 : ja.length();
						for (int i = 0; i < len; i++) {
							BeanSupplier supplier = new BeanSupplier(BbgJSONUtil.getJSONObjectAt(ja, i),
									BuyFrom.BUY_FROM_WHOLESALE);
							if (supplier != null) {
								suppliers.add(supplier);
							}
						}

						if (callback != null) {
							callback.suc(suppliers);
						}
					} else if (BbgJSONUtil.getInt(jo, "code", 0) == 13) {
						MyUtils.showDialogRsNoCodeBbg(mContext, jo);
					} else {
						Toast.makeText(mContext, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Unlike rqGetSuppliers, this requires a non-null callback; if the fetch fails, the callback
	 * is never invoked.
	 */
	public void getFactories(final Context mContext, final CallbackBbg callback) {
		if (suppliers != null) {
			callback.suc(getFactories());
			return;
		}

		rqGetSuppliers(mContext, new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				callback.suc(getFactories());
			}
		});
	}

	/**
	 * Hands over the whole cached list; on fetch failure the callback is not called.
	 */
	public void getSuppliersForGoods(final Context mContext, final CallbackBbg callback) {
		if (suppliers != null) {
			callback.suc(suppliers);
		} else {
			rqGetSuppliers(mContext, new CallbackBbg() {
				@Override
				public void suc(Object rs) {
					callback.suc(suppliers);
				}
			});
		}
	}

	/**
	 * Not cached: each call requests the server again, and every entry is tagged as wholesale.
	 */
	public void rqGetFactoriesByGoods(final Context mContext, final CallbackBbg callback) {
		ShopBean shop = ShopBean.getIns();
		StringBuilder path = new StringBuilder("supply/getFactoriesByGoods") //
				.append("?id=").append(shop.getId()) //
				.append("&rqT=").append(shop.getType());
		final DialogProgressBbg dg = new DialogProgressBbg(mContext, R.string.loading);
		NetBbg.getBbgUi(path, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				dg.dismiss();
				if (!NetBbg.isCode200(msg)) {
					return;
				}
				if (msg.obj != null) {
					JSONObject jo = (JSONObject) msg.obj;
					if (NetBbg.isSuc(jo)) {
						JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");

						List<BeanSupplier> factories = new ArrayList<BeanSupplier>();

						int len = ja == null ? 0 : ja.length();
						for (int i = 0; i < len; i++) {
							factories.add(new BeanSupplier(BbgJSONUtil.getJSONObjectAt(ja, i), BuyFrom.BUY_FROM_WHOLESALE));
						}
						if (callback != null) {
							callback.suc(factories);
						}
					} else if (BbgJSONUtil.getInt(jo, "code", 0) == 13) {
						MyUtils.showDialogRsNoCodeBbg(mContext, jo);
					} else {
						Toast.makeText(mContext, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Keeps only factory and workshop types; it reads suppliers directly, so callers must ensure
	 * it is loaded.
	 */
	private List<BeanSupplier> getFactories() {
		List<BeanSupplier> list = new ArrayList<BeanSupplier>();

		for (int i = 0, len = suppliers.size(); i < len; i++) {
			byte type = suppliers.get(i).getType();
			if (type == ShopType.TYPE_FACTORY || type == ShopType.TYPE_WORKSHOP) {
				list.add(suppliers.get(i));
			}
		}

		return list;
	}

	List<BeanSupplier> getSuppliersHasOrder() {
		return suppliersHasOrder;
	}

	void setSuppliersHasOrder(List<BeanSupplier> suppliersHasOrder) {
		this.suppliersHasOrder = suppliersHasOrder;
		// Records when the ordered-supplier list was last refreshed.
		refreshOrderTime = System.currentTimeMillis();
	}

	/**
	 * Returns null when the cache is not loaded, even if the id is in the unbound list, because
	 * that list is searched only inside the check.
	 */
	public BeanSupplier getSupplier(long supplierId) {
		if (suppliers != null) {
			for (int i = 0, len = suppliers.size(); i < len; i++) {
				if (suppliers.get(i).getId() == supplierId) {
					return suppliers.get(i);
				}
			}

			for (int i = 0, len = suppliersUnbind.size(); i < len; i++) {
				if (suppliersUnbind.get(i).getId() == supplierId) {
					return suppliersUnbind.get(i);
				}
			}
		}
		return null;
	}

	public static LogicSupply getIns() {
		if (ins == null) {
			ins = new LogicSupply();
		}
		return ins;
	}

	private LogicSupply() {
		// Created once here, so the watcher below can clear it instead of reallocating it.
		suppliersUnbind = new ArrayList<BeanSupplier>();

		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				// Setting null rather than clearing forces the next rqGetSuppliers to fetch again
				// for the new login.
				suppliers = null;
				suppliersHasOrder = null;
				suppliersUnbind.clear();
			}
		});
	}

	/**
	 * Builds the intent that opens the ActBuyLib screen.
	 */
	public static Intent createPurchaseIntent(Context ctx) {
		return new Intent(ctx, ActBuyLib.class);
	}

	public static void startPurchase(Context ctx) {
		ctx.startActivity(createPurchaseIntent(ctx));
	}

}
