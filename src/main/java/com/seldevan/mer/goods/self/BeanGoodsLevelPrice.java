/*
 * Holds one customer level's prices for a goods item, as one BeanGoodsUnitPrice per unit in the
 * order of the unit list it was built from. Constructors fill the entries from a JSON map keyed by
 * unit server id or from the level's own price JSON, or leave them empty. After upload, addSuc
 * writes server ids back into the entries; setPrice fills an entry from a local database row.
 * clone gives a deep copy of the entries for editing, and equals compares the level and the
 * entries in order.
 */
package com.seldevan.mer.goods.self;

import android.database.Cursor;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BeanGoodsLevelPrice implements Cloneable {
	private LevelDO level;
	private ArrayList<BeanGoodsUnitPrice> prices;

	/** @param jo {<b>商品单位id</b>：<b>价格JSON</b>}，可为null */
	public BeanGoodsLevelPrice(final LevelDO _level, final JSONObject jo, final BeanGoods goods) {
		level = _level;

		final List<BeanUnit> listUnit = goods.getUnits();
		final int len = listUnit.size();
		prices = new ArrayList<BeanGoodsUnitPrice>(len);

		for (int i = 0; i < len; i++) {
			final BeanUnit unit = listUnit.get(i);
			// When jo is null the entry gets no id or prices.
			final JSONObject object = jo != null ? BbgJSONUtil.getJSONObject(jo, Long.toString(unit.getId())) : null;
			prices.add(new BeanGoodsUnitPrice(unit, object));
		}
	}

	/** @param jo {<b>商品单位id</b>：<b>价格JSON</b>}，可为null */
	public BeanGoodsLevelPrice(final LevelDO _level, final BeanGoods goods, final JSONObject jo) {
		level = _level;

		final List<BeanUnit> listUnit = goods.getUnits();
		final int len = listUnit.size();
		prices = new ArrayList<BeanGoodsUnitPrice>(len);

		for (int i = 0; i < len; i++) {
			final BeanUnit unit = listUnit.get(i);
			final JSONObject object = jo != null ? BbgJSONUtil.getJSONObject(jo, Long.toString(unit.getId())) : null;
			prices.add(new BeanGoodsUnitPrice(unit, object));
		}
	}

	BeanGoodsLevelPrice(final LevelDO _level, final BeanGoods goods) {
		// Delegates to the list constructor, which gives every unit an empty entry.
		this(_level, goods, goods.getUnits());
	}

	/**
	 * Leaves prices null; it is used only as the clone fallback, which assigns prices straight
	 * after.
	 */
	private BeanGoodsLevelPrice(final LevelDO _level) {
		level = _level;
	}

	public BeanGoodsLevelPrice(final LevelDO _level, final List<BeanUnit> units) {
		level = _level;

		final int len = units.size();
		prices = new ArrayList<BeanGoodsUnitPrice>(len);

		// Prices come from the level's own JSON when it has any. Without JSON every unit gets an
		// empty entry: the map holds prices of another type, which this list cannot take.
		if (_level.getJoPrices() != null) {
			for (int i = 0; i < len; i++) {
				final BeanUnit unit = units.get(i);
				prices.add(new BeanGoodsUnitPrice(unit, BbgJSONUtil.getJSONObject(_level.getJoPrices(), Long.toString(unit.getId()))));
			}
		} else {
			for (int i = 0; i < len; i++) {
				final BeanUnit unit = units.get(i);
				prices.add(new BeanGoodsUnitPrice(unit, null));
			}
		}
	}

	BeanGoodsLevelPrice(final LevelDO _level, final BeanGoods goods, final List<BeanUnit> listUnit) {
		level = _level;

		final int len = listUnit.size();
		prices = new ArrayList<BeanGoodsUnitPrice>(len);

		for (int i = 0; i < len; i++) {
			prices.add(new BeanGoodsUnitPrice(listUnit.get(i), null));
		}
	}

	void addSuc(final JSONObject jo) {
		// jo is keyed by level server id. The object found there goes to every unit entry, which
		// reads its own new id under its unit id.
		final JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, Long.toString(level.getId()));
		if (jsonObject != null) {
			final int len = prices.size();
			for (int i = 0; i < len; i++) {
				prices.get(i).addSuc(jsonObject);
			}
		}
	}

	void setPrice(final Cursor cur, final LevelDO _level) {
		level = _level;

		// Column 0 holds the unit's local id. The first entry for that unit reads the rest of the
		// row, and a row whose unit is not in the list changes no price.
		long unitIdloc = cur.getLong(0);
		for (int i = 0, len = prices.size(); i < len; i++) {
			if (prices.get(i).getUnit().getIdloc() == unitIdloc) {
				prices.get(i).setPrice(cur);
				break;
			}
		}
	}

	public final LevelDO getLevel() {
		return level;
	}

	public final List<BeanGoodsUnitPrice> getPrices() {
		return prices;
	}

	/**
	 * Matches on unit server id; returns null when no entry has it.
	 */
	BeanGoodsUnitPrice getUnitPrice(long guid) {
		for (int i = 0, len = prices.size(); i < len; i++) {
			if (prices.get(i).getUnit().getId() == guid) {
				return prices.get(i);
			}
		}
		return null;
	}

	/** 价格+单位 */
	public StringBuilder getPriceText() {
		StringBuilder sbRs = new StringBuilder();

		// Unpriced entries are skipped. Each priced unit adds its money text, a slash, the unit
		// name and a space, so a non-empty result ends with a space.
		for (int i = 0, len = prices.size(); i < len; i++) {
			BeanGoodsUnitPrice unitPrice = prices.get(i);
			if (unitPrice.getPrice() != null) {
				sbRs.append(MyUtils.getMoneyWithLabel(unitPrice.getPrice())).append("/").append(unitPrice.getUnit().getName()).append(" ");
			}
		}
		return sbRs;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BeanGoodsLevelPrice) {
			BeanGoodsLevelPrice target = (BeanGoodsLevelPrice) obj;
			// Levels match by local id, and entries must match pairwise in order, so the same
			// prices in another unit order compare unequal.
			if (level.getIdloc() == target.level.getIdloc()) {
				List<BeanGoodsUnitPrice> pricesTarget = target.prices;
				if (prices.size() == pricesTarget.size()) {
					for (int i = 0, len = prices.size(); i < len; i++) {
						if (!prices.get(i).equals(pricesTarget.get(i))) {
							return false;
						}
					}

					return true;
				}
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected BeanGoodsLevelPrice clone() {
		BeanGoodsLevelPrice ins;
		try {
			ins = (BeanGoodsLevelPrice) super.clone();
		} catch (CloneNotSupportedException e) {
			ins = new BeanGoodsLevelPrice(level);
		}
		// The copy gets its own prices list and its own copy of each entry, so changing one leaves
		// the other as it was.
		ins.prices = (ArrayList<BeanGoodsUnitPrice>) prices.clone();

		for (int i = 0, len = prices.size(); i < len; i++) {
			ins.prices.set(i, prices.get(i).clone());
		}
		return ins;
	}
}
