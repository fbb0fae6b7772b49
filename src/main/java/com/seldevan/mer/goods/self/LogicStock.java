/*
 * Edits stock and default stock for BeanGoods using three checkboxes and two number fields.
 * Listeners show or hide rows as boxes change, and a unit watcher keeps both unit labels current.
 * init first fills the fields from the goods' stock codes. packRq then turns the boxes and text
 * into _stock and _stockDef, and rqSuc writes those values onto the goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.cons.ShopTag2;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Map;

import org.json.JSONObject;

final class LogicStock extends LogicBase<BeanGoods>{
	/**
	 * Stock codes: SOLDOUT_PACK and SOLDOUT_OPT come from the pack and sold-out boxes, other
	 * values are typed quantities, and null sends no stock.
	 */
	private final int SOLDOUT_AUTO=0,SOLDOUT_OPT=-1,SOLDOUT_PACK=-2,STOCK_MAX=32768;
	private EditText _etStock,_etStockDef;
	private TextView _tvUnit,_tvUnitDef,_tvInfinite;
	private CheckBox _cbPack,_cbSoldout,_cbStock;
	private View _vStockPack,_vStockSoldout,_vStock,_vStockDef;
	/**
	 * These are captured in packRq for rqSuc; null means that key was not sent.
	 */
	private Integer _stock,_stockDef;
	
	LogicStock(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet,ModuleUnitBase logicUnit) {
		super(act,templ,goods,isSet);
		
		logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
			@Override
			public void notifyUnitChanged(String unitNew) {
				_tvUnit.setText(unitNew);
				_tvUnitDef.setText(unitNew);
			}
		});
		
		_tvUnit.setText(logicUnit.getUnit());
		_tvUnitDef.setText(logicUnit.getUnit());
		// When isSet is false, templates G12 and G13 hide the whole stock section.
		if(!isSet){
			int templid=templ.getTemplateId();
			if (templid==TYPE_G12_BIT || templid==TYPE_G13_BIT) act.findViewById(R.id.ga_v_stock).setVisibility(View.GONE);
		}
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods,boolean isSet) {
		_vStockPack=act.findViewById(R.id.gvs_v_stock1);
		_vStockSoldout=act.findViewById(R.id.gvs_v_stock2);
		_vStock=act.findViewById(R.id.gvs_v_stock3);
		_vStockDef=act.findViewById(R.id.gvs_v_stock_def);
		
		_cbPack=(CheckBox) act.findViewById(R.id.gvs_cb_pack);
		_cbSoldout=(CheckBox) act.findViewById(R.id.gvs_cb_soldout);
		_cbStock=(CheckBox) act.findViewById(R.id.gvs_cb_stock);
		_etStock=(EditText) act.findViewById(R.id.gvs_et_stock);
		_etStockDef=(EditText) act.findViewById(R.id.gvs_et_stock_def);
		
		_tvUnit=(TextView) act.findViewById(R.id.gvs_tv_stock_unit);
		_tvUnitDef=(TextView) act.findViewById(R.id.gvs_tv_stock_def_unit);
		_tvInfinite=(TextView) act.findViewById(R.id.gvs_tv_infinite);
		
		// Each listener keeps its rows in step with its box, including changes made by setChecked
		// in initStock and reset.
		_cbSoldout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked)_vStockSoldout.setVisibility(View.GONE);
				else _vStockSoldout.setVisibility(View.VISIBLE);
			}
		});
		
		_cbStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					_vStock.setVisibility(View.VISIBLE);
					_tvInfinite.setVisibility(View.GONE);
				}else{
					_vStock.setVisibility(View.GONE);
					_tvInfinite.setVisibility(View.VISIBLE);
				}
			}
		});
		
		_cbPack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_vStockPack.setVisibility(isChecked?View.GONE:View.VISIBLE);
			}
		});
		
		Integer stockDef=goods.getStockDef();
		// initStockDef runs first, so initStock can overwrite what it filled in. For example,
		// stock -1 with stockDef 20 and the stock tag fills both fields with 20 and ticks the
		// stock box; initStock then ticks sold out, so packRq, unless pack is ticked, sends -1.
		initStockDef(goods.getStock(), stockDef);
		initStock(goods.getStock());
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig,boolean isSet) {
		// Priority is pack, then sold out, then stock. For example, pack and stock both ticked
		// with "15" sends -2, stock alone with "15" sends 15, and an empty field sends nothing.
		if(_cbPack.isChecked()){
			_stock=SOLDOUT_PACK;
		}else if(_cbSoldout.isChecked()){
			_stock=SOLDOUT_OPT;
		}else if(_cbStock.isChecked()){
			Editable sStock=_etStock.getText();
			_stock=(sStock.length()>0?Integer.valueOf(sStock.toString()):null);
		}else _stock=null;
		if(_stock!=null){
			rqMap.put("stock", _stock);
		}else if(_templ.stock()==TemplBase.STOCK_NECE){
			toast(R.string.stock_t_null);
			return true;
		}
		
		Editable sStockDef=_etStockDef.getText();
		if(sStockDef.length()>0){
			_stockDef=Integer.valueOf(sStockDef.toString());
			rqMap.put("stockDef", _stockDef);
		}else _stockDef=null;
		return false;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		goods.setStock(_stock);
		goods.setStockDef(_stockDef);
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		// A ticked sold-out box is left alone. Otherwise, typed text keeps the stock box ticked,
		// and an empty field follows whether the template requires stock.
		if(!_cbSoldout.isChecked()){
			if(_etStock.getText().length()>0){
				_cbStock.setChecked(true);
			}else{
				_cbStock.setChecked(templ.stock()==TemplBase.STOCK_NECE);
			}
		}
	}

	@Override
	void reset() {
		_etStock.setText("");
		_cbStock.setChecked(false);
		_cbSoldout.setChecked(false);
		_etStockDef.setText("");
	}
	
	
	private void initStock(Integer stock){
		if(stock==null){
			_etStock.setText("");
			_cbStock.setChecked(false);
			_cbSoldout.setChecked(false);
		}else{
			switch(stock){
			case SOLDOUT_PACK:
				_cbPack.setVisibility(View.VISIBLE);
				_cbPack.setChecked(true);
				break;
			case SOLDOUT_OPT:_cbSoldout.setChecked(true);
				break;
			case SOLDOUT_AUTO:_tvInfinite.setVisibility(View.GONE);
				_cbStock.setChecked(true);
				// Automatic stock ticks the stock box and shows its code in the visible quantity field.
				_etStock.setText(stock.toString());
				break;
			default:
				_tvInfinite.setVisibility(View.GONE);
				_etStock.setText(stock.toString());
				_cbStock.setChecked(true);
			}
		}
	}
	
	private void initStockDef(Integer stock, Integer stockDef) {
		// The default row appears only for shops with the stock tag. For a stock of 0, -1 or -2,
		// the quantity field is seeded with the default and the stock box is ticked.
		if(ShopBean.getIns().hasTag2(ShopTag2.TAG_STOCK)){
    		_vStockDef.setVisibility(View.VISIBLE);
    		if(stockDef!=null){
    			String sDef=stockDef.toString();
    			_etStockDef.setText(sDef);
    			if(stock!=null && stock<=SOLDOUT_AUTO){
    				_etStock.setText(sDef);
    				_cbStock.setChecked(true);
    			}
    		}
    	}
	}
}
