/*
 * Handles the stock-in entry of a goods item for wholesaler and water shops. It shows the stock-in
 * panel with the current stock-in record's date, the unit, and the quantity and buy price fields.
 * The constructor works on a copy of the goods' stock-in bean when editing, or on a new one tied
 * to the current stock-in record otherwise, and follows unit changes through a watcher. packRq
 * adds a "putin" map to the request and updates the bean when something differs, and rqSuc then
 * stores the bean on the goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.IGoods;
import com.seldevan.mer.goods.putin.LogicPutin;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** 商品入库 */
public final class ModulePutin<T extends ModulePutin.IPutin> extends LogicBase<T> {
	/**
	 * Set when a putin map is packed and cleared by rqSuc; while it is set, every pack resends the
	 * map even if nothing changed since.
	 */
	private boolean _hasChanged = false;
	// ////////////////////////////////////////////////
	// / model fields
	// ////////////////////////////////////////////////
	private BeanGoodsPutin _putin;
	private String _unit;
	/**
	 * The last entry of the unit list, passed to setNum together with the quantity; it stays null
	 * when no unit list exists.
	 */
	private BeanUnit _unitMax;

	// ////////////////////////////////////////////////
	// / layout widegts
	// ////////////////////////////////////////////////
	private android.widget.EditText etBuyNum;
	private android.widget.EditText etBuyPrice;

	// ////////////////////////////////////////////////
	// / public methods
	// ////////////////////////////////////////////////

	public ModulePutin(ActGoodsBase act, TemplBase templ, T goods, boolean isSet, ModuleUnitBase logicUnit) {
		super(act, templ, goods, isSet);

		int stype = ShopBean.getIns().getType();
		// Other shop types leave _putin null, which turns packRq into a no-op.
		if (stype != ShopType.TYPE_WHOLESALER && stype != ShopType.TYPE_WATER) return;

		act.findViewById(R.id.ga_v_putin).setVisibility(View.VISIBLE);
		_putin = isSet ? goods.getPutin().clone() : new BeanGoodsPutin(goods, LogicPutin.getIns().getPutInCur());

		((TextView) act.findViewById(R.id.gip_tv_putin)).setText(MyUtils.getFormatDateNoTime(_putin.getPutIn().getTime()));
		final TextView tvUnit = (TextView) act.findViewById(R.id.gip_tv_unit);
		etBuyNum = (EditText) act.findViewById(R.id.gip_et_buy_num);
		etBuyPrice = (EditText) act.findViewById(R.id.gip_et_buy_price);

		if (logicUnit != null) {
			// init unit
			if(logicUnit instanceof LogicUnit){
				final List<BeanUnit> listUnit = ((LogicUnit)logicUnit).getListUnit();
				if(listUnit == null){
					_unit = logicUnit.getUnit();
				}
				else{
					// With a unit list, its last entry serves both as _unitMax and as the
					// displayed unit name.
					_unitMax = listUnit.get(listUnit.size() - 1);
					_unit = _unitMax.getName();
				}
	
	
				// 监听单位变化
				logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
	
					@Override
					public void notifyUnitChanged(String unitNew) {
						_unit = unitNew;
						tvUnit.setText(unitNew);
						if(listUnit != null){
							_unitMax = listUnit.get(listUnit.size() - 1);
						}
					}
				});
			}
			else{
				_unit = logicUnit.getUnit();
	
				// 监听单位变化
				logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
	
					@Override
					public void notifyUnitChanged(String unitNew) {
						_unit = unitNew;
						tvUnit.setText(unitNew);
					}
				});
			}
		}
		else{
			// Without a unit module, the goods' own unit is shown.
			_unit = goods.getUnit();
		}
		
		if (isSet) {
			etBuyNum.setText(Integer.toString(_putin.getNum()));
			etBuyPrice.setText(MyUtils.getMoneyNum(_putin.getPriceBuy()));
		}

		tvUnit.setText(_unit);
	}

	// ////////////////////////////////////////////////
	// / override methods
	// ////////////////////////////////////////////////
	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet) {
		BeanGoodsPutin putin = this._putin;
		if (putin == null) 
			return false;
		else if (ShopBean.getIns().getWid() != putin.getPutIn().getWid()) {
			this.toast(R.string.ga_t_putin_wid_unequal);
			return true;
		} else {
			CharSequence numBuy = etBuyNum.getText();
			if (numBuy.length() < 1) {
				this.toast(R.string.ga_t_putin_num_buy_null);
				return true;
			}

			Map<String, Object> map = new HashMap<String, Object>();

			// Goods without a saved id (below 1) are new, so their stock-in is always sent.
			boolean isAdd = goodsOrig.getId() < 1;
			int numBuyInt = Integer.parseInt(numBuy.toString());
			CharSequence priceBuy = etBuyPrice.getText();
			int priceBuyInt;
			if (priceBuy.length() > 0)
				priceBuyInt = MyUtils.getIntMoney(priceBuy.toString());
			else
				priceBuyInt = 0;

			// The bean is updated here, before the request is answered, because rqSuc only
			// attaches it to the goods; e.g. changing 10 to 12 units sends numBuy 12 and sets the
			// bean's count to 12 at once.
			if (isAdd || this._hasChanged || numBuyInt != putin.getNum() || priceBuyInt != putin.getPriceBuy()) {
				map.put("numBuy", numBuyInt);
				putin.setNum(numBuyInt, this._unitMax);
				// A zero buy price, which is also what an empty field gives, is left out of the
				// map but still stored as 0 on the bean.
				if (priceBuyInt > 0) map.put("priceBuy", priceBuyInt);
				putin.setPriceBuy(priceBuyInt);
				map.put("unit", this._unit);
				map.put("putinId", putin.getPutIn().getId());
				if (putin.getId() > 0) map.put("id", putin.getId());

				rqMap.put("putin", map);
				this._hasChanged = true;
			}

			return false;
		}
	}

	@Override
	void rqSuc(T goods, JSONObject jo) {
		if (this._hasChanged) {
			BeanGoodsPutin putin = this._putin;
			// A bean without an id is new, so addSuc reads the response into it before it is
			// stored on the goods.
			if (putin.getId() == 0L) putin.addSuc(jo);
			goods.setPutin(putin);
			this._hasChanged = false;
		}
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
	}

	@Override
	void reset() {
	}

	public static interface IPutin extends IGoods {
		String getUnit();
		
		BeanGoodsPutin getPutin();

		void setPutin(BeanGoodsPutin putin);
	}
}
