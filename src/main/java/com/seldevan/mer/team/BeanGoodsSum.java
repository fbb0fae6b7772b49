/*
 * Keeps a team tab's goods items in goods order with running totals, built from a server JSON map
 * of gid to item data. set syncs the items already held, taking their keys out of the map, and
 * only then makes items from the keys left, so reversing the two would double items. amountAll is
 * the total, amountNew the change since clearNew, and amountNewMem the last amountNew seen, which
 * addNew compares to raise hasNew. Other methods merge in another sum, move amounts in and out of
 * packs, and reorder the list after goods or category order changes.
 */
package com.seldevan.mer.team;

import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeanGoodsSum {
	/**
	 * Items without source goods always sort last, because isBefore puts any item with goods ahead
	 * of them.
	 */
	private List<BeanItemGoods> list = new ArrayList<>();
	private int amountNew = 0, amountNewMem = 0, amountAll = 0;
	private boolean isInited, isChecked;
	private boolean hasNew = false;
	private long refreshTime;
	private int tabPosi, status;
	private BeanTeam team;

	BeanGoodsSum(BeanTeam team, int tabPosi, int status, long initTime) {
		this.tabPosi = tabPosi;
		this.status = status;
		this.team = team;
		refreshTime = initTime;
	}

	public List<BeanItemGoods> getList() {
		return list;
	}

	/**
	 * Returns true when some gid had no goods in LogicGoods, so goods info must be loaded.
	 */
	boolean set(JSONObject joRsList) {
		hasNew = false;
		refreshTime = System.currentTimeMillis();
		syscExist(joRsList);
		return addNew(joRsList);
	}

	long getRefreshTime() {
		return refreshTime;
	}

	/**
	 * Local totals replace the fields at the end, so amountAll counts only items still on the
	 * server. A missing item is kept once with amount 0 and a negative new amount, then dropped on
	 * a later sync that still lacks it: one of amount 3 first lowers amountNew by 3.
	 */
	private void syscExist(JSONObject joRsList) {
		int amountAll = 0, amountNew = 0;
		Iterator<BeanItemGoods> iterator = list.iterator();
		BeanItemGoods goods;
		String gid;
		while (iterator.hasNext()) {
			goods = iterator.next();

			gid = goods.getGid();
			Object joItem = joRsList.remove(gid);
			if (joItem != null) {
				goods.update((JSONObject) joItem);
				amountAll += goods.getAmount();
				amountNew += goods.getAmountNew();
			} else {
				amountNew -= goods.getAmount();
				if (goods.getAmount() == 0) {
					iterator.remove();
				} else {
					goods.removeAll();
				}
			}
		}
		this.amountNew = amountNew;
		this.amountAll = amountAll;
	}

	/**
	 * Each leftover key becomes an item whose whole amount counts as new; gid must parse as a
	 * long.
	 */
	private boolean addNew(JSONObject joRsList) {
		String gid;
		JSONObject joGoods;
		BeanItemGoods item;
		boolean needUpdateGoods = false;
		int amountTmp = 0;
		for (Iterator<?> iterator = joRsList.keys(); iterator.hasNext(); ) {
			gid = (String) iterator.next();
			try {
				joGoods = (JSONObject) joRsList.get(gid);

				item = new BeanItemGoods(gid, joGoods);
				BeanGoods goods = LogicGoods.getIns().getGoods(Long.parseLong(gid));
				if (goods != null) {
					item.setGoodsInfo(goods);
				} else {
					needUpdateGoods = true;
				}

				addToList(item);
				amountTmp += item.getAmount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		amountAll += amountTmp;
		amountNew += amountTmp;
		// The first sync treats everything as seen via clearNew; later ones raise hasNew only when
		// amountNew differs from the remembered value.
		if (isInited) {
			if (amountNew != amountNewMem) {
				hasNew = true;
				amountNewMem = amountNew;
			}
		} else {
			clearNew();
			isInited = true;
		}
		return needUpdateGoods;
	}

	private void addToList(BeanItemGoods item) {
		for (int i = 0; i < list.size(); i++) {
			if (item.isBefore(list.get(i))) {
				list.add(i, item);
				return;
			}
		}
		list.add(item);
	}

	/**
	 * Also true on tab 0 once more than five minutes have passed since refreshTime.
	 */
	boolean needUpdate() {
		if (hasNew) {
			return true;
		}
		return isNew() && (System.currentTimeMillis() - refreshTime) > (5 * 60000);
	}

	/**
	 * Drains goodsPre; its amount counts toward amountNew when this sum is checked, otherwise
	 * toward amountNewMem.
	 */
	void addGoods(BeanGoodsSum goodsPre) {
		if (isChecked) {
			amountNew += goodsPre.amountAll;
		} else {
			amountNewMem += goodsPre.amountAll;
		}
		amountAll += goodsPre.amountAll;
		if (goodsPre.hasNew) {
			hasNew = true;
		}

		addAll(goodsPre.list, 0, 0);

		goodsPre.list.clear();
		goodsPre.amountAll = 0;
		goodsPre.amountNew = 0;
		goodsPre.amountNewMem = 0;
		goodsPre.hasNew = false;
	}

	/**
	 * Recursive merge of two lists in the same order: items with the same source reference
	 * combine, a target sorting first is inserted at iCur, and leftovers are appended. Example:
	 * [A, C] with [B, C]: A stays, B is inserted giving [A, B, C], then both C entries combine.
	 */
	private void addAll(List<BeanItemGoods> listTarget, int iCur, int iTarget) {
		if (iCur == list.size()) {
			list.addAll(listTarget.subList(iTarget, listTarget.size()));
		} else {
			if (iTarget != listTarget.size()) {
				BeanItemGoods gCur = list.get(iCur);
				BeanItemGoods gTarget = listTarget.get(iTarget);
				if (gCur.getSource() == gTarget.getSource()) {
					gCur.addGoods(gTarget);
					addAll(listTarget, iCur + 1, iTarget + 1);
				} else {
					if (gCur.isBefore(gTarget)) {
						addAll(listTarget, iCur + 1, iTarget);
					} else {
						list.add(iCur, gTarget);
						addAll(listTarget, iCur + 1, iTarget + 1);
					}
				}
			}
		}
	}

	void removeAll() {
		list.clear();
		amountNew = 0;
		amountNewMem = 0;
		amountAll = 0;
	}

	/**
	 * Positions must be ascending; removing from the last keeps earlier indexes valid.
	 */
	void remove(int[] posi) {
		for (int i = posi.length - 1, p; i > -1; i--) {
			p = posi[i];
			updateAmountAfterPack(list.remove(p).getAmount());
		}
	}

	private void updateAmountAfterPack(int amount) {
		amountNew -= amount;
		amountNewMem -= amount;
		amountAll -= amount;
	}

	/**
	 * A held item's own amount wins over the argument.
	 */
	void remove(String gid, int amount) {
		int index = indexGoods(gid);
		updateAmountAfterPack(index > -1 ? list.remove(index).getAmount() : amount);
	}

	private int indexGoods(String gid) {
		int i = 0;
		for (BeanItemGoods goods : list) {
			if (goods.getGid().equals(gid)) {
				return i;
			} else {
				i++;
			}
		}
		return -1;
	}

	/**
	 * Grows the item with the same gid, else inserts a clone before the first sourced item it
	 * sorts before; items without source are passed over.
	 */
	void addToPack(BeanItemGoods goodsInListNew, int amount, List<? extends BeanItemGoods.ItemComp> listComp) {
		updateAmountAfterPack(0 - amount);

		BeanItemGoods tmp;
		Iterator<BeanItemGoods> itr = list.iterator();
		String gid = goodsInListNew.getGid();
		for (int i = 0; itr.hasNext(); i++) {
			tmp = itr.next();
			if (tmp.getGid().equals(gid)) {
				tmp.addGoodsPack(amount, listComp);
				return;
			} else {
				if (tmp.getSource() != null) {
					if (goodsInListNew.isBefore(tmp)) {
						list.add(i, goodsInListNew.clone());
						return;
					}
				}
			}
		}
		list.add(goodsInListNew.clone());
	}

	CharSequence getTime() {
		StringBuilder sbRs = new StringBuilder();
		if (isNew()) {
			sbRs.append(MyUtils.getFormatTime(refreshTime > 0 ? refreshTime : System.currentTimeMillis()));
		}
		return sbRs;
	}

	int getAmountAll() {
		return amountAll;
	}

	int getAmountNew() {
		return amountNew;
	}

	int getAmountNewMem() {
		return amountNewMem;
	}

	boolean hasNew() {
		return hasNew;
	}

	void setRefreshForce() {
		hasNew = true;
	}

	/**
	 * Items with a pending change are reset, or dropped when their amount is already 0; the pass
	 * is skipped entirely when amountNew is 0.
	 */
	void clearNew() {
		hasNew = false;
		amountNewMem = 0;
		if (amountNew != 0) {
			amountNew = 0;
			Iterator<BeanItemGoods> iterator = list.iterator();
			BeanItemGoods goods;
			while (iterator.hasNext()) {
				goods = iterator.next();
				if (goods.getAmountNew() != 0) {
					if (goods.getAmount() != 0) {
						goods.clearNew();
					} else {
						iterator.remove();
					}
				}
			}
		}
	}

	void initAmountAll(int amountAll, long refreshTime) {
		hasNew = amountAll > 0;
		this.amountAll = amountAll;
		this.refreshTime = refreshTime;
	}

	/**
	 * amountNew is left unchanged.
	 */
	void changeAmountAll(int changed) {
		if (changed != 0) {
			amountNewMem += changed;
			amountAll += changed;
			hasNew = true;
		}
	}

	boolean isChecked() {
		return isChecked;
	}

	void setChecked(boolean isChecked) {
		if (this.isChecked != isChecked) {
			this.isChecked = isChecked;
			if (!isChecked) {
				clearNew();
			}
		}
	}

	int getTabPosi() {
		return tabPosi;
	}

	boolean isNew() {
		return tabPosi == 0;
	}

	int getStatus() {
		return status;
	}

	BeanTeam getTeam() {
		return team;
	}

	/**
	 * Rebuilds list in catalog order, refreshing goods info; items that no catalog goods match
	 * stay behind the ordered ones.
	 */
	void notifyRefreshGoods() {
		int length = list.size();
		if (length != 0) {
			List<BeanItemGoods> listNew = new ArrayList<>(length);
			notifyRefreshGoodsCata(LogicGoods.getIns().getCatas(), listNew, length);
			list.addAll(0, listNew);
		}
	}

	/**
	 * Depth-first over categories, leaves giving normal then offline goods. length counts items
	 * still to place, and 0 stops the walk: with 3 items the third match sees length 1 and returns
	 * 0.
	 */
	private int notifyRefreshGoodsCata(List<BeanCata> listCata, List<BeanItemGoods> listNew, int length) {
		for (BeanCata cata : listCata) {
			if (cata.isLast()) {
				length = notifyRefreshGoods(cata.getListNormal(), listNew, length);
				if (length < 1) {
					return 0;
				}
				length = notifyRefreshGoods(cata.getListOffline(), listNew, length);
			} else {
				length = notifyRefreshGoodsCata(cata.getCatas(), listNew, length);
			}
			if (length < 1) {
				return 0;
			}
		}
		return length;
	}

	private int notifyRefreshGoods(List<BeanGoods> listGoods, List<BeanItemGoods> listNew, int length) {
		BeanItemGoods item;
		for (BeanGoods goods : listGoods) {
			item = getItem(list, goods);
			if (item != null) {
				listNew.add(item);
				if (length < 2) {
					return 0;
				} else {
					length--;
				}
			}
		}
		return length;
	}

	private BeanItemGoods getItem(List<BeanItemGoods> list, BeanGoods goods) {
		BeanItemGoods rs;
		for (int i = 0, length = list.size(); i < length; i++) {
			rs = list.get(i);
			if (Long.parseLong(rs.getGid()) == goods.getId()) {
				rs.setGoodsInfo(goods);
				list.remove(i);
				return rs;
			}
		}
		return null;
	}

	/**
	 * Re-sorts only the item of the moved goods.
	 */
	void notifySetGoodsSn(BeanGoods sourceMoving) {
		if (list.size() < 2) {
			return;
		}
		BeanItemGoods tmp;
		Iterator<BeanItemGoods> itr;
		long gidMoving = sourceMoving.getId();
		for (itr = list.iterator(); itr.hasNext(); ) {
			tmp = itr.next();
			// items of deleted goods have no source
			if (tmp.getSource() != null && tmp.getSource().getId() == gidMoving) {
				itr.remove();
				addToList(tmp);
				return;
			}
		}
	}

	/**
	 * Moves the first run of consecutive items in cata as a block, placed by the run's first item,
	 * or its last when the run reaches the list end; no match leaves goods null and list
	 * unchanged.
	 */
	void notifySetCataSn(BeanCata cata) {
		if (list.size() < 2) {
			return;
		}

		List<BeanItemGoods> listGoods = new ArrayList<>();

		BeanItemGoods goods = null;
		Iterator<BeanItemGoods> itr = list.iterator();
		while (itr.hasNext()) {
			goods = itr.next();

			BeanGoods goodsTmp = goods.getSource();
			if (goodsTmp != null) {
				if (cata.contains(goodsTmp)) {
					itr.remove();
					listGoods.add(goods);
					while (itr.hasNext()) {
						goods = itr.next();
						goodsTmp = goods.getSource();
						if (goodsTmp != null && cata.contains(goodsTmp)) {
							itr.remove();
							listGoods.add(goods);
						} else {
							goods = listGoods.get(0);
							break;
						}
					}
					break;
				}
			}
			goods = null;
		}

		if (goods != null) {
			itr = list.iterator();
			for (int i = 0; itr.hasNext(); i++) {
				if (goods.isBefore(itr.next())) {
					list.addAll(i, listGoods);
					return;
				}
			}
			list.addAll(listGoods);
		}
	}
}
