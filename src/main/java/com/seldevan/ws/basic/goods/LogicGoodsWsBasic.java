/*
 * Holds the current shop's goods catalogue in memory and keeps it in step with the server.
 * rqGetAllGoodsShop, reached through initData, loads the categories, and each category has a
 * normal and an offline goods list. The search, lookup, status, order and delete methods then read
 * and edit those lists in place, renumbering each goods' posi so it matches its index.
 * Server-confirmed changes are then pushed to the registered watchers. Production-day lists are
 * cached per shop type and goods id, and logging out drops both the categories and that cache.
 */
package com.seldevan.ws.basic.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, created by getIns; its state lasts until the login-out watcher clears it.
 */
public final class LogicGoodsWsBasic {
	private static LogicGoodsWsBasic ins;

	/**
	 * Null until the first non-empty load and again after logout; initData and unInit both use
	 * null to mean "not loaded".
	 */
	private List<WsBasicCataDO> catas;

	/**
	 * The inner map is keyed by goods id; a missing inner entry means that goods' list has not
	 * been fetched yet.
	 */
	private SparseArray<LongSparseArray<List<GoodsProdDayDO>>> mapGidProdDayList;// key is shopType

	private ShopBean _shop;
	private AdaC _cataAdapter;
	private Set<GoodsWatcher> _setGoodsWatcher;
	private Set<GoodsCataWatcher> _setGoodsCataWatcher;

	private int iGoodsSearch;// 计数器，getAllGoodsForSearch函数用

