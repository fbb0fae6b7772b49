/*
 * Wholesale goods editor that supplies the concrete parts for the shared add/edit form. Callers
 * place the goods to edit in a static field before launching. The base replaces that field with
 * its working clone in onCreate. It then asks this class for the logic modules, the request paths
 * and the success hooks, which hand added or changed goods to LogicGoods.
 */
package com.seldevan.wholesale.goods;

import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

/** 添加商品 */
public final class ActGoods extends ActGoodsBase<BeanGoods> {

	/** 设置哪个商品，需要在启动Activity之前调用此方法 */
	public static void setGoodsSet(BeanGoods goodsSet) {
		// Must be set before the activity starts, because the base reads it in onCreate and treats
		// an id above 0 as an edit and anything else as an add.
		_goodsSet = goodsSet;
	}

	public static BeanGoods getGoodsSet() {
		return _goodsSet;
	}

	private static BeanGoods _goodsSet;

	@Override
	protected void setGoodsSetToClone(BeanGoods goodsClone) {
		// Replacing the static with the clone makes later getGoods calls and the writes in initAdd
		// reach the working copy, not the caller's object.
		_goodsSet = goodsClone;
	}

	@Override
	protected BeanGoods getGoods() {
		return _goodsSet;
	}

	@Override
	protected int getContentView() {
		return R.layout.goods_act_wholesale;
	}

	@Override
	protected void rqGetDetail() {
		// No network fetch happens here; the form is filled straight from the goods as given.
		initAsSet();
	}

	@Override
	protected void initAdd() {
		// New goods start with the shop's default template and the category currently checked in
		// LogicGoods.
		_goodsSet.setType(_shop.getGoodsTemplDef());
		_goodsSet.setCata(_logicGoods.getCataChecked());
	}

	@Override
	protected LogicBase<BeanGoods>[] initLogicList(BeanGoods content, boolean isSet) {
		LogicTempl logicTempl = new LogicTempl(this, content, isSet);
		TemplBase templ = logicTempl.getTempl();
		LogicUnit logicUnit = new LogicUnit(this, templ, content, isSet);
		_logicCata = new LogicCata(this, templ, content, isSet);
		// The base walks this array in order when packing, routing results, refreshing and
		// resetting; the unit logic is shared with the putin and level modules.
		LogicBase<BeanGoods>[] list = new LogicBase[] { //
				logicTempl//
				, logicUnit//
				, _logicCata//
				, new ModulePutin<BeanGoods>(this, templ, content, isSet, logicUnit)//
				, new ModuleLevel(this, templ, content, isSet, logicUnit)//
		};
		// A template course of 0 or less falls back to 4, and setCourse applies the same fallback
		// again.
		setCourse(templ.getCourse() > 0 ? templ.getCourse() : 4);
		return list;
	}

	/** 商家信息(type、perm) */
	private ShopBean _shop = ShopBean.getIns();
	/** 商品逻辑 */
	private LogicGoods _logicGoods = LogicGoods.getIns();

	/** 分类逻辑 */
	private LogicCata _logicCata;

	@Override
	protected boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		// Returning false lets clickSave go on to the picture upload; this class adds no fields of
		// its own.
		return false;
	}

	@Override
	protected void addSuc(BeanGoods g) {
		_logicGoods.notifyAddGoods(g);
	}

	@Override
	protected void setSuc(BeanGoods g, int tagPre) {
		_logicGoods.notifySetGoods(g);
	}

	@Override
	protected String urlPathAdd() {
		return "wholesale/addGoods";
	}

	@Override
	protected String urlPathSet() {
		return "wholesale/setGoods";
	}

	@Override
	protected void rqSuc(BeanGoods g, JSONObject jo) {
	}
}
