/*
 * Holds one goods record. It is built from a factory goods bean, an empty category, or a JSON list
 * row, and is later filled in by setDetail from a detail JSON. setDetail writes every parsed field
 * both into this object and into a caller-supplied tempGoods, so the two objects end up holding
 * the same values. It then registers the daily inspection reports with LogicGoodsWsBasic and calls
 * parseLevels, which turns one of three JSON layouts of level prices into BeanGoodsLevelPrice
 * entries keyed by unit. clone deep-copies the unit and level-price lists so that an edit copy can
 * change prices without touching the original.
 */
package com.seldevan.ws.basic.goods;

import android.content.res.Resources;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.seldevan.supply.buy.BeanCataWsBasic;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.wholesale.goods.BeanGoodsLevelPrice;
import com.seldevan.wholesale.goods.BeanGoodsUnitPrice;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.BaseName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the class implements Cloneable, super.clone in clone gives a field-by-field copy. Only
 * units and levels are rebuilt there, so cata, factory, factoryGoods and prodDayList stay shared
 * between copies.
 */
public final class SupplyGoodsDO implements BaseName, Cloneable, com.seldevan.ws.basic.goods.IGoodsCer {

	/**
	 * 标签-留样规则
	 */
	public static final byte TAG_KEEP = 0x1;

	/**
	 * 标签-有计量单位
	 */
	static final byte TAG_UNIT = 0x02;

	/**
	 * 标签-库存跟踪
	 */
	public static final byte TAG_STOCK = 0x08;

	/**
	 * Set from the JSON "id", from the factory goods bean, or by setAddRs after an add request
	 * returns.
	 */
	private long id;

	/**
	 * Changed only by setAddRs and setSn; the constructors leave it 0.
	 */
	private short sn;

	/**
	 * 商品名称
	 */
	private String name;

	/**
	 * 英文名称
	 */
	private String ename;

	/**
	 * 缩略图
	 */
	private String pic;

	private String abs;

	/**
	 * Integer amount that getPriceText passes to MyUtils.getMoneyWithLabel.
	 */
	private int price;

	private String unit;

	/**
	 * Bit flags tested with MyUtils.and against GoodsStatus constants; 0 means no flag is set.
	 */
	private byte status;

	private int posi;

	private byte type;

	/**
	 * Bit set of the TAG_ constants. setDetail replaces the whole byte, set switches only
	 * TAG_UNIT, and addTag ORs bits in.
	 */
	private byte tag;

	private String cer;

	private int cerDay;

	/**
	 * 条码
	 */
	private String barcode;

	/**
	 * 分类
	 */
	private WsBasicCataDO cata;

	/**
	 * 工厂
	 */
	private BeanSupplier factory;

	/**
	 * 工厂商品
	 */
	private BeanSupplyGoodsWsBasic factoryGoods;

	/**
	 * 商品关联的供应商
	 */
	private long supplierId;

	/**
	 * Set true by setDetail and by setAddRs; nothing in this class resets it.
	 */
	private boolean hasDetail;

	/**
	 * 分级价格
	 */
	private ArrayList<BeanGoodsLevelPrice> levels = new ArrayList<BeanGoodsLevelPrice>();

	/**
	 * Boxed so that it stays null when the detail JSON has no "sgid".
	 */
	private Long sgid;

	/**
	 * 1日1份检验报告
	 */
	private List<GoodsProdDayDO> prodDayList;

	private List<BeanUnit> units;

	/**
	 * Boxed; null means the JSON carried no "unitBase".
	 */
	private Byte unitBase;

	/**
	 * Copies id, name, price and unit from the factory goods. The category is rebuilt with only
	 * its name, using 0 for the id and the third argument.
	 */
	SupplyGoodsDO(BeanCataWsBasic _cata, BeanSupplyGoodsWsBasic _fGoods) {
		id = _fGoods.getId();
		name = _fGoods.getName();
		price = _fGoods.getPrice();
		unit = _fGoods.getUnit();

		status = 0;
		cata = new WsBasicCataDO(0L, _cata.getName(), 0);
	}

	/**
	 * New goods with no id yet; only the category and the offline or normal status are set.
	 */
	SupplyGoodsDO(WsBasicCataDO _cata, boolean offline) {
		cata = _cata;
		status = offline ? GoodsStatus.GOODS_STATUS_OFFLINE : GoodsStatus.GOODS_STATUS_NORMAL;
	}

