/*
 * Keeps the shop's goods catalogue in memory as one shared instance: a tree of categories whose
 * leaf categories hold a normal list and an offline list of goods. initData loads the tree once
 * through rqGetAllGoodsShop. That reply also hands its putin, level and shelves arrays to their
 * own logic objects, and logout clears the tree so the next initData reloads it. Status changes,
 * deletes and move-to-top are posted to the server. Only on a success reply are the local lists
 * reordered and each goods' posi renumbered before registered watchers are told. Search and lookup
 * walk the same tree recursively.
 */
package com.seldevan.wholesale.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;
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
import org.json.JSONObject;

public final class LogicGoods implements ICata {

	/**
	 * Supplies the shop id, mode and type that every request below sends.
	 */
	private ShopBean _shop = ShopBean.getIns();
	/**
	 * Null means not loaded, which unInit reports; a reply without "catas" leaves an empty list
	 * instead.
	 */
	private List<BeanCata> catas;

	/**
	 * Watchers are called in HashSet iteration order, which is not fixed, and adding the same
	 * watcher twice has no effect.
	 */
	private Set<GoodsWatcher> _setGoodsWatcher = new HashSet<GoodsWatcher>();
	private Set<GoodsCataWatcher> _setGoodsCataWatcher = new HashSet<GoodsCataWatcher>();

	private AdaC _adaC;

