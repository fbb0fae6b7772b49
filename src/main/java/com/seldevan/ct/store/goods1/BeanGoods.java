/*
 * Holds one store goods item and builds it from three sources: a local database cursor (a full row
 * or a barcode lookup row), a server JSON object, and the detail JSON that setDetail parses
 * against the shop's attribute, extra and pack lists. Each goods item sits in either its
 * category's normal list or its offline list; a status below 2 keeps it in the normal list, and
 * setStatus reports when that membership flips. After a copy made by clone is edited,
 * saveAfterRqSetSuc copies the edited values back, and copyParams gives the target its own copies
 * of the picture, attribute and extra lists. The price text is cached in sPrice and must be
 * rebuilt with updatePriceText after the price, unit, type or level data change.
 */
package com.seldevan.ct.store.goods1;

import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.ct.store.supplier.BeanSeller;
import com.seldevan.mer.buy.BeanCartGoods;
import com.seldevan.mer.goods.BeanAttr;
import com.seldevan.mer.goods.BeanDiscount;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanPack;
import com.seldevan.mer.goods.ConstGoodsType;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.WgPrice;
import com.seldevan.mer.goods.self.BeanGoodsLevelPrice;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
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

/**商品Bean。*/
public class BeanGoods extends BeanGoodsBase
		implements GoodsTag, WgPrice.IPrice, ModuleShelves.IShelves, ModulePutin.IPutin, LogicLabel.ILabel, LogicMarkAbbr.IMarkAbbr, LogicDis.IDis {

	private long		idloc;//本地数据库id
	private String ename;//拼音

	private String label;//标签
	private Integer price;//价格
	private int mark;//标记
	private String abbr;
	private int tag;
	private int type;

	private Integer stock;//当前库存
	private Integer stockDef;
	private int sales;//销量

	/**
	 * Id of the pack price; setBeanPack keeps it in step with packPrice, and initBeanPack uses it
	 * to find the pack in the shop.
	 */
	private long gpid;
	private Integer numPre;//默认预定数量
	private String descr;//描画

	private Integer priceOrig;//原价
	private String unit;//单位
	private List<BeanUnit> units;//单位组

	private int sn;//排序序列号

	/**
	 * Defaults to 1 and keeps that value when the cursor column or JSON key is absent.
	 */
	private int numMin = 1;

	private BeanCata cata;//类型
	private long cid;
	private int posi;
	private boolean isInNormalList;
	/**
	 * Flag value; any status of 2 or more puts the goods in its category's offline list (see
	 * setStatus), while the 1 flag follows whether the category is normal.
	 */
	private int status;
	private Integer numMax;
	private Integer stockReal;//实际库存
	private BeanDiscount discount;//打折

	private boolean hasDetail;

	private ArrayList<String> pics = new ArrayList<>();
	/**
	 * Attribute-price entries from "aps"; copyParams clones each one with the receiving goods as
	 * its owner.
	 */
	private ArrayList<BeanAttrPrice> aps = new ArrayList<>();
	/**
	 * Attribute groups built from the values that aps use, with each value added once.
	 */
	private ArrayList<BeanGa> a0s = new ArrayList<>();
	private ArrayList<BeanGa> a1s = new ArrayList<>();
	/**
	 * Extras picked out of the shop's list by id; copyParams copies this list but shares its
	 * elements.
	 */
	private ArrayList<BeanGe> ges = new ArrayList<>();
	/**
	 * Maps each id from "ccs" to its "num".
	 */
	private LongSparseArray<Integer> gccs = new LongSparseArray<>();

	/**
	 * One level price per LevelDO, filled only when the detail JSON has "units"; updatePriceText
	 * reads it for the level-priced goods types.
	 */
	private ArrayList<BeanGoodsLevelPrice> levels = new ArrayList<>();
	private BeanGoodsPutin putin;
	private ShelvesGoodsDO shelves;

	private List<SupplierGoods> suppliers;


	//售价唯一文字
	private StringBuilder sPrice;

	/**
	 * Fallback unit that getUnit returns while unit is null.
	 */
	private String    unitDef;
	/**条码*/
	private String    barcode;
	/**条码id*/
	private long      barcodeId;
	/**条码使用状态*/
	private int       barcodeUsed;
	/**条码状态：已经确定正确了的*/
	private boolean   barcodeCorrect;

	public BeanGoods() {
	}

	/**
	 * Status 0 puts the goods in the normal list and status 2 puts it in the offline list, which
	 * matches the status < 2 rule in setStatus.
	 */
	public BeanGoods(boolean isInNormalList) {
		this.isInNormalList = isInNormalList;
		this.status = isInNormalList ? 0 : 2;
	}

	/**由条码查询结果创建商品*/
	public static BeanGoods getGoodsDbBarcode(Cursor mCursor, String unitDef) {
		// The unitDef argument is applied only when the row gave no unit.
		BeanGoods goods = new BeanGoods();
		goods.initForBarcode(mCursor);
		if (goods.getUnit() == null)
			goods.setUnit(unitDef);
		return goods;
	}

	private void initForBarcode(Cursor mCursor) {
		// Barcode rows always get type 1024. The cursor columns are 0 barcode, 1 name, 2 price, 3
		// original price, 4 unit, 5 category id, 6 status, 7 picture, 8 barcode id and 9 stock.
		type = 1024;
		barcode = mCursor.getString(0);
		setName(mCursor.getString(1));
		if(!mCursor.isNull(2))
			setPrice(mCursor.getInt(2));
		if(!mCursor.isNull(3))
			priceOrig = mCursor.getInt(3);
		setUnit(mCursor.getString(4));
		cid = mCursor.getInt(5);
		// The status is narrowed to a byte before setStatus, which also sets isInNormalList from
		// it.
		setStatus((byte) mCursor.getInt(6));
		setPic(mCursor.getString(7));
		barcodeId = mCursor.getLong(8);
		if(!mCursor.isNull(9))
			stock = mCursor.getInt(9);
		if(getUnit() == null)
			setUnit(unitDef);
	}

	/**
	 * Overwrites the unit, name and barcode id from a barcode reply but keeps any existing
	 * picture, then stores the used and correct flags.
	 */
	void saveBarcodeInfo(JSONObject jo) {
		setUnit(BbgJSONUtil.getString(jo, "unit"));
		setName(BbgJSONUtil.getString(jo, "name"));
		barcodeId = BbgJSONUtil.getLong(jo, "id", 0);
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
	 * Reads a full goods row by fixed column index and adds the goods to the end of its category's
	 * list. Columns that may be null (prices, limits, barcode id, stock) are read only when
	 * present, so the field defaults stay otherwise.
	 */
	public BeanGoods(Cursor mCur, MapLongToObj<BeanCata> mapCataHasGoods) {
		idloc = mCur.getLong(0);
		setId(mCur.getLong(1));
		long cidloc = mCur.getLong(2);
		setName(mCur.getString(3));
		ename = mCur.getString(4);
		sn = mCur.getInt(5);
		if(!mCur.isNull(6))
			price = mCur.getInt(6);
		if(!mCur.isNull(7))
			priceOrig = mCur.getInt(7);
		unit = mCur.getString(8);
		// Must run before the category lookup below, because setStatus sets isInNormalList, and
		// that flag chooses between the normal and the offline list.
		setStatus(mCur.getInt(9));
		tag = mCur.getInt(10);
		type = mCur.getInt(11);
		label = mCur.getString(12);
		setPic(mCur.getString(13));
		if(!mCur.isNull(14))
			numMin = mCur.getInt(14);
		if(!mCur.isNull(15))
			numMax = mCur.getInt(15);
		if(!mCur.isNull(16))
			numPre = mCur.getInt(16);
		setAbs(mCur.getString(17));
		abbr = mCur.getString(18);
		mark = mCur.getInt(19);

		barcode = mCur.getString(20);//条形码
		if(!mCur.isNull(21))
			barcodeId = mCur.getLong(21);
		if(!mCur.isNull(22))
			stockDef = mCur.getInt(22);
		if(!mCur.isNull(23))
			stock = mCur.getInt(23);
		sales = mCur.getInt(24);
		// cidloc is the local category key; when it maps to no category, the goods joins no list
		// and cid stays 0.
		cata = mapCataHasGoods.get(cidloc);
		if (cata != null) {
			cid = cata.getId();
			List<BeanGoods> listNormal;
			if (isInNormalList) listNormal = cata.getListNormal();
			else listNormal = cata.getListOffline();
			// posi becomes the goods' index in the list; for example, it is 3 when three goods are
			// already there.
			posi = listNormal.size();
			listNormal.add(this);
		}
	}

	/**
	 * Parses the base list fields. status is assigned directly, so isInNormalList keeps its value.
	 * unit defaults to an empty string, so getUnit does not fall back to unitDef unless the unit
	 * is set later.
	 */
	BeanGoods(JSONObject jo, List<BeanSeller> supplierList) {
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

		// Each supplier entry is matched to a seller in supplierList by its seller id.
		JSONArray jaSupplier = BbgJSONUtil.getJSONArray(jo, "suppliers");
		int len = jaSupplier.length();
		suppliers = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			suppliers.add(new SupplierGoods(BbgJSONUtil.getJSONObjectAt(jaSupplier, i), supplierList));
		}
	}

	/**
	 * Builds a fully detailed goods item placed at posi in the given category list; setCata may
	 * set or clear the 1 flag of the parsed status.
	 */
	BeanGoods(JSONObject jo, BeanCata cata, int posi, boolean isInNormalList, List<BeanSeller> supplierList) {
		this(jo, supplierList);
		setCata(cata);
		this.posi = posi;
		this.isInNormalList = isInNormalList;
		setDetail(jo, ShopBean.getIns());
		// Runs after setDetail because the level-priced types read the levels that
		// parseUnitsAndLevels fills.
		updatePriceText();
	}

	/**解析商品详情*/
	void setDetail(JSONObject jo, BaseBeanMer shop) {
		// initBeanPack reads the gpid set earlier by the JSON constructor. The parse steps append
		// to the lists, so calling setDetail twice on one object adds the entries twice.
		parsePic(jo);
		parseGe(jo, shop);
		parseA0(jo, shop);
		parseA1(jo, shop);
		parseGcc(jo);
		parseUnitsAndLevels(jo);
		parsePutins(jo);
		parseShelves(jo);
		if (gpid != 0) {
			initBeanPack(shop);
		}
		descr = BbgJSONUtil.getString(jo, "descr");
		// The used and correct flags are read from the "exclusive" object only for goods that have
		// a barcode.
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
	 * Appends each string from "pics"; an entry that fails to read is logged and skipped.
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
		//没有图片列表时，用主图
		if (this.pics.isEmpty() && getPic() != null) {
			this.pics.add(getPic());
		}
	}

	private void parseA0(JSONObject jo, BaseBeanMer shop) {
		JSONArray arrayGa0 = BbgJSONUtil.getJSONArray(jo, "aps");
		if (arrayGa0 != null) {
			ArrayList<BeanAttrPrice> listAttrPrice = aps;
			int len = arrayGa0.length();
			for (int i = 0; i < len; i++) {
				listAttrPrice.add(getApAndFillGa0(BbgJSONUtil.getJSONObjectAt(arrayGa0, i), shop));
			}
		}
	}

	/**解析属性价格，同时把用到的属性值加入a0s*/
	private BeanAttrPrice getApAndFillGa0(JSONObject jo, BaseBeanMer shop) {
		// "avids" is a comma-separated id list such as "11,25". Each id is looked up across the
		// shop's A0 attributes, and the first matching value ends the search for that id.
		String[] sAvids = BbgJSONUtil.getString(jo, "avids").split(",");
		int len = sAvids.length;
		long[] avids = new long[len];
		long[] aids = new long[len];
		StringBuilder name = new StringBuilder();
		ArrayList<BeanAttr> listAttr = shop.getListA0();
		for (int i = 0; i < len; i++) {
			avids[i] = Long.parseLong(sAvids[i]);
			boolean found = false;
			for (int ia = 0; ia < listAttr.size() && !found; ia++) {
				BeanAttr attr = listAttr.get(ia);
				for (BeanAttr.Value value : attr.getValueList()) {
					if (value.getId() == avids[i]) {
						found = true;
						addToGa0(attr, value);
						aids[i] = attr.getId();
						// Names are joined with commas, so values "A" and "B" give "A,B," before
						// the trailing comma is removed below.
						name.append(value.getName()).append(",");
						break;
					}
				}
			}
		}
		//去掉末尾的逗号
		name.delete(name.length() - 1, name.length());
		// aids and avids stay index-aligned: aids[i] is the attribute that owns avids[i].
		return new BeanAttrPrice(this, jo, aids, avids, name, shop);
	}

	/**
	 * Adds the value to the group for its attribute and creates the group if needed. A value
	 * already in the group is left alone, so each attribute and value appears once however many
	 * prices use it.
	 */
	private void addToGa0(BeanAttr attr, BeanAttr.Value value) {
		for (int i = 0; i < a0s.size(); i++) {
			BeanGa ga = a0s.get(i);
			if (ga.getId() == attr.getId()) {
				ArrayList<BeanGa.ItemValue> gavs = ga.getListValue();
				for (int j = 0; j < gavs.size(); j++) {
					if (gavs.get(j).getId() == value.getId()) {
						return;
					}
				}
				ga.getListValue().add(new BeanGa.ItemValue(value, false));
				return;
			}
		}
		ArrayList<BeanGa.ItemValue> listValue = new ArrayList<>();
		listValue.add(new BeanGa.ItemValue(value, false));
		a0s.add(new BeanGa(attr, listValue, true));
	}

	/**
	 * Each "a1s" entry names an attribute id from the shop's A1 list and carries its values with
	 * their checked flags.
	 */
	private void parseA1(JSONObject jo, BaseBeanMer shop) {
		JSONArray arrayGa = BbgJSONUtil.getJSONArray(jo, "a1s");
		if (arrayGa != null) {
			ArrayList<BeanAttr> listAttr = shop.getListA1();
			ArrayList<BeanGa> gas = a1s;
			for (int i = 0; i < arrayGa.length(); i++) {
				JSONObject joAttr = BbgJSONUtil.getJSONObjectAt(arrayGa, i);
				long aid = BbgJSONUtil.getLong(joAttr, "id", 0);
				BeanAttr attr = getAttr(listAttr, aid);
				ArrayList<BeanGa.ItemValue> listValue = getListValue(BbgJSONUtil.getJSONArray(joAttr, "avs"),
						attr.getValueList());
				gas.add(new BeanGa(joAttr, attr, listValue));
			}
		}
	}

	/**
	 * Searches the list by id and returns null when no attribute matches.
	 */
	private BeanAttr getAttr(ArrayList<BeanAttr> listAttr, long aid) {
		for (BeanAttr attr : listAttr) {
			if (attr.getId() == aid) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * Keeps the values in JSON order; a missing "checked" counts as unchecked.
	 */
	private ArrayList<BeanGa.ItemValue> getListValue(JSONArray jaArray, List<BeanAttr.Value> listValue) {
		ArrayList<BeanGa.ItemValue> rsList = new ArrayList<>(jaArray.length());
		for (int i = 0; i < jaArray.length(); i++) {
			JSONObject jo = BbgJSONUtil.getJSONObjectAt(jaArray, i);
			BeanAttr.Value value = getValue(listValue, BbgJSONUtil.getLong(jo, "id", 0));
			rsList.add(new BeanGa.ItemValue(value, BbgJSONUtil.getBoolean(jo, "checked", false)));
		}
		return rsList;
	}

	/**
	 * Searches the list by id and returns null when no value matches.
	 */
	private BeanAttr.Value getValue(List<BeanAttr.Value> listValue, long avid) {
		for (BeanAttr.Value value : listValue) {
			if (value.getId() == avid) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Keeps only ids that exist in the shop's extras list, in JSON order; unreadable entries are
	 * logged and skipped.
	 */
	private void parseGe(JSONObject jo, BaseBeanMer shop) {
		JSONArray array = BbgJSONUtil.getJSONArray(jo, "eids");
		if (array != null) {
			List<BeanGe> listGe = shop.getListGe();
			ArrayList<BeanGe> ges = this.ges;
			int len = array.length();
			for (int i = 0; i < len; i++) {
				try {
					long eid = array.getLong(i);
					for (BeanGe ge : listGe) {
						if (eid == ge.getId()) {
							ges.add(ge);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A missing "id" is stored under key 0.
	 */
	private void parseGcc(JSONObject jo) {
		JSONArray arrayGcc = BbgJSONUtil.getJSONArray(jo, "ccs");
		if (arrayGcc != null) {
			LongSparseArray<Integer> gccs = this.gccs;
			for (int i = 0; i < arrayGcc.length(); i++) {
				JSONObject joGcc = BbgJSONUtil.getJSONObjectAt(arrayGcc, i);
				// append is fastest when ids arrive in ascending order; other orders still leave
				// the array sorted by key.
				gccs.append(BbgJSONUtil.getLong(joGcc, "id", 0), BbgJSONUtil.getInt(joGcc, "num"));
			}
		}
	}

	/**
	 * units stays null when "units" is absent, and getUnitMin then falls back to unit. Level prices
	 * are built only when units are present, one per LevelDO in LogicLevel order.
	 */
	private void parseUnitsAndLevels(JSONObject jo) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "units");
		if (ja != null) {
			int len = ja.length();
			List<BeanUnit> units = new ArrayList<>(len);
			this.units = units;
			// A second unit list, of the self-package type, is built from the same JSON objects
			// and used for the level prices.
			List<com.seldevan.mer.goods.self.BeanUnit> unitsLevel = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				units.add(new BeanUnit(BbgJSONUtil.getJSONObjectAt(ja, i)));
				unitsLevel.add(new com.seldevan.mer.goods.self.BeanUnit(BbgJSONUtil.getJSONObjectAt(ja, i)));
			}
			List<LevelDO> levels = LogicLevel.getIns().getList();
			for (int i = 0, leni = levels.size(); i < leni; i++) {
				this.levels.add(new BeanGoodsLevelPrice(levels.get(i), unitsLevel));
			}
		}
	}

	/**
	 * Leaves putin unchanged when "putin" is absent.
	 */
	private void parsePutins(JSONObject jo) {
		JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "putin");
		if (jsonObject != null) {
			putin = new BeanGoodsPutin(jsonObject, this);
		}
	}

	private void parseShelves(JSONObject jo) {
	}

	@Override
	public void addSuc(JSONObject jo) {
		super.addSuc(jo);
		sn = BbgJSONUtil.getInt(jo, "sn", 0);
		hasDetail = true;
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

	boolean isBarcodeEditable() {
		// Editable only until the barcode is confirmed correct. For new goods (id below 1), it is
		// editable when there is no barcode id or the used count is 0. For saved goods, the used
		// count must be below 2: used 1 keeps it editable and used 2 locks it.
		return !barcodeCorrect && (getId() < 1 ? (barcodeId < 1 ? true : barcodeUsed < 1) : barcodeUsed < 2);
	}

	public String getUnitDef() {
		return unitDef;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public ArrayList<BeanAttrPrice> getAps() {
		return aps;
	}

	public ArrayList<BeanGa> getA0s() {
		return a0s;
	}

	public void setAps(ArrayList<BeanAttrPrice> aps) {
		this.aps = aps;
	}

	public void setA0s(ArrayList<BeanGa> a0s) {
		this.a0s = a0s;
	}

	public void setA1s(ArrayList<BeanGa> a1s) {
		this.a1s = a1s;
	}

	public ArrayList<BeanGa> getA1s() {
		return a1s;
	}

	public ArrayList<BeanGe> getGes() {
		return ges;
	}

	public void setGes(ArrayList<BeanGe> ges) {
		this.ges = ges;
	}

	public LongSparseArray<Integer> getGccs() {
		return gccs;
	}

	public void setGccs(LongSparseArray<Integer> gccs) {
		this.gccs = gccs;
	}

	@Override
	public BeanDiscount getDiscount() {
		return discount;
	}

	@Override
	public void setDiscount(BeanDiscount discount) {
		this.discount = discount;
	}

	void initBeanPack(BaseBeanMer shopBean) {
		// Fills packPrice only when none is set, looking up gpid in the shop.
		if (packPrice == null) packPrice = shopBean.getBeanPack(gpid);
	}

	private BeanPack packPrice;

	public void setBeanPack(BeanPack packPrice) {
		// Keeps gpid equal to the pack's id, or sets it to 0 when the pack is cleared.
		this.packPrice = packPrice;
		gpid = packPrice != null ? packPrice.getId() : 0;
	}

	public BeanPack getBeanPack() {
		return packPrice;
	}

	public int getPricePack() {
		// Returns 0 when no pack is set.
		return packPrice == null ? 0 : packPrice.getPrice();
	}

	public long getGpid() {
		return gpid;
	}

	@Override
	public String getUnit() {
		// Falls back to unitDef while no unit is set.
		return unit != null ? unit : unitDef;
	}

	void setUnitDef(String unitDef) {
		this.unitDef = unitDef;
	}

	@Override
	public void setTag(int tag) {
		this.tag = tag;
	}

	public void resetForSetContinue() {
		// Replaces this object's lists with fresh copies of themselves, so no list stays shared
		// with another goods object, and each attribute price is re-cloned onto this goods.
		copyParams(this, this);
	}

	/**
	 * Copies the edited values from goodsNew field by field. The category is assigned directly
	 * rather than through setCata, so cid and the status flags are not touched by it. copyParams
	 * must come after these copies, and updatePriceText runs last so the text reflects the new
	 * price and unit.
	 */
	void saveAfterRqSetSuc(BeanGoods goodsNew) {
		price = goodsNew.price;
		priceOrig = goodsNew.priceOrig;
		unit = goodsNew.unit;
		setName(goodsNew.getName());//应该是最新设置的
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
	 * Copies lists from one goods into another. aps entries are cloned with to as their owner, and
	 * a0s and a1s entries are cloned, while ges elements stay shared. A null discount in from
	 * clears to's discount; a non-null one is not copied.
	 */
	private void copyParams(BeanGoods from, BeanGoods to) {
		to.pics = (ArrayList<String>) from.pics.clone();
		to.aps = (ArrayList<BeanAttrPrice>) from.aps.clone();
		for (int i = 0; i < from.aps.size(); i++) {
			to.aps.set(i, from.aps.get(i).clone(to));
		}
		to.a0s = (ArrayList<BeanGa>) from.a0s.clone();
		for (int i = 0; i < from.a0s.size(); i++) {
			to.a0s.set(i, from.a0s.get(i).clone());
		}
		to.a1s = (ArrayList<BeanGa>) from.a1s.clone();
		for (int i = 0; i < from.a1s.size(); i++) {
			to.a1s.set(i, from.a1s.get(i).clone());
		}
		to.ges = (ArrayList<BeanGe>) from.ges.clone();
		to.gccs = from.gccs.clone();
		if (from.discount == null)
			to.discount = null;
	}

	@Override
	public boolean hasDetail() {
		return hasDetail;
	}

	public void setHasDetail() {
		hasDetail = true;
	}

	@Override
	public void updatePriceText() {
		// Level-priced types take the text of the level that LogicLevel shows. All other types use
		// the money label of price followed by "/unit" when a unit is set; for example, unit "kg"
		// gives the price label then "/kg".
		switch (type) {
			case ConstGoodsType.TYPE_G12_BIT:
			case ConstGoodsType.TYPE_G13_BIT:
				updatePriceTextOfLevel(LogicLevel.getIns().getPosiPriceShow());
				break;
			default:
				sPrice = new StringBuilder(MyUtils.getMoneyWithLabel(price));
				if (unit != null) sPrice.append("/").append(unit);
		}
	}

	public void updatePriceTextOfLevel(int posiLevel) {
		// posiLevel indexes levels, which has one entry per LevelDO.
		sPrice = levels.get(posiLevel).getPriceText();
	}

	@Override
	public CharSequence getPriceText() {
		return sPrice;
	}

	public final BeanCata getCata() {
		return cata;
	}

	final List<BeanGoods> getListGoods() {
		// Needs cata to be set; picks the list that matches isInNormalList.
		return isInNormalList ? cata.getListNormal() : cata.getListOffline();
	}

	public final void setCata(BeanCata cata) {
		// cid follows the category, and the 1 status flag is resynced with it.
		this.cid = cata.getId();
		this.cata = cata;
		synStatusWithCata();
	}

	final void synStatusWithCata() {
		// Clears the 1 flag for a normal category and sets it otherwise. The method does not go
		// through setStatus, so isInNormalList is unchanged; the flag alone never moves the goods,
		// since 1 is still below 2.
		if (cata.isNormal())
			status &= ~1;
		else
			status |= 1;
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

	public boolean isBefore(BeanGoods target) {
		// Compares the category position paths level by level, so path {0,3} comes before {1,0}.
		// When one path is a prefix of the other or they are equal, the goods' own posi decides,
		// and a larger posi counts as before.
		int[] posiCata = cata.getPosi();
		int[] posiCataTarget = target.cata.getPosi();
		final int len = Math.min(posiCata.length, posiCataTarget.length);
		for (int i = 0; i < len; i++) {
			if (posiCata[i] < posiCataTarget[i]) return true;
			else if (posiCata[i] > posiCataTarget[i]) return false;
		}
		return posi > target.posi;
	}

	@Deprecated
	final int changeStatusList(int statusNew) {
		status = statusNew;
		List<BeanGoods> target;
		if (MyUtils.and(statusNew, 2)) {
			cata.getListNormal().remove(this);
			target = cata.getListOffline();
		} else {
			cata.getListOffline().remove(this);
			target = cata.getListNormal();
		}
		int size = target.size();
		int i = 0;
		for (; i < size; i++) {
			if (this.isBefore(target.get(i))) {
				target.add(i, this);
				return i;
			}
		}
		target.add(this);
		return i;
	}

	@Override
	public BeanGoods clone() {
		// The super clone is a shallow copy; copyParams then gives the copy its own lists and
		// rebinds the attribute prices to it.
		BeanGoods obj = (BeanGoods) super.clone();
		copyParams(this, obj);
		return obj;
	}

	private BeanCartGoods cart;
	/**
	 * Cart entries kept per cart type, separate from the single cart field.
	 */
	private SparseArray<com.seldevan.mer.canteen.BeanCartGoods> mapCart = new SparseArray<>();

	public final BeanCartGoods getCart() {
		return cart;
	}

	public final com.seldevan.mer.canteen.BeanCartGoods getCart(int typeCart) {
		return mapCart.get(typeCart);
	}

	public final void setCart(com.seldevan.mer.canteen.BeanCartGoods cartGoods, int typeCart) {
		mapCart.put(typeCart, cartGoods);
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

	boolean setStatus(int status) {
		this.status = status;
		// Any status of 2 or more means the offline list; the method returns true only when the
		// list membership flips.
		boolean isNormalllistNew = status < 2;
		if (isNormalllistNew != isInNormalList) {
			isInNormalList = isNormalllistNew;
			return true;
		}
		return false;
	}

	/**@return 所在列表是否改变*/
	public final boolean addStatus(int statusValue) {
		// For example, status 0 with addStatus(2) gives 2 and returns true, because the goods
		// leaves the normal list.
		return setStatus(status | statusValue);
	}

	public final boolean removeStatus(int statusValue) {
		return setStatus(status & ~statusValue);
	}

	@Override
	public CharSequence getCataName() {
		// A one-element path is a top-level category and returns its own name. A deeper path is
		// walked from the root categories in LogicGoods, joining each name with a space; for
		// example, {2,0} gives root 2's name followed by its child 0's name.
		int[] posiCata = cata.getPosi();
		if (posiCata.length == 1) {
			return cata.getName();
		} else {
			BeanCata father = LogicGoods.getIns().getCatas().get(posiCata[0]);
			StringBuilder name = new StringBuilder(father.getName());
			final int len = posiCata.length;
			for (int i = 1; i < len; i++) {
				father = father.getCatas().get(posiCata[i]);
				name.append(" ").append(father.getName());
			}
			return name;
		}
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

	@Override
	public String getUnitMin() {
		// When units are present, the first unit's name is used; otherwise the plain unit field is
		// used.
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

	@Override
	public CharSequence getStatusText(Resources res) {
		// Goods in the normal list show no status text.
		return isInNormalList ? "" : getStatusTextStall(res);
	}

	@Override
	public CharSequence getStatusTextForSearch(Resources res) {
		// Checks the exact normal status first, then the offline flags in a fixed order; the first
		// flag MyUtils.and accepts chooses the text.
		return status == GoodsStatus.GOODS_STATUS_NORMAL
				? ""
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE) ? res.getString(R.string.goods_status_offline)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_C) ? res.getString(R.string.goods_status_offline_c)
				: getStatusTextStall(res);
	}

	public CharSequence getStatusTextStall(Resources res) {
		// Returns an empty string when none of the stall flags is accepted.
		return MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_STALL) ? res.getString(R.string.goods_status_offline_stall)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_GOODS_STALL) ? res.getString(R.string.goods_status_offline_stall_goods)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_CATA_STALL) ? res.getString(R.string.goods_status_offline_stall_cata)
				: "";
	}

	final List<SupplierGoods> getSuppliers() {
		return suppliers;
	}

	/**
	 * Links one supplier goods entry to its seller.
	 */
	class SupplierGoods {
		private long gid;
		private String name;
		private BeanSeller supplier;

		SupplierGoods(JSONObject jo, List<BeanSeller> suppliers) {
			gid = BbgJSONUtil.getLong(jo, "id", 0);
			name = BbgJSONUtil.getString(jo, "name");
			long sid = BbgJSONUtil.getLong(jo, "sid", 0);
			int len = suppliers.size();
			// Stops at the first seller with a matching id; supplier stays null when none matches.
			for (int i = 0; i < len; i++) {
				if (suppliers.get(i).getId() == sid) {
					supplier = suppliers.get(i);
					break;
				}
			}
		}

		final long getGid() {
			return gid;
		}

		final String getName() {
			return name;
		}

		final BeanSeller getSupplier() {
			return supplier;
		}
	}
}
