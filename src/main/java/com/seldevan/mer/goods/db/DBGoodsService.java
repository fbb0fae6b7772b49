/*
 * Acts as the entry point the goods-management screens use for persistence, fanning each request
 * out to per-table helpers built once around one Context. Most operations take their shop scope
 * from ShopBean's idloc, and many run only when the shop mode is not MODE_STORE. getAll fills the
 * shop's in-memory lists, and the list-based edits such as addGe, setGeSn and delGe later renumber
 * those lists. Loading also links categories to goods through a map of leaf categories.
 */
package com.seldevan.mer.goods.db;

import android.content.Context;

import com.seldevan.common.util.MapLongToObj;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.goods.BeanAttr;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanDisTime;
import com.seldevan.mer.goods.BeanGc;
import com.seldevan.mer.goods.BeanGcc;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.BeanPack;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.seldevan.mer.goods.shelves.LogicShelves;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 商品管理模块的数据库服务模块
 * <p>
 * 进入商品管理模块之后，通过该模块类获取对应的数据库操作子模块
 * <p>
 */
public final class DBGoodsService {

	private static DBGoodsService ins;
	/**
	 * Captured once when the instance is built; all scoping below reads the shop held by this
	 * reference.
	 */
	private ShopBean _shop = ShopBean.getIns();

	private DBBarcode dbBarcode;//条形码的 db
	private DBCata dbCata;//商品分类的 db
	private DBGoods dbGoods;//普通商品 db
	private DBGoodsStore dbGoodsStore;//便利店商品 db
	private DBGoodsAttr dbGoodsAttr;//商品属性的 db
	private DBGoodsChild dbGoodsChild;//商品配菜的 db
	private DBGoodsExtra dbGoodsExtra;//组合售卖的 db
	private DBGoodsPack dbGoodsPack;// 组合售卖套餐 db
	private DBGoodsDisTime dbGoodsDisTime;// 商品优惠 db
	
	private LogicPutin logicPutin;// 进货模块
	private LogicShelves logicShelves;
	
	private DBGoodsService(Context mContext){
		dbBarcode = new DBBarcode(mContext);
		dbCata = new DBCata(mContext);
		dbGoods = new DBGoods(mContext);
		dbGoodsStore = new DBGoodsStore(mContext,dbGoods);
		dbGoodsAttr = new DBGoodsAttr(mContext);
		dbGoodsChild = new DBGoodsChild(mContext);
		dbGoodsExtra = new DBGoodsExtra(mContext);
		dbGoodsPack = new DBGoodsPack(mContext);
		dbGoodsDisTime = new DBGoodsDisTime(mContext);
		logicPutin = LogicPutin.initIns(mContext);
		logicShelves = LogicShelves.init(mContext);
	}
	
	/**
	 * The Context passed on the first call builds every helper. Later calls ignore their argument
	 * and return the same instance.
	 */
	public static DBGoodsService getIns(Context mContext){
		if(ins == null){
			ins = new DBGoodsService(mContext);
		}
		return ins;
	}

	private boolean isShop(){
		// True for any mode other than MODE_STORE.
		return _shop.getMode() != ShopMode.MODE_STORE;
	}

	/**
	 * 根据 shop，删除所有该店下的商品信息
	 */
	public void delAll(List<BeanCata> catasPre) {
		// Category rows are removed in every mode. Goods, attributes, side dishes, combos, packs,
		// discount times and stock-in data are removed only when isShop() holds.
		String[] argsSid = new String[]{Long.toString(_shop.getIdloc())};
		dbCata.delAll(argsSid);
		if(isShop()){
			/*DB*/
			dbGoods.delAll(argsSid, catasPre);
			dbGoodsAttr.delAll(argsSid);
			dbGoodsChild.delAll(_shop.getListGcc(), argsSid);
			dbGoodsExtra.delAll(argsSid);
			dbGoodsPack.delAll(argsSid);
			dbGoodsDisTime.delAll(argsSid);
			/*logic*/
			logicPutin.delAll(argsSid);
		}
	}

	/**
	 * 添加所有的 店铺 商品的参数信息
	 * 	（表格中包含，商品属性，商品附加分类 以及所有的商品附加信息）
	 */
	public void addAllShopGoodsParam() {
		ShopBean _shop = this._shop;
		Long sid = _shop.getIdloc();
		
		if(_shop.getMode() != ShopMode.MODE_STORE){
			dbGoodsAttr.addAll(_shop);
			dbGoodsChild.addAll(_shop.getListGcc(), sid);
			dbGoodsExtra.addAll(_shop.getListGe(), sid);
			dbGoodsPack.addAll(_shop.getListPack(), sid);
			dbGoodsDisTime.addAll(_shop.getListDisTime(), sid);
		}
	}
	
