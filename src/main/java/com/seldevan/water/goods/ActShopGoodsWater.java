/*
 * Edits one shop goods item through ActGoodsBase. It uses the same layout as ActGoodsWater but
 * shows category and unit sections instead of tickets. The goods comes from the static _goodsSet,
 * set by setGoods or setGoodsSetToClone, and each successful add or set is reported to
 * LogicWaterGoods as a new or changed goods.
 */
package com.seldevan.water.goods;

import android.view.View;

import com.seldevan.mer.goods.self.ActGoodsBase;
import com.seldevan.mer.goods.self.LogicBase;
import com.seldevan.mer.goods.self.LogicDis;
import com.seldevan.mer.goods.self.LogicLabel;
import com.seldevan.mer.goods.self.LogicMarkAbbr;
import com.seldevan.mer.goods.self.LogicPriceSell;
import com.seldevan.mer.goods.self.ModuleCataSingle;
import com.seldevan.mer.goods.self.ModulePutin;
import com.seldevan.mer.goods.self.ModuleUnitSingle;
import com.vellerix.mer.R;

import java.util.Map;

import org.json.JSONObject;

public final class ActShopGoodsWater extends ActGoodsBase< WaterShopGoodsDO > {

	private static WaterShopGoodsDO _goodsSet;
	static void setGoods( WaterShopGoodsDO goods )
	{
		_goodsSet = goods;
	}
	
	@Override
	protected int getContentView() {
		return R.layout.water_goods_act_water;
	}
	
	@Override
	protected WaterShopGoodsDO getGoods() {
		return _goodsSet;
	}
	
	private LogicWaterGoods _logic = LogicWaterGoods.getIns();
	@Override
	protected void initAdd() {
		// nothing
	}
	
	@Override
	protected void rqGetDetail() {
		// nothing
	}
	
	@Override
	protected String urlPathAdd() {
		return "water/addGoods";
	}
	
	@Override
	protected String urlPathSet() {
		return "water/setGoods";
	}
	
	@Override
	protected void setGoodsSetToClone( WaterShopGoodsDO goodsClone ) {
		_goodsSet = goodsClone;
	}
	
	@Override
	protected LogicBase<WaterShopGoodsDO>[] initLogicList( WaterShopGoodsDO goods, boolean isSet ) {
		
		// The category and unit sections are made visible for this goods type, while ActGoodsWater
		// shows its ticket section instead.
		findViewById( R.id.wgaw_v_cata ).setVisibility( View.VISIBLE );
		findViewById( R.id.wgaw_v_unit ).setVisibility( View.VISIBLE );
		
		TemplWater templ = new TemplWater();
		// The unit module is built first so it can be passed to the price, put-in and discount
		// modules, which get null in ActGoodsWater. The category module chooses from the
		// categories LogicWaterGoods holds.
		ModuleUnitSingle<WaterShopGoodsDO> moduleUnit = new ModuleUnitSingle<WaterShopGoodsDO>( this, templ, goods, isSet );
		ModuleCataSingle<WaterShopGoodsDO> moduleCata = new ModuleCataSingle<WaterShopGoodsDO>( this, templ, goods, LogicWaterGoods.getIns().getCatas(), isSet );
		
		@SuppressWarnings("unchecked")
		LogicBase<WaterShopGoodsDO>[] logicList = new LogicBase[] {
				moduleUnit,
				moduleCata,
				new LogicPriceSell<WaterShopGoodsDO>( this,templ, goods, isSet, moduleUnit),
				new ModulePutin<WaterShopGoodsDO>( this,templ, goods, isSet, moduleUnit ),
				new LogicLabel<WaterShopGoodsDO>( this,templ, goods, isSet ),
				new LogicMarkAbbr<WaterShopGoodsDO>( this,templ, goods, isSet ),
				new LogicDis<WaterShopGoodsDO>( this,templ, goods, isSet, moduleUnit )
		};
		return logicList;
	}
	
	@Override
	protected boolean packRq( Map<String, Object> rqMap, WaterShopGoodsDO goodsOrig ) {
		// type is set to 1 on every add or set from this screen, while ActGoodsWater leaves it
		// out.
		rqMap.put( "type", 1 );
		return false;
	}

	@Override
	protected void rqSuc( WaterShopGoodsDO goods, JSONObject jo ) {
		// nothing
	}
	
	@Override
	protected void addSuc( WaterShopGoodsDO goodsNew ) {
		_logic.notifyAddGoods( goodsNew );
	}
	
	@Override
	protected void setSuc( WaterShopGoodsDO goodsNew, int tagPre )
	{
		_logic.notifySetGoods( goodsNew );
	}
}