	/**
	 * Index into the top-level catas of the checked category; it stays 0 until a load finds a
	 * category with status 0.
	 */
	private int posiCataChecked;
	private LogicGoods() {
		// Registered once in the constructor, so logout drops the cached tree and initData fetches
		// it again.
		_shop.addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {

			@Override
			public void loginOut() {
				catas = null;
			}
		});
	}

	/**
	 * With a cached tree the callback runs at once with it; otherwise it runs only after a
	 * successful reply. initGoodsFinish is called here in both cases and again after a successful
	 * load.
	 */
	public void initData(final Context mContext, final CallbackGetAll callback) {
		if (catas == null) {
			rqGetAllGoodsShop(mContext, callback);
		} else if (callback != null) {
			callback.suc(catas);
		}
		
		LogicLevel logicLevel = LogicLevel.getIns();
        if (logicLevel != null) logicLevel.initGoodsFinish();
	}

	public static interface CallbackGetAll {
		void suc(List<BeanCata> cataList);
	}

	public void rqGetAllGoodsShop(final Context mContext,
			final CallbackGetAll callback) {
		// Shown for the whole request and dismissed at the end of the response, on success and on
		// error alike.
		final DialogProgressBbg dialogProgress = new DialogProgressBbg(
				mContext, R.string.loading);
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder rs = new StringBuilder("wholesale/getShop");
				rs.append("?id=").append(_shop.getId());
				return rs;
			}

			@Override
			public void response(JSONObject jo) {
				// An empty JSON object counts as failure: the error dialog is shown and catas
				// keeps its previous value.
				if (jo.length() > 0) {
					_shop.setGoodsInfo(jo);
					{ // putin
						JSONArray jaPutin = BbgJSONUtil.getJSONArray(jo,
								"putins");
						if (jaPutin != null) {
							LogicPutin.getIns().setPutinListFromGetGoodsAll(
									jaPutin);
						}
					}
					{ // level
						JSONArray jaLevel = BbgJSONUtil.getJSONArray(jo,
								"levels");
						if (jaLevel != null) {
							LogicLevel.getIns().setListFromGetGoodsAll(jaLevel);
						}
					}
					{ // shelves
						JSONArray jaShelves = BbgJSONUtil.getJSONArray(jo,
								"shelves");
						if (jaShelves != null) {
							LogicShelves.init(mContext).setListWareHouse(
									jaShelves);
						}
					}
					JSONArray jaCata = BbgJSONUtil.getJSONArray(jo, "catas");
					if (jaCata != null) {
						int len = jaCata.length();
						catas = new ArrayList<BeanCata>(len);
						// Each category gets a fresh one-element index array holding its top-level
						// position, so incrementing one, as addCataNew does, leaves the others
						// alone.
						int[] posi = new int[1];
						for (int i = 0; i < len; i++) {
							posi = Arrays.copyOf(posi, 1);
							posi[0] = i;
							catas.add(new BeanCata(BbgJSONUtil.getJSONObjectAt(
									jaCata, i), ins, posi));
						}
						// Picks the first category with status 0; if none has it, posiCataChecked
						// keeps its previous value.
						for (int i = 0; i < len; i++) {
							if (catas.get(i).getStatus() == 0) {
								posiCataChecked = i;
								break;
							}
						}
					} else {
						catas = new ArrayList<BeanCata>();
					}

					// The refresh time is stored before watchers and the callback run, so they see
					// the new time.
					DBAccount.getIns().setTimeRefreshGoods();
					notifyRefreshAllGoods();
					if (callback != null) {
						callback.suc(catas);
					}
					
					LogicLevel logicLevel = LogicLevel.getIns();
			        if (logicLevel != null) logicLevel.initGoodsFinish();
				} else {
					showDialogGetInfoError(mContext);
				}

				dialogProgress.dismiss();
			}
		});
	}

	private void showDialogGetInfoError(final Context mContext) {
		// Error dialog: the negative button dials a fixed number through MyUtils.call, and the
		// positive button only closes it.
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.goods_dm_get_info_error)
				.setNegativeButton(R.string.lg_dbt_bbg,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MyUtils.call(mContext, "10000000000");
							}
						}).setPositiveButton(R.string.known, null).create()
				.show();
	}

	/**
	 * Count of goods written so far into the search buffer; the recursive helpers share it, and
	 * getAllGoodsForSearch resets it.
	 */
	private int iGoodsSearch;

	public BeanGoods[] getAllGoodsForSearch() {
		iGoodsSearch = 0;
		final BeanGoods[] rs;
		if (catas != null) {
			// The buffer starts at 1000 slots and grows by 1000 when full, e.g. 2300 goods grow it
			// to 2000 and then 3000, and copyOf trims it to 2300.
			BeanGoods[] goodses = getAllGoodsForSearch(catas, new BeanGoods[1000]);
			rs = Arrays.copyOf(goodses, iGoodsSearch);
		} else {
			rs = new BeanGoods[0];
		}
		return rs;
	}

	private BeanGoods[] getAllGoodsForSearch(List<BeanCata> catas,
			BeanGoods[] rsGoodses) {
		BeanCata cata;
		int len = catas.size();
		for (int i = 0; i < len; i++) {
			cata = catas.get(i);
			// Categories with subcategories are recursed into; only leaf categories add goods,
			// normal list before offline list.
			if (cata.getCatas() != null) {
				rsGoodses = getAllGoodsForSearch(cata.getCatas(), rsGoodses);
			} else {
				rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListNormal(), rsGoodses);
				rsGoodses = getAllGoodsForSearchByGoodsList(cata.getListOffline(), rsGoodses);
			}
		}
		return rsGoodses;
	}
	
	/**
	 * May return a new, larger array, so callers must keep using the returned array rather than
	 * the one passed in.
	 */
	private BeanGoods[] getAllGoodsForSearchByGoodsList(List<BeanGoods> goodses, BeanGoods[] rsGoodses) {
		int igoods = iGoodsSearch;
		int lenGoods = rsGoodses.length;
		for (int i = 0, len = goodses.size(); i < len; i++) {
			if (igoods >= lenGoods) {
				lenGoods += 1000;
				rsGoodses = Arrays.copyOf(rsGoodses, lenGoods);
			}
			rsGoodses[igoods++] = goodses.get(i);
		}
		iGoodsSearch = igoods;
		return rsGoodses;
	}
	
	@Override
	public List<BeanCata> getCatas() {
		return catas;
	}

	public boolean unInit() {
		return catas == null;
	}

	@Override
	public AdaC getAdapter() {
		return _adaC;
	}

	@Override
	public void setAdaC(AdaC adaC) {
		_adaC = adaC;
	}

	<T extends BeanGoodsBase> void searchGoods(List<T> rsList,
			CharSequence name, long gid) {
		// Walks from the top-level list, so catas must already be loaded.
		findGoods(rsList, catas, name, gid);
	}
	
	/**
	 * Collects goods whose name contains the text, skipping the goods with id gid, and stops once
	 * the result holds 10 entries. A category counts as a leaf here when its normal list is
	 * non-null.
	 */
	private <T extends BeanGoodsBase> void findGoods(List<T> rsList, List<BeanCata> catas,
			CharSequence name, long gid) {
		for (int i = 0, size = catas.size(); i < size; i++) {
			List<BeanGoods> listGoods = catas.get(i).getListNormal();
			if (listGoods != null) {
				findGoodsInGoodsList(rsList, listGoods, name, gid);
				// Checked between the two lists so a result that is already full skips the offline
				// list.
				if (rsList.size() > 9) {
					break;
				}
				findGoodsInGoodsList(rsList, catas.get(i).getListOffline(), name, gid);
			} else {
				findGoods(rsList, catas.get(i).getCatas(), name, gid);
			}

			if (rsList.size() > 9) {
				break;
			}
		}
	}
	
	private <T extends BeanGoodsBase> void findGoodsInGoodsList(List<T> rsList, List<BeanGoods> listGoods,
			CharSequence name, long gid) {
		for (int i = 0, size = listGoods.size(); i < size; i++) {
			BeanGoods goods = listGoods.get(i);
			if (goods.getName().contains(name) && goods.getId() != gid) {
				// Unchecked cast: callers must pass a list whose element type accepts BeanGoods.
				rsList.add((T) goods);
				if (rsList.size() > 9) {
					break;
				}
			}
		}
	}

	/**
	 * Depth-first search that returns the first goods with this id, or null when nothing matches
	 * or catas is not loaded.
	 */
	public BeanGoods getGoods(long gid) {
		return getGoodsInCata(catas, gid);
	}

	private BeanGoods getGoodsInCata(List<BeanCata> listCata, long gid) {
		if (listCata != null) {
			for (BeanCata cata : listCata) {
				BeanGoods rs;
				// Here isLast decides whether a category is a leaf, whereas findGoods tests for a
				// null normal list.
				if (cata.isLast()) {
					rs = getGoodsInGoodsList(cata.getListNormal(), gid);
					if (rs != null) {
						return rs;
					}
					
					rs = getGoodsInGoodsList(cata.getListOffline(), gid);
				} else {
					rs = getGoodsInCata(cata.getCatas(), gid);
				}
				
				if (rs != null) {
					return rs;
				}
			}
		}

		return null;
	}

	private BeanGoods getGoodsInGoodsList(List<BeanGoods> listGoods, long gid) {
		BeanGoods rs = null;
		for (BeanGoods goods : listGoods) {
			if (goods.getId() == gid) {
				rs = goods;
				break;
			}
		}

		return rs;
	}

	void changeGoodsStatus(final Context mContext, final BeanGoods goods,
			final CallbackBbg callback) {
		// Both paths send the same request; rqSetStatus takes the direction from the goods'
		// current list.
		final boolean isInNormalList = goods.isInNormalList();
		if (!isInNormalList) {
			rqSetStatus(mContext, goods, callback);
		} else {
			rqSetStatus(mContext, goods, callback);
		}
	}

	private void rqSetStatus(final Context mContext, final BeanGoods goods,
			final CallbackBbg callback) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return "goods/set_goods_status";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", goods.getId());
				map.put("mode", _shop.getMode());
				// Asks for the opposite of the goods' current list, so the request toggles it
				// between normal and offline.
				map.put("normal", !goods.isInNormalList());
				map.put("sid", _shop.getId());
				map.put("stype", _shop.getType());
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The server returns the new status in "data", defaulting to 0; setStatus
					// reports whether the goods must change lists.
					byte status = (byte) BbgJSONUtil.getInt(jo, "data", 0);
					final boolean needChangeList = goods.setStatus(status);
					if (needChangeList) {
						final BeanCata cata = goods.getCata();
						if (goods.isInNormalList()) {// 上架
							moveGoodsToNewList(goods, cata.getListOffline(),
									cata.getListNormal());
							// When the goods did not land at the top, a dialog lets the user
							// choose its position; a chosen change renumbers the list and reports
							// success again, on top of the report below.
							if (goods.getPosi() > 0) {
								showDialogSetGoodsSn(
										mContext,
										null,
										R.string.goods_dt_online_suc,
										goods,
										cata.getListNormal(),
										new DialogSetSn.PositionChangeNotify() {

											@Override
											public void positionChangeNotify(
													int from, int to) {
												updateGoodsPosi(cata
														.getListNormal());
												exeSetStatusSuc(goods,
														callback, needChangeList);
											}
										});
							}
						} else {// 下架
							moveGoodsToNewList(goods, cata.getListNormal(),
									cata.getListOffline());
						}
					}

					exeSetStatusSuc(goods, callback, needChangeList);
				}
			}
		});
	}

	/**
	 * The callback always receives null here; watchers learn whether the goods changed lists.
	 */
	private void exeSetStatusSuc(final BeanGoods goods,
			final CallbackBbg callback, final boolean needChangeList) {
		if (callback != null) callback.suc(null);
		notifySetGoodsStatus(goods, needChangeList);
	}

	/**
	 * lvGoods may be null, as rqSetStatus passes. The dialog posts "goods/set_goods_sn" with these
	 * shop and category parameters, starting from the goods' current posi.
	 */
	void showDialogSetGoodsSn(Context mContext, ListView lvGoods,
			int residTitle, BeanGoods goods, List<BeanGoods> listGoods,
			final DialogSetSn.PositionChangeNotify posiChangeNotify) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", goods.getCid());
		map.put("normal", goods.isInNormalList());
		map.put("mode", _shop.getMode());
		map.put("sid", _shop.getId());
		map.put("stype", _shop.getType());
		new DialogSetSn<BeanGoods>(mContext, goods.getPosi(), lvGoods,
				listGoods, residTitle, "goods/set_goods_sn", map,
				posiChangeNotify);
	}

	/**
	 * Requires goods.getPosi() to be its index in listPre. listNew is scanned for the first entry
	 * with a smaller sn, and the goods goes in front of it, after any equal sn. For example, sn
	 * [9,7,4] with a goods of sn 7 gives posi 2 and [9,7,7,4]. Both lists are then renumbered.
	 */
	public void moveGoodsToNewList(final BeanGoods goods,
			List<BeanGoods> listPre, List<BeanGoods> listNew) {
		listPre.remove(goods.getPosi());
		int posi = 0;
		int sn = goods.getSn();
		for (BeanGoods g : listNew) {
			if (g.getSn() < sn) {
				break;
			}
			posi++;
		}
		goods.setPosi(posi);
		listNew.add(posi, goods);

		updateGoodsPosi(listPre);
		updateGoodsPosi(listNew);
	}

	/**
	 * Keeps each goods' posi equal to its list index, which every remove(goods.getPosi()) in this
	 * class depends on.
	 */
	void updateGoodsPosi(List<BeanGoods> listGoods) {
		int size = listGoods.size();
		for (int i = 0; i < size; i++) {
			BeanGoods g = listGoods.get(i);
			g.setPosi(i);
		}
	}

	void delGoods(final Context mContext, final BeanGoods goods) {
		// Confirmation text is built from two string resources with the goods name between them.
		Resources r = mContext.getResources();
		StringBuilder msg = new StringBuilder(r.getString(R.string.mt2_d_del_0))
				.append(goods.getName()).append(
						r.getString(R.string.mt2_d_del_goods_1));
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The offline button sends the status toggle, with no callback,
								// only when MyUtils.and(status, 2) is false.
								if (!MyUtils.and(goods.getStatus(), 2)) {
									rqSetStatus(mContext, goods, null);
								}
							}
						})
				.setPositiveButton(R.string.d_del_pos,
						new DialogInterface.OnClickListener() {// 删除

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								NetBbg.postBbgUi(new NetBbg.PostBbg() {

									@Override
									public String urlPath() {
										return "goods/del_goods";
									}

									@Override
									public Map<String, Object> request() {
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("id", goods.getId());
										map.put("mode", _shop.getMode());
										map.put("sid", _shop.getId());
										map.put("type", goods.getType());
										map.put("stype", _shop.getType());
										return map;
									}

									@Override
									public void response(JSONObject jo) {
										if (NetBbg.isSuc(jo)) {
											toast(mContext,
													R.string.t_del_goods_suc);
											List<BeanGoods> listGoods;
											if (goods.isInNormalList()) {
												listGoods = goods.getCata()
														.getListNormal();
											} else {
												listGoods = goods.getCata()
														.getListOffline();
											}
											// Removes by index from whichever list holds the
											// goods, then renumbers only from that index on, since
											// earlier entries keep their places; removing posi 1
											// from [a,b,c] sets c's posi to 1.
											listGoods.remove(goods.getPosi());
											for (int i = goods.getPosi(), size = listGoods
													.size(); i < size; i++) {
												listGoods.get(i).setPosi(i);
											}
											notifyDelGoods(goods);
										}
									}
								});
							}
						}).create().show();

	}

	/**
	 * 置顶
	 */
	void setGoodsSnTop(final BeanGoods goods, final CallbackBbg callback) {
		// Already at the top: no request is sent, and callback, which must be non-null here, is
		// called directly with null.
		if (goods.getPosi() == 0) {
			callback.suc(null);
			notifySetGoodsSn(goods);
		} else {

			NetBbg.postBbgUi(new NetBbg.PostBbg() {

				@Override
				public String urlPath() {
					return "goods/set_goods_sn";
				}

				@Override
				public Map<String, Object> request() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("fk", goods.getCid());
					map.put("normal", goods.isInNormalList());
					map.put("mode", _shop.getMode());
					map.put("sid", _shop.getId());
					map.put("stype", _shop.getType());
					map.put("from", goods.getPosi());
					map.put("to", 0);
					return map;
				}

				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						// Each goods above the target takes the sn of the one below it, and the
						// target takes the old top sn. For sn [9,7,4] with the target at posi 2,
						// the first two become 7 and 4, the target gets 9, and after the move the
						// list reads 9,7,4 with the target first.
						List<BeanGoods> listGoods = goods.getListGoods();
						int snNew = listGoods.get(0).getSn();
						int len = goods.getPosi();
						for (int i = 0; i < len; i++) {
							listGoods.get(i).setSn(listGoods.get(i + 1).getSn());
						}
						goods.setSn(snNew);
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
	 * Sent after a full reload so watchers rebuild everything from catas.
	 */
	private void notifyRefreshAllGoods() {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().refreshAllGoods();
		}
	}

	public void notifyAddGoods(BeanGoods goods) {
		Log.d("LogicGoods", "notifyAddGoods = " + goods.getName());
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().addGoods(goods);
		}
	}

	public void notifySetGoodsCata(BeanGoods goods) {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setGoodsCata(goods);
		}
	}

	public void notifySetGoods(BeanGoods goods) {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setGoods(goods);
		}
	}
	
	public void notifySetGoodsStatus(BeanGoods goods, boolean needChangeList) {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setGoodsStatus(goods, needChangeList);
		}
	}

	public void notifyDelGoods(BeanGoods goods) {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().delGoods(goods);
		}
	}
	
	void notifySetGoodsSn(BeanGoods goods) {
		Iterator<GoodsWatcher> itr = _setGoodsWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setGoodsSn(goods);
		}
	}

	void notifySetCataStatus(BeanCata cata) {
		Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setCataStatus(cata);
		}
	}

	void notifySetCataSn(BeanCata cata) {
		Iterator<GoodsCataWatcher> itr = _setGoodsCataWatcher.iterator();
		while (itr.hasNext()) {
			itr.next().setCataSn(cata);
		}
	}

	private void toast(final Context mContext, int resid) {
		Toast.makeText(mContext, resid, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Created on the first getIns call and kept for the process; the constructor's logout watcher
	 * belongs to this instance.
	 */
	private static LogicGoods ins;

	public static LogicGoods getIns() {
		if (ins == null) {
			ins = new LogicGoods();
		}
		return ins;
	}

	public static interface GoodsWatcher {
		void refreshAllGoods();

		void addGoods(BeanGoods goods);

		void setGoodsCata(BeanGoods goods);

		void setGoods(BeanGoods goods);
		
		void setGoodsStatus(BeanGoods goods, boolean needChangeList);

		void delGoods(BeanGoods goods);

		void setGoodsSn(BeanGoods goods);
	}

	public static interface GoodsCataWatcher {
		void addCata(ICata logicCata, BeanCata cataAdd);

		void setCata(BeanCata cata);

		void delCata(BeanCata cata);

		void setCataStatus(BeanCata cata);

		void setCataSn(BeanCata cata);
	}

	@Override
	public long getIdloc() {
		return _shop.getIdloc();
	}

	@Override
	public Long getId() {
		return _shop.getId();
	}

	@Override
	public void addCataNew(BeanCata cata) {
		// The new category goes to index 0, so the last index of every existing top-level
		// category's posi array is moved up by one first. catas and _adaC must both be set.
		int len = catas.size();
		for (int i = 0; i < len; i++) {
			int[] posi = catas.get(i).getPosi();
			posi[posi.length - 1]++;
		}
		catas.add(0, cata);

		_adaC.setItemSelected(0);
	}

	@Override
	public int getCataCheckedPosi() {
		return posiCataChecked;
	}

	@Override
	public void setCataCheckedPosi(int posi) {
		posiCataChecked = posi;
	}

	@Override
	public BeanCata getCataChecked() {
		// Returns the checked category inside the checked top-level category, as that category
		// reports it.
		return catas.get(posiCataChecked).getCataChecked();
	}
}