	/**
	 * 添加所有的商品信息
	 * @param catas
	 */
	public void addAllGoods(List<BeanCata> catas) {
		ShopBean _shop = this._shop;
		Long sid = _shop.getIdloc();
		if(_shop.getMode() != ShopMode.MODE_STORE){
			dbCata.addAll(catas, sid,null,dbGoods,_shop);
		}
	}

	/**
	 * 获取店铺下的所有商品分类
	 */
	public List<BeanCata> getAll() {
		ShopBean _shop = this._shop;
		String[] argsSid = new String[]{Long.toString(_shop.getIdloc())};
		List<BeanCata> all;
		if(_shop.getMode() != ShopMode.MODE_STORE){
			// Parameter tables load onto the shop first, before dbGoods.getAll, which receives the
			// shop, runs at the end.
			dbGoodsAttr.getAll(_shop, argsSid);// 设置商品属性
			_shop.setListGe(dbGoodsExtra.getAll(argsSid));// 套餐（组合销售）
			_shop.setListGcc(dbGoodsChild.getAll(argsSid));// 商品配菜分类
			_shop.setListPack(dbGoodsPack.getAll(argsSid));// 商品加料、套餐
			_shop.setListDisTime(dbGoodsDisTime.getAll(argsSid));// 优惠时限
			logicPutin.initPutinList(argsSid);// 初始化进货
			logicShelves.getListWareHouse();// 初始化货架
			all = dbCata.getAll(argsSid);// 获取 类信息
			MapLongToObj<BeanCata> mapCataHasGoods = new MapLongToObj<BeanCata>(all.size());// 用于 商品 数据的 获取
			// An empty path starts the walk at the top level, so top-level categories get
			// one-element positions.
			initCataPosiAndGetHasGoods(all,mapCataHasGoods,new int[0]);
			dbGoods.getAll(_shop,mapCataHasGoods,argsSid);
		}else{
			all = new ArrayList<BeanCata>();
		}
        return all;
	}

	/**
	 * Assigns each category its index path from the root. Leaf categories, those with no child
	 * list, are collected into the map by idloc and get their goods lists initialised. Branch
	 * categories recurse with their own path as the prefix. Example: the third child of the second
	 * top-level category gets posi [1,2].
	 */
	private void initCataPosiAndGetHasGoods(List<BeanCata> catas,MapLongToObj<BeanCata> mapCataHasGoods,int[] posi){
		int lenNew = posi.length + 1;
		int posiIndex = posi.length;
		int len = catas.size();
		for(int i=0;i<len;i++){
			BeanCata cata = catas.get(i);
			// Copies into a fresh array one longer than the parent path, so siblings never share
			// the same array.
			int[] posiCata = Arrays.copyOf(posi, lenNew);
			posiCata[posiIndex] = i;
			cata.setPosi(posiCata);
			if(cata.getCatas() == null){
				mapCataHasGoods.put(cata.getIdloc(), cata);
				cata.initGoodsList();
			}else{
				initCataPosiAndGetHasGoods(cata.getCatas(),mapCataHasGoods,posiCata);
			}
		}
	}

	public void addCata(BeanCata cata) {
		dbCata.add(cata,_shop.getIdloc());
	}
	
	public void setCata(BeanCata cata) {
		dbCata.set(cata);
	}

	/**
	 * 注意在通过该方法删除后，之后需要在父级的 BeanCata 中删除对应的 cata 对象
	 * @param cata
	 */
	public void delLastChildCata(BeanCata cata) {
		if(cata.getCatas() == null){
			// A leaf holds goods, so its goods are moved to the father category. A branch holds
			// child categories, which are re-parented instead. The row itself is deleted only
			// after this move.
			dbGoods.setCid(cata.getIdloc(), cata.getFather().getIdloc());
		}else{
			dbCata.setFather(cata.getIdloc(), cata.getFather().getIdloc());
		}
		dbCata.del(cata);
	}
	public void delCata(BeanCata cata) {
		// Child categories are removed first, with dbGoods passed along, and then the category row
		// itself.
		dbCata.delByFather(cata.getIdloc(),dbGoods);
		dbCata.del(cata);
	}

	public void setCataStatus(BeanCata cata) {
		dbCata.setStatus(cata,dbGoods);
	}

	public void setCataSn(List<BeanCata> catas) {
		dbCata.setSn(catas);
	}

	public void setGoodsCid(Long cidPre, Long cidNew) {
		if(isShop()){
			dbGoods.setCid(cidPre,cidNew);
		}
	}
	
	public void addGoods(BeanGoods goods) {
		dbGoods.add(goods,_shop.getIdloc(),_shop);
	}

	public void getGoodsDetail(BeanGoods goods) {
		dbGoods.getDetail(goods);
	}

	public void setGoods(BeanGoods goods, int tagPre) {
		dbGoods.set(goods, tagPre, _shop);
	}

	public void delGoods(BeanGoods goods) {
		if(isShop()){
			dbGoods.del(goods);
		}
	}

