/*
 * Holds one merchant goods item and fills it from three sources: a local database cursor row, a
 * barcode lookup row, or server JSON with optional detail arrays that are resolved against the
 * shop's shared attribute, extra, combo, discount-time and pack lists. The item places itself in
 * its category's normal or offline list and remembers its index there. Status bits decide which
 * list it belongs to. Copy paths (clone, copyParams, saveAfterRqSetSuc) rebuild every collection
 * so that edits to one instance do not reach another. Any change to price, unit, store or type
 * needs a later updatePriceText call to refresh the cached price label.
 */
package com.seldevan.mer.goods;

import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.mer.buy.BeanCartGoods;
import com.seldevan.mer.goods.BeanAttr.Value;
import com.seldevan.mer.goods.BeanGa.ItemValue;
import com.seldevan.mer.goods.self.BeanGoodsLevelPrice;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.seldevan.mer.goods.self.BeanUnit;
import com.seldevan.mer.goods.self.LogicDis;
import com.seldevan.mer.goods.self.LogicLabel;
import com.seldevan.mer.goods.self.LogicMarkAbbr;
import com.seldevan.mer.goods.self.ModulePutin;
import com.seldevan.mer.goods.self.ModuleShelves;
import com.seldevan.mer.goods.shelves.ShelvesGoodsDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.BaseBeanMer;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the price, shelves, put-in, label, abbreviation and discount interfaces by handing
 * back or storing its own fields; the base class keeps the id, name, picture and abstract text.
 */
