/*
 * Imports one supplier goods item into the shop's own goods. show opens the import dialog, and its
 * confirm callback passes the chosen price, units, category and stock options to rqImport, which
 * posts them to supply/addGoods. When stock is imported, a successful response first updates the
 * source bean and adds it to the buy list. If the server then reports the goods already exist,
 * handleExist compares price and unit and may overwrite them through supply/setGoods; otherwise
 * applyLocalAdd builds a local record at the head of its category. SucCallback reports completion,
 * with whether stock was imported.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.mer.goods.GoodsStatus;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.lib.LogicBuyLib;
import com.seldevan.wholesale.goods.BeanUnit;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * handle the logic of addition about goods which are imported from supplier
 *
 */
public final class LogicImportSupplierGoods{
	private LogicImportSupplierGoods(){}
	
	public static void show(final Activity act, final long supplierId, final String supplierName, final byte supplierType, final BeanSupplyGoodsWsBasic goods, final SucCallback suc){
		DialogImportGoods.show(act, goods, true, false, null, new DialogImportGoods.Callback(){
			@Override
			public void onConfirm(final BeanUnit buyUnit, final short num, final int price, final String unit, final Byte unitBase, final List<BeanUnit> units, final String unitMin, final WsBasicCataDO cata, final List<Map<String, Object>> levelsAdd, final Long supplierId_, final boolean noStock, final boolean sameBuyPrice){
				// The supplierId_ chosen in the dialog is not passed on; the supplierId given to
				// show is used.
				rqImport(act, supplierId, supplierName, supplierType, goods, buyUnit, num, price, unit, unitBase, units, unitMin, cata, levelsAdd, noStock, sameBuyPrice, suc);
			}
		});
	}
	