	/**
	 * 注意，如果该商品是便利店商品，就在外面通过 batch 操作执行
	 * @param goods
	 */
	public void setGoodsStatus(BeanGoods goods) {
		// Goods that carry store data are skipped entirely by this call.
		if(goods.getStore() == null){
			dbGoods.setStatus(goods);
		}
	}
	

	public void setGoodsSn(List<BeanGoods> goodses, int from, int to) {
		if(isShop()){
			// Orders the bounds so subList is valid. The range is half-open: from 5, to 2 passes
			// indices 2..4, and index 5 is not included.
			List<BeanGoods> list = from < to ?
					goodses.subList(from, to) :
					goodses.subList(to, from);
			dbGoods.setSn(list);
		}
	}

	public void addAttr(BeanAttr attr,int tag) {
		dbGoodsAttr.addAttr(attr,_shop.getIdloc(),tag);
	}

	public void setAttr(BeanAttr attr,int tag) {
		dbGoodsAttr.setAttr(attr,tag);
	}

	public void addAttrValue(BeanAttr.Value av,long aid,int tag) {
		dbGoodsAttr.addAv(av, aid, tag);
	}

	public void setAttrValue(BeanAttr.Value av,int tag) {
		dbGoodsAttr.setAv(av,tag);
	}

	public void addGe(BeanGe ge) {
		dbGoodsExtra.add(_shop.getListGe(),ge,_shop.getIdloc());
	}

	public void setGe(BeanGe ge) {
		dbGoodsExtra.set(ge);
	}

	public void setGeStatus(long geid,int status) {
		dbGoodsExtra.setStatus(geid, status);
	}

	public void setGeSn(int from, int to) {
		// Unlike setGoodsSn, the upper bound is raised by one so both moved positions are
		// renumbered: from 1, to 4 rewrites indices 1..4.
		if(from < to){
			dbGoodsExtra.setSn(_shop.getListGe(),from,to + 1);
		}else{
			dbGoodsExtra.setSn(_shop.getListGe(),to,from + 1);
		}
	}

	public void delGe(BeanGe ge) {
		dbGoodsExtra.del(_shop.getListGe(),ge);
	}

	public void addGcc(BeanGcc gcc) {
		dbGoodsChild.addCata(gcc,_shop.getIdloc());
	}

	public void setGcc(BeanGcc gcc) {
		dbGoodsChild.setCata(gcc);
	}

	public void delGcc(BeanGcc gcc) {
		dbGoodsChild.delGcc(gcc);
	}
	public void addGc(BeanGc gc,long ccid) {
		dbGoodsChild.addGc(gc, ccid);
	}
	public void setGc(BeanGc gc,long ccid) {
		dbGoodsChild.setGc(gc, ccid);
	}

	public void setGcStatus(BeanGc gc) {
		dbGoodsChild.setGcStatus(gc);
	}

	public void setGcSn(List<BeanGc> gcList, int from, int to) {
		// Bounds are ordered and passed on unchanged, with no +1 as in setGeSn.
		if(from < to){
			dbGoodsChild.setGcSn(gcList,from,to);
		}else{
			dbGoodsChild.setGcSn(gcList,to, from);
		}
	}

	public void delGc(BeanGc gc) {
		dbGoodsChild.delGc(gc);
	}

	/**
	 * @param pack 商品加料对象
	 */
	public void addPack(BeanPack pack) {
		dbGoodsPack.add(pack,_shop.getIdloc());
	}

	public void setPack(BeanPack pack) {
		dbGoodsPack.set(pack);
	}

	public void delPack(BeanPack pack) {
		dbGoodsPack.del(pack);
	}

	/**
	 * 商品优惠时限添加
	 * @param disTime 优惠时限对象
	 */
	public void addDisTime(BeanDisTime disTime) {
		dbGoodsDisTime.add(disTime,_shop.getIdloc());
	}

	public void setDisTime(BeanDisTime disTime) {
		dbGoodsDisTime.set(disTime );
	}
	
	public void delDisTime(BeanDisTime disTime) {
		String[] args = new String[]{Long.toString(disTime.getIdloc())};
		// The discount-time row goes first. dbGoods then clears discounts that reference it,
		// reusing the same idloc argument.
		dbGoodsDisTime.del(args);
		dbGoods.delDiscountByDtid(disTime, args);
	}

	/*barcode*/
	public void addBarcode(String barcode,byte status){
		dbBarcode.addBarcode(_shop,barcode, status);
	}
	public List<BeanGoods> getListBarcode(){
		return dbBarcode.getListBarcode(_shop);
	}
	public void batchUpdateBarcode(List<BeanGoods> listGoods){
		dbBarcode.batchUpdateBarcode(_shop,listGoods);
	}
	public void batchResetStock(){
		dbGoods.batchResetStock(_shop.getIdloc());
	}
	public void saveBarcodeInfo(BeanGoods goods){
		dbBarcode.saveBarcodeInfo(goods);
	}
	public void delBarcode(String barcode){
		dbBarcode.delBarcode(_shop,barcode);
	}
}