	/**
	 * Numeric fields default to 0 when absent, and unitBase stays null. cata is not set here; the
	 * three-argument form below sets it.
	 */
	protected SupplyGoodsDO(JSONObject jo, int posi) {
		id = BbgJSONUtil.getLong(jo, "id", 0);
		name = BbgJSONUtil.getString(jo, "name");
		ename = BbgJSONUtil.getString(jo, "ename");
		price = BbgJSONUtil.getInt(jo, "price", 0);
		unit = BbgJSONUtil.getString(jo, "unit");
		status = BbgJSONUtil.getByte(jo, "status", (byte) 0);
		unitBase = BbgJSONUtil.getByte(jo, "unitBase");
		type = BbgJSONUtil.getByte(jo, "type", (byte) 0);
		cerDay = BbgJSONUtil.getInt(jo, "cerDay", 0);
		barcode = BbgJSONUtil.getString(jo, "barcode");
		this.posi = posi;
	}

	SupplyGoodsDO(WsBasicCataDO _cata, JSONObject jo, int posi) {
		this(jo, posi);
		cata = _cata;
	}

	/**
	 * Overwrites the editable fields. The unit list is copied into a new ArrayList, so later
	 * changes to _units do not reach this object.
	 */
	protected void set(WsBasicCataDO _cata, String _name, int _price, String _unit, String _abs, byte _status,
			byte _type, Byte _unitBase, CharSequence unitMin, List<BeanUnit> _units, String barcode) {
		this.cata = _cata;
		this.barcode = barcode;
		this.name = _name;
		this.price = _price;
		this.unit = _unit;
		this.abs = _abs;
		this.status = _status;
		this.type = _type;
		this.unitBase = _unitBase;

		// TAG_UNIT follows whether a unit list exists; the other tag bits are left as they were.
		if (_units == null) {
			units = null;
			tag &= ~TAG_UNIT;
		} else {
			units = new ArrayList<BeanUnit>(_units);
			tag |= TAG_UNIT;

			// Adds the minimum unit when no base unit is chosen. Example: units [箱] with unitMin 个
			// becomes [箱, 个]; with unitMin 箱 nothing is added because it already equals the last
			// entry. An empty list always gets the minimum unit.
			if (_unitBase == null && unitMin != null) {
				String uMin = unitMin.toString();
				BeanUnit unitLast = units.isEmpty() ? null : units.get(units.size() - 1);
				if (unitLast == null || unitLast.getName() == null || !uMin.equals(unitLast.getName())) {
					units.add(new BeanUnit(uMin));
				}
			}
		}
	}

	/**
	 * 是否已获得商品详情
	 * 
	 * @return true：已获得；false：未获得
	 */
	public final boolean hasDetail() {
		return hasDetail;
	}

	/**
	 * 设置商品详情
	 * 
	 * @param jo
	 *            详情 JSONObject
	 */
	protected void setDetail(JSONObject jo, ISupplier supplierWs, SupplyGoodsDO tempGoods) {
		// Each chained assignment stores the same value in both objects. cerDay must be read
		// before the factory block, because factoryGoods is built with it.
		tempGoods.abs = this.abs = BbgJSONUtil.getString(jo, "abs");
		tempGoods.tag = this.tag = BbgJSONUtil.getByte(jo, "tag", (byte) 0);
		tempGoods.unitBase = this.unitBase = BbgJSONUtil.getByte(jo, "unitBase");

		tempGoods.type = this.type = BbgJSONUtil.getByte(jo, "type", (byte) 0);
		tempGoods.barcode = this.barcode = BbgJSONUtil.getString(jo, "barcode");
		tempGoods.cerDay = this.cerDay = BbgJSONUtil.getInt(jo, "cerDay", 0);
		tempGoods.sgid = this.sgid = BbgJSONUtil.getLong(jo, "sgid");

		// 供应商：取第一个
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "suppliers");
		// Only the element at index 0 is read; the if inside runs once.
		if (ja != null && ja.length() > 0) {
			int i = 0, len = ja.length();
			if (i < len) {
				JSONObject joSupplier = BbgJSONUtil.getJSONObjectAt(ja, i);
				tempGoods.supplierId = this.supplierId = BbgJSONUtil.getLong(joSupplier, "id", 0);
			}
		}

