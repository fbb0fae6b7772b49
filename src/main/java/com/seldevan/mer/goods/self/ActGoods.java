/*
 * Supplies the goods-specific pieces that ActGoodsBase needs to add or edit one goods item. The
 * caller puts the item in the static _goodsSet before the screen opens. The base then clones it
 * and hands the clone back through setGoodsSetToClone, so every later step here works on the
 * clone. The local goods service is fetched in getContentView, which the base calls first in
 * onCreate, so it is ready before rqGetDetail runs. A successful add or edit is written to the
 * local database and announced through LogicGoods.
 */
package com.seldevan.mer.goods.self;

import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

/**
 * 新增/修改商品
 */
public final class ActGoods extends ActGoodsBase<BeanGoods> {
	private ShopBean _shop = ShopBean.getIns();
	private LogicGoods _logicGoods=LogicGoods.getIns();
	private DBGoodsService _dbGoods;
	private LogicCata _logicCata;
	
	/**
	 * Static, so it is shared by every instance: it must be set before the activity starts,
	 * because the base's onCreate clones whatever getGoods returns.
	 */
	private static BeanGoods _goodsSet;
	
	
	/**
	 * 这个方法在新增之前调用，即编辑的当前值
	 */
	public static void setGoodsSet(BeanGoods goods) {
		_goodsSet = goods;
	}

	public static BeanGoods getGoodsSet() {
		return _goodsSet;
	}

	@Override
	protected int getContentView() {
		_dbGoods = DBGoodsService.getIns(this);
		return R.layout.goods_act;
	}

	@Override
	protected BeanGoods getGoods() {
		return _goodsSet;
	}

	
	@Override
	protected void setGoodsSetToClone(BeanGoods goodsClone) {
		// After this call getGoodsSet returns the clone the form edits, not the object the caller
		// passed in.
		_goodsSet = goodsClone;
	}

	@Override
	protected void rqGetDetail() {
		// initAsSet is called straight after this, so the clone must hold full detail once
		// getGoodsDetail returns.
		_dbGoods.getGoodsDetail(_goodsSet);
		initAsSet();
	}

	@Override
	protected String urlPathAdd() {
		return "goods/add_goods";
	}

	@Override
	protected String urlPathSet() {
		return "goods/set_goods";
	}

	@Override
	protected void initAdd() {
		// A new item starts with the shop's default template type and the category currently
		// checked in LogicGoods.
		_goodsSet.setType(_shop.getGoodsTemplDef());
		_goodsSet.setCata(_logicGoods.getCataChecked());
	}

	@Override
	protected void addSuc(BeanGoods goodsNew) {
		_dbGoods.addGoods(goodsNew);
		_logicGoods.notifyAddGoods(goodsNew);
	}
	

	@Override
	protected void setSuc(BeanGoods goodsNew, int tagPre) {
		// tagPre is the tag from before the edit; the base reads it before rqSuc overwrites the
		// tag.
		_logicGoods.notifySetGoods(goodsNew);
		 _dbGoods.setGoods(goodsNew,tagPre);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected LogicBase<BeanGoods>[] initLogicList(BeanGoods goods, boolean isSet) {
		// The template logic is built first so that its template can be passed to every other
		// logic. Array order is the order the base walks for packRq, rqSuc, onActivityResult and
		// reset.
		LogicTempl logicTempl = new LogicTempl(this, goods, isSet);	
		TemplBase templ = logicTempl.getTempl();
		
		LogicUnit logicUnit = new LogicUnit(this,templ, goods, isSet);
		LogicPriceSell logicPriceSell = new LogicPriceSell(this, templ, goods, isSet, logicUnit);
				
		_logicCata = new LogicCata(this, templ, goods, isSet);
		LogicBase[] logicAry = new LogicBase[] { logicTempl
								,new LogicBarcode(this,templ, goods, isSet)
								,logicUnit
								,logicPriceSell
								,_logicCata
								,new LogicStock(this, templ, goods, isSet, logicUnit)
								,new LogicA0(this, templ, goods, isSet, logicPriceSell, logicUnit)
								,new LogicA1(this, templ, goods, isSet)
								,new LogicChildNum(this, templ, goods, isSet)
								,new LogicChildFix(this, templ, goods, isSet)
								,new LogicFoodParams(this, templ, goods, isSet)
								,new LogicGe(this, templ, goods, isSet)
								,new LogicKitchen(this, templ, goods, isSet, logicUnit)
								,new LogicLabel(this, templ, goods, isSet)
								,new LogicMarkAbbr(this, templ, goods, isSet)
								,new LogicNumMin(this, templ, goods, isSet, logicUnit)
								,new LogicPack(this, templ, goods, isSet)
								,new LogicStove(this, templ, goods, isSet)
								,new LogicDis(this, templ, goods, isSet, logicUnit)
								};
		// A course that is not positive falls back to 4; for example, 0 gives 4.
		setCourse(templ.getCourse()>0?templ.getCourse():4);
		return logicAry;
	}

	@Override
	protected void rqSuc(BeanGoods goods, JSONObject rsJo) {
	}

	@Override
	protected boolean packRq(Map<String, Object> rqMap,BeanGoods goodsOrig) {
		// Returning false lets the save go on; this class adds no fields of its own.
		return false;
	}
	 

}
