/*
 * Holds one level's prices for a goods item as a list of per-unit prices, in the same order as the
 * units passed in or taken from the goods. Constructors fill that list from a JSON object keyed by
 * unit, from the level's own stored prices, or with empty prices. priceJoOf finds each unit's JSON
 * entry. Later, setPrice fills one unit's price from a cursor row matched by local unit id, and
 * addSuc copies server ids into every unit price. clone copies each unit price so the copy can be
 * changed without touching the original.
 */
package com.seldevan.wholesale.goods;

import android.database.Cursor;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BeanGoodsLevelPrice implements Cloneable
{
	private LevelDO level;
	private ArrayList<BeanGoodsUnitPrice> prices;

	/**
	 * Tries the unit's server id as a string key first, and tries the name only when that finds
	 * nothing and the name is non-empty; for a unit with id 12 named "box", key "12" is tried
	 * before "box". Returns null when either argument is null or neither key matches, which leaves
	 * that unit's price empty.
	 */
	private static JSONObject priceJoOf(JSONObject joPrices, BeanUnit unit)
	{
		JSONObject jo = null;

		if (joPrices != null && unit != null)
		{
			if (unit.getId() > 0)
				jo = BbgJSONUtil.getJSONObject(joPrices, Long.toString(unit.getId()));
			if (jo == null && unit.getName() != null && unit.getName().length() > 0)
				jo = BbgJSONUtil.getJSONObject(joPrices, unit.getName());
		}

		return jo;
	}

	// 由网络数据来构建出的。
	public BeanGoodsLevelPrice(LevelDO level, JSONObject jo, BeanGoods goods)
	{
		this.level = level;
		List<BeanUnit> listUnit = goods.getUnits();
		int len = listUnit.size();
		this.prices = new ArrayList<BeanGoodsUnitPrice>(len);
		for (int i = 0; i < len; i++)
		{
			BeanUnit unit = listUnit.get(i);
			// One unit price per unit, so prices.get(i) belongs to goods.getUnits().get(i).
			prices.add(new BeanGoodsUnitPrice(unit, priceJoOf(jo, unit)));
		}
	}

	BeanGoodsLevelPrice(LevelDO level, BeanGoods goods)
	{
		this(level, goods, goods.getUnits());
	}

	/**
	 * Called only as the fallback in clone, which sets prices itself right after.
	 */
	private BeanGoodsLevelPrice(LevelDO level)
	{
		this.level = level;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected BeanGoodsLevelPrice clone()
	{
		BeanGoodsLevelPrice ins;

		try
		{
			// super.clone shares the prices list with the original, so the list is replaced below.
			ins = (BeanGoodsLevelPrice) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			ins = new BeanGoodsLevelPrice(level);
		}
		// Copies each unit price so the copy can be edited on its own.
		ins.prices = (ArrayList<BeanGoodsUnitPrice>) prices.clone();
		int len = prices.size();
		for (int i = 0; i < len; i++)
			ins.prices.set(i, prices.get(i).clone());

		return ins;
	}

	// 不含JSONObject的构造方法，价格取自level本身。
	public BeanGoodsLevelPrice(LevelDO level, List<BeanUnit> units)
	{
		this.level = level;

		int len = units.size();
		this.prices = new ArrayList<BeanGoodsUnitPrice>(len);

		// level中有joPrices时，从中取各单位的价格。
		if (level.getJoPrices() != null)
		{
			for (int i = 0; i < len; i++)
			{
				BeanUnit unit = units.get(i);
				prices.add(new BeanGoodsUnitPrice(unit, priceJoOf(level.getJoPrices(), unit)));
			}
		}
		// 否则从mapPrices中按单位idloc取已有的BeanGoodsUnitPrice。
		else if (level.getMapPrices() != null)
		{
			for (int i = 0; i < len; i++)
			{
				BeanUnit unit = units.get(i);
				BeanGoodsUnitPrice price = level.getMapPrices().get(unit.getIdloc());
				price.setUnit(unit);
				prices.add(price);
			}
		}
		else
		{
			// With no stored prices, each unit gets an empty price.
			for (int i = 0; i < len; i++)
			{
				BeanUnit unit = units.get(i);
				prices.add(new BeanGoodsUnitPrice(unit, null));
			}
		}
	}

	public BeanGoodsLevelPrice(LevelDO level, BeanGoods goods, JSONObject jo)
	{
		this.level = level;

		List<BeanUnit> listUnit = goods.getUnits();
		int len = listUnit.size();
		this.prices = new ArrayList<BeanGoodsUnitPrice>(len);
		for (int i = 0; i < len; i++)
		{
			BeanUnit unit = listUnit.get(i);
			prices.add(new BeanGoodsUnitPrice(unit, priceJoOf(jo, unit)));
		}
	}

	/**
	 * goods is not read; each unit gets an empty price, in listUnit order.
	 */
	BeanGoodsLevelPrice(LevelDO level, BeanGoods goods, List<BeanUnit> listUnit)
	{
		this.level = level;

		int len = listUnit.size();
		this.prices = new ArrayList<BeanGoodsUnitPrice>(len);
		for (int i = 0; i < len; i++)
			prices.add(new BeanGoodsUnitPrice(listUnit.get(i), null));
	}

	void addSuc(JSONObject jo)
	{
		// The response is keyed by this level's server id; when that key is missing, nothing
		// changes.
		JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, Long.toString(level.getId()));
		if (jsonObject == null)
			return;

		int len = prices.size();
		for (int i = 0; i < len; i++)
			prices.get(i).addSuc(jsonObject);
	}

	void setPrice(Cursor cur, LevelDO level)
	{
		this.level = level;

		// Column 0 holds the local unit id. The first unit price with a matching idloc reads the
		// rest of the row, and a row for a unit not in this list is ignored, though level is still
		// replaced.
		long unitIdloc = cur.getLong(0);
		int len = prices.size();
		for (int i = 0; i < len; i++)
		{
			if (prices.get(i).getUnit().getIdloc() == unitIdloc)
			{
				prices.get(i).setPrice(cur);
				break;
			}
		}
	}

	public final LevelDO getLevel()
	{
		return level;
	}

	public final List<BeanGoodsUnitPrice> getPrices()
	{
		return prices;
	}

	/**
	 * Matches on the unit's server id, not its local one, and returns null when no unit matches.
	 */
	BeanGoodsUnitPrice getUnitPrice(long guid)
	{
		int len = prices.size();
		for (int i = 0; i < len; i++)
		{
			if (prices.get(i).getUnit().getId() == guid)
				return prices.get(i);
		}

		return null;
	}

	/**
	 * For each unit with a price, appends the formatted money, "/", the unit name and a space.
	 * Unpriced units are skipped, so the result is empty when no unit has a price.
	 */
	public StringBuilder getPriceText()
	{
		StringBuilder sbRs = new StringBuilder();
		int len = prices.size();
		for (int i = 0; i < len; i++)
		{
			BeanGoodsUnitPrice unitPrice = prices.get(i);
			if (unitPrice.getPrice() != null)
				sbRs.append(MyUtils.getMoneyWithLabel(unitPrice.getPrice())).append("/").append(unitPrice.getUnit().getName()).append(" ");
		}

		return sbRs;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof BeanGoodsLevelPrice)
		{
			BeanGoodsLevelPrice target = (BeanGoodsLevelPrice) obj;
			// Equal only for the same local level id and the same unit prices pairwise in list
			// order; the same prices in a different order count as unequal.
			if (target.level != null && this.level.getIdloc() == target.level.getIdloc())
			{
				List<BeanGoodsUnitPrice> pricesTarget = target.prices;
				if (this.prices.size() == pricesTarget.size())
				{
					int len = this.prices.size();
					for (int i = 0; i < len; i++)
					{
						if (!this.prices.get(i).equals(pricesTarget.get(i)))
							return false;
					}
					return true;
				}
			}
		}

		return false;
	}
}
