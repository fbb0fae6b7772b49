/*
 * A water-shop goods item built from JSON, from a cursor row or from explicit fields, with a link
 * back to its WaterShopCataDO. Its status is used as bit flags: bit 2 set places the item in the
 * category's offline list, and setCata sets or clears bit 1 from the category status. posi mirrors
 * the item's index in that list and is maintained by the category, not by this class.
 */
package com.seldevan.water.goods;

import android.content.res.Resources;
import android.database.Cursor;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanCataBase;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.mer.goods.self.ModuleCataSingle;
import com.seldevan.mer.goods.self.ModuleUnitSingle;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONObject;

public final class WaterShopGoodsDO extends WaterGoodsDOBase implements ModuleUnitSingle.IUnitSingle, ModuleCataSingle.ICataSingle {
	private long idloc;
	
	private String unit;

	private Integer stock;

	private WaterShopCataDO cata;
	private int posi;
	
	private long barcode;
	
	/**
	 * Status 0 places the item in the normal list and status 2 places it in the offline list, as
	 * isInNormalList reads them.
	 */
	public WaterShopGoodsDO(boolean isInNormalList) {
		setStatus(isInNormalList ? 0 : 2);
	}
	
	/** for json - start **/
	WaterShopGoodsDO(JSONObject jo, WaterShopCataDO cata, int index) {
		// A missing sn defaults to 0 and a missing barcode to 0. The position is the item's index
		// in the JSON array it came from.
		super(jo, BbgJSONUtil.getInt(jo, "sn", 0));
		stock = BbgJSONUtil.getInt(jo, "stock");
		unit = BbgJSONUtil.getString(jo, "unit");
		posi = index;
		barcode = BbgJSONUtil.getLong(jo, "barcode", 0L);

		this.cata = cata;
	}
	/** for json - end **/
	
	WaterShopGoodsDO(long id, int sn, String name, String unit, String pic, WaterShopCataDO cata, int status, Integer stock) {
		setId(id);
		setSn(sn);
		setName(name);
		this.unit = unit;
		setPic(pic);
		setStatus(status);
		this.cata = cata;
		this.stock = stock;
	}
	
	/** for sqlite cursor - start **/
	public WaterShopGoodsDO(Cursor cur, WaterShopCataDO cata) {
		// Cursor columns are local id, server id, sn, name, status, stock, unit and pic, in that
		// order. A NULL stock column leaves stock null rather than 0.
		idloc = cur.getLong(0);
		setId(cur.getLong(1));
		setSn(cur.getInt(2));
		setName(cur.getString(3));
		setStatus(cur.getInt(4));
		if (!cur.isNull(5))
			stock = cur.getInt(5);
		unit = cur.getString(6);
		setPic(cur.getString(7));
		this.cata = cata;
	}
	
	/** for sqlite cursor - end **/
	
	void setData(String name, String unit, Integer stock, String pic, WaterShopCataDO cata) {
		setName(name);
		this.unit = unit;
		this.stock = stock;
		setPic(pic);
		this.cata = cata;
	}
	
	@Override
	public void addSuc(JSONObject jo) {
		super.addSuc(jo);
		// After a successful add, sn is taken from the response and defaults to 0.
		setSn(BbgJSONUtil.getInt(jo, "sn", 0));
	}

	boolean isInNormalList() {
		// Status 0 or 1 means normal; status 2 or 3 means offline.
		return (getStatus() & 2) == 0;
	}
	
	int getPosi() {
		return posi;
	}
	
	void setPosi(int posi) {
		this.posi = posi;
	}

	public final long getIdloc() {
		return idloc;
	}

	public final void setIdloc(long idloc) {
		this.idloc = idloc;
	}

	@Override
	public String getUnit() {
		return unit;
	}
	
	public Integer getStock() {
		return stock;
	}

	void setStock(Integer stock) {
		this.stock = stock;
	}

	@Override
	public WaterShopCataDO getCata() {
		return cata;
	}

	final void setCata(WaterShopCataDO cata) {
		this.cata = cata;
		// If the category status is exactly 2, bit 1 of this item's status is cleared; otherwise
		// it is set. For example, item status 2 with category status 0 becomes 3. Bit 2 is left
		// alone, so the item stays in the same list.
		if (cata.getStatus() == 2)
			setStatus(getStatus() & 0xfffffffe);
		else
			setStatus(getStatus() | 1);
	}

	final long getBarcode() {
		return barcode;
	}
	
	@Override
	protected CharSequence getPriceText() {
		// The result is the labelled price followed by "/" and the unit.
		return new StringBuilder(MyUtils.getMoneyWithLabel(getPrice())).append("/").append(unit);
	}

	@Override
	protected CharSequence getCataName() {
		return cata.getName();
	}

	@Override
	protected CharSequence getStatusText(Resources res) {
		return null;
	}

	@Override
	protected CharSequence getStatusTextForSearch(Resources res) {
		int status = getStatus();
		// A normal status gives empty text. The offline flag is tested before the offline_c flag,
		// so an item with both flags shows the offline text.
		return status == GoodsStatus.GOODS_STATUS_NORMAL ? "" : MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE) ? res.getString(R.string.goods_status_offline) :
				MyUtils.and(status, GoodsStatus.GOODS_STATUS_OFFLINE_C) ? res.getString(R.string.goods_status_offline_c) : "";
	}

	@Override
	public WaterShopGoodsDO clone() {
		return (WaterShopGoodsDO) super.clone();
	}

	@Override
	public int getTag() {
		return 0;
	}

	@Override
	public void setTag(int tag) {
		
	}

	@Override
	public boolean hasDetail() {
		return true;
	}

	@Override
	public void updatePriceText() {
		
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public void setCata(BeanCataBase cata) {
		// Unlike the package-private setCata, this one leaves status unchanged. It throws
		// ClassCastException if the category is not a WaterShopCataDO.
		this.cata = (WaterShopCataDO) cata;
	}
}
