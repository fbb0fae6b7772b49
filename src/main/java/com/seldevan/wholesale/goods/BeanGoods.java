/*
 * Product record for the wholesale goods screens, filled from one of three sources: a local
 * database cursor row, a server JSON object (optionally with its detail block), or a barcode
 * lookup row. Each record sits in either its category's normal list or its offline list, chosen by
 * its status through setStatus, with posi as its index there. Price text is cached in sPrice, so
 * updatePriceText must run after price, unit, type or level data change. Editing works on a clone:
 * clone and copyParams give the copy its own pics list, and saveAfterRqSetSuc copies the edited
 * fields back once a save succeeds.
 */
package com.seldevan.wholesale.goods;

import android.content.res.Resources;
import android.database.Cursor;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MapLongToObj;
import com.seldevan.mer.goods.ConstGoodsType;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.WgPrice;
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
 * 商品详情实体类
 */
public class BeanGoods extends BeanGoodsBase implements GoodsTag, WgPrice.IPrice, ModuleShelves.IShelves,
		ModulePutin.IPutin {

	private long idloc;
	private String ename;
	private int sn;// 商品编号
	private String label;
	private Integer price;
	private Integer priceOrig;
	private String barcode;
	private long barcodeId;
	private Integer stock;
	private Integer stockDef;
	private Integer stockReal;
	private String descr;
	private String abbr;// 缩写
	private int mark;
	private ArrayList<String> pics = new ArrayList<>();

	private long cid;
	private BeanCata cata;
	/**
	 * Index of this record inside its category's normal or offline list; isBefore uses it to break
	 * ties.
	 */
	private int posi;
	/**
	 * Bit flags: 1 means the category is offline and 2 means the goods are offline; values below 2
	 * count as the normal list.
	 */
	private int status;// 状态，0:正常状态，1:所属类别下架，2:商品下架
	private long gpid;
	private List<BeanUnit> units;
	/**
	 * Cached price label built by updatePriceText or taken from a level price; it stays null until
	 * one of those runs.
	 */
	private StringBuilder sPrice;
	private String unitDef;// 缺省单位
	private String unit;// 单位，设置单位或使用默认单位
	private int type;
	private boolean isInNormalList;
	private Integer numPre;// 预设数量，即默认一次选中数量
	private int numMin = 1;// 最小起批数量
	private Integer numMax;// 最大起批数量
	private int tag;
	private int sales;
	private boolean hasDetail;
	private boolean barcodeCorrect;
	private int barcodeUsed;//条码被使用的次数
	private ShelvesGoodsDO shelves;
	/**
	 * One price entry per customer level, built only when the detail JSON carries units; it is
	 * appended to and never cleared here.
	 */
	private ArrayList<BeanGoodsLevelPrice> levels = new ArrayList<>();
	private BeanGoodsPutin putin;

	public BeanGoods() {
	}

	/**
	 * Reads a fixed column order, so a change to the query's columns must be mirrored here.
	 * Nullable columns leave their field null (or numMin at 1) when empty. The record then appends
	 * itself to the end of its category's list and stores that index in posi; if cidloc matches no
	 * category, cid stays 0 and the record joins no list.
	 */
	public BeanGoods(Cursor mCur, MapLongToObj<BeanCata> mapCataHasGoods) {
		idloc = mCur.getLong(0);
		setId(mCur.getLong(1));
		long cidloc = mCur.getLong(2);
		setName(mCur.getString(3));
		ename = mCur.getString(4);
		sn = mCur.getInt(5);
		if (!mCur.isNull(6)) {
			price = mCur.getInt(6);
		}
		if (!mCur.isNull(7)) {
			priceOrig = mCur.getInt(7);
		}
		unit = mCur.getString(8);
		// setStatus also sets isInNormalList, which picks the target list below, so it must run
		// before the category lookup.
		setStatus(mCur.getInt(9));
		tag = mCur.getInt(10);
		type = mCur.getInt(11);
		label = mCur.getString(12);
		setPic(mCur.getString(13));
		if (!mCur.isNull(14)) {
			numMin = mCur.getInt(14);
		}
		if (!mCur.isNull(15)) {
			numMax = mCur.getInt(15);
		}
		if (!mCur.isNull(16)) {
			numPre = mCur.getInt(16);
		}
		setAbs(mCur.getString(17));
		abbr = mCur.getString(18);
		mark = mCur.getInt(19);
		barcode = mCur.getString(20);
		if (!mCur.isNull(21)) {
			barcodeId = mCur.getLong(21);
		}
		if (!mCur.isNull(22)) {
			stockDef = mCur.getInt(22);
		}
		if (!mCur.isNull(23)) {
			stock = mCur.getInt(23);
		}
		sales = mCur.getInt(24);
		cata = mapCataHasGoods.get(cidloc);
		if (cata != null) {
			cid = cata.getId();
			List<BeanGoods> listNormal;
			if (isInNormalList) {
				listNormal = cata.getListNormal();
			} else {
				listNormal = cata.getListOffline();
			}
			posi = listNormal.size();
			listNormal.add(this);
		}
	}

	/**
	 * Missing keys fall back to status 0, mark -1, numMin 1, price 0 and tag 0; the fields read
	 * without a default are the nullable ones.
	 */
	BeanGoods(JSONObject jo) {
		super(jo);
		cid = BbgJSONUtil.getLong(jo, "cid", 0L);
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
		gpid = BbgJSONUtil.getLong(jo, "gpid", 0L);
		barcode = BbgJSONUtil.getString(jo, "barcode");
	}

	/**
	 * Blank record for a new product: status 0 puts it in the normal list, while 2 marks the goods
	 * offline and places it in the offline list.
	 */
	public BeanGoods(boolean isInNormalList) {
		this.isInNormalList = isInNormalList;
		status = isInNormalList ? 0 : 2;
	}

	public static BeanGoods getGoodsDbBarcode(Cursor mCursor, String unitDef) {
		BeanGoods goods = new BeanGoods();
		goods.initForBarcode(mCursor, unitDef);
		return goods;
	}

	/**
	 * Reads a barcode lookup row in its own column order; type is set to the 1 << 10 bit and the
	 * unit falls back to unitDef when the row has none.
	 */
	private void initForBarcode(Cursor mCursor, String unitDef) {
		type = 1 << 10;
		barcode = mCursor.getString(0);
		setName(mCursor.getString(1));
		if (!mCursor.isNull(2)) {
			setPrice(mCursor.getInt(2));
		}
		if (!mCursor.isNull(3)) {
			priceOrig = mCursor.getInt(3);
		}
		setUnit(mCursor.getString(4));
		cid = mCursor.getInt(5);
		setStatus((byte) mCursor.getInt(6));
		setPic(mCursor.getString(7));
		barcodeId = mCursor.getLong(8);
		if (!mCursor.isNull(9)) {
			stock = mCursor.getInt(9);
		}
		if (getUnit() == null) {
			setUnit(unitDef);
		}
	}

	/**
	 * Applies a barcode lookup reply: unit, name and barcode id are overwritten, but the picture
	 * is only filled when none is set yet.
	 */
	void saveBarcodeInfo(JSONObject jo) {
		setUnit(BbgJSONUtil.getString(jo, "unit"));
		setName(BbgJSONUtil.getString(jo, "name"));
		barcodeId = BbgJSONUtil.getLong(jo, "id", 0L);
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
	 * setCata runs after the JSON fields so synStatusWithCata can adjust bit 1 of the parsed
	 * status, and updatePriceText runs last because level prices only exist once setDetail has
	 * parsed the units.
	 */
	BeanGoods(JSONObject jo, BeanCata cata, int posi, boolean isInNormalList) {
		this(jo);
		setCata(cata);
		this.posi = posi;
		this.isInNormalList = isInNormalList;
		setDetail(jo, ShopBean.getIns());
		updatePriceText();
	}

	/**
	 * Fills the detail fields and sets hasDetail; barcode usage info comes from the nested
	 * "exclusive" object and is read only when the goods have a barcode.
	 */
	void setDetail(JSONObject jo, BaseBeanMer shop) {
		parsePic(jo);
		parseUnitsAndLevels(jo);
		parsePutins(jo);
		parseShelves(jo);
		descr = BbgJSONUtil.getString(jo, "descr");
		if (barcode != null) {
			saveBarcodeUsedInfo(BbgJSONUtil.getJSONObject(jo, "exclusive"));
		}
		hasDetail = true;
		JSONObject joExclusive = BbgJSONUtil.getJSONObject(jo, "exclusive");
		if (joExclusive != null) {
			if (type == 0) {

			}
		}
	}

	/**
	 * Appends each readable entry of "pics" and skips entries that throw; with no list entries,
	 * the single main picture becomes the only item.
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
		if (pics.isEmpty() && getPic() != null) {
			pics.add(getPic());
		}
	}

	/**
	 * Level prices are built from the full current level list against the just-parsed units, so a
	 * reply with no units leaves units and levels untouched.
	 */
	private void parseUnitsAndLevels(JSONObject jo) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "units");
		if (ja != null) {
			int len = ja.length();
			List<BeanUnit> units = new ArrayList<>(len);
			this.units = units;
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
		JSONObject j = BbgJSONUtil.getJSONObject(jo, "putin");
		if (j != null) {
			putin = new BeanGoodsPutin(j, this);
		}
	}

	private void parseShelves(JSONObject jo) {
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "sheleves");
		if (ja != null) {
			for (int i = 0, len = ja.length(); i < len; i++) {
				JSONObject jsonItem = BbgJSONUtil.getJSONObjectAt(ja, i);
				shelves = new ShelvesGoodsDO(this, jsonItem);
				shelves.setShevles(BbgJSONUtil.getLong(jsonItem, "fk", 0L));
			}
		}
	}

	/**
	 * After a successful create, takes the server's id and sn and treats the record as fully
	 * loaded.
	 */
	@Override
	public void addSuc(JSONObject json) {
		super.addSuc(json);
		sn = BbgJSONUtil.getInt(json, "sn", 0);
		hasDetail = true;
	}

	/** 返回是否重新分组 */
	boolean setStatus(int status) {
		this.status = status;
		boolean isNormalllistNew = status < 2;
		if (isNormalllistNew != isInNormalList) {
			isInNormalList = isNormalllistNew;
			return true;
		}
		return false;
	}

	/** 返回是否重新分组 */
	public final boolean addStatus(int status) {
		// Sets bits on top of the current ones, e.g. status 1 with addStatus(2) gives 3 and moves
		// the record to the offline list.
		return setStatus(this.status | status);
	}

	/** 返回是否重新分组 */
	public final boolean removeStatus(int status) {
		return setStatus(this.status & ~status);
	}

	@Override
	public CharSequence getCataName() {
		int posis[] = cata.getPosi();
		CharSequence name;
		if (posis.length == 1) {
			name = cata.getName();
		} else {
			BeanCata cata = LogicGoods.getIns().getCatas().get(posis[0]);
			StringBuilder sb = new StringBuilder(cata.getName());
			name = sb;
			for (int i = 1, len = posis.length; i < len; i++) {
				cata = cata.getCatas().get(posis[i]);
				sb.append(" ").append(cata.getName());
			}
		}
		return name;
	}

	public int getMark() {
		return mark;
	}

	public String getAbbr() {
		return abbr;
	}

	public Integer getNumPre() {
		return numPre;
	}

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

	public void setMark(int mark) {
		this.mark = mark;
	}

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

	/**
	 * A barcode marked correct is never editable. An unsaved product (id below 1) can edit it when
	 * no barcode id is known or the barcode has not yet been used; a saved product allows one use.
	 * Example: id 5, barcodeUsed 1 gives true, and barcodeUsed 2 gives false.
	 */
	boolean isBarcodeEditable() {
		boolean isEditable = false;
		if (!barcodeCorrect) {
			if (getId() < 1) {
				if (barcodeId < 1) {
					isEditable = true;
				} else if (barcodeUsed < 1) {
					isEditable = true;
				}
			} else if (barcodeUsed < 2) {
				isEditable = true;
			}
		}
		return isEditable;
	}

	public String getUnitDef() {
		return unitDef;
	}

	public ArrayList<String> getPics() {
		return pics;
	}

	public long getGpid() {
		return gpid;
	}

	@Override
	public String getUnit() {
		// An explicitly set unit wins over the default unit.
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
		// Swaps pics for a fresh copy of itself, so a clone that shared the old list no longer
		// sees this record's changes.
		copyParams(this, this);
	}

	/**
	 * Copies the edited values from the submitted clone back into this record, giving it its own
	 * copy of the clone's picture list, then rebuilds the price text from the new price and unit.
	 */
	void saveAfterRqSetSuc(BeanGoods clone) {
		price = clone.price;
		priceOrig = clone.priceOrig;
		unit = clone.unit;
		setName(clone.getName());
		ename = clone.ename;
		cata = clone.cata;
		setAbs(clone.getAbs());
		mark = clone.mark;
		label = clone.label;
		stock = clone.stock;
		stockDef = clone.stockDef;
		numMin = clone.numMin;
		numMax = clone.numMax;
		setPic(clone.getPic());
		tag = clone.tag;
		gpid = clone.gpid;
		descr = clone.descr;
		status = clone.status;
		pics = (ArrayList<String>) clone.pics.clone();
		copyParams(clone, this);
		updatePriceText();
	}

	/** pics */
	private void copyParams(BeanGoods from, BeanGoods to) {
		to.pics = (ArrayList<String>) from.pics.clone();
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
		switch (type) {
			case ConstGoodsType.TYPE_G12_BIT:
			case ConstGoodsType.TYPE_G13_BIT:
				if (levels.size() > 0) {
					updatePriceTextOfLevel(LogicLevel.getIns().getPosiPriceShow());
					break;
				}
			default:
				sPrice = new StringBuilder().append(MyUtils.getMoneyWithLabel(price));
				if (unit != null) {
					sPrice.append("/").append(unit);
				}
				break;
		}
	}

	public void updatePriceTextOfLevel(int posiLevel) {
		// posiLevel must be a valid index into levels.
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
		// Needs cata to be set; the flag decides which of the category's two lists holds this
		// record.
		return isInNormalList ? cata.getListNormal() : cata.getListOffline();
	}

	public final void setCata(BeanCata cata) {
		cid = cata.getId();
		this.cata = cata;
		synStatusWithCata();
	}

	/** 同步normal, offline到商品状态 */
	final void synStatusWithCata() {
		// Only bit 1 is synced and isInNormalList is left alone, so status 1 alone still counts as
		// the normal list. Example: status 2 under an offline category becomes 3.
		if (cata.isNormal()) {
			status &= ~1;
		} else {
			status |= 1;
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
	 * Compares category paths index by index; the first differing index decides, e.g. {0, 2}
	 * against {0, 3} returns true. With equal paths up to the shorter length, the record with the
	 * larger posi counts as earlier.
	 */
	public boolean isBefore(BeanGoods target) {
		int[] posiThis = cata.getPosi();
		int[] posiThat = target.cata.getPosi();
		int len = Math.min(posiThis.length, posiThat.length);
		for (int i = 0; i < len; i++) {
			if (posiThis[i] < posiThat[i]) {
				return true;
			} else if (posiThis[i] > posiThat[i]) {
				return false;
			}
		}
		return posi > target.posi;
	}

	/** 返回变化后的列表位置 */
	@Deprecated
	final int changeStatusList(int statusNew) {
		// Moves the record into the list that bit 2 selects, inserting it before the first entry
		// it isBefore; it returns that index, or the list size when it goes last.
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
		for (int i = 0; i < size; i++) {
			if (isBefore(target.get(i))) {
				target.add(i, this);
				return i;
			}
		}
		target.add(this);
		return size;
	}

	@Override
	public BeanGoods clone() {
		// Object.clone copies fields shallowly; only pics is replaced with a copy, so units,
		// levels and other references stay shared with the original.
		BeanGoods obj = (BeanGoods) super.clone();
		copyParams(this, obj);
		return obj;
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

	public String getLabel() {
		return label;
	}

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

	@Override
	public String getUnitMin() {
		// With parsed units the first unit counts as the smallest; otherwise the raw unit field is
		// used, without the default-unit fallback of getUnit.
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
		return isInNormalList ? "" : getStatusTextStall(res);
	}

	@Override
	public CharSequence getStatusTextForSearch(Resources res) {
		// Checks run in order and the first match wins: normal gives an empty label, then goods
		// offline, then category offline, then the stall-related labels.
		return status == GoodsStatus.GOODS_STATUS_NORMAL ? ""
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE) ? res.getString(R.string
				.goods_status_offline)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_C) ? res.getString(R.string
				.goods_status_offline_c)
					: getStatusTextStall(res);
	}

	public CharSequence getStatusTextStall(Resources res) {
		// Returns the first matching stall label among the three stall bits, or an empty string
		// when none is set.
		return MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_STALL) ? res.getString(R.string
				.goods_status_offline_stall)
				: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_GOODS_STALL) ? res.getString(R.string.goods_status_offline_stall_goods)
					: MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_CATA_STALL) ? res.getString(R.string.goods_status_offline_stall_cata) : "";
	}

}