		// 工厂
		JSONObject joFactory = BbgJSONUtil.getJSONObject(jo, "factory");
		if (joFactory != null) {
			long gid = BbgJSONUtil.getLong(joFactory, "gid", 0);

			// Both objects receive the same factory and factoryGoods instances; the goods id comes
			// from the factory's "gid".
			tempGoods.factory = factory = new BeanSupplier(joFactory, (byte) 1);

			tempGoods.factoryGoods = factoryGoods = new BeanSupplyGoodsWsBasic(gid,
					BbgJSONUtil.getString(joFactory, "gname"), null, cerDay);
		}

		// 计量单位
		ja = BbgJSONUtil.getJSONArray(jo, "units");
		// Units are replaced only when "units" is present. tempGoods receives clones, so editing
		// its units leaves this object's units alone. TAG_UNIT is not set here; the tag comes from
		// the JSON.
		if (ja != null) {
			int i, len = ja.length();
			units = new ArrayList<BeanUnit>(len);
			tempGoods.units = new ArrayList<BeanUnit>(len);
			for (i = 0; i < len; i++) {
				BeanUnit u = new BeanUnit(BbgJSONUtil.getJSONObjectAt(ja, i));
				units.add(u);
				tempGoods.units.add(u.clone());
			}
		}

		// 1日1份检验报告
		ja = BbgJSONUtil.getJSONArray(jo, "prodDays");
		if (ja != null) {
			int i = 0, len = ja.length();
			// Both objects share one list, filled in response order.
			tempGoods.prodDayList = this.prodDayList = new ArrayList<GoodsProdDayDO>(len);
			while (i < len) {
				JSONObject joProd = BbgJSONUtil.getJSONObjectAt(ja, i++);
				prodDayList.add(new GoodsProdDayDO(joProd));
			}
			addProdDayListToLogicGoods(id, supplierWs, this.prodDayList);
		}

		// 级别 + 价格
		parseLevels(jo, tempGoods);

