/*
 * Goods edit screen built on ActGoodsBase. It supplies the goods object, the add and set endpoints
 * and the chain of field logics, and forwards save results to LogicGoods. The goods being edited
 * arrives through the static setGoodsSet, and setGoodsSetToClone replaces it with a clone;
 * getGoods returns whichever is current. Details come from that object rather than a request, so
 * rqGetDetail only calls initAsSet.
 */
package com.seldevan.ct.store.goods1;

import com.seldevan.mer.goods.db.DBGoodsService;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

public final class ActGoods extends ActGoodsBase<BeanGoods>{

    private ShopBean _shop = ShopBean.getIns();
    private static BeanGoods _goodsSet ;

	public static void setGoodsSet(BeanGoods goods){
		_goodsSet = goods;
	}

	public static BeanGoods getGoodsSet(){
		return _goodsSet;
	}

	private DBGoodsService _dbGoods;

	@Override
	protected void setGoodsSetToClone(BeanGoods goodsClone) {
		_goodsSet = goodsClone;
	}

	@Override
	protected void rqGetDetail() {
		initAsSet();
	}

	@Override
	protected int getContentView() {
		// _dbGoods is assigned only here, so it stays null until the base class asks for the
		// layout.
		_dbGoods = DBGoodsService.getIns(this);

		return R.layout.goods_act;
	}

	@Override
	protected BeanGoods getGoods() {
		return _goodsSet;
	}

	@Override
	protected void initAdd() {
		// A new goods item starts with the shop's default template type and the category currently
		// checked in LogicGoods.
		_goodsSet.setType(_shop.getGoodsTemplDef());
		_goodsSet.setCata(_logicGoods.getCataChecked());
	}

	@Override
	protected boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		return false;
	}

	@Override
	protected String urlPathAdd() {
		return "store/addGoods";
	}

	@Override
	protected String urlPathSet() {
		return "store/setGoods";
	}

	@Override
	protected void addSuc(BeanGoods goodsNew) {
		_logicGoods.notifyAddGoods(goodsNew);
	}

	@Override
	protected void setSuc(BeanGoods goodsNew, int tagPre) {
		_logicGoods.notifySetGoods(goodsNew);
	}

	private LogicGoods _logicGoods = LogicGoods.getIns();
	private LogicCata _logicCata;

	@Override
	protected LogicBase<BeanGoods> [] initLogicList(BeanGoods goods, boolean isSet) {
		// The template logic is built first because its template is passed to every other logic.
		LogicTempl logicTempl = new LogicTempl(this, goods, isSet);

		TemplBase templ = logicTempl.getTempl();
		LogicUnit logicUnit = new LogicUnit(this, templ, goods, isSet);
		_logicCata = new LogicCata(this, templ, goods, isSet);

		// LogicStock receives logicUnit directly, so the unit logic must exist before it; the
		// array order is the order the base class receives the logics.
		LogicBase<BeanGoods>[] logicList = new LogicBase[]{
				logicTempl,
				new LogicBarcode(this, templ, goods, isSet),
				logicUnit,
				_logicCata,
				new LogicStock(this, templ, goods, isSet, logicUnit)
		};

		// the template's course wins; otherwise fall back to the default course
		setCourse(templ.getCourse() > 0 ? templ.getCourse() : 4);

		return logicList;
	}

	@Override
	protected void rqSuc(BeanGoods goods, JSONObject jo) {

	}

}