	private LogicGoodsWsBasic() {
		mapGidProdDayList = new SparseArray<>();
		_shop = ShopBean.getIns();
		_setGoodsWatcher = new HashSet<>();
		_setGoodsCataWatcher = new HashSet<>();
		// Clearing here makes the next initData call reload from the server instead of serving the
		// previous account's catalogue.
		_shop.addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			@Override
			public void loginOut() {
				catas = null;
				mapGidProdDayList.clear();
			}
		});
	}

	/**
	 * With categories already loaded, the callback runs at once with the cached list; otherwise it
	 * runs only if the server reply is a non-empty object.
	 */
	public void initData(Context context, CallbackBbg callback) {
		if (catas == null) {
			rqGetAllGoodsShop(context, _shop, callback);
		} else {
			if (callback != null) {
				callback.suc(catas);
			}
		}
	}

	public void rqGetAllGoodsShop(final Context context,
			final ISupplier supplier, final CallbackBbg callback) {
		// The progress dialog is dismissed at the end of response, on both the success and the
		// error path.
		final DialogProgressBbg dialogProgress = new DialogProgressBbg(
				context, R.string.loading);
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("supply/getShop").append("?id=")
						.append(supplier.getId()).append("&st=")
						.append(supplier.getType());
			}

			@Override
			public void response(JSONObject jo) {
				// An empty JSON object counts as a failed load: catas keeps its previous value,
				// the error dialog is shown and the callback is not called.
				if (jo.length() > 0) {
					final JSONArray jaCata = BbgJSONUtil.getJSONArray(jo,
							"catas");
					if (jaCata != null) {
						final int len = jaCata.length();
						// Each category is built from its JSON object plus its index in the reply
						// array.
						catas = new ArrayList<WsBasicCataDO>(len);
						for (int i = 0; i < len; i++) {
							catas.add(new WsBasicCataDO(BbgJSONUtil
									.getJSONObjectAt(jaCata, i), i));
						}
					} else {
						// A reply without "catas" still counts as loaded, so unInit turns false
						// with an empty category list.
						catas = new ArrayList<>();
					}

					// The refresh time is stored and watchers are told before the caller's
					// callback runs, so watchers already see the new lists.
					DBAccount.getIns().setTimeRefreshGoods();
					notifyRefreshAllGoods();
					if (callback != null) {
						callback.suc(catas);
					}
				} else {
					showDialogGetInfoError(context);
				}
				dialogProgress.dismiss();
			}
		});
	}

	private void showDialogGetInfoError(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_dm_get_info_error)
				.setNegativeButton(R.string.lg_dbt_bbg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyUtils.call(context, "13000000000");
							}
						}).setPositiveButton(R.string.known, null).create()
				.show();
	}

	public SupplyGoodsDO[] getAllGoodsForSearch() {
		final SupplyGoodsDO[] sgdos;
		// The counter is shared with the private helpers below, so it must be reset to zero before
		// each collection pass.
		iGoodsSearch = 0;
		if (catas != null) {
			// Starts with room for 1000 and grows by 1000 as needed; for example, 2300 goods grow
			// the array to 2000 and then 3000 slots, and copyOf trims it to 2300.
			SupplyGoodsDO[] rsGoodses = new SupplyGoodsDO[1000];
			rsGoodses = getAllGoodsForSearch(catas, rsGoodses);
			sgdos = Arrays.copyOf(rsGoodses, iGoodsSearch);
		} else {
			sgdos = new SupplyGoodsDO[0];
		}
		return sgdos;
	}

	/**
	 * Goods are collected category by category, with the normal list before the offline list of
	 * the same category.
	 */
	private SupplyGoodsDO[] getAllGoodsForSearch(List<WsBasicCataDO> catas,
			SupplyGoodsDO[] rsGoodses) {
		WsBasicCataDO cata;
		final int len = catas.size();
		for (int i = 0; i < len; i++) {
			cata = catas.get(i);
			rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListNormal(),
					rsGoodses);
			rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListOffline(),
					rsGoodses);
		}

		return rsGoodses;
	}

	private SupplyGoodsDO[] getAllGoodsForSearchByGoodsList(
			List<SupplyGoodsDO> goodses, SupplyGoodsDO[] rsGoodses) {
		// Writing resumes at the shared counter, so successive lists are appended one after
		// another in the same array.
		int igoods = iGoodsSearch;
		int lenGoods = rsGoodses.length;
		for (int i = 0, len = goodses.size(); i < len; i++, igoods++) {
			if (igoods >= lenGoods) {
				// The grown array replaces the caller's, which is why every helper returns it and
				// the caller reassigns it.
				rsGoodses = Arrays.copyOf(rsGoodses, (lenGoods += 1000));
			}
			rsGoodses[igoods] = goodses.get(i);
		}
		iGoodsSearch = igoods;
		return rsGoodses;
	}

	public List<WsBasicCataDO> getCatas() {
		return catas;
	}

	public boolean unInit() {
		return catas == null;
	}

	public AdaC getAdapter() {
		return _cataAdapter;
	}

	public void setAdaC(AdaC cataAdapter) {
		_cataAdapter = cataAdapter;
	}

	/**
	 * Expects catas to be loaded, because findGoods reads its size directly.
	 */
	void searchGoods(List<SupplyGoodsDO> rsList, CharSequence name, long gid) {
		findGoods(rsList, catas, name, gid);
	}

	/**
	 * Stops as soon as rsList holds 10 entries, counting any entries the caller had already put in
	 * it.
	 */
	private void findGoods(List<SupplyGoodsDO> rsList,
			List<WsBasicCataDO> catas, CharSequence name, long gid) {
		List<SupplyGoodsDO> listGoods;
		for (int i = 0, size = catas.size(); i < size; i++) {

			listGoods = catas.get(i).getListNormal();
			findGoodsInGoodsList(rsList, listGoods, name, gid);
			if (rsList.size() > 9) {
				break;
			}

			findGoodsInGoodsList(rsList, catas.get(i).getListOffline(), name,
					gid);
			if (rsList.size() > 9) {
				break;
			}
		}
	}

	private void findGoodsInGoodsList(List<SupplyGoodsDO> rsList,
			List<SupplyGoodsDO> listGoods, CharSequence name, long gid) {
		// Both forms of the key are built once per list instead of once per goods.
		String key = name.toString();
		String keyLower = key.toLowerCase();
		SupplyGoodsDO goods;
		for (int j = 0, jsize = listGoods.size(); j < jsize; j++) {
			goods = listGoods.get(j);
			// The goods whose id equals gid is left out, so the goods being edited never appears
			// among its own matches.
			if (goods.getId() != gid && matchGoodsName(goods, key, keyLower)) {
				rsList.add(goods);
				if (rsList.size() > 9) {// 够10个就不继续找下去了
					return;
				}
			}
		}
	}

	// 名字包含就算
	private static boolean matchGoodsName(SupplyGoodsDO goods, String key,
			String keyLower) {
		// The Chinese name must contain the key with exact case, while the English name is
		// compared in lower case on both sides.
		return (goods.getName() != null && goods.getName().contains(key))
				|| (goods.getEname() != null && goods.getEname().toLowerCase()
						.contains(keyLower));
	}

	public SupplyGoodsDO getGoods(long gid) {
		return getGoodsInCata(catas, gid);
	}

	/**
	 * Returns the first goods with that id in category order, searching normal before offline;
	 * returns null when nothing is loaded or no id matches.
	 */
	private SupplyGoodsDO getGoodsInCata(List<WsBasicCataDO> listCata, long gid) {
		if (listCata != null) {
			SupplyGoodsDO goods;
			WsBasicCataDO cata;
			for (Iterator<WsBasicCataDO> itr = listCata.iterator(); itr
					.hasNext();) {
				cata = itr.next();
				goods = getGoodsInGoodsList(cata.getListNormal(), gid);
				if (goods != null) {
					return goods;
				}
				goods = getGoodsInGoodsList(cata.getListOffline(), gid);
				if (goods != null) {
					return goods;
				}
			}
		}
		return null;
	}

	private SupplyGoodsDO getGoodsInGoodsList(List<SupplyGoodsDO> listGoods,
			long gid) {
		SupplyGoodsDO goods;
		for (Iterator<SupplyGoodsDO> itr = listGoods.iterator(); itr.hasNext();) {
			goods = itr.next();
			if (goods.getId() == gid) {
				return goods;
			}
		}
		return null;
	}

	/**
	 * The request sends isInOfflineList as "normal", so a goods now in the offline list asks to go
	 * back to normal and vice versa.
	 */
	void changeGoodsStatus(final Context context, final SupplyGoodsDO goods,
			final CallbackBbg callback) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "supply/setGoodsStatus";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", goods.getId());
				map.put("mode", _shop.getMode());
				map.put("normal", goods.isInOfflineList());
				map.put("sid", _shop.getId());
				map.put("st", _shop.getType());
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new status comes from the reply's "data" field, with 0 when that field
					// is absent.
					goods.setStatus((byte) BbgJSONUtil.getInt(jo, "data", 0));
					WsBasicCataDO cata = goods.getCata();
					// isInOfflineList is read after the new status is stored; when it is true the
					// goods moves from the normal list into the offline list.
					if (goods.isInOfflineList()) {
						moveGoodsToNewList(goods, cata.getListNormal(),
								cata.getListOffline());
					} else {
						moveGoodsToNewList(goods, cata.getListOffline(),
								cata.getListNormal());
						// A goods that lands anywhere but the top of the normal list triggers a
						// dialog that lets the user set its position.
						if (goods.getPosi() > 0) {
							showDialogSetGoodsSn(context, null,
									R.string.goods_dt_online_suc, goods,
									cata.getListNormal(),
									new DialogSetSn.PositionChangeNotify() {
										@Override
										public void positionChangeNotify(
												int from, int to) {
											// After the dialog moves the goods, the normal list is
											// renumbered before watchers are told.
											updateGoodsPosi(cata
													.getListNormal());
											exeSetStatusSuc(goods, callback);
										}
									});
						}
					}
					// Runs straight after the move; when the position dialog is shown,
					// exeSetStatusSuc also runs from its position callback.
					exeSetStatusSuc(goods, callback);
				}
			}
		});
	}

	private void exeSetStatusSuc(final SupplyGoodsDO goods,
			CallbackBbg callback) {
		if (callback != null) {
			callback.suc(null);
		}
		notifySetGoodsStatus(goods);
	}

	// 弹窗 更新goods 在cata中的位置 顺序
	void showDialogSetGoodsSn(Context context, ListView lvGoods,
			int residTitle, final SupplyGoodsDO goods,
			List<SupplyGoodsDO> listGoods,
			DialogSetSn.PositionChangeNotify posiChangeNotify) {
		// "fk" is the category id and "normal" tells the server which of the two lists is being
		// reordered.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", goods.getCata().getId());
		map.put("normal", !goods.isInOfflineList());
		map.put("mode", _shop.getMode());
		map.put("sid", _shop.getId());
		map.put("st", _shop.getType());
		new DialogSetSn<>(context, goods.getPosi(), lvGoods, listGoods,
				residTitle, "supply/setGoodsSn", map, posiChangeNotify);
	}

	// rq set success
	public void moveGoodsToNewList(SupplyGoodsDO goods,
			List<SupplyGoodsDO> listPre, List<SupplyGoodsDO> listNew) {
		// Precondition: goods.getPosi() must equal the goods' current index in listPre, because
		// removal is by index.
		listPre.remove(goods.getPosi());
		int i = 0;
		int sn = goods.getSn();
		// listNew is kept in descending sn order, and the loop counts the leading goods whose sn
		// is at least this goods' sn. For example, with sns [9,7,4] and sn 5 it stops with i=2, so
		// the list becomes [9,7,5,4]; goods with an equal sn stay ahead of the inserted one.
		for (Iterator<SupplyGoodsDO> itr = listNew.iterator(); itr.hasNext()
				&& itr.next().getSn() >= sn; i++)
			;
		goods.setPosi(i);
		listNew.add(i++, goods);
		// Both lists have shifted, so every posi is rewritten to keep posi equal to the list
		// index.
		updateGoodsPosi(listPre);
		updateGoodsPosi(listNew);
	}

	/**
	 * Restores the rule that each goods' posi is its index in its own list.
	 */
	void updateGoodsPosi(List<SupplyGoodsDO> listGoods) {
		for (int i = 0, size = listGoods.size(); i < size; i++) {
			listGoods.get(i).setPosi(i);
		}
	}

	void delGoods(final Context context, final SupplyGoodsDO goods) {
		final Resources mResources = context.getResources();
		StringBuilder msg = new StringBuilder(mResources.getString(
				R.string.mt2_d_del_0)).append(goods.getName()).append(
				mResources.getString(R.string.mt2_d_del_goods_1));
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Taking a goods offline from this dialog sends a request only
								// when its status lacks the offline flag.
								if (!MyUtils.and(goods.getStatus(),
										GoodsStatus.GOODS_STATUS_OFFLINE)) {// 正常商品
									changeGoodsStatus(context, goods, null);
								}
							}
						})
				.setPositiveButton(R.string.d_del_pos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", goods.getId());
								map.put("sid", _shop.getId());
								map.put("st", _shop.getType());
								map.put("udid", _shop.getUdid());
								NetBbg.postBbgUi("supply/delGoods", map,
										new Handler() {
											@Override
											public void handleMessage(Message msg) {
												if (NetBbg.isSuc(msg)) {
													toast(context,
															R.string.t_del_goods_suc);
													List<SupplyGoodsDO> listGoods;
													// The list is chosen by the goods' current side, so
													// that the removal by posi hits the right list.
													if (goods.isInOfflineList()) {// 下架
														listGoods = goods
																.getCata()
																.getListOffline();
													} else {// 正常
														listGoods = goods
																.getCata()
																.getListNormal();
													}
													// Only the goods after the removed index move up one
													// place, so renumbering starts at the old posi.
													listGoods.remove(goods
															.getPosi());
													for (int i = goods
															.getPosi(), size = listGoods
															.size(); i < size; i++) {
														listGoods.get(i)
																.setPosi(i);
													}
													notifyDelGoods(goods);
												}
											}
										});
							}
						}).create().show();
	}

	// 置顶
	void setGoodsSnTop(final SupplyGoodsDO goods, final CallbackBbg callback) {
		// callback is called on both paths without a null check, so callers must pass one.
		if (goods.getPosi() == 0) {
			callback.suc(null);
			notifySetGoodsSn(goods);
		} else {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public String urlPath() {
					return "supply/setGoodsSn";
				}

				@Override
				public Map<String, Object> request() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fk", goods.getCata().getId());
					map.put("normal", !goods.isInOfflineList());
					map.put("sid", _shop.getId());
					map.put("st", _shop.getType());
					// The server moves the goods from its current index to index 0 of the same
					// list.
					map.put("from", goods.getPosi());
					map.put("to", 0);
					return map;
				}

				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						WsBasicCataDO cata = goods.getCata();
						List<SupplyGoodsDO> listGoods;
						if (goods.isInOfflineList()) {
							listGoods = cata.getListOffline();
						} else {
							listGoods = cata.getListNormal();
						}
						// The sn values stay in place while the goods rotate. With sns [9,7,5,3]
						// and the goods at posi 2, the first two goods take 7 and 5, the moved
						// goods takes 9, and after the reinsert the list still reads [9,7,5,3]
						// with that goods first.
						short snNew = listGoods.get(0).getSn();
						// each goods above the moved one takes the sn of the next one
						for (int i = 0, len = goods.getPosi(); i < len; i++) {
							listGoods.get(i).setSn(listGoods.get(i + 1).getSn());
						}
						goods.setSn(snNew);
						// Removing at the old posi works only because posi has not been updated
						// yet; updateGoodsPosi then renumbers the whole list.
						listGoods.remove(goods.getPosi());
						listGoods.add(0, goods);
						updateGoodsPosi(listGoods);
						callback.suc(jo);
						notifySetGoodsSn(goods);
					}
				}
			});
		}
	}

	public void rqGetProdDayList(final long gid, final ISupplier supplier,
			final CallbackBbg callback) {
		// A cached list for this shop type and goods id is returned at once, with no request.
		LongSparseArray<List<GoodsProdDayDO>> mGidProdDay = mapGidProdDayList
				.get(supplier.getType());
		if (mGidProdDay != null) {
			List<GoodsProdDayDO> prodDayList = mGidProdDay.get(gid);
			if (prodDayList != null) {
				callback.suc(prodDayList);
				return;
			}
		}

		NetBbg.getBbgUiNoAuth(new StringBuilder("supply/getProdDay")
				.append("?id=").append(gid).append("&st=")
				.append(supplier.getType()), false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String rs = msg.obj.toString();
				try {
					JSONArray ja = new JSONArray(rs);
					int len = ja.length();
					List<GoodsProdDayDO> prodDayList = new ArrayList<>(len);
					// The list is cached before it is filled, but the same object is filled next,
					// so later calls get the full list. A reply that is not a JSON array throws
					// before this point, so nothing is cached and the callback is not called.
					addProdDayList(gid, supplier, prodDayList);
					for (int i = 0; i < len; i++) {
						prodDayList.add(new GoodsProdDayDO(BbgJSONUtil
								.getJSONObjectAt(ja, i)));
					}
					callback.suc(prodDayList);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Creates the inner map the first time a shop type is seen; a second list for the same goods
	 * id replaces the first.
	 */
	void addProdDayList(long gid, ISupplier supplier,
			List<GoodsProdDayDO> prodDayList) {
		LongSparseArray<List<GoodsProdDayDO>> mGidProdDay = mapGidProdDayList
				.get(supplier.getType());
		if (mGidProdDay == null) {
			mGidProdDay = new LongSparseArray<>();
			mapGidProdDayList.put(supplier.getType(), mGidProdDay);
		}
		mGidProdDay.put(gid, prodDayList);
	}

	/**
	 * Watchers are kept in a HashSet, so adding one twice has no effect and the order of
	 * notification is not defined.
	 */
	public void addGoodsWatcher(GoodsWatcher watcher) {
		_setGoodsWatcher.add(watcher);
	}

	public void removeGoodsWatcher(GoodsWatcher watcher) {
		_setGoodsWatcher.remove(watcher);
	}

	public void addGoodsCataWatcher(GoodsCataWatcher watcher) {
		_setGoodsCataWatcher.add(watcher);
	}

	public void removeGoodsCataWatcher(GoodsCataWatcher watcher) {
		_setGoodsCataWatcher.remove(watcher);
	}

	/**
	 * Watchers must not add or remove watchers from inside a callback, because the HashSet
	 * iterator would then throw ConcurrentModificationException.
	 */
	private void notifyRefreshAllGoods() {
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().refreshAllGoods();
		}
	}

	public void notifyAddGoods(SupplyGoodsDO goods) {
		Log.d("LogicGoods", "notifyAddGoods = " + goods.getName());
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().addGoods(goods);
		}
	}

	public void notifySetGoods(SupplyGoodsDO goods) {
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().setGoods(goods);
		}
	}

	public void notifySetGoodsStatus(SupplyGoodsDO goods) {
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().setGoodsStatus(goods);
		}
	}

	/**
	 * refreshAllGoods follows a full reload; the other methods follow a change to a single goods
	 * that is already applied to the in-memory lists.
	 */
	public interface GoodsWatcher {
		void refreshAllGoods();

		void addGoods(SupplyGoodsDO goods);

		void setGoods(SupplyGoodsDO goods);

		void setGoodsStatus(SupplyGoodsDO goods);

		void setGoodsSn(SupplyGoodsDO goods);

		void delGoods(SupplyGoodsDO goods);
	}

	public void notifyDelGoods(SupplyGoodsDO goods) {
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().delGoods(goods);
		}
	}

	void notifySetGoodsSn(SupplyGoodsDO goods) {
		for (Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator(); itr
				.hasNext();) {
			itr.next().setGoodsSn(goods);
		}
	}

	/**
	 * Category watchers live in their own set and are notified independently of the goods
	 * watchers.
	 */
	void notifySetCataStatus(WsBasicCataDO cata) {
		for (Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator(); itr
				.hasNext();) {
			itr.next().setCataStatus(cata);
		}
	}

	void notifySetCataSn(WsBasicCataDO cata) {
		for (Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator(); itr
				.hasNext();) {
			itr.next().setCataSn(cata);
		}
	}

	private void toast(Context context, int resid) {
		Toast.makeText(context, resid, Toast.LENGTH_SHORT).show();
	}

	public interface GoodsCataWatcher {
		void addCata(WsBasicCataDO cata);

		void setCata(WsBasicCataDO cata);

		void setCataStatus(WsBasicCataDO cata);

		void setCataSn(WsBasicCataDO cata);

		void delCata(WsBasicCataDO cata);
	}

	/**
	 * Created on first call and reused afterwards; the constructor registers the login-out watcher
	 * on that first call.
	 */
	public static LogicGoodsWsBasic getIns() {
		if (ins == null) {
			ins = new LogicGoodsWsBasic();
		}
		return ins;
	}
}
