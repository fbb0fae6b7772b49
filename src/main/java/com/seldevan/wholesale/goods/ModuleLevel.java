/*
 * Edits per-level selling prices for a goods item, with one nested list of unit price rows per
 * customer level, and turns the edits into request fields. The constructor fills _listLevel from
 * clones of the goods' levels when editing, or from every LogicLevel level paired with the unit
 * list when creating, and binds AdaLevel, which builds an AdaPrice per level row. packRq reads
 * typed prices back from the on-screen rows and records added or changed beans; rqSuc copies those
 * values and new ids onto the beans after success. Outside wholesaler shops the constructor stops
 * early, so later methods return without work.
 */
package com.seldevan.wholesale.goods;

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
	private AdaLevel _adaLevel;
	private boolean _isSet;
	private LogicUnit _logicUnit;
	private LayoutInflater _inf;
	/**
	 * Taken from LogicUnit; index j here is the unit of the j-th price row in every level, and
	 * packRq and AdaPrice both depend on that order.
	 */
	private List<BeanUnit> _listUnit;
	private List<BeanGoodsLevelPrice> _listLevel;
	private ListView _lvLevel;
	/**
	 * Beans without a server id, in the order packRq met them; rqSuc gives them ids from the
	 * response by index.
	 */
	private List<BeanGoodsUnitPrice> _listPriceAdd;
	/** Prices whose values changed, matched by index to the request maps that carry them. */
	private List<BeanGoodsUnitPrice> _listPriceChanged;
	private List<Map<String, Object>> _listMapPriceChanged;

	ModuleLevel(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet, LogicUnit logicUnit) {
		super(act, templ, goods, isSet);
		//仅店铺类型为8时加载视图
		if(ShopBean.getIns().getType() != ShopType.TYPE_WHOLESALER){
			return;
		}
		_isSet = isSet;
		_logicUnit = logicUnit;
		_inf = LayoutInflater.from(act);
		_listUnit = _logicUnit.getListUnit();
		_listLevel = new ArrayList<>();
		// Editing works on clone() of each level, so the goods' own level list is replaced only in
		// rqSuc.
		if (isSet) {
			List<BeanGoodsLevelPrice> listLevel = goods.getLevels();
			final int len = listLevel.size();
			for (int i = 0; i < len; i++) {
				_listLevel.add(listLevel.get(i).clone());
			}
		} else {
			List<LevelDO> listLevel = LogicLevel.getIns().getList();
			for (LevelDO levelDO : listLevel) {
				_listLevel.add(new BeanGoodsLevelPrice(levelDO, _listUnit));
			}
		}
		_adaLevel = new AdaLevel();
		_lvLevel = (ListView) act.findViewById(R.id.ga_lv_level);
		_lvLevel.setAdapter(_adaLevel);
		// Redraws every level when the unit changes, since each level shows one row per unit.
		_logicUnit.addUnitWatcher(new ModuleUnitBase.UnitWatcher() {
			@Override
			public void notifyUnitChanged(String unitNew) {
				_adaLevel.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		return false;
	}

	@Override
	boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		if (_listLevel == null) {
			return false;
		}
		// Stays null when creating; only edit mode collects ids.
		long[] idsExist = null;

		ListView lvLevel = _lvLevel;
		final int len = _listLevel.size();
		final int lenUnit = _listUnit.size();
		List<Map<String, Object>> listMapLevelAdd = new ArrayList<>(len);
		List<Map<String, Object>> listMapLevelSet = new ArrayList<>(len);
		_listPriceAdd = new ArrayList<>();
		_listPriceChanged = new ArrayList<>();
		_listMapPriceChanged = new ArrayList<>();

		if (_isSet) {
			idsExist = new long[len * lenUnit];//可能存在的售价id
		}
		int iIdsExist = 0;//idsExist的终止角标
		for (int i = 0; i < len; i++) {
			BeanGoodsLevelPrice levelPrice = _listLevel.get(i);
			Long lid = levelPrice.getLevel().getId();
			List<BeanGoodsUnitPrice> listUnitPrice = levelPrice.getPrices();

			// Rows are read back by child index, so every level row and every unit row must be
			// laid out with the first row at index 0; ListView.getChildAt counts only the children
			// currently on screen.
			View vLevel = lvLevel.getChildAt(i);
			ListView lvUnitLevel = (ListView) vLevel.findViewById(R.id.gipl_lv_price);
			for (int j = 0; j < lenUnit; j++) {
				boolean isPriceChanged = true;//未发生实质性改变，则不需要同步更改

				View vUnitLevel = lvUnitLevel.getChildAt(j);
				EditText et = (EditText) vUnitLevel.findViewById(R.id.gipu_et_price);
				Integer price = MyUtils.getIntMoney(et);
				// An empty or unreadable price stops packing with a toast; rqMap is untouched
				// because its fields are written only after the loop.
				if (price == null) {
					toast(R.string.t_price_null);
					return true;
				}
				et = (EditText) vUnitLevel.findViewById(R.id.gipu_et_price_orig);
				Integer priceOrig = MyUtils.getIntMoney(et);

				Map<String, Object> mapPrice = new HashMap<>(3);
				BeanGoodsUnitPrice unitPrice = listUnitPrice.get(j);
				//如果是编辑，记录已存在的售价id，并判断价格是否改变
				if (_isSet) {
					if (unitPrice.getId() > 0) {
						idsExist[iIdsExist] = unitPrice.getId();
						iIdsExist++;
					}
					// In edit mode a cell counts as changed when either price differs from the
					// bean; when creating, isPriceChanged stays true, so every cell sends its
					// prices.
					isPriceChanged = MyUtils.unequal(unitPrice.getPrice(), price);
					if (MyUtils.unequal(priceOrig, unitPrice.getPriceOrig())) {
						isPriceChanged = true;
					}
				}
				//根据id判断add还是set
				if (unitPrice.getId() > 0) {//修改
					mapPrice.put("id", unitPrice.getId());
					// The map is added before it is filled, and later puts still reach the request
					// because the list holds the same map; an unchanged existing price is sent as
					// just its id.
					listMapLevelSet.add(mapPrice);
				} else {//新建
					listMapLevelAdd.add(mapPrice);
					_listPriceAdd.add(unitPrice);
				}
				if (isPriceChanged) {
					mapPrice.put("priceOrig", priceOrig);
					mapPrice.put("price", price);
					// The bean takes the new prices in rqSuc, once the request succeeds.
					_listPriceChanged.add(unitPrice);
					_listMapPriceChanged.add(mapPrice);

					BeanUnit unit = _listUnit.get(j);
					// A unit with an id is sent as guid, a unit without one yet by its name.
					if (unit.getId() > 0) {
						mapPrice.put("guid", unit.getId());
					} else {
						mapPrice.put("unit", unit.getName());
					}
					// The unit is set on the bean now, while the prices wait for rqSuc.
					unitPrice.setUnit(unit);

					mapPrice.put("lid", lid);
				}
			}
		}

		// In edit mode empty add and set lists are left out; when creating, levelsAdd is always
		// sent, even empty.
		if (_isSet) {
			if (listMapLevelAdd.size() > 0) {
				rqMap.put("levelsAdd", listMapLevelAdd);
			}
			if (listMapLevelSet.size() > 0) {
				rqMap.put("levelsSet", listMapLevelSet);
			}
			//准备将被删除的售价
			long[] idsDel = getIdsDel(Arrays.copyOf(idsExist, iIdsExist), goodsOrig);
			if (idsDel != null) {
				rqMap.put("levelsDel", idsDel);
			}
		} else {
			rqMap.put("levelsAdd", listMapLevelAdd);
		}

		return false;
	}

	/**
	 * 获取原始等级价格，但是不存在于编辑后列表中的id，即被删除的id
	 *
	 * @param idsExist
	 *            编辑后列表中存在的所有售价id
	 */
	private long[] getIdsDel(long[] idsExist, BeanGoods goodsOrig) {
		List<BeanGoodsLevelPrice> levelsOrig = goodsOrig.getLevels();
		final int lenLevel = levelsOrig.size();
		if (lenLevel > 0) {
			// Sized for one price per unit in each original level, which holds while no original
			// level has more prices than goodsOrig has units.
			long[] idsDel = new long[goodsOrig.getUnits().size() * lenLevel];
			int iDel = 0;
			for (int i = 0; i < lenLevel; i++) {
				BeanGoodsLevelPrice levelPrice = levelsOrig.get(i);
				List<BeanGoodsUnitPrice> unitPrices = levelPrice.getPrices();
				for (int j = 0; j < unitPrices.size(); j++) {
					long idPrice = unitPrices.get(j).getId();
					// Example: with original ids 5, 6, 7 and idsExist {5, 7}, only 6 is collected
					// and [6] is returned.
					if (unExist(idPrice, idsExist)) {
						idsDel[iDel] = idPrice;
						iDel++;
					}
				}
			}
			if (iDel > 0) {
				return Arrays.copyOf(idsDel, iDel);
			}
		}
		// Null means nothing to delete: either there were no original levels or every original id
		// is still present.
		return null;
	}

	/**
	 * Linear scan that returns true when id is absent, so an empty idsExist marks every original
	 * id for deletion.
	 */
	private boolean unExist(long id, long[] idsExist) {
		final int len = idsExist.length;
		for (int i = 0; i < len; i++) {
			if (idsExist[i] == id) {
				return false;
			}
		}
		return true;
	}

	@Override
	void rqSuc(BeanGoods goods, JSONObject jo) {
		if (_listLevel == null) {
			return;
		}

		// The goods' level list now holds the edited beans themselves.
		List<BeanGoodsLevelPrice> prices = goods.getLevels();
		prices.clear();
		prices.addAll(_listLevel);
		// packRq fills both lists in step, so index i pairs a bean with the map it sent.
		for (int i = 0; i < _listPriceChanged.size(); i++) {
			Map<String, Object> mapPrice = _listMapPriceChanged.get(i);
			_listPriceChanged.get(i).setPrice((Integer) mapPrice.get("price"));
			_listPriceChanged.get(i).setPriceOrig((Integer) mapPrice.get("priceOrig"));
		}

		if (_listPriceAdd.size() > 0) {
			// The i-th id goes to the i-th added bean, in the order packRq appended them.
			JSONArray jaIds = BbgJSONUtil.getJSONArray(jo, "idsLevel");
			int len = jaIds.length();
			for (int i = 0; i < len; i++) {
				try {
					_listPriceAdd.get(i).setId(jaIds.getLong(i));
				} catch (JSONException e) {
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
		// Null when the constructor returned early for other shop types.
		if (_adaLevel == null) {
			return;
		}
		_adaLevel.notifyDataSetChanged();
	}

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
			// A new AdaPrice is set on every bind because a recycled row may have shown another
			// level.
			holder.lvPrice.setAdapter(new AdaPrice(level));
			return v;
		}

		class ViewHolderLevel {
			TextView tvLevel;
			ListView lvPrice;
		}
	}

	private class AdaPrice extends BaseAdapter {
		/**
		 * The level whose unit prices this nested list shows.
		 */
		private BeanGoodsLevelPrice levelPrice;

		AdaPrice(BeanGoodsLevelPrice level) {
			levelPrice = level;
		}

		@Override
		public int getCount() {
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

				holder.tvUnit = (TextView) v.findViewById(R.id.gipu_tv_unit);
				holder.etPrice = (EditText) v.findViewById(R.id.gipu_et_price);
				holder.etPriceOrig = (EditText) v.findViewById(R.id.gipu_et_price_orig);
			} else {
				holder = (ViewHolderPrice) v.getTag();
			}
			BeanUnit unit = _listUnit.get(position);
			holder.tvUnit.setText(unit.getName());
			// Only editing fills the fields; when creating they are left for the user to type.
			if (_isSet) {
				showPrice(holder, unit);
			}
			return v;
		}

		private void showPrice(ViewHolderPrice holder, BeanUnit unit) {
			if (levelPrice != null) {
				// The price is looked up by unit id; when there is none both fields are cleared so
				// a recycled row shows no old values.
				BeanGoodsUnitPrice unitPrice = levelPrice.getUnitPrice(unit.getId());
				if (unitPrice != null) {
					holder.etPrice.setText(MyUtils.getMoneyNum(unitPrice.getPrice()));
					holder.etPriceOrig.setText(MyUtils.getMoneyNum(unitPrice.getPriceOrig()));
					return;
				}
			}
			holder.etPrice.setText("");
			holder.etPriceOrig.setText("");
		}

		class ViewHolderPrice {
			TextView tvUnit;
			EditText etPrice, etPriceOrig;
		}
	}
}
