/*
 * Holds the same stock-in packing code as ModulePutin, for wholesaler shops only, with a
 * constructor that does nothing beyond the base setup. packRq sends a "putin" map when _putin is
 * set, the wholesaler id matches and a quantity is typed, and rqSuc stores the record on the
 * goods.
 */
package com.seldevan.wholesale.goods;

import android.content.Intent;
import android.widget.EditText;

import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.IGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ModuleTimeManufacture<T extends ModuleTimeManufacture.IPutin> extends LogicBase<T> {
	private EditText etBuyNum, etBuyPrice;
	private BeanGoodsPutin _putin;
	/** 采购单位 */
	private String _unit;
	private BeanUnit _unitMax;
	private boolean _hasChanged = false;

	/**
	 * 初始化
	 */
	public ModuleTimeManufacture(ActGoodsBase act, TemplBase templ, T goods, boolean isSet, ModuleUnitBase logicUnit) {
		super(act, templ, goods, isSet);
		if (ShopBean.getIns().getType() != ShopType.TYPE_WHOLESALER) {
			return;
		}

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
		// With no record, nothing is added and submission goes on.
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
		boolean isAdd = goodsOrig.getId() < 1;
		int numBuy = Integer.parseInt(tsBuyNum.toString());
		tsBuyNum = etBuyPrice.getText();
		int priceBuy = tsBuyNum.length() > 0 ? (MyUtils.getIntMoney(tsBuyNum.toString())) : 0;
		// 是添加或者修改
		if (isAdd || numBuy != putin.getNum() || priceBuy != putin.getPriceBuy()) {
			// Unlike ModulePutin the condition has no _hasChanged term, so a packed change is
			// resent only while values differ from the record, which setNum and setPriceBuy update
			// here.
			map.put("numBuy", numBuy);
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
			// Only a record without an id takes the response through addSuc.
			if (putin.getId() == 0L) {// 如果是添加
				putin.addSuc(jo);
			}
			goods.setPutin(putin);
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
