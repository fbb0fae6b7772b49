/*
 * Adds the stock-in part of the goods screen for wholesaler and water shops, showing the stock-in
 * date, quantity and purchase price and turning them into a "putin" request map. Editing works on
 * a clone of the goods' record; creating binds a new record to LogicPutin's current stock-in. The
 * purchase unit follows the unit module through a watcher, packRq writes quantity and price into
 * the record, and rqSuc hands the record to the goods after success.
 */
package com.seldevan.wholesale.goods;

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

/**
 * 商品入库模块，提供编辑主信息。
 */
public final class ModulePutin<T extends ModulePutin.IPutin> extends LogicBase<T> {
	private EditText etBuyNum, etBuyPrice;
	private BeanGoodsPutin _putin;
	/** 采购单位 */
	private String _unit;
	/**
	 * Last entry of LogicUnit's unit list, passed to setNum together with the quantity.
	 */
	private BeanUnit _unitMax;
	/**
	 * Set once a change is packed and cleared only in rqSuc.
	 */
	private boolean _hasChanged = false;

	/**
	 * 初始化
	 */
	public ModulePutin(ActGoodsBase act, TemplBase templ, T goods, boolean isSet, ModuleUnitBase logicUnit) {
		super(act, templ, goods, isSet);
		final int stype = ShopBean.getIns().getType();
		if (stype != ShopType.TYPE_WHOLESALER && stype != ShopType.TYPE_WATER) {
			return;
		}
		act.findViewById(R.id.ga_v_putin).setVisibility(View.VISIBLE);
		_putin = isSet ? goods.getPutin().clone() : new BeanGoodsPutin(goods, LogicPutin.getIns().getPutInCur());
		((TextView)act.findViewById(R.id.gip_tv_putin)).setText(MyUtils.getFormatDateNoTime(_putin.getPutIn().getTime()));

		TextView tvUnit = (TextView) act.findViewById(R.id.gip_tv_unit);
		etBuyNum = (EditText) act.findViewById(R.id.gip_et_buy_num);
		etBuyPrice = (EditText) act.findViewById(R.id.gip_et_buy_price);
		if (logicUnit == null) {
			_unit = goods.getUnit();
		} else {
			if (logicUnit instanceof LogicUnit) {
				final List<BeanUnit> listUnit = ((LogicUnit) logicUnit).getListUnit();
				if (listUnit == null) {
					// A LogicUnit without a unit list falls back to its single unit text.
					_unit = logicUnit.getUnit();
				} else {
					_unitMax = listUnit.get(listUnit.size() - 1);
					_unit = _unitMax.getName();//需在显示单位前先设置_unit
				}
				logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
					@Override
					public void notifyUnitChanged(String unitNew) {
						_unit = unitNew;
						tvUnit.setText(unitNew);
						if (listUnit != null) {
							// Re-read on each change, since the unit list may change along with
							// the unit.
							_unitMax = listUnit.get(listUnit.size() - 1);
						}
					}
				});
			} else {
				_unit = logicUnit.getUnit();//需在显示单位前先设置_unit
				logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
					@Override
					public void notifyUnitChanged(String unitNew) {
						_unit = unitNew;
						tvUnit.setText(unitNew);
					}
				});
			}
		}

		if (isSet) {//编辑
			etBuyNum.setText(Integer.toString(_putin.getNum()));
			etBuyPrice.setText(MyUtils.getMoneyNum(_putin.getPriceBuy()));
		}
		tvUnit.setText(_unit);
	}

	@Override
	protected void init(ActGoodsBase act, T goods, boolean isSet) {
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	// 分为修改和新建，不一样
	boolean packRq(Map<String, Object> rqMap, T goodsOrig) {
		// 没有入库信息则忽略提交
		BeanGoodsPutin putin = _putin;
		if (putin == null) {
			return false;
		}
		final ShopBean shop = ShopBean.getIns();
		final long shopid = shop.getWid();
		// 入驻批发商不符
		if (shopid != putin.getPutIn().getWid()) {
			toast(R.string.ga_t_putin_wid_unequal);
			return true;
		}
		CharSequence tsBuyNum = etBuyNum.getText();
		if (tsBuyNum.length() < 1) {
			toast(R.string.ga_t_putin_num_buy_null);
			return true;
		}
		Map<String, Object> map = new HashMap<>();
		// Goods without a server id (below 1) always send their stock-in.
		boolean isAdd = goodsOrig.getId() < 1;
		int numBuy = Integer.parseInt(tsBuyNum.toString());
		tsBuyNum = etBuyPrice.getText();
		// An empty price field counts as 0, which is stored on the record but not sent.
		int priceBuy = tsBuyNum.length() > 0 ? (MyUtils.getIntMoney(tsBuyNum.toString())) : 0;
		// 是添加或者修改
		if (isAdd || _hasChanged || numBuy != putin.getNum() || priceBuy != putin.getPriceBuy()) {
			map.put("numBuy", numBuy);
			// setNum and setPriceBuy update the record here, so a resubmit after a failed request
			// would compare equal; the _hasChanged term keeps sending it until rqSuc clears the
			// flag.
			putin.setNum(numBuy, _unitMax);
			if (priceBuy > 0) {
				map.put("priceBuy", priceBuy);
			}
			putin.setPriceBuy(priceBuy);
			map.put("unit", _unit);
			map.put("putinId", putin.getPutIn().getId());
			if (putin.getId() > 0) {// 修改
				map.put("id", putin.getId());
			}
			rqMap.put("putin", map);
			_hasChanged = true;
		}
		return false;
	}

	@Override
	void rqSuc(T goods, JSONObject jo) {
		if (_hasChanged) {
			BeanGoodsPutin putin = _putin;
			if (putin.getId() == 0L) {// 如果是添加
				putin.addSuc(jo);
			}
			// The clone replaces the goods' record, so edits reach the goods only after success.
			goods.setPutin(putin);
			_hasChanged = false;
		}
	}

	public interface IPutin extends IGoods {
		void setPutin(BeanGoodsPutin putin);

		BeanGoodsPutin getPutin();

		String getUnit();
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
	}

	@Override
	void reset() {
	}
}