		// 已获得详情
		hasDetail = true;
	}

	/**
	 * Leaves levels unchanged when there is neither a unit list nor a unit name, or when "levels"
	 * is missing. A bare unit name becomes a one-entry unit list used only for this parse.
	 */
	private void parseLevels(JSONObject joSg, SupplyGoodsDO tempGoods) {
		List<BeanUnit> units = this.units;
		if (units == null || units.isEmpty()) {
			if (unit != null && unit.length() > 0) {
				units = new ArrayList<BeanUnit>(1);
				units.add(new BeanUnit(unit));
			} else {
				return;
			}
		}
		JSONArray jaLevels = BbgJSONUtil.getJSONArray(joSg, "levels");
		// 无 levels[] 时尝试以对象 {lid:{prices}} 读取 levels
		JSONObject joLevels = null;
		if (jaLevels == null) {
			joLevels = BbgJSONUtil.getJSONObject(joSg, "levels");
		}
		if (jaLevels == null && joLevels == null) {
			return;
		}
		ArrayList<BeanGoodsLevelPrice> listLevels = new ArrayList<BeanGoodsLevelPrice>();

		if (jaLevels != null) {
			// An empty array clears the levels to a new empty list.
			if (jaLevels.length() == 0) {
				this.levels = listLevels;
				tempGoods.levels = listLevels;
				return;
			}
			JSONObject joFirst = BbgJSONUtil.getJSONObjectAt(jaLevels, 0);
			// Only the first element decides whether the whole array is read as flat rows or as
			// nested level objects.
			if (isFlatLevelPriceRow(joFirst)) {
				parseFlatLevelRows(jaLevels, units, listLevels);
			} else {
				int i = 0, len = jaLevels.length();
				while (i < len) {
					JSONObject joLevel = BbgJSONUtil.getJSONObjectAt(jaLevels, i++);
					if (joLevel != null) {
						LevelDO level = levelFromGoodsDetail(joLevel);
						JSONObject joPrices = BbgJSONUtil.getJSONObject(joLevel, "prices");
						// BeanGoodsLevelPrice reads the prices from the level. The normalised
						// prices are set only while the entry is built, and then the previous
						// value is put back.
						JSONObject tempJoPrices = level.getJoPrices();
						level.setJoPrices(normalizePricesJo(joPrices, units));
						listLevels.add(new BeanGoodsLevelPrice(level, units));
						level.setJoPrices(tempJoPrices);
					}
				}
			}
		} else {
			// levels 为以级别 ID 为键的对象
			LogicLevel logicLevel = LogicLevel.getIns();
			List<LevelDO> listLogicLevel = logicLevel != null ? logicLevel.getList() : null;
			if (listLogicLevel != null && !listLogicLevel.isEmpty()) {
				int i = 0, len = listLogicLevel.size();
				while (i < len) {
					LevelDO level = listLogicLevel.get(i++);
					JSONObject joPrices = BbgJSONUtil.getJSONObject(joLevels, Long.toString(level.getId()));
					// These LevelDO objects belong to the shared LogicLevel list. Restoring their
					// prices keeps this goods' prices out of the global levels.
					JSONObject tempJoPrices = level.getJoPrices();
					level.setJoPrices(normalizePricesJo(joPrices, units));
					listLevels.add(new BeanGoodsLevelPrice(level, units));
					level.setJoPrices(tempJoPrices);
				}
			} else {
				// Used when no global levels are loaded. Keys that are not numbers are skipped,
				// and the key string also serves as the level name.
				Iterator<?> it = joLevels.keys();
				while (it.hasNext()) {
					String lidKey = String.valueOf(it.next());
					long lid;
					try {
						lid = Long.parseLong(lidKey);
					} catch (NumberFormatException e) {
						continue;
					}
					LevelDO level = new LevelDO(lid, lidKey);
					JSONObject joPrices = BbgJSONUtil.getJSONObject(joLevels, lidKey);
					level.setJoPrices(normalizePricesJo(joPrices, units));
					listLevels.add(new BeanGoodsLevelPrice(level, units));
					level.setJoPrices(null);
				}
			}
		}

		this.levels = listLevels;
		tempGoods.levels = listLevels;
	}

	/**
	 * 平级价格行：含 price，且含 lid，或含 guid 而无 prices、name。
	 */
	private static boolean isFlatLevelPriceRow(JSONObject jo) {
		// Examples: {"lid":3,"price":500} is flat, and so is {"guid":7,"price":500}.
		// {"id":3,"name":"A","prices":{}} is not flat, because it has no "price".
		if (jo == null) {
			return false;
		}
		Integer price = BbgJSONUtil.getInt(jo, "price");
		if (price == null) {
			return false;
		}
		if (jo.has("lid")) {
			return true;
		}
		if (jo.has("guid") && !jo.has("prices") && !jo.has("name")) {
			return true;
		}
		return false;
	}

	private static void parseFlatLevelRows(JSONArray jaLevels, List<BeanUnit> units,
			ArrayList<BeanGoodsLevelPrice> listLevels) {
		// Rows are grouped by level. LinkedHashMap keeps the levels in the order they first
		// appear.
		LinkedHashMap<Long, JSONObject> mapLidPrices = new LinkedHashMap<Long, JSONObject>();
		LinkedHashMap<Long, String> mapLidName = new LinkedHashMap<Long, String>();
		int i = 0, len = jaLevels.length();
		while (i < len) {
			JSONObject joRow = BbgJSONUtil.getJSONObjectAt(jaLevels, i++);
			if (joRow == null) {
				continue;
			}
			// "id" is the fallback when "lid" is missing; rows with no positive level id are
			// dropped.
			long lid = BbgJSONUtil.getLong(joRow, "lid", BbgJSONUtil.getLong(joRow, "id", 0));
			if (lid <= 0) {
				continue;
			}
			String name = BbgJSONUtil.getString(joRow, "name");
			// When several rows of one level carry a name, the last non-empty name wins.
			if (name != null && name.length() > 0) {
				mapLidName.put(lid, name);
			}
			JSONObject joPrices = mapLidPrices.get(lid);
			if (joPrices == null) {
				joPrices = new JSONObject();
				mapLidPrices.put(lid, joPrices);
			}
			long guid = BbgJSONUtil.getLong(joRow, "guid", 0);
			String unitKey;
			// A positive guid is used as the unit key, and the unit name is the fallback. Example:
			// rows {lid:2,guid:11,price:800} and {lid:2,guid:12,price:90} give level 2 prices
			// {"11":{id:0,price:800},"12":{id:0,price:90}}.
			if (guid > 0) {
				unitKey = Long.toString(guid);
			} else {
				unitKey = BbgJSONUtil.getString(joRow, "unit");
			}
			// A row with no unit key is priced on the last unit of the list. A second row for the
			// same level and unit overwrites the first.
			if ((unitKey == null || unitKey.length() == 0) && !units.isEmpty()) {
				BeanUnit u = units.get(units.size() - 1);
				unitKey = u.getId() > 0 ? Long.toString(u.getId()) : u.getName();
			}
			if (unitKey == null) {
				continue;
			}
			try {
				JSONObject joPrice = new JSONObject();
				joPrice.put("id", BbgJSONUtil.getLong(joRow, "id", 0));
				Integer price = BbgJSONUtil.getInt(joRow, "price");
				if (price != null) {
					joPrice.put("price", price.intValue());
				}
				joPrices.put(unitKey, joPrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (Map.Entry<Long, JSONObject> e : mapLidPrices.entrySet()) {
			long lid = e.getKey();
			String levelName = mapLidName.get(lid);
			if (levelName == null) {
				// A level without a name is labelled with its id, for example "2".
				levelName = Long.toString(lid);
			}
			LevelDO level = new LevelDO(lid, levelName);
			JSONObject joPrices = normalizePricesJo(e.getValue(), units);
			level.setJoPrices(joPrices);
			listLevels.add(new BeanGoodsLevelPrice(level, units));
			level.setJoPrices(null);
		}
	}

	private static LevelDO levelFromGoodsDetail(JSONObject joLevel) {
		// Prefers "id" and falls back to "lid". The name defaults to the id as text.
		long lid = BbgJSONUtil.getLong(joLevel, "id", 0);
		if (lid <= 0) {
			lid = BbgJSONUtil.getLong(joLevel, "lid", 0);
		}
		String name = BbgJSONUtil.getString(joLevel, "name");
		if (name == null || name.length() == 0) {
			name = Long.toString(lid);
		}
		return new LevelDO(lid, name);
	}

	/**
	 * 将价格 JSON 的键统一为 units 中各单位的 ID（无 ID 时用名称）。
	 */
	private static JSONObject normalizePricesJo(JSONObject joPrices, List<BeanUnit> units) {
		// Example: units [{id 5, 箱}, {id 0, 个}] with prices {"箱":p1,"个":p2} give {"5":p1,"个":p2}.
		// Keys that match no unit are dropped whenever at least one key matches. When none match,
		// the input object is returned unchanged, and null input returns null.
		if (joPrices == null || units == null) {
			return joPrices;
		}
		JSONObject rs = new JSONObject();
		boolean changed = false;
		int i = 0, len = units.size();
		while (i < len) {
			BeanUnit u = units.get(i++);
			JSONObject joPrice = null;
			if (u.getId() > 0) {
				joPrice = BbgJSONUtil.getJSONObject(joPrices, Long.toString(u.getId()));
			}
			if (joPrice == null && u.getName() != null) {
				joPrice = BbgJSONUtil.getJSONObject(joPrices, u.getName());
				if (joPrice != null) {
					changed = true;
				}
			}
			if (joPrice != null) {
				String key = u.getId() > 0 ? Long.toString(u.getId()) : u.getName();
				try {
					rs.put(key, joPrice);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The returned object is the new one whenever it holds any entry, even when the keys
		// already were ids.
		return changed || rs.length() > 0 ? rs : joPrices;
	}

	public final ArrayList<BeanGoodsLevelPrice> getLevels() {
		// Returns the live list, not a copy.
		return levels;
	}

	/**
	 * Refills the existing list in place, so anyone holding that list sees the change.
	 */
	final void setLevels(List<BeanGoodsLevelPrice> levels) {
		this.levels.clear();
		if (levels != null) {
			this.levels.addAll(levels);
		}
	}

	private void addProdDayListToLogicGoods(long id, ISupplier supplierWs, List<GoodsProdDayDO> prodDayList) {
		LogicGoodsWsBasic.getIns().addProdDayList(id, supplierWs, prodDayList);
	}

	/**
	 * 获取价格（主要用于显示在控件尾部）<br>
	 * 如：￥0.00/公斤
	 * 
	 * @return 价格
	 */
	public final StringBuilder getPriceText() {
		// Example: price formatted by getMoneyWithLabel plus "/公斤" when a unit is set; the unit is
		// omitted when it is empty.
		StringBuilder rs = new StringBuilder(MyUtils.getMoneyWithLabel(price));
		if (unit != null && unit.length() > 0) {
			rs.append("/").append(unit);
		}
		return rs;
	}

	/**
	 * 获取新增商品返回值
	 * 
	 * @param joGoods
	 */
	public final void setAddRs(JSONObject joGoods) {
		this.id = BbgJSONUtil.getLong(joGoods, "id", 0);
		// The JSON int is cast to short, so values outside the short range wrap.
		this.sn = (short) BbgJSONUtil.getInt(joGoods, "sn", 0);
		hasDetail = true;
	}

	public final List<GoodsProdDayDO> getProdDayList() {
		return prodDayList;
	}

	/**
	 * 设置 【1日份检验报告】
	 * 
	 * @param prodDayList
	 *            【1日份检验报告】的集合
	 */
	public void setProdDayList(ISupplier supplierWs, List<GoodsProdDayDO> prodDayList) {
		// TAG_KEEP is set even when the list is null; only a non-null list is registered.
		this.prodDayList = prodDayList;
		addTag(TAG_KEEP);

		if (prodDayList != null) {
			addProdDayListToLogicGoods(this.id, supplierWs, prodDayList);
		}
	}

	public final List<BeanUnit> getUnits() {
		return units;
	}

	@Override
	public final long getId() {
		return id;
	}

	public final short getSn() {
		return sn;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getEname() {
		return ename;
	}

	public final String getPic() {
		return pic;
	}

	public final String getAbs() {
		return abs;
	}

	public final int getPrice() {
		return price;
	}

	public final String getUnit() {
		return unit;
	}

	public final Byte getUnitBase() {
		return unitBase;
	}

	public final void setUnitBase(Byte unitBase) {
		this.unitBase = unitBase;
	}

	public final int getPosi() {
		return posi;
	}

	public final void setPosi(int posi) {
		this.posi = posi;
	}

	public final byte getStatus() {
		return status;
	}

	public final void setStatus(byte status) {
		this.status = status;
	}

	public final byte getTag() {
		return tag;
	}

	final void addTag(byte _tag) {
		tag |= _tag;
	}

	public final byte getType() {
		return type;
	}

	protected void setType(byte type) {
		this.type = type;
	}

	public final void setSn(short sn) {
		this.sn = sn;
	}

	/**
	 * 是否在下架列表中
	 * 
	 * @return true：下架；false：非下架
	 */
	public final boolean isInOfflineList() {
		return MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE);
	}

	/**
	 * 获取供搜索显示的商品状态
	 * 
	 * @return 供搜索显示的商品状态
	 */
	public final CharSequence getStatusTextForSearch(Resources res) {
		// An empty string for 0. OFFLINE is checked before OFFLINE_C, so when both flags are set
		// the offline text is shown.
		return status == 0 ? ""
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE) ? res
						.getString(R.string.goods_status_offline) : (MyUtils.and(status,
						GoodsStatus.GOODS_STATUS_OFFLINE_C) ? res.getString(R.string.goods_status_offline_c) : "");
	}

	CharSequence getCataName() {
		// Requires cata to be set; the JSON-only constructor leaves it null.
		return cata.getName();
	}

	final WsBasicCataDO getCata() {
		return cata;
	}

	final BeanSupplier getFactory() {
		return factory;
	}

	final void setFactory(BeanSupplier factory, BeanSupplyGoodsWsBasic factoryGoods) {
		this.factory = factory;
		this.factoryGoods = factoryGoods;
	}

	final BeanSupplyGoodsWsBasic getFactoryGoods() {
		return factoryGoods;
	}

	final long getSupplierId() {
		return supplierId;
	}

	final void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	@Override
	public final int getCerDay() {
		return cerDay;
	}

	@Override
	public final void setCerDay(int cerDay) {
		this.cerDay = cerDay;
	}

	@Override
	public final String getCer() {
		return cer;
	}

	@Override
	public final void setCer(String cer) {
		this.cer = cer;
	}

	/**
	 * 获取条码
	 * 
	 * @return 条码
	 */
	public final String getBarcode() {
		return barcode;
	}

	/**
	 * 设置条码
	 * 
	 * @param barcode
	 *            条码
	 */
	final void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public final Long getSgid() {
		return sgid;
	}

	final void setSgid(long sgid) {
		this.sgid = sgid;
	}

	@Override
	public final SupplyGoodsDO clone() {
		SupplyGoodsDO rs = null;
		try {
			// The class implements Cloneable, so the catch block is not reached.
			rs = (SupplyGoodsDO) super.clone();
		} catch (CloneNotSupportedException e) {
		}

		// 计量单位
		if (units != null) {
			rs.units = new ArrayList<BeanUnit>(units.size());
			for (int i = 0, len = units.size(); i < len; i++) {
				rs.units.add(units.get(i).clone());
			}
		}

		// 级别 + 价格 —— 深复制
		rs.levels = new ArrayList<BeanGoodsLevelPrice>(levels.size());
		for (int i = 0, len = levels.size(); i < len; i++) {
			BeanGoodsLevelPrice src = levels.get(i);
			// 无价格时沿用当前 units，否则按价格中的单位复制
			List<BeanUnit> srcUnits = src.getPrices().isEmpty() ? units != null ? units : new ArrayList<BeanUnit>()
					: copyUnitsFromPrices(src);
			BeanGoodsLevelPrice copy = new BeanGoodsLevelPrice(src.getLevel(), srcUnits);
			copyPrices(src, copy);
			rs.levels.add(copy);
		}

		return rs;
	}

	private static List<BeanUnit> copyUnitsFromPrices(BeanGoodsLevelPrice src) {
		List<BeanGoodsUnitPrice> srcPrices = src.getPrices();
		List<BeanUnit> units = new ArrayList<BeanUnit>(srcPrices.size());
		for (int i = 0, len = srcPrices.size(); i < len; i++) {
			units.add(srcPrices.get(i).getUnit().clone());
		}
		return units;
	}

	private static void copyPrices(BeanGoodsLevelPrice src, BeanGoodsLevelPrice dst) {
		List<BeanGoodsUnitPrice> srcPrices = src.getPrices();
		List<BeanGoodsUnitPrice> dstPrices = dst.getPrices();
		// Pairs the prices by index up to the shorter list. The id is copied only when positive
		// and the price only when non-null, while priceOrig is always copied.
		for (int i = 0, len = Math.min(srcPrices.size(), dstPrices.size()); i < len; i++) {
			BeanGoodsUnitPrice sp = srcPrices.get(i);
			BeanGoodsUnitPrice dp = dstPrices.get(i);
			if (sp.getId() > 0) {
				dp.setId(sp.getId());
			}
			if (sp.getPrice() != null) {
				dp.setPrice(sp.getPrice());
			}
			dp.setPriceOrig(sp.getPriceOrig());
		}
	}

	/**
	 * 是否更改了计量单位
	 * 
	 * @param unitsNew
	 *            新计量单位列表
	 * @return true：更改了计量单位；false：计量单位未变更
	 */
	public final boolean isUnitsChanged(List<BeanUnit> unitsNew) {
		// Two null lists count as unchanged. Otherwise unit order matters, and each pair is
		// compared with BeanUnit.equals.
		if (unitsNew == null) {
			return units != null;
		}
		if (units == null) {
			return unitsNew != null;
		}
		int i = 0, lenNew = unitsNew.size();
		if (units.size() != lenNew) {
			return true;
		}
		for (; i < lenNew; i++) {
			BeanUnit uOld = units.get(i), uNew = unitsNew.get(i);
			if (!uOld.equals(uNew)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 1日1份检验报告
	 */
	public static class InspectionDO {

		private int day;
		private String file;

		/**
		 * Reads only "day"; file stays null.
		 */
		InspectionDO(JSONObject jo) {
			day = BbgJSONUtil.getInt(jo, "day", 0);
		}

		public InspectionDO(int day, String file) {
			this.day = day;
			this.file = file;
		}

		@Override
		public String toString() {
			// The day number is formatted by MyUtils.getDayFull.
			return MyUtils.getDayFull(day).toString();
		}

	}

}