public class BeanGoods extends BeanGoodsBase implements GoodsTag, WgPrice.IPrice, ModuleShelves.IShelves,
		ModulePutin.IPutin, LogicLabel.ILabel, LogicMarkAbbr.IMarkAbbr, LogicDis.IDis {

	/**
	 * Id given to the goods built from two others by the combining constructor.
	 */
	private final long ID_COMBINE = -1;

	/**
	 * Stays 1 unless the cursor column or the JSON key supplies another value.
	 */
	private int numMin = 1;
	private Integer numMax;
	private Integer numPre;

	private ArrayList<String> pics = new ArrayList<>();
	private ArrayList<BeanAttrPrice> attrPrices = new ArrayList<>();
	private ArrayList<BeanGa> attrGroups0 = new ArrayList<>();
	private ArrayList<BeanGa> attrGroups1 = new ArrayList<>();
	private ArrayList<BeanGe> geList = new ArrayList<>();
	/**
	 * Maps a combo-category id to its count, filled from the "ccs" array.
	 */
	private LongSparseArray<Integer> ccNums = new LongSparseArray<>();
	private ArrayList<BeanGc> gcList = new ArrayList<>();
	/**
	 * Count per combo id from "gcs"; a missing "num" counts as 1.
	 */
	private android.util.LongSparseArray<Integer> gcNums = new android.util.LongSparseArray<>();
	private ArrayList<BeanGoodsLevelPrice> levels = new ArrayList<>();
	/**
	 * Canteen carts keyed by canteen mode, so one goods can sit in a separate cart per mode.
	 */
	private SparseArray<com.seldevan.mer.canteen.BeanCartGoods> mapCart = new SparseArray<>();

	/**
	 * Row id from the local database, separate from the server id held by the base class.
	 */
	private long idloc;
	private String ename;
	private int sn;
	private Integer price;
	private Integer priceOrig;
	private String unit;
	private int mark;
	private Integer stock, stockDef;
	private BeanCata cata;
	private long cid, gpid;
	private int tag;

	private int type;
	private String label;

	private boolean hasDetail;
	private boolean isInNormalList;
	private int status;
	/**
	 * Index of this goods within whichever category list getListGoods returns; delStore and
	 * isBefore depend on it staying current.
	 */
	private int posi;
	/**
	 * Cached price label that getPriceText returns; it is stale until updatePriceText runs again.
	 */
	private StringBuilder sPrice;
	private BeanDiscount discount;
	private String descr;
	private ShelvesGoodsDO shelves;
	private BeanGoodsPutin putin;
	private List<BeanUnit> units;
	private String unitDef;
	private BeanPack packPrice;
	private BeanCartGoods cart;
	private String abbr;
	private String barcode;
	private BeanGoodsStore store;
	/**
	 * barcodeUsed, barcodeCorrect and barcodeId are the inputs isBarcodeEditable uses to decide
	 * whether the barcode may be changed.
	 */
	private int barcodeUsed;
	private boolean barcodeCorrect;
	private long barcodeId;
	private int sales;

	public BeanGoods() {
	}

	/**
	 * Reads columns 0 to 24 in a fixed order. A null nullable column leaves its field unset, so
	 * numMin keeps 1 and price stays null. Column 2 holds the local category id, which is resolved
	 * through mapCataHasGoods.
	 */
	public BeanGoods(Cursor mCur, MapLongToObj<BeanCata> mapCataHasGoods) {
		idloc = mCur.getLong(0);
		setId(mCur.getLong(1));
		long cidloc = mCur.getLong(2);
		setName(mCur.getString(3));
		ename = mCur.getString(4);
		sn = mCur.getInt(5);
		if (!mCur.isNull(6))
			price = mCur.getInt(6);
		if (!mCur.isNull(7))
			priceOrig = mCur.getInt(7);
		unit = mCur.getString(8);
		// setStatus has to run before the list is chosen below, because it sets isInNormalList
		// from the status (below 2 means the normal list).
		setStatus(mCur.getInt(9));
		tag = mCur.getInt(10);
		type = mCur.getInt(11);
		label = mCur.getString(12);
		setPic(mCur.getString(13));
		if (!mCur.isNull(14))
			numMin = mCur.getInt(14);
		if (!mCur.isNull(15))
			numMax = mCur.getInt(15);
		if (!mCur.isNull(16))
			numPre = mCur.getInt(16);
		setAbs(mCur.getString(17));
		abbr = mCur.getString(18);
		mark = mCur.getInt(19);
		barcode = mCur.getString(20);
		if (!mCur.isNull(21))
			barcodeId = mCur.getLong(21);
		if (!mCur.isNull(22))
			stockDef = mCur.getInt(22);
		if (!mCur.isNull(23))
			stock = mCur.getInt(23);
		sales = mCur.getInt(24);

		// If the category is not in the map, the goods stays out of every list and its cid stays
		// 0.
		cata = mapCataHasGoods.get(cidloc);
		if (cata != null) {
			cid = cata.getId();
			// Appending to the end makes posi equal to the list size before the add; for example,
			// a list of 4 gives posi 4.
			List<BeanGoods> listNormal = isInNormalList ? cata.getListNormal() : cata.getListOffline();
			posi = listNormal.size();
			listNormal.add(this);
		}
	}

	/**
	 * Sets the status to match the requested list, so that setStatus sees nothing to change later.
	 */
	public BeanGoods(boolean isInNormalList) {
		this.isInNormalList = isInNormalList;
		status = isInNormalList ? GoodsStatus.GOODS_STATUS_NORMAL : GoodsStatus.GOODS_STATUS_OFFLINE;
	}

	public static BeanGoods getGoodsDbBarcode(Cursor mCursor, String unitDef) {
		BeanGoods goods = new BeanGoods();
		// The default unit is set first because initForBarcode copies it into unit when the row
		// has no unit.
		goods.setUnitDef(unitDef);
		goods.initForBarcode(mCursor);
		return goods;
	}

	private void initForBarcode(Cursor mCursor) {
		// Type 1024 marks goods that came from a barcode row; any type other than 4096 or 8192
		// gets the plain money price label.
		type = 1024;
		barcode = mCursor.getString(0);
		setName(mCursor.getString(1));
		if (!mCursor.isNull(2))
			setPrice(mCursor.getInt(2));
		if (!mCursor.isNull(3))
			priceOrig = mCursor.getInt(3);
		setUnit(mCursor.getString(4));
		cid = mCursor.getInt(5);
		setStatus((byte) mCursor.getInt(6));
		setPic(mCursor.getString(7));
		barcodeId = mCursor.getLong(8);
		if (!mCursor.isNull(9)) {
			stock = mCursor.getInt(9);
		}

		// getUnit already falls back to unitDef, so this stores that fallback in the unit field
		// itself.
		if (getUnit() == null) {
			setUnit(unitDef);
		}
		// A scanned code goes to the category checked on the goods tab, as the add screen's goods do.
		setCata(LogicGoods.getIns().getCataChecked());
	}

	void saveBarcodeInfo(JSONObject jo) {
		setUnit(BbgJSONUtil.getString(jo, "unit"));
		setName(BbgJSONUtil.getString(jo, "name"));
		barcodeId = BbgJSONUtil.getLong(jo, "id", 0);
		// Keeps a picture that is already set and takes the lookup's picture only when there is
		// none.
		if (getPic() == null) {
			setPic(BbgJSONUtil.getString(jo, "pic"));
		}
		saveBarcodeUsedInfo(jo);
	}

	void saveBarcodeUsedInfo(JSONObject jo) {
		barcodeUsed = BbgJSONUtil.getInt(jo, "used", 0);
		barcodeCorrect = BbgJSONUtil.getBoolean(jo, "correct", false);
	}

	/**
	 * Missing keys fall back to defaults: mark -1, price 0, numMin 1, id-like fields 0. numPre,
	 * priceOrig, stock, stockDef and numMax come from getInt without a default.
	 */
	BeanGoods(JSONObject jo) {
		super(jo);

		cid = BbgJSONUtil.getLong(jo, "cid", 0);
		label = BbgJSONUtil.getString(jo, "label");
		status = BbgJSONUtil.getInt(jo, "status", 0);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		ename = BbgJSONUtil.getString(jo, "ename");
		type = BbgJSONUtil.getInt(jo, "type", 0);
		mark = BbgJSONUtil.getInt(jo, "mark", -1);
		abbr = BbgJSONUtil.getString(jo, "abbr");
		numPre = BbgJSONUtil.getInt(jo, "numPre");
		price = BbgJSONUtil.getInt(jo, "price", 0);
		priceOrig = BbgJSONUtil.getInt(jo, "priceOrig");
		setUnit(BbgJSONUtil.getString(jo, "unit", ""));
		tag = BbgJSONUtil.getInt(jo, "tag", 0);

		sales = BbgJSONUtil.getInt(jo, "sales", 0);
		stock = BbgJSONUtil.getInt(jo, "stock");
		stockDef = BbgJSONUtil.getInt(jo, "stockDef");
		numMin = BbgJSONUtil.getInt(jo, "numMin", 1);
		numMax = BbgJSONUtil.getInt(jo, "numMax");
		gpid = BbgJSONUtil.getLong(jo, "gpid", 0);

		barcode = BbgJSONUtil.getString(jo, "barcode");
	}

	/**
	 * Links the goods to its category and list slot, then parses either the store block or the
	 * full detail. The price label is built last, once price, unit and store are settled.
	 */
	BeanGoods(JSONObject jo, BeanCata cata, int posi, boolean isInNormalList) {
		this(jo);
		setCata(cata);
		this.posi = posi;
		this.isInNormalList = isInNormalList;

		// Goods sold through a store take their id, and their price if given, from the store
		// object; the detail arrays are not parsed on this path.
		if (jo.has("store")) {
			JSONObject joStore = BbgJSONUtil.getJSONObject(jo, "store");
			store = new BeanGoodsStore(this, joStore);

			setId(BbgJSONUtil.getLong(joStore, "id", 0));

			if (joStore.has("price")) {
				setPrice(BbgJSONUtil.getInt(joStore, "price"));
			}
		} else {
			setDetail(jo, ShopBean.getIns());
		}

		updatePriceText();
	}

	// 类似Copy, 不同之处在于, 初始化时,
	// BeanCartGoods需要将新对象作为参数，让购物车与商品彼此相依;
	// 而浅拷贝只能将新的购物车关联旧的商品对象, 与旧购物车有依赖
	public BeanGoods(BeanGoods g1, BeanGoods g2, int canteenMode) {
		setId(ID_COMBINE);
		setName(new StringBuilder(g1.getName()).append("+").append(g2.getName()).toString());
		unit = g1.unit;

		copyParams(g1, this);

		com.seldevan.mer.canteen.BeanCartGoods cg1 = g1.mapCart.get(canteenMode);
		com.seldevan.mer.canteen.BeanCartGoods cg2 = g2.mapCart.get(canteenMode);
		mapCart.append(canteenMode, new com.seldevan.mer.canteen.BeanCartGoods(this, cg1, cg2));
	}

	/**
	 * Resolves each detail array against the shop's shared lists. parseAttrPrices also fills
	 * attrGroups0 as it goes, and the pack lookup needs gpid from the constructor. After this,
	 * hasDetail reports true.
	 */
	void setDetail(JSONObject jo, BaseBeanMer shop) {
		parsePic(jo);
		parseGeList(jo, shop);
		parseAttrPrices(jo, shop);
		parseAttrGroups1(jo, shop);
		parseCcNums(jo);
		parseGcList(jo, shop);
		parseDisTime(jo, shop);
		parseUnitsAndLevels(jo);
		parsePutins(jo);
		parseShelves(jo);

		if (gpid != 0) {
			initBeanPack(shop);
		}

		descr = BbgJSONUtil.getString(jo, "descr");
		// Barcode usage counts come from the "exclusive" object only when the goods has a barcode.
		if (barcode != null) {
			saveBarcodeUsedInfo(BbgJSONUtil.getJSONObject(jo, "exclusive"));
		}
		hasDetail = true;

		JSONObject joExclusive = BbgJSONUtil.getJSONObject(jo, "exclusive");
		if (joExclusive != null) {
			int type = this.type;
		}
	}

	/**
	 * Adds to any pictures already in the list. With no "pics" array and an empty list, the single
	 * main picture becomes the only entry.
	 */
	private void parsePic(JSONObject jo) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "pics");
		if (array != null) {
			List<String> pics = this.pics;
			for (int i = 0; i < array.length(); i++) {
				try {
					pics.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (pics.isEmpty() && getPic() != null)
			pics.add(getPic());
	}

	/**
	 * Each entry in "aps" becomes one BeanAttrPrice; building it also records the attribute values
	 * it uses in attrGroups0.
	 */
	private void parseAttrPrices(JSONObject jo, BaseBeanMer shop) {
		JSONArray arrayGa0 = BbgJSONUtil.getJSONArray(jo, "aps");
		if (arrayGa0 != null) {
			ArrayList<BeanAttrPrice> listAttrPrice = attrPrices;
			int len = arrayGa0.length();
			for (int i = 0; i < len; i++) {
				listAttrPrice.add(getAttrPriceAndFillGroup0(BbgJSONUtil.getJSONObjectAt(arrayGa0, i), shop));
			}
		}
	}

	/**
	 * "avids" is a comma list of value ids. For each id the shop's A0 attributes are searched for
	 * the value with that id, and the attribute's id is recorded at the same index. For "5,9" the
	 * names of both values are joined with a comma; an id that matches nothing leaves aids at 0
	 * and adds no name.
	 */
	private BeanAttrPrice getAttrPriceAndFillGroup0(JSONObject jo, BaseBeanMer shop) {
		String[] sAvids = BbgJSONUtil.getString(jo, "avids").split(",");
		int len = sAvids.length;
		long[] avids = new long[len];
		long[] aids = new long[len];
		StringBuilder name = new StringBuilder();

		ArrayList<BeanAttr> listAttr = shop.getListA0();
		BeanAttr attr;
		for (int i = 0; i < len; i++) {
			avids[i] = Long.parseLong(sAvids[i]);
			for (int ia = 0, lena = listAttr.size(); ia < lena; ia++) {
				attr = listAttr.get(ia);
				boolean found = false;
				List<Value> avs = attr.getValueList();
				for (int iav = 0, lenav = avs.size(); iav < lenav; iav++) {
					Value value = avs.get(iav);
					if (value.getId() == avids[i]) {
						found = true;
						addToAttrGroups0(attr, value);
						aids[i] = attr.getId();
						name.append(value.getName()).append(",");
						break;
					}
				}
				if (found)
					break;
			}
		}
		// Removes the trailing comma left by the loop.
		name.delete(name.length() - 1, name.length());

		return new BeanAttrPrice(this, jo, aids, avids, name, shop);
	}

	/**
	 * Groups values by attribute id: a value is added once per group and starts unchecked, and a
	 * new group is made the first time an attribute appears.
	 */
	private void addToAttrGroups0(BeanAttr attr, Value value) {
		for (int i = 0, len = attrGroups0.size(); i < len; i++) {
			BeanGa ga = attrGroups0.get(i);
			if (ga.getId() == attr.getId()) {
				ArrayList<ItemValue> gavs = ga.getListValue();
				for (int j = 0, lenj = gavs.size(); j < lenj; j++) {
					ItemValue gav = gavs.get(j);
					if (gav.getId() == value.getId()) {
						return;
					}
				}
				ga.getListValue().add(new ItemValue(value, false));
				return;
			}
		}
		ArrayList<ItemValue> listValue = new ArrayList<>();
		listValue.add(new ItemValue(value, false));
		attrGroups0.add(new BeanGa(attr, listValue, true));
	}

	/**
	 * Each "a1s" entry names an attribute id in the shop's A1 list, and its "avs" entries carry
	 * value ids with a checked flag.
	 */
	private void parseAttrGroups1(JSONObject jo, BaseBeanMer shop) {
		JSONArray arrayGa = BbgJSONUtil.getJSONArray(jo, "a1s");
		if (arrayGa != null) {
			ArrayList<BeanAttr> listAttr = shop.getListA1();
			ArrayList<BeanGa> gas = attrGroups1;
			for (int i = 0; i < arrayGa.length(); i++) {
				JSONObject joAttr = BbgJSONUtil.getJSONObjectAt(arrayGa, i);
				long aid = BbgJSONUtil.getLong(joAttr, "id", 0);
				BeanAttr attr = getAttr(listAttr, aid);
				ArrayList<ItemValue> listValue = getListValue(BbgJSONUtil.getJSONArray(joAttr, "avs"),
						attr.getValueList());
				gas.add(new BeanGa(joAttr, attr, listValue));
			}
		}
	}

	private BeanAttr getAttr(ArrayList<BeanAttr> listAttr, long aid) {
		for (BeanAttr attr : listAttr) {
			if (attr.getId() == aid)
				return attr;
		}
		return null;
	}

	private ArrayList<ItemValue> getListValue(JSONArray jaArray, List<Value> listValue) {
		ArrayList<ItemValue> rsList = new ArrayList<>(jaArray.length());
		JSONObject jo;
		for (int i = 0; i < jaArray.length(); i++) {
			jo = BbgJSONUtil.getJSONObjectAt(jaArray, i);
			// getValue returns null when no shop value has the id, so that item holds a null
			// value.
			Value value = getValue(listValue, BbgJSONUtil.getLong(jo, "id", 0));
			rsList.add(new ItemValue(value, BbgJSONUtil.getBoolean(jo, "checked", false)));
		}
		return rsList;
	}

	private Value getValue(List<Value> listValue, long avid) {
		for (Value value : listValue) {
			if (value.getId() == avid)
				return value;
		}
		return null;
	}

	/**
	 * Keeps only the "eids" that match an extra in the shop's list, in JSON order, and shares
	 * those shop objects; unknown ids are dropped, and unreadable entries are logged and skipped.
	 */
	private void parseGeList(JSONObject jo, BaseBeanMer shop) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "eids");
		if (array != null) {
			List<BeanGe> listGe = shop.getListGe();
			ArrayList<BeanGe> geList = this.geList;
			for (int i = 0, len = array.length(); i < len; i++) {
				try {
					long eid = array.getLong(i);
					for (BeanGe ge : listGe) {
						if (eid == ge.getId()) {
							geList.add(ge);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// key:id, val:number
	private void parseCcNums(JSONObject jo) {
		// append is quickest when ids arrive in rising order but accepts any order.
		JSONArray arrayGcc = BbgJSONUtil.getJSONArray(jo, "ccs");
		if (arrayGcc != null) {
			LongSparseArray<Integer> ccNums = this.ccNums;
			for (int i = 0; i < arrayGcc.length(); i++) {
				JSONObject joGcc = BbgJSONUtil.getJSONObjectAt(arrayGcc, i);
				ccNums.append(BbgJSONUtil.getLong(joGcc, "id", 0), BbgJSONUtil.getInt(joGcc, "num"));
			}
		}
	}

	/**
	 * Each "gcs" entry adds a shared BeanGc from the shop to gcList and stores its count in gcNums
	 * under the same id.
	 */
	private void parseGcList(JSONObject jo, BaseBeanMer shop) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "gcs");
		if (array != null) {
			ArrayList<BeanGc> gcList = this.gcList;
			List<BeanGcc> listGcc = shop.getListGcc();
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObjectAt = BbgJSONUtil.getJSONObjectAt(array, i);
				long gcid = BbgJSONUtil.getLong(jsonObjectAt, "cid", 0);
				gcList.add(getGcItem(gcid, listGcc));
				gcNums.put(gcid, BbgJSONUtil.getInt(jsonObjectAt, "num", 1));
			}
		}
	}

	/**
	 * Looks through every combo category's normal list and then its offline list. If nothing
	 * matches, it returns a new BeanGc that carries only the id and belongs to the first category.
	 */
	private BeanGc getGcItem(long gcid, List<BeanGcc> listGcc) {
		BeanGc discountItem;
		for (BeanGcc gcc : listGcc) {
			for (BeanGc gc : gcc.getListNormal()) {
				if (gc.getId() == gcid) {
					return gc;
				}
			}
			for (BeanGc gc : gcc.getListOffline()) {
				if (gc.getId() == gcid) {
					return gc;
				}
			}
		}

		discountItem = new BeanGc(gcid, 0, "", "", "", listGcc.get(0), 0, null);
		return discountItem;
	}

	/**
	 * The discount is built against the shop's discount-time list.
	 */
	private void parseDisTime(JSONObject jo, BaseBeanMer shop) {
		JSONObject joDiscount = BbgJSONUtil.getJSONObject(jo, "discount");
		if (joDiscount != null) {
			discount = new BeanDiscount(joDiscount, shop.getListDisTime());
		}
	}

	/**
	 * Level prices are built only when "units" is present: one BeanGoodsLevelPrice per member
	 * level, in the order LogicLevel lists them.
	 */
	private void parseUnitsAndLevels(JSONObject jo) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "units");
		if (ja != null) {
			int len = ja.length();
			units = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				units.add(new BeanUnit(BbgJSONUtil.getJSONObjectAt(ja, i)));
			}

			List<LevelDO> levels = LogicLevel.getIns().getList();
			for (int i = 0, leni = levels.size(); i < leni; i++) {
				this.levels.add(new BeanGoodsLevelPrice(levels.get(i), units));
			}
		}
	}

	private void parsePutins(JSONObject jo) {
		JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "putin");
		if (jsonObject != null) {
			putin = new BeanGoodsPutin(jsonObject, this);
		}
	}

	/**
	 * The JSON key is spelled "sheleves". Each entry replaces the last, so only the final entry
	 * stays in shelves.
	 */
	private void parseShelves(JSONObject jo) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "sheleves");
		if (ja != null) {
			int len = ja.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonObjectAt = BbgJSONUtil.getJSONObjectAt(ja, i);
				shelves = new ShelvesGoodsDO(this, jsonObjectAt);
				shelves.setShevles(BbgJSONUtil.getLong(jsonObjectAt, "fk", 0));
			}
		}
	}

	/**
	 * A goods that was just added is complete locally, so it counts as having detail without a
	 * detail request.
	 */
	@Override
	public void addSuc(JSONObject joRsAdd) {
		super.addSuc(joRsAdd);
		sn = BbgJSONUtil.getInt(joRsAdd, "sn", 0);
		hasDetail = true;
	}

	/**
	 * Returns true only when the status moves the goods between the normal list (status below 2)
	 * and the offline list. Callers use that to move it between category lists.
	 */
	boolean setStatus(int status) {
		this.status = status;
		boolean isNormalllistNew = status < 2;
		if (isNormalllistNew != isInNormalList) {
			isInNormalList = isNormalllistNew;
			return true;
		}
		return false;
	}

	/**
	 * Sets bits with OR; for example, adding 2 to status 0 gives 2, which leaves the normal list
	 * and returns true.
	 */
	public final boolean addStatus(int statusValue) {
		return setStatus(status | statusValue);
	}

	/**
	 * Clears bits with AND-NOT; it returns true when clearing them brings the status back below 2.
	 */
	public final boolean removeStatus(int statusValue) {
		return setStatus(status & ~statusValue);
	}

	/**
	 * getPosi is the category's index path from the root. A path of length 1 gives the name alone;
	 * a path {2,0} walks root category 2 and then its child 0 and joins their names with spaces,
	 * as in "A B".
	 */
	@Override
	public CharSequence getCataName() {
		int[] posiCata = cata.getPosi();
		if (posiCata.length == 1) {
			return cata.getName();
		}
		BeanCata father = LogicGoods.getIns().getCatas().get(posiCata[0]);
		StringBuilder builder = new StringBuilder(father.getName());
		for (int i = 1, len = posiCata.length; i < len; i++) {
			father = father.getCatas().get(posiCata[i]);
			builder.append(" ").append(father.getName());
		}
		return builder;
	}

	@Override
	public int getMark() {
		return mark;
	}

	@Override
	public String getAbbr() {
		return abbr;
	}

	public Integer getNumPre() {
		return numPre;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public Integer getPriceOrig() {
		return priceOrig;
	}

	@Override
	public void setPriceOrig(Integer priceOrig) {
		this.priceOrig = priceOrig;
	}

	@Override
	public int getTag() {
		return tag;
	}

	public int getSales() {
		return sales;
	}

	public Integer getStock() {
		return stock;
	}

	public Integer getStockDef() {
		return stockDef;
	}

	public void setStockDef(Integer stockDef) {
		this.stockDef = stockDef;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public void setStock(Integer stock) {
		this.stock = stock;
	}

	public void setNumMin(int numMin) {
		this.numMin = numMin;
	}

	void setNumMax(Integer numMax) {
		this.numMax = numMax;
	}

	public void setNumPre(Integer numPre) {
		this.numPre = numPre;
	}

	@Override
	public void setMark(int mark) {
		this.mark = mark;
	}

	@Override
	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	public int getNumMin() {
		return numMin;
	}

	public Integer getNumMax() {
		return numMax;
	}

	// ----------------------- barcode -----------------------
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return barcode;
	}

	public long getBarcodeId() {
		return barcodeId;
	}

	int getBarcodeUsed() {
		return barcodeUsed;
	}

	boolean isBarcodeCorrect() {
		return barcodeCorrect;
	}

	/**
	 * A barcode marked correct is locked. Otherwise, unsaved goods (id below 1) may edit freely
	 * when no barcode id is known, or when the barcode is unused; saved goods may edit while it is
	 * used fewer than 2 times.
	 */
	boolean isBarcodeEditable() {
		if (!barcodeCorrect) {
			if (getId() < 1) {
				if (this.barcodeId < 1) {
					return true;
				} else {
					return barcodeUsed < 1;
				}
			}
			return barcodeUsed < 2;
		}
		return false;
	}

	// ----------------------- barcode -----------------------

	public String getUnitDef() {
		return unitDef;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public ArrayList<BeanAttrPrice> getAps() {
		return attrPrices;
	}

	public ArrayList<BeanGa> getA0s() {
		return attrGroups0;
	}

	public void setAps(ArrayList<BeanAttrPrice> attrPrices) {
		this.attrPrices = attrPrices;
	}

	public void setA0s(ArrayList<BeanGa> attrGroups0) {
		this.attrGroups0 = attrGroups0;
	}

	public void setA1s(ArrayList<BeanGa> attrGroups1) {
		this.attrGroups1 = attrGroups1;
	}

	public ArrayList<BeanGa> getA1s() {
		return attrGroups1;
	}

	public ArrayList<BeanGe> getGes() {
		return geList;
	}

	public void setGes(ArrayList<BeanGe> geList) {
		this.geList = geList;
	}

	public LongSparseArray<Integer> getGccs() {
		return ccNums;
	}

	public void setGccs(LongSparseArray<Integer> ccNums) {
		this.ccNums = ccNums;
	}

	public ArrayList<BeanGc> getGcs() {
		return gcList;
	}

	public void setGcs(ArrayList<BeanGc> gcList) {
		this.gcList = gcList;
	}

	public final android.util.LongSparseArray<Integer> getGcNums() {
		return gcNums;
	}

	public final void setGcNums(android.util.LongSparseArray<Integer> gcNums) {
		this.gcNums = gcNums;
	}

	@Override
	public BeanDiscount getDiscount() {
		return discount;
	}

	@Override
	public void setDiscount(BeanDiscount discount) {
		this.discount = discount;
	}

	/**
	 * Looks up the pack only once; a pack that is already set is kept.
	 */
	void initBeanPack(BaseBeanMer shopBean) {
		if (packPrice == null) {
			packPrice = shopBean.getBeanPack(gpid);
		}
	}

	public BeanPack getBeanPack() {
		return packPrice;
	}

	/**
	 * Keeps gpid in step with the pack, using 0 when the pack is null.
	 */
	public void setBeanPack(final BeanPack packPrice) {
		this.packPrice = packPrice;
		this.gpid = packPrice != null ? packPrice.getId() : 0L;
	}

	/**
	 * 打包/盒费
	 */
	public int getPricePack() {
		return packPrice == null ? 0 : packPrice.getPrice();
	}

	public long getGpid() {
		return gpid;
	}

	/**
	 * unitDef shows only when no unit of the goods' own is set.
	 */
	@Override
	public String getUnit() {
		return unit != null ? unit : unitDef;
	}

	void setUnitDef(String unitDef) {
		this.unitDef = unitDef;
	}

	@Override
	public void setTag(int tag) {
		this.tag = tag;
	}

	public final BeanGoodsStore getStore() {
		return store;
	}

	/**
	 * The id from the add response defaults to 1 when missing. The price label is rebuilt because
	 * it includes the store's text.
	 */
	void setStore(BeanGoodsStore store, JSONObject joRsAdd) {
		this.store = store;
		setId(BbgJSONUtil.getLong(joRsAdd, "id", 1));
		sn = BbgJSONUtil.getInt(joRsAdd, "sn", 0);

		updatePriceText();
	}

	/**
	 * Requires posi to be current and store to be set. The list comes from getListGoods before
	 * anything changes, and later entries move down one place so that their posi stays accurate.
	 */
	public void delStore() {
		List<BeanGoods> listGoods = getListGoods();
		listGoods.remove(posi);
		for (int i = posi, size = listGoods.size(); i < size; i++) {
			listGoods.get(i).posi--;
		}
		// The goods takes back the stall goods id that the store held.
		setId(store.getGidStall());
		store = null;

		// Stall-level offline bits become their plain forms: goods-stall offline becomes OFFLINE,
		// and category-stall offline adds OFFLINE_C.
		if (status != GoodsStatus.GOODS_STATUS_NORMAL) {
			byte statusNew = GoodsStatus.GOODS_STATUS_NORMAL;
			if (MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_GOODS_STALL)) {
				statusNew = GoodsStatus.GOODS_STATUS_OFFLINE;
			}
			if (MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_CATA_STALL)) {
				statusNew |= GoodsStatus.GOODS_STATUS_OFFLINE_C;
			}
			status = statusNew;
		}
	}

	/**
	 * Copying onto itself gives every collection a new instance with cloned items, so edits no
	 * longer reach objects that shared them.
	 */
	public void resetForSetContinue() {
		copyParams(this, this);
	}

	/**
	 * Copies the edited values from the object sent in the request, then deep-copies its
	 * collections, and finally rebuilds the price label because price and unit may have changed.
	 */
	void saveAfterRqSetSuc(BeanGoods goodsNew) {
		price = goodsNew.price;
		priceOrig = goodsNew.priceOrig;
		unit = goodsNew.unit;
		setName(goodsNew.getName());
		ename = goodsNew.ename;
		cata = goodsNew.cata;
		setAbs(goodsNew.getAbs());
		mark = goodsNew.mark;
		label = goodsNew.label;
		stock = goodsNew.stock;
		stockDef = goodsNew.stockDef;
		numMin = goodsNew.numMin;
		numMax = goodsNew.numMax;
		setPic(goodsNew.getPic());
		tag = goodsNew.tag;
		packPrice = goodsNew.packPrice;
		gpid = goodsNew.gpid;
		descr = goodsNew.descr;
		status = goodsNew.status;

		pics = (ArrayList<String>) goodsNew.pics.clone();
		copyParams(goodsNew, this);

		updatePriceText();
	}

	/**
	 * Lists are copied rather than shared. Attribute prices are cloned with the target as owner,
	 * and attribute groups and the discount are cloned. Extras and combo items are still the same
	 * shop objects inside new lists.
	 */
	private void copyParams(BeanGoods from, BeanGoods to) {
		to.pics = (ArrayList<String>) from.pics.clone();

		to.attrPrices = (ArrayList<BeanAttrPrice>) from.attrPrices.clone();
		for (int i = 0; i < from.attrPrices.size(); i++) {
			to.attrPrices.set(i, from.attrPrices.get(i).clone(to));
		}

		to.attrGroups0 = (ArrayList<BeanGa>) from.attrGroups0.clone();
		for (int i = 0; i < from.attrGroups0.size(); i++) {
			to.attrGroups0.set(i, from.attrGroups0.get(i).clone());
		}
		to.attrGroups1 = (ArrayList<BeanGa>) from.attrGroups1.clone();
		for (int i = 0; i < from.attrGroups1.size(); i++) {
			to.attrGroups1.set(i, from.attrGroups1.get(i).clone());
		}
		to.geList = (ArrayList<BeanGe>) from.geList.clone();
		to.ccNums = from.ccNums.clone();
		to.gcList = (ArrayList<BeanGc>) from.gcList.clone();
		to.gcNums = from.gcNums.clone();

		if (from.discount != null) {
			to.discount = from.discount.clone();
		} else {
			to.discount = null;
		}
	}

	@Override
	public boolean hasDetail() {
		return hasDetail;
	}

	public void setHasDetail() {
		this.hasDetail = true;
	}

	/**
	 * Types 4096 and 8192 show the price of the level chosen by LogicLevel. Other types show money
	 * text, then "/" and the unit field (not unitDef), then the store's text when there is one.
	 */
	@Override
	public void updatePriceText() {
		switch (type) {
		case 4096:
		case 8192:
			updatePriceTextOfLevel(LogicLevel.getIns().getPosiPriceShow());
			break;
		default:
			sPrice = new StringBuilder().append(MyUtils.getMoneyWithLabel(price));
			if (unit != null)
				sPrice.append("/").append(unit);
			if (store != null) {
				sPrice.append(store.getCont());
			}
			break;
		}
	}

	/**
	 * Requires levels to have an entry at posiLevel; it stays empty unless "units" was parsed.
	 */
	public void updatePriceTextOfLevel(int posiLevel) {
		sPrice = levels.get(posiLevel).getPriceText();
	}

	@Override
	public CharSequence getPriceText() {
		return sPrice;
	}

	public final BeanCata getCata() {
		return cata;
	}

	/**
	 * Needs cata to be set; the list follows isInNormalList.
	 */
	final List<BeanGoods> getListGoods() {
		return isInNormalList ? cata.getListNormal() : cata.getListOffline();
	}

	/**
	 * Also syncs the category-offline bit, so the status reflects whether the new category is
	 * offline.
	 */
	public final void setCata(BeanCata cata) {
		cid = cata.getId();
		this.cata = cata;
		synStatusWithCata();
	}

	/**
	 * Sets OFFLINE_C when the category is not normal and clears it when it is, without changing
	 * other bits.
	 */
	final void synStatusWithCata() {
		if (cata.isNormal()) {
			status &= ~GoodsStatus.GOODS_STATUS_OFFLINE_C;
		} else {
			status |= GoodsStatus.GOODS_STATUS_OFFLINE_C;
		}
	}

	public final boolean isInNormalList() {
		return isInNormalList;
	}

	final void setPosi(int posi) {
		this.posi = posi;
	}

	public final int getPosi() {
		return posi;
	}

	/**
	 * Compares the category paths index by index over their shared length; for example, {1,2}
	 * against {1,3} returns true. If the paths match, the larger posi counts as coming first, so
	 * posi 5 is before posi 3.
	 */
	public boolean isBefore(BeanGoods target) {
		int[] posiCata = cata.getPosi();
		int[] posiCataTarget = target.cata.getPosi();
		for (int len = Math.min(posiCata.length, posiCataTarget.length), i = 0; i < len; i++) {
			if (posiCata[i] < posiCataTarget[i])
				return true;
			else if (posiCata[i] > posiCataTarget[i])
				return false;
		}
		return posi > target.posi;
	}

	/**
	 * 按类别移动时, 需要重新排序
	 */
	@Deprecated
	final int changeStatusList(int statusNew) {
		// Removes itself from the old list and inserts before the first entry it isBefore, then
		// returns that index, or the old size when it is added at the end.
		status = statusNew;
		List<BeanGoods> target;
		if (MyUtils.and(statusNew, GoodsStatus.GOODS_STATUS_OFFLINE)) { // from normal
											// to offline
			cata.getListNormal().remove(this);
			target = cata.getListOffline();
		} else {
			cata.getListOffline().remove(this);
			target = cata.getListNormal();
		}
		int size = target.size();
		for (int i = 0; i < size; i++) {
			if (isBefore(target.get(i))) {
				target.add(i, this);
				return i;
			}
		}

		target.add(this);
		return size;
	}

	/**
	 * super.clone alone would leave the copy sharing every collection, so copyParams gives it its
	 * own.
	 */
	@Override
	public BeanGoods clone() {
		BeanGoods obj = null;
		obj = (BeanGoods) super.clone();

		copyParams(this, obj);

		return obj;
	}

	public final BeanCartGoods getCart() {
		return cart;
	}

	/**
	 * Returns null when no cart is stored for that canteen mode.
	 */
	public final com.seldevan.mer.canteen.BeanCartGoods getCart(int typeCart) {
		return mapCart.get(typeCart);
	}

	public final void setCart(com.seldevan.mer.canteen.BeanCartGoods cart, int typeCart) {
		mapCart.put(typeCart, cart);
	}

	public final void setCart(BeanCartGoods cart) {
		this.cart = cart;
	}

	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	public String getEname() {
		return ename;
	}

	public int getSn() {
		return sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	public long getCid() {
		return cid;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public Integer getPrice() {
		return price;
	}

	@Override
	public void setPrice(Integer price) {
		this.price = price;
	}

	@Override
	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public BeanGoodsPutin getPutin() {
		return putin;
	}

	@Override
	public void setPutin(BeanGoodsPutin putin) {
		this.putin = putin;
	}

	public final ArrayList<BeanGoodsLevelPrice> getLevels() {
		return levels;
	}

	public List<BeanUnit> getUnits() {
		return units;
	}

	public void setUnits(List<BeanUnit> units) {
		this.units = units;
	}

	/**
	 * With a unit list, the first unit's name counts as the smallest unit; without one, the goods'
	 * own unit is used.
	 */
	@Override
	public String getUnitMin() {
		return units == null ? unit : units.get(0).getName();
	}

	@Override
	public final ShelvesGoodsDO getShelves() {
		return shelves;
	}

	@Override
	public final void setShelves(ShelvesGoodsDO shelves) {
		this.shelves = shelves;
	}

	/**
	 * Goods in the normal list show no text; the others show only stall-level reasons.
	 */
	@Override
	public CharSequence getStatusText(Resources res) {
		return isInNormalList ? "" : getStatusTextStall(res);
	}

	/**
	 * Checks run in order, so if several bits are set the first match wins: normal, then goods
	 * offline, then category offline, then stall reasons.
	 */
	@Override
	public CharSequence getStatusTextForSearch(Resources res) {
		return status == GoodsStatus.GOODS_STATUS_NORMAL ? ""
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE) ? res.getString(R.string.goods_status_offline)
						: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_C) ? res.getString(R.string.goods_status_offline_c)
								: getStatusTextStall(res);
	}

	/**
	 * Stall offline comes before stall-goods offline, which comes before stall-category offline;
	 * with none of these bits set the text is empty.
	 */
	public CharSequence getStatusTextStall(Resources res) {
		return MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_STALL) ? res.getString(R.string.goods_status_offline_stall)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_GOODS_STALL)
						? res.getString(R.string.goods_status_offline_stall_goods)
						: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_CATA_STALL)
								? res.getString(R.string.goods_status_offline_stall_cata) : "";
	}
}