	static void rqImport(final Activity act, final long supplierId, final String supplierName, final byte supplierType, final BeanSupplyGoodsWsBasic src, final BeanUnit buyUnit, final short buyNum, final int sellPriceFen, final String sellUnit, final Byte unitBase, final List<BeanUnit> units, final String unitMin, final WsBasicCataDO cata, final List<Map<String, Object>> levelsAdd, final boolean noStock, final boolean sameBuyPrice, final SucCallback suc){
		// A missing sell unit blocks the import only when a sell price is given; a price of -1 or
		// below passes without a unit.
		if((sellUnit == null || sellUnit.length() == 0) && sellPriceFen > -1){
			Toast.makeText(act, R.string.goods_unit, Toast.LENGTH_SHORT).show();
			return;
		}
		final ShopBean shop = ShopBean.getIns();
		// A source type below 1, such as 0, falls back to the food factory type.
		final byte type = src.getType() < 1 ? GoodsTypeSupply.TYPE_FOOD_FACTORY : src.getType();
		// Goods added to a category whose status is 2 start offline.
		final byte status = cata.getStatus() == 2 ? GoodsStatus.GOODS_STATUS_OFFLINE_C : GoodsStatus.GOODS_STATUS_NORMAL;
		final Map<String, Object> rqMap = new HashMap<String, Object>();
		// With sameBuyPrice the entered price is not sent; -1 goes instead.
		rqMap.put("price", sameBuyPrice ? -1 : sellPriceFen);
		rqMap.put("unit", sellUnit);
		rqMap.put("cid", cata.getId());
		rqMap.put("status", status);
		if(unitBase != null)
			rqMap.put("unitBase", unitBase);
		rqMap.put("st", shop.getType());
		rqMap.put("editor", shop.getUid());
		rqMap.put("sid", shop.getId());
		rqMap.put("udid", shop.getUdid());
		// The empty branch means multi-unit fields are added only when the entered price is used
		// and units is non-empty.
		if(sameBuyPrice || units == null || units.isEmpty());
		else
			GoodsNormsAllDialog.putUnitsToRqMap(rqMap, units, unitMin, unitBase);
		if(levelsAdd != null && !levelsAdd.isEmpty())
			rqMap.put("levelsAdd", levelsAdd);
		rqMap.put("supplier", supplierId);
		rqMap.put("sgid", src.getId());
		// Quantity and buy unit id are sent only when stock is imported, and the id only when it
		// is positive.
		if(!noStock){// import with buy unit
			rqMap.put("num", buyNum);
			if(buyUnit != null && buyUnit.getId() > 0)
				rqMap.put("guid", buyUnit.getId());
		}
		// Every branch of the handler below dismisses this dialog, so it never stays on screen
		// after a reply.
		final DialogProgressBbg dg = new DialogProgressBbg(act, R.string.requesting);
		NetBbg.postBbgUi("supply/addGoods", rqMap, false, new Handler(){
			@Override
			public void handleMessage(final Message msg){
				// A non-200 reply only closes the dialog, with no message and no callback.
				if(!NetBbg.isCode200(msg))
					dg.dismiss();
				else{
					final JSONObject jo = (JSONObject)msg.obj;
					if(!NetBbg.isSuc(jo)){
						dg.dismiss();
						Toast.makeText(act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}else{
						final JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
						// src is changed here, so handleExist, applyLocalAdd and the callback all
						// see the updated price, unit and guid.
						if(!noStock){
							Long guid = null;
							if(buyUnit != null && buyUnit.getId() > 0)
								guid = buyUnit.getId();
							src.setPrice(sameBuyPrice ? src.getPrice() : sellPriceFen);
							// Under sameBuyPrice the source's own unit is kept unless it is empty.
							if(!sameBuyPrice || src.getUnit() == null || src.getUnit().length() == 0)
								src.setUnit(sellUnit);
							if(guid != null)
								src.setGuid(guid);
							LogicBuyLib.getIns().addSupplierGoods(supplierId, supplierName, supplierType, src, buyNum);
						}
						
						// A reply without a data object counts as a new goods item.
						final boolean exist = data != null && BbgJSONUtil.getBoolean(data, "exist", false);
						if(exist){ // exist, diff price test
							dg.dismiss();
							// The progress dialog is closed first because handleExist may show its
							// own prompt or start another request.
							handleExist(act, data, src, sellPriceFen, sellUnit, sameBuyPrice, !noStock, suc);
						}else{
							applyLocalAdd(src, cata, sellPriceFen, sellUnit, unitBase, units, unitMin, type, status, supplierId, noStock, sameBuyPrice, data);
							dg.dismiss();
							if(suc != null)
								suc.onSuc(src, !noStock);
						}
					}
				}
			}
		});
	}
	
	private static void handleExist(final Activity act, final JSONObject data, final BeanSupplyGoodsWsBasic src, final int sellPriceFen, final String sellUnit, final boolean sameBuyPrice, final boolean stocked, final SucCallback suc){
		final int existPrice = BbgJSONUtil.getInt(data, "price", 0);
		// The server's priceImport wins when present; otherwise the price is the one this import
		// actually used.
		int importPrice = data.has("priceImport") ? BbgJSONUtil.getInt(data, "priceImport", 0) : (sameBuyPrice ? src.getPrice() : sellPriceFen);
		String existUnit = BbgJSONUtil.getString(data, "unit"), importUnit = sameBuyPrice ? (src.getUnit() == null || src.getUnit().length() == 0 ? sellUnit : src.getUnit()) : sellUnit;
		// When the server gives no unit, the unit is taken from the locally cached goods with the
		// returned id, or left empty.
		if(existUnit == null || existUnit.length() == 0){
			final SupplyGoodsDO local = LogicGoodsWsBasic.getIns().getGoods(BbgJSONUtil.getLong(data, "id", 0));
			if(local != null && local.getUnit() != null)
				existUnit = local.getUnit();
			else
				existUnit = "";
		}
		if(importUnit == null)
			importUnit = "";
		// Example: existing 1200 "box" and import 1200 "box" report success at once; 1200 against
		// 1500 shows the choice dialog.
		if(existPrice == importPrice && existUnit.equals(importUnit)){
			if(suc != null)
				suc.onSuc(src, stocked);
		}else{
			final long localId = BbgJSONUtil.getLong(data, "id", 0);
			// Final copies are needed because importPrice and importUnit are reassigned above and
			// the listeners capture them.
			final int importPrice_ = importPrice;
			final String importUnit_ = importUnit;
			final String msg = act.getString(R.string.goods_import_exist_price_msg, MyUtils.getMoneyWithLabel(existPrice), existUnit.length() == 0 ? "-" : existUnit, MyUtils.getMoneyWithLabel(importPrice), importUnit.length() == 0 ? "-" : importUnit);
			// The dialog cannot be cancelled, so the user must either keep the old price or apply
			// the imported one.
			new AlertDialog.Builder(act).setTitle(R.string.goods_import_exist_price_title).setMessage(msg)
			.setNegativeButton(R.string.goods_import_keep_price, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which){
					if(suc != null)
						suc.onSuc(src, stocked);
				}
			})
			.setPositiveButton(R.string.goods_import_use_import_price, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which){
					rqSetExistImportPrice(act, localId, importPrice_, importUnit_, src, stocked, suc);
				}
			}).setCancelable(false).create().show();
		}
	}
	
	private static void rqSetExistImportPrice(final Activity act, final long localId, final int importPrice, final String importUnit, final BeanSupplyGoodsWsBasic src, final boolean stocked, final SucCallback suc){
		// A missing id still reports the import as successful, without updating the price.
		if(localId <= 0){// update bug, return import success
			if(suc != null)
				suc.onSuc(src, stocked);
		}else{
			final SupplyGoodsDO goods = LogicGoodsWsBasic.getIns().getGoods(localId);
			if(goods == null){// update bug, return import success
				if(suc != null)
					suc.onSuc(src, stocked);
			}else{
				final ShopBean shop = ShopBean.getIns();
				final Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("id", localId);
				// OP_SET_ALL sends every field, so all but price and unit are copied from the
				// local record to leave them unchanged.
				rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_ALL);
				rqMap.put("price", importPrice);
				rqMap.put("name", goods.getName());
				rqMap.put("unit", importUnit);
				rqMap.put("abs", goods.getAbs());
				rqMap.put("cid", goods.getCata().getId());
				rqMap.put("type", goods.getType());
				rqMap.put("status", goods.getStatus());
				rqMap.put("unitBase", goods.getUnitBase());
				final String barcode = goods.getBarcode();
				if(barcode != null && barcode.length() > 0)
					rqMap.put("code", barcode);
				rqMap.put("st", shop.getType());
				rqMap.put("sid", shop.getId());
				rqMap.put("editor", shop.getUid());
				rqMap.put("udid", shop.getUdid());
				final DialogProgressBbg dg = new DialogProgressBbg(act, R.string.requesting);
				NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler(){
					@Override
					public void handleMessage(final Message msg){
						dg.dismiss();
						// On a non-200 reply the callback is not called.
						if(!NetBbg.isCode200(msg))
							return;
						final JSONObject jo = (JSONObject)msg.obj;
						if(!NetBbg.isSuc(jo)){
							Toast.makeText(act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
						}else{
							// The local record mirrors the server change, keeping every field
							// except price and unit.
							goods.set(goods.getCata(), goods.getName(), importPrice, importUnit, goods.getAbs(), goods.getStatus(), goods.getType(), goods.getUnitBase(), null, goods.getUnits(), goods.getBarcode());
							LogicGoodsWsBasic.getIns().notifySetGoods(goods);
							if(suc != null)
								suc.onSuc(src, stocked);
						}
					}
				});
			}
		}
	}
	
	private static void applyLocalAdd(final BeanSupplyGoodsWsBasic src, final WsBasicCataDO cata, final int sellPriceFen, final String unitName, final Byte unitBase, final List<BeanUnit> units, final String unitMin, final byte type, final byte status, final long supplierId, final boolean noStock, final boolean sameBuyPrice, final JSONObject data){
		final SupplyGoodsDO goods = new SupplyGoodsDO(cata, false);
		// With sameBuyPrice the source's price, unit, unit base and units are used and the minimum
		// unit is cleared.
		final int price = sameBuyPrice ? src.getPrice() : sellPriceFen;
		final String unitName_ = sameBuyPrice ? (src.getUnit() == null ? unitName : src.getUnit()) : unitName;
		final Byte unitBase_ = sameBuyPrice ? src.getUnitBase() : unitBase;
		final List<BeanUnit> units_ = sameBuyPrice ? src.getUnits() : units;
		final String unitMin_ = sameBuyPrice ? "" : unitMin;
		// An empty minimum unit is stored as null, and the barcode is kept as text only when
		// positive.
		goods.set(cata, src.getName(), price, unitName_, src.getAbs(), status, type, unitBase_, unitMin_ == null || unitMin_.length() == 0 ? null : unitMin_, units_, src.getBarcode() > 0 ? Long.toString(src.getBarcode()) : null);
		// Goods imported without stock get tag 8.
		if(noStock)
			goods.addTag((byte)8);
		if(data != null)
			goods.setAddRs(data);
		goods.setSupplierId(supplierId);
		// Inserting at index 0 puts the new goods first in its category list.
		cata.getListGoods(false).add(0, goods);
		LogicGoodsWsBasic.getIns().notifyAddGoods(goods);
	}
	
	/**
	 * stocked is true when the import included stock, that is, when noStock was false.
	 */
	public static interface SucCallback{
		public void onSuc(final BeanSupplyGoodsWsBasic goods, final boolean stocked);
	}
	
}
