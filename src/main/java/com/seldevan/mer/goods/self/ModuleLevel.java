/*
 * Lets a wholesaler shop enter a price and an original price for each customer level and each unit
 * of a goods item, and turns those entries into add, change and delete request lists. The
 * constructor builds a working list of level prices and binds it to a list view. When editing,
 * that list is cloned from the goods; otherwise it is built from the global level list. Each level
 * row holds a nested list of unit rows. packRq reads the typed values back from those row views
 * and records which beans are new or changed. rqSuc then copies the sent values and the ids
 * returned by the server into those beans and into the goods.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ModuleLevel extends LogicBase<BeanGoods> {

	/* model */
	private List<BeanGoodsLevelPrice> _listLevel;
	/** 是否为[编辑]商品 */
	private boolean _isSet;

	/* logic */
	private LogicUnit _logicUnit;

	/* adapter */
	private AdaLevel _adaLevel;

	/* list */
	private List<BeanUnit> _listUnit;

	/* listview */
	private ListView _lvLevel;

	/* tools */
	private LayoutInflater _inf;

	/* temp data */
	/** 新添加的商品单位价格(需要获取id)Bean实体 */
	private List<BeanGoodsUnitPrice> _listPriceAdd;
	/** 价格有变化的Bean实体, 与_listMapPriceChanged一一对应 */
	private List<BeanGoodsUnitPrice> _listPriceChanged;
	/** 价格有变化的请求参数 */
	private List<Map<String, Object>> _listMapPriceChanged;

	// ////////////////////////////////////////////////
	// / public method
	// ////////////////////////////////////////////////
	ModuleLevel(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet, LogicPriceSell logicPriceSell, LogicUnit logicUnit) {
		super(act, templ, goods, isSet);

		// 只有类型为8的店铺才有等级价格
		if (ShopBean.getIns().getType() != ShopType.TYPE_WHOLESALER) {
			// For any other shop type every field stays null, which is why packRq and rqSuc first
			// test _listLevel for null.
			return;
		}

		_isSet = isSet;
		_logicUnit = logicUnit;

		_inf = LayoutInflater.from(act);

		// The same unit list backs every level's nested price list and the j loop in packRq, so
		// unit position j lines up with price j of each level.
		_listUnit = _logicUnit.getListUnit();

		// init list level
		_listLevel = new ArrayList<BeanGoodsLevelPrice>();
		if (isSet) {
			List<BeanGoodsLevelPrice> listLevel = goods.getLevels();
			for (int i = 0, len = listLevel.size(); i < len; ++i) {
				// Cloning keeps edits off the goods' own level beans until rqSuc replaces the
				// goods' level list with this one.
				_listLevel.add(listLevel.get(i).clone());
			}
		} else {
			List<LevelDO> listLevel = LogicLevel.getIns().getList();
			for (int i = 0, len = listLevel.size(); i < len; ++i) {
				// For a new goods item each known level gets a fresh price bean built against the
				// current units.
				_listLevel.add(new BeanGoodsLevelPrice(listLevel.get(i), _listUnit));
			}
		}

		// hide [editTextView] of [price_sell]
		logicPriceSell.setVisibilty(View.GONE);

		// init listview of level
		_adaLevel = new AdaLevel();
		_lvLevel = (ListView) act.findViewById(R.id.ga_lv_level);
		_lvLevel.setAdapter(_adaLevel);

		// 监听单位变化
		_logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {

			@Override
			public void notifyUnitChanged(String unitNew) {
				// Redrawing the level rows makes each one build a new AdaPrice over the current
				// unit list.
				_adaLevel.notifyDataSetChanged();
			}
		});
	}

	// ////////////////////////////////////////////////
	// / override method
	// ////////////////////////////////////////////////
	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
		// Null means the constructor returned early because the shop is not a wholesaler, so
		// nothing is added to the request.
		if(_listLevel == null) return false;
		
		// Values are read from the on-screen row views by position: child i of the level list
		// stands for level i, and child j of its nested list stands for unit j.
		ListView lvLevel = _lvLevel;
		int len = _listLevel.size();
		int lenUnit = _listUnit.size();
		// 需要添加的等级定义价格
		List<Map<String, Object>> listMapLevelAdd = new ArrayList<Map<String, Object>>(len);
		// 需要修改的等级定义价格
		List<Map<String, Object>> listMapLevelSet = new ArrayList<Map<String, Object>>(len);
		_listPriceAdd = new ArrayList<BeanGoodsUnitPrice>();
		_listPriceChanged = new ArrayList<BeanGoodsUnitPrice>();
		_listMapPriceChanged = new ArrayList<Map<String, Object>>();
		// 已经存在的ids
		long[] idsExist = new long[len * lenUnit];
		int iIdsExist = 0;

		// 检测每一个级别，是否都录入了价格
		for (int i = 0; i < len; ++i) {
			// 获取当前[等级价格]
			BeanGoodsLevelPrice levelPrice = _listLevel.get(i);
			// 获取id
			Long lid = levelPrice.getLevel().getId();
			// 获取[等级{对应}多单位价格]
			List<BeanGoodsUnitPrice> listUnitPrice = levelPrice.getPrices();
			// 单个View
			View vLevel = lvLevel.getChildAt(i);
			// 获取当前等级价格的listview
			ListView lvUnitLevel = (ListView) vLevel.findViewById(R.id.gipl_lv_price);
			// price edit text view
			EditText etPrice;
			// price orig edit text view
			EditText etPriceOrig;
			// 遍历[等级单位价格]
			for (int j = 0; j < lenUnit; ++j) {
				// 获取当前所编辑的[单位]
				View vUnitLevel = lvUnitLevel.getChildAt(j);
				// 获取价格
				etPrice = (EditText) vUnitLevel.findViewById(R.id.gipu_et_price);
				// A missing price for any level and unit aborts the whole pack, showing a toast
				// and returning true; the original price may stay null.
				Integer price = MyUtils.getIntMoney(etPrice);
				if (price == null) {
					toast(R.string.t_price_null);
					return true;
				}
				// 获取原始价格
				etPriceOrig = (EditText) vUnitLevel.findViewById(R.id.gipu_et_price_orig);
				Integer priceOrig = MyUtils.getIntMoney(etPriceOrig);
				// 放入请求参数中
				Map<String, Object> mapPrice = new HashMap<String, Object>(3);

				// 判断是否改变
				boolean isPriceChanged = true;
				// 获取[单位价格]实体
				BeanGoodsUnitPrice unitPrice = listUnitPrice.get(j);
				// Saved ids are collected and prices compared only in edit mode; for a new goods
				// item every pair counts as changed.
				if (_isSet) {
					if (unitPrice.getId() > 0) {
						idsExist[iIdsExist++] = unitPrice.getId();
					}
					// The pair is unchanged when both the price and the original price equal the
					// bean's values. A saved price's map then holds only its id, and nothing is
					// queued for rqSuc.
					if (!MyUtils.unequal(unitPrice.getPrice(), price) && !MyUtils.unequal(priceOrig, unitPrice.getPriceOrig())) {
						isPriceChanged = false;
					}
				}

				// id大于0，则是修改的原有等级价格，否则，是新编辑的等级价格
				if (unitPrice.getId() > 0) {
					// put id
					mapPrice.put("id", unitPrice.getId());
					// A saved price goes to the change list even when unchanged. A new one goes to
					// the add list and into _listPriceAdd in the same order, so rqSuc can match
					// the returned ids by position.
					listMapLevelSet.add(mapPrice);
				} else {
					listMapLevelAdd.add(mapPrice);
					_listPriceAdd.add(unitPrice);
				}

				// 如果价格有变化，那么更新实体
				if (isPriceChanged) {
					// 将价格实体存入请求参数中
					mapPrice.put("priceOrig", priceOrig);
					mapPrice.put("price", price);

					// The bean is updated in `rqSuc`, once the request succeeds.
					_listPriceChanged.add(unitPrice);
					_listMapPriceChanged.add(mapPrice);

					// 获取[基础单位]实体
					BeanUnit unit = _listUnit.get(j);
					// A unit with a positive id is sent by that id under "guid"; a unit without
					// one is sent by name under "unit".
					if (unit.getId() > 0) {
						// 存在则放入guid
						mapPrice.put("guid", unit.getId());
					} else {
						// 不存在则放入name
						mapPrice.put("unit", unit.getName());
					}
					// Unlike the prices, the unit is set on the bean right away, before the
					// request is answered.
					unitPrice.setUnit(unit);

					// put lid
					mapPrice.put("lid", lid);
				}
			} // [for j](loop-编辑等级单位价格)_结束
		} // [for i](loop-编辑等级价格)_结束

			// 存入pack中
		if (isSet) {
			// 将添加的[级别]价格存入pack中
			if (listMapLevelAdd.size() > 0) {
				// In edit mode each list is sent only when it is not empty; for a new goods item
				// "levelsAdd" is always sent, even empty.
				rqMap.put("levelsAdd", listMapLevelAdd);
			}
			// 将修改的[级别]价格存入pack中
			if (listMapLevelSet.size() > 0) {
				rqMap.put("levelsSet", listMapLevelSet);
			}
			// 将删除price的ids存入pack中
			long[] idsDel = getIdsDel(Arrays.copyOf(idsExist, iIdsExist), goodsOrig);
			if (idsDel != null) {
				rqMap.put("levelsDel", idsDel);
			}
		} else {
			// 将添加的[级别]价格存入pack中
			rqMap.put("levelsAdd", listMapLevelAdd);
		}
		return false;
	}

	/**
	 * Collects every price id of the original goods' levels that is absent from idsExist, that is,
	 * prices no row still holds. It returns null when the original has no levels or nothing is
	 * absent. The buffer is sized as units times levels of the original goods, e.g. 2 units and 3
	 * levels give 6 slots, and is trimmed to the count found.
	 */
	private long[] getIdsDel(long[] idsExist, BeanGoods goodsOrig) {
		List<BeanGoodsLevelPrice> levelsOrig = goodsOrig.getLevels();
		int lenLevel = levelsOrig.size();
		if (lenLevel > 0) {
			long[] idsDel = new long[goodsOrig.getUnits().size() * lenLevel];
			int iDel = 0;
			for (int i = 0; i < lenLevel; i++) {
				BeanGoodsLevelPrice levelPrice = levelsOrig.get(i);
				List<BeanGoodsUnitPrice> unitPrices = levelPrice.getPrices();

				for (int j = 0; j < unitPrices.size(); j++) {
					long idPrice = unitPrices.get(j).getId();
					if (unExist(idPrice, idsExist)) {
						idsDel[iDel++] = idPrice;
					}
				}
			}

			if (iDel > 0) return Arrays.copyOf(idsDel, iDel);
		}
		return null;
	}

	/**
	 * Linear search that returns true when id is not in idsExist; an empty array makes every id
	 * count as absent.
	 */
	private boolean unExist(long id, long[] idsExist) {
		for (int i = 0, len = idsExist.length; i < len; ++i) {
			if (idsExist[i] == id) return false;
		}
		return true;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		if(this._listLevel == null) return;
		// The goods' level list is emptied and refilled with the working beans, so the goods now
		// holds what was just sent.
		List<BeanGoodsLevelPrice> prices = goods.getLevels();
		prices.clear();
		prices.addAll(_listLevel);

		// Each changed bean takes the price and original price from its paired request map; the
		// two lists share one index.
		for (int i = 0, len = _listPriceChanged.size(); i < len; ++i) {
			Map<String, Object> mapPrice = _listMapPriceChanged.get(i);
			_listPriceChanged.get(i).setPrice((Integer) mapPrice.get("price"));
			_listPriceChanged.get(i).setPriceOrig((Integer) mapPrice.get("priceOrig"));
		}

		if (_listPriceAdd.size() > 0) {
			// The ids in "idsLevel" are assigned in order to the beans in _listPriceAdd, which
			// follow the same level-then-unit order as "levelsAdd".
			JSONArray jaIds = BbgJSONUtil.getJSONArray(jo, "idsLevel");
			for (int i = 0, len = jaIds.length(); i < len; ++i) {
				try {
					_listPriceAdd.get(i).setId(jaIds.getLong(i));
				} catch (JSONException e) {
					// An entry that fails to read is logged and skipped; later entries still go to
					// their own positions.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
	}

	@Override
	void reset() {
		// Redraws the level rows from the working level list.
		_adaLevel.notifyDataSetChanged();
	}

	// ----------------------------------------------------------------
	// class::listview_adapter [AdaLevel/AdaPrice]
	// ----------------------------------------------------------------
	private class AdaLevel extends BaseAdapter {

		@Override
		public int getCount() {
			return _listLevel.size();
		}

		@Override
		public Object getItem(int position) {

			return _listLevel.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ViewHolderLevel holder;
			if (v == null) {
				// One row per level, holding the level name and a nested list view of that level's
				// unit prices.
				v = _inf.inflate(R.layout.goods_item_price_level, null);
				holder = new ViewHolderLevel();
				v.setTag(holder);

				holder.lvPrice = (ListView) v.findViewById(R.id.gipl_lv_price);

				holder.tvLevel = (TextView) v.findViewById(R.id.gipl_tv_level);
			} else {
				holder = (ViewHolderLevel) v.getTag();
			}

			BeanGoodsLevelPrice level = _listLevel.get(position);
			holder.tvLevel.setText(level.getLevel().getName());

			// A new AdaPrice is set on every bind, so a recycled row always shows the level at its
			// current position.
			holder.lvPrice.setAdapter(new AdaPrice(level));

			return v;
		}

		// //////////////////////////////////////////////////
		// / view holder level
		// //////////////////////////////////////////////////
		class ViewHolderLevel {
			TextView tvLevel;
			ListView lvPrice;
		}
	}

	private class AdaPrice extends BaseAdapter {

		private BeanGoodsLevelPrice levelPrice;

		AdaPrice(BeanGoodsLevelPrice level) {
			levelPrice = level;
		}

		@Override
		public int getCount() {
			// Rows follow the shared unit list, not the level's stored prices.
			return _listUnit.size();
		}

		@Override
		public Object getItem(int position) {

			return _listUnit.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			ViewHolderPrice holder;
			if (v == null) {
				v = _inf.inflate(R.layout.goods_item_price_unit, null);
				holder = new ViewHolderPrice();
				v.setTag(holder);

				// init tv of unit
				holder.tvUnit = (TextView) v.findViewById(R.id.gipu_tv_unit);

				// init tv of price
				holder.etPrice = (EditText) v.findViewById(R.id.gipu_et_price);

				// init tv of price orig
				holder.etPriceOrig = (EditText) v.findViewById(R.id.gipu_et_price_orig);
			} else {
				holder = (ViewHolderPrice) v.getTag();
			}

			BeanUnit unit = _listUnit.get(position);
			holder.tvUnit.setText(unit.getName());

			// Saved prices are filled in only when editing; for a new goods item the fields keep
			// whatever text the inflated or recycled row holds.
			if (_isSet) {
				showPrice(holder, unit);
			}

			return v;
		}

		/**
		 * Looks up the level's price for this unit by unit id and shows both amounts formatted as
		 * money. With no level or no match, both fields are cleared, which also wipes text left in
		 * a recycled row.
		 */
		private void showPrice(ViewHolderPrice holder, BeanUnit unit) {
			if (levelPrice != null) {
				BeanGoodsUnitPrice price = levelPrice.getUnitPrice(unit.getId());
				if (price != null) {
					holder.etPrice.setText(MyUtils.getMoneyNum(price.getPrice()));
					holder.etPriceOrig.setText(MyUtils.getMoneyNum(price.getPriceOrig()));
					return;
				}
			}

			holder.etPrice.setText("");
			holder.etPriceOrig.setText("");
		}

		// /////////////////////////////////////////////////
		// / view holder price
		// /////////////////////////////////////////////////
		class ViewHolderPrice {
			TextView tvUnit;
			EditText etPrice;
			EditText etPriceOrig;
		}
	}
}
