/*
 * Keeps the member prices of one supply goods record, one price per level and per unit, and lets
 * the user edit them in a dialog of nested lists. showDetail copies the goods' levels, then the
 * shared level list from LogicLevel supplies names and order, and refreshRow draws one summary row
 * for each level that has a price. Opening the editor rebuilds the level list against the host's
 * current units; AdaLevel holds one AdaPrice per level, and confirming reads the rows back into
 * the BeanGoodsUnitPrice objects. When _isSet is true and the goods has a positive id, the change
 * is posted at once. Otherwise _dirty is set, the host later pulls the change through packRqMap or
 * exportLevelsAdd, and rqSuc folds the server's new ids back in.
 */
package com.seldevan.ws.basic.goods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.level.ActLevel;
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.ShopType;
import com.seldevan.wholesale.goods.BeanGoodsLevelPrice;
import com.seldevan.wholesale.goods.BeanGoodsUnitPrice;
import com.seldevan.wholesale.goods.BeanUnit;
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

/**
 * 供应商商品会员价：等级列表 {@link AdaLevel}，规格价格 {@link AdaPrice}。
 */
final class ModuleMemberPrice {

	private final Activity _act;
	/**
	 * Supplies the current units, the goods source used for comparison and the saleability of each
	 * unit name.
	 */
	private final IMemberPriceHost _host;
	private final LayoutInflater _inf;
	/**
	 * Container for the summary rows; when it is null refreshRow does nothing.
	 */
	private final ViewGroup _vRows;
	/**
	 * Read for the sell price checks, and written by selectOften together with _etUnit.
	 */
	private final EditText _etSellPrice;
	private final EditText _etUnit;

	/**
	 * Each level's price list is read by position j against this list in packLevelsToMap and
	 * readOneLevelPrice, so every level's prices are expected in this order and at least this
	 * long.
	 */
	private List<BeanUnit> _listUnit;
	/**
	 * Working list edited by the dialog; ensureListLevel and reorderListLevelByLogic replace it
	 * with a new list rather than changing it in place.
	 */
	private List<BeanGoodsLevelPrice> _listLevel;
	/**
	 * New prices, meaning those without a positive id, in the order packLevelsToMap put them into
	 * levelsAdd, so that rqSuc can pair them by index with the idsLevel array of the response.
	 */
	private List<BeanGoodsUnitPrice> _listPriceAdd;
	/**
	 * Set when the dialog is confirmed without a direct request; cleared by showDetail,
	 * clearLevels, rqSuc, and by packLevelsToMap when nothing changed.
	 */
	private boolean _dirty;
	/**
	 * Level id while the dialog edits a single level opened by long-pressing a row; null means all
	 * levels. It is reset on dismiss and on each early exit of openMemberPriceDialog.
	 */
	private Long _editLid;
	/**
	 * True when an existing goods is edited: packing then sends ids, levelsSet and levelsDel, and
	 * confirming may post directly.
	 */
	private boolean _isSet;
	private SupplyGoodsDO _goods;

	/**
	 * Binds to the goods activity's own views; the activity acts as both the Activity and the
	 * host.
	 */
	ModuleMemberPrice(ActSupplyBasicGoods act) {
		this(act, act,
				(ViewGroup) act.findViewById(R.id.sga_v_member_prices),
				(EditText) act.findViewById(R.id.sga_et_price),
				(EditText) act.findViewById(R.id.sga_et_unit),
				(TextView) act.findViewById(R.id.sga_tv_member_price));
	}

	/** 导入用：不绑定商品，isSet 为 false。 */
	static ModuleMemberPrice forImport(Activity act, EditText etPrice,
			EditText etUnit, ViewGroup vRows, TextView tvMemberPrice,
			IMemberPriceHost host) {
		// With no goods bound, showDetail(null, false) resets all state and hides the rows.
		ModuleMemberPrice m = new ModuleMemberPrice(act, host, vRows, etPrice, etUnit, tvMemberPrice);
		m.showDetail(null, false);
		return m;
	}

	private ModuleMemberPrice(Activity act, IMemberPriceHost host, ViewGroup vRows,
			EditText etSellPrice, EditText etUnit, TextView tvMemberPrice) {
		_act = act;
		_host = host;
		_inf = LayoutInflater.from(act);
		_vRows = vRows;
		_etSellPrice = etSellPrice;
		_etUnit = etUnit;
		// Tapping the member price label opens the editor for all levels, the same as openEditor.
		tvMemberPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMemberPrice();
			}
		});
		LogicLevel.initIns(act);
	}

	void openEditor() {
		clickMemberPrice();
	}

	/**
	 * Returns the new prices as maps of price, lid and guid or unit, or null when nothing was
	 * edited, no units are known, or no new price exists. With goodsOrig null no comparison is
	 * made, so outside set mode each non-null price without a positive id lands in levelsAdd. The
	 * call also rebuilds _listPriceAdd as a side effect.
	 */
	List<Map<String, Object>> exportLevelsAdd() {
		if (!_dirty || _listLevel == null || _listUnit == null || _listUnit.isEmpty()) {
			return null;
		}
		Map<String, Object> rqMap = new HashMap<String, Object>();
		if (!packLevelsToMap(rqMap, null, true))
			return null;
		// levelsAdd is missing from rqMap when packLevelsToMap found nothing to send and only
		// cleared _dirty.
		Object add = rqMap.get("levelsAdd");
		if (add instanceof List && !((List<?>) add).isEmpty())
			return (List<Map<String, Object>>) add;
		return null;
	}

	/**
	 * Drops all level data and hides the rows; unlike showDetail it keeps _goods and _isSet.
	 */
	void clearLevels() {
		_listLevel = null;
		_listUnit = null;
		_listPriceAdd = null;
		_dirty = false;
		_editLid = null;
		refreshRow();
	}

	void showDetail(SupplyGoodsDO goods, boolean isSet) {
		_goods = goods;
		_isSet = isSet;
		_dirty = false;
		_editLid = null;
		_listPriceAdd = null;
		_listUnit = null;
		_listLevel = null;
		// A null goods, or one without levels, leaves every list null and only hides the rows.
		List<BeanGoodsLevelPrice> levels = goods == null ? null : goods.getLevels();
		if (levels == null || levels.isEmpty()) {
			refreshRow();
			return;
		}
		_listLevel = copyLevels(levels);
		// The units come from the first level's price list; the other levels are taken to share
		// that order.
		_listUnit = unitsFromLevel(_listLevel.get(0));
		final LogicLevel logic = LogicLevel.initIns(_act);
		// The rows are redrawn only when the level list arrives, after the names and order from it
		// have been applied.
		logic.getList(new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				applyLevelNamesFromLogic(logic.getList());
				reorderListLevelByLogic(logic.getList());
				refreshRow();
			}
		});
	}

	/**
	 * Returns true only when no units are known, after showing a toast. Otherwise it returns
	 * false: either there is nothing to send (the shop type has no member prices, there are no
	 * levels, or nothing is dirty), or packLevelsToMap has filled rqMap, which returns true on
	 * each of its paths.
	 */
	boolean packRqMap(Map<String, Object> rqMap, SupplyGoodsDO goodsOrig) {
		if (!isMemberPriceShop(ShopBean.getIns().getType()))
			return false;
		if (_listLevel == null || !_dirty)
			return false;
		if (_listUnit == null || _listUnit.isEmpty()) {
			Toast.makeText(_act, R.string.goods_unit, Toast.LENGTH_SHORT).show();
			return true;
		}
		return !packLevelsToMap(rqMap, goodsOrig, true);
	}

	/**
	 * The deleted price ids are cleared before the list is handed to the goods, so the stored
	 * levels no longer hold ids of deleted prices.
	 */
	void rqSuc(SupplyGoodsDO goods, JSONObject jo) {
		if (_listLevel == null)
			return;
		clearDeletedPriceIds();
		goods.setLevels(_listLevel);
		SupplyGoodsDO source = _host.getGoodsSource();
		if (source != null && source != goods)
			source.setLevels(_listLevel);

		if (_listPriceAdd != null && !_listPriceAdd.isEmpty()) {
			JSONArray jaIds = BbgJSONUtil.getJSONArray(jo, "idsLevel");
			if (jaIds != null) {
				// idsLevel entries pair with _listPriceAdd by position; for example, new prices
				// [A, B] with idsLevel [31, 32] give A the id 31 and B the id 32. Extra entries on
				// either side are ignored, and a bad entry is skipped after its stack trace is
				// printed.
				int len = Math.min(jaIds.length(), _listPriceAdd.size());
				for (int i = 0; i < len; i++) {
					try {
						_listPriceAdd.get(i).setId(jaIds.getLong(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			_listPriceAdd = null;
		}
		_dirty = false;
		refreshRow();
	}

	/**
	 * packLevelsToMap leaves a cleared price with an id out of idsExist, so getIdsDel lists that
	 * id for deletion. Resetting the id to 0 means a later price in the same slot is packed as a
	 * new one.
	 */
	private void clearDeletedPriceIds() {
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			List<BeanGoodsUnitPrice> prices = _listLevel.get(i).getPrices();
			for (int j = 0, n = prices.size(); j < n; j++) {
				BeanGoodsUnitPrice p = prices.get(j);
				if (p.getPrice() == null && p.getId() > 0)
					p.setId(0L);
			}
		}
	}

	/**
	 * After the goods' units are saved, lists each level's prices and offers to reopen the editor.
	 * The dialog shows only when some level has a price, and units the host reports as not
	 * saleable are shown in red.
	 */
	void promptAfterNormsSetSuc() {
		if (_listLevel == null || _listLevel.isEmpty())
			return;
		CharSequence message = buildNormsSyncMemberPriceMessage();
		if (message.length() == 0)
			return;
		new AlertDialog.Builder(_act)
				.setTitle(R.string.member_price_norms_set_sync_title)
				.setMessage(message)
				.setNegativeButton(R.string.member_price_norms_set_sync_neg, null)
				.setPositiveButton(R.string.member_price_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickMemberPrice();
					}
				})
				.show();
	}

	/**
	 * Builds one "level：prices" line per level, joined by newlines, and skips levels that have no
	 * price.
	 */
	private CharSequence buildNormsSyncMemberPriceMessage() {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			BeanGoodsLevelPrice levelPrice = _listLevel.get(i);
			CharSequence pricePart = buildLevelPriceSpannable(levelPrice.getPrices(), '，');
			if (pricePart.length() == 0)
				continue;
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(levelPrice.getLevel().getName())
					.append('：')
					.append(pricePart);
		}
		return sb;
	}

	/** 某等级下各规格价：不可售规格标红。 */
	private CharSequence buildLevelPriceSpannable(List<BeanGoodsUnitPrice> prices, char separator) {
		// Each priced unit becomes "money/unit", and the span starts at start so only that entry
		// turns red; with box and piece priced and piece not saleable, only the part after the
		// separator is colored.
		if (prices == null || prices.isEmpty())
			return "";
		SpannableStringBuilder builder = new SpannableStringBuilder();
		int red = _act.getResources().getColor(R.color.red);
		for (int j = 0, n = prices.size(); j < n; j++) {
			BeanGoodsUnitPrice unitPrice = prices.get(j);
			if (unitPrice.getPrice() == null)
				continue;
			String unitName = unitPrice.getUnit().getName();
			if (unitName == null)
				unitName = "";
			if (builder.length() > 0)
				builder.append(separator);
			int start = builder.length();
			builder.append(MyUtils.getMoneyWithLabel(unitPrice.getPrice()))
					.append('/')
					.append(unitName);
			// Saleability is asked by unit name, so a null name is checked as "".
			if (!_host.isNormsUnitSaleable(unitName)) {
				builder.setSpan(new ForegroundColorSpan(red), start, builder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/**
	 * True as soon as one price is set; ids alone do not count, unlike in hasPriorMemberPrice.
	 */
	private static boolean hasSaleableMemberPrice(List<BeanGoodsUnitPrice> prices) {
		if (prices == null)
			return false;
		for (int i = 0, n = prices.size(); i < n; i++) {
			if (prices.get(i).getPrice() != null)
				return true;
		}
		return false;
	}

	private void clickMemberPrice() {
		_editLid = null;
		openMemberPriceDialog();
	}

	/**
	 * Entry point for a long press on a row; AdaLevel and readPricesFromListView then handle only
	 * this level.
	 */
	private void clickMemberPriceForLevel(long lid) {
		_editLid = lid;
		openMemberPriceDialog();
	}

	/**
	 * Three guards run in order: the shop type, a parsable sell price, and at least one unit from
	 * the host. Then the level list is fetched behind a progress dialog; an empty list leads the
	 * user to level setup instead.
	 */
	private void openMemberPriceDialog() {
		if (!isMemberPriceShop(ShopBean.getIns().getType())) {
			_editLid = null;
			Toast.makeText(_act, R.string.dm_no_this_function, Toast.LENGTH_SHORT).show();
			return;
		}
		if (MyUtils.getIntMoney(_etSellPrice) == null) {
			_editLid = null;
			Toast.makeText(_act, R.string.t_price_null, Toast.LENGTH_SHORT).show();
			return;
		}
		final List<BeanUnit> units = _host.buildUnitsForMemberPrice();
		if (units == null || units.isEmpty()) {
			_editLid = null;
			Toast.makeText(_act, R.string.goods_unit, Toast.LENGTH_SHORT).show();
			return;
		}
		final DialogProgressBbg progress = new DialogProgressBbg(_act, R.string.loading);
		final LogicLevel logic = LogicLevel.initIns(_act);
		logic.getList(new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				progress.dismiss();
				// Uses the callback result when it is a list, and otherwise the list cached in
				// logic.
				List<LevelDO> list = rs instanceof List ? (List<LevelDO>) rs : logic.getList();
				if (list == null || list.isEmpty()) {
					_editLid = null;
					showDialogNoLevel();
					return;
				}
				// _listUnit is replaced by the host's current units before ensureListLevel, so the
				// existing prices are regrouped under them.
				_listUnit = units;
				ensureListLevel(list, units);
				// The level chosen for editing may be gone from the fetched list; editing then
				// falls back to all levels.
				if (_editLid != null && indexOfLevel(_editLid) < 0)
					_editLid = null;
				showDialogMemberPrice();
			}
		});
	}

	private void showDialogNoLevel() {
		new AlertDialog.Builder(_act)
				.setMessage(R.string.member_price_need_level)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirm button opens the level management screen.
						_act.startActivity(new Intent(_act, ActLevel.class));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void showDialogMemberPrice() {
		// The level list gets its rows from AdaLevel, and each level row holds a nested list
		// driven by that level's AdaPrice.
		View content = _inf.inflate(R.layout.supply_d_member_price, null);
		final ListView lvLevel = (ListView) content.findViewById(R.id.sdmp_lv_level);
		final AdaLevel adaLevel = new AdaLevel();
		lvLevel.setAdapter(adaLevel);

		final AlertDialog dg = new AlertDialog.Builder(_act)
				.setTitle(R.string.member_price_set)
				.setView(content)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				_editLid = null;
			}
		});
		dg.show();
		// Clearing this flag and forcing the soft input visible lets the price fields inside the
		// nested list rows bring up the keyboard.
		dg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The click listener is replaced after show() so that a failed read keeps the dialog open;
		// a listener given to the builder would dismiss the dialog on any click, and getButton
		// returns null before show().
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// readPricesFromListView shows its own toast when it fails.
				if (!readPricesFromListView(lvLevel, adaLevel))
					return;
				// Saved goods are posted now; otherwise the change waits, marked dirty, for the
				// host's save.
				if (_isSet && _goods != null && _goods.getId() > 0) {
					rqSetLevels(dg);
				} else {
					_dirty = true;
					refreshRow();
					dg.dismiss();
				}
			}
		});
	}

	/**
	 * Linear search by level id; returns -1 when no level matches or the list is null.
	 */
	private int indexOfLevel(long lid) {
		if (_listLevel == null)
			return -1;
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			if (_listLevel.get(i).getLevel().getId() == lid)
				return i;
		}
		return -1;
	}

	/**
	 * With requireChange false, an empty pack leaves _dirty as it is. When no key was added
	 * nothing changed, so the dialog closes without a request. Prices are compared against the
	 * host's goods source to find changed and deleted ones.
	 */
	private void rqSetLevels(final AlertDialog dg) {
		final Map<String, Object> rqMap = new HashMap<String, Object>();
		if (!packLevelsToMap(rqMap, _host.getGoodsSource(), false))
			return;
		if (!rqMap.containsKey("levelsAdd")
				&& !rqMap.containsKey("levelsSet")
				&& !rqMap.containsKey("levelsDel")) {
			refreshRow();
			dg.dismiss();
			return;
		}
		ShopBean shop = ShopBean.getIns();
		rqMap.put("op", ConstSetSupplyGoodsOp.OP_SET_PRICE_LEVEL);
		rqMap.put("id", _goods.getId());
		rqMap.put("udid", shop.getUdid());
		rqMap.put("st", shop.getType());
		rqMap.put("sid", shop.getId());
		final DialogProgressBbg progress = new DialogProgressBbg(_act, R.string.requesting);
		NetBbg.postBbgUi("supply/setGoods", rqMap, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progress.dismiss();
				// On a non-200 result only the progress dialog is closed; a failed reply shows the
				// server's msg. In both cases the member price dialog stays open.
				if (!NetBbg.isCode200(msg))
					return;
				JSONObject jo = (JSONObject) msg.obj;
				if (!NetBbg.isSuc(jo)) {
					Toast.makeText(_act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					return;
				}
				JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
				// Uses the data object when the reply has one, and the reply itself otherwise.
				if (data == null)
					data = jo;
				rqSuc(_goods, data);
				SupplyGoodsDO source = _host.getGoodsSource();
				if (source != null)
					source.setLevels(_listLevel);
				dg.dismiss();
			}
		});
	}

	/** 编辑模式下已有价格仅在改价时收集；新增价格总是收集 */
	private boolean packLevelsToMap(Map<String, Object> rqMap, SupplyGoodsDO goodsOrig, boolean requireChange) {
		// A null price is skipped. A price with a positive id goes into levelsSet only if it
		// changed; a price without one goes into levelsAdd and _listPriceAdd. Example: levels A
		// and B, units box and piece; A/box has id 5 and is unchanged at 100, A/piece is new at
		// 80, and B/box with id 7 is now cleared. The result is levelsAdd [{price 80, lid A, …}],
		// no levelsSet, idsExist [5], and getIdsDel returns [7] when the original still holds id
		// 7.
		int len = _listLevel.size();
		int lenUnit = _listUnit.size();
		int iIdsExist = 0;
		// Sized for every level-unit slot, which is the most ids one pass can record; only the
		// first iIdsExist entries are used.
		long[] idsExist = new long[len * lenUnit];
		List<Map<String, Object>> listMapLevelAdd = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> listMapLevelSet = new ArrayList<Map<String, Object>>();
		_listPriceAdd = new ArrayList<BeanGoodsUnitPrice>();
		boolean hasPayload = false;
		for (int i = 0; i < len; i++) {
			BeanGoodsLevelPrice levelPrice = _listLevel.get(i);
			Long lid = levelPrice.getLevel().getId();
			List<BeanGoodsUnitPrice> listUnitPrice = levelPrice.getPrices();
			for (int j = 0; j < lenUnit; j++) {
				BeanGoodsUnitPrice unitPrice = listUnitPrice.get(j);
				Integer price = unitPrice.getPrice();
				if (price == null)
					continue;
				BeanUnit unit = _listUnit.get(j);
				Map<String, Object> mapPrice = new HashMap<String, Object>(4);
				boolean isPriceChanged = true;
				// In set mode each kept id is recorded for getIdsDel. An existing price counts as
				// changed unless an original is found and is equal, so when no original is found
				// the price is sent again.
				if (_isSet) {
					if (unitPrice.getId() > 0)
						idsExist[iIdsExist++] = unitPrice.getId();
					BeanGoodsUnitPrice orig = findOrigUnitPrice(goodsOrig, lid, unit, j);
					if (orig != null && unitPrice.getId() > 0)
						isPriceChanged = MyUtils.unequal(orig.getPrice(), price);
				}
				if (unitPrice.getId() > 0) {
					mapPrice.put("id", unitPrice.getId());
					if (isPriceChanged) {
						listMapLevelSet.add(mapPrice);
						hasPayload = true;
					}
				} else {
					listMapLevelAdd.add(mapPrice);
					_listPriceAdd.add(unitPrice);
					hasPayload = true;
				}
				// Only added and changed prices get these fields. In set mode a unit with a
				// positive id is named by guid, and any other unit by its name.
				if (isPriceChanged || unitPrice.getId() <= 0) {
					mapPrice.put("price", price);
					mapPrice.put("lid", lid);
					if (_isSet && unit.getId() > 0)
						mapPrice.put("guid", unit.getId());
					else
						mapPrice.put("unit", unit.getName());
				}
			}
		}
		long[] idsDel = null;
		if (_isSet && goodsOrig != null) {
			idsDel = getIdsDel(Arrays.copyOf(idsExist, iIdsExist), goodsOrig);
			if (idsDel != null)
				hasPayload = true;
		}
		// Nothing to send: with requireChange true, _dirty is cleared and rqMap is left empty.
		if (!hasPayload && requireChange) {
			_dirty = false;
			return true;
		}
		if (hasPayload) {
			if (_isSet) {
				if (!listMapLevelAdd.isEmpty())
					rqMap.put("levelsAdd", listMapLevelAdd);
				if (!listMapLevelSet.isEmpty())
					rqMap.put("levelsSet", listMapLevelSet);
				if (idsDel != null)
					rqMap.put("levelsDel", idsDel);
			} else {
				// Outside set mode only levelsAdd is sent.
				rqMap.put("levelsAdd", listMapLevelAdd);
			}
		}
		return true;
	}

	/**
	 * Looks up the original price by level id, then by unit id or name, and finally by position
	 * index in that level's list.
	 */
	private static BeanGoodsUnitPrice findOrigUnitPrice(SupplyGoodsDO goodsOrig, long lid, BeanUnit unit, int index) {
		if (goodsOrig == null)
			return null;
		List<BeanGoodsLevelPrice> levels = goodsOrig.getLevels();
		if (levels == null)
			return null;
		for (int i = 0, len = levels.size(); i < len; i++) {
			BeanGoodsLevelPrice lp = levels.get(i);
			if (lp.getLevel().getId() != lid)
				continue;
			List<BeanGoodsUnitPrice> prices = lp.getPrices();
			BeanGoodsUnitPrice found = findUnitPrice(prices, unit);
			if (found != null)
				return found;
			if (index < prices.size())
				return prices.get(index);
		}
		return null;
	}

	/** 原档有而本次未保留的价格 id */
	private long[] getIdsDel(long[] idsExist, SupplyGoodsDO goodsOrig) {
		// Collects the ids of original prices that are not in idsExist. The buffer is sized by
		// levels times the longest price list, at least 1, so it can hold every original id. For
		// example, original ids 5, 6 and 7 with idsExist [5] give [6, 7]; the result is null when
		// no id is missing.
		List<BeanGoodsLevelPrice> levelsOrig = goodsOrig.getLevels();
		if (levelsOrig == null || levelsOrig.isEmpty())
			return null;
		int lenLevel = levelsOrig.size();
		int maxUnit = 0;
		for (int i = 0; i < lenLevel; i++)
			maxUnit = Math.max(maxUnit, levelsOrig.get(i).getPrices().size());
		long[] idsDel = new long[lenLevel * Math.max(maxUnit, 1)];
		int iDel = 0;
		for (int i = 0; i < lenLevel; i++) {
			List<BeanGoodsUnitPrice> unitPrices = levelsOrig.get(i).getPrices();
			for (int j = 0, len = unitPrices.size(); j < len; j++) {
				long idPrice = unitPrices.get(j).getId();
				if (idPrice > 0 && unExist(idPrice, idsExist))
					idsDel[iDel++] = idPrice;
			}
		}
		if (iDel <= 0)
			return null;
		return Arrays.copyOf(idsDel, iDel);
	}

	/**
	 * Linear scan; true when id is not in the array.
	 */
	private static boolean unExist(long id, long[] idsExist) {
		for (int i = 0, len = idsExist.length; i < len; i++) {
			if (idsExist[i] == id)
				return false;
		}
		return true;
	}

	/** 从列表读取各等级会员价；同售价等级清空会员价 */
	private boolean readPricesFromListView(ListView lvLevel, AdaLevel adaLevel) {
		// In all-levels mode level i is read from adapter row i; in single-level mode the only row
		// is 0. The first failing level stops the read, and the levels read before it keep their
		// updated prices.
		int lenUnit = _listUnit.size();
		Integer sellPrice = MyUtils.getIntMoney(_etSellPrice);
		if (_editLid == null) {
			for (int i = 0, len = _listLevel.size(); i < len; i++) {
				if (!readOneLevelPrice(lvLevel, adaLevel, i, i, sellPrice, lenUnit))
					return false;
			}
			// 非同售价等级：确保常售规格可售
			for (int i = 0, len = _listLevel.size(); i < len; i++) {
				// The often checks run only after every level has passed, because
				// ensureOftenOnConfirm may rewrite the unit and sell price fields.
				if (adaLevel.isSameSell(i))
					continue;
				AdaPrice ada = adaLevel.getAdaPrice(i);
				if (ada != null)
					ada.ensureOftenOnConfirm();
			}
			return true;
		}
		int i = indexOfLevel(_editLid);
		if (i < 0)
			return false;
		if (!readOneLevelPrice(lvLevel, adaLevel, i, 0, sellPrice, lenUnit))
			return false;
		AdaPrice ada = adaLevel.getAdaPrice(i);
		if (ada != null && !adaLevel.isSameSell(i))
			ada.ensureOftenOnConfirm();
		return true;
	}

	/**
	 * A same-sell level needs a sell price, and then all of its member prices are cleared so none
	 * are sent. Any other level first gets a saleable unit from ensureSaleableOnConfirm. Each unit
	 * that is not saleable or is auto-converted is then cleared, and each remaining unit needs a
	 * price; at least one such manual price is required.
	 */
	private boolean readOneLevelPrice(ListView lvLevel, AdaLevel adaLevel, int levelIndex,
			int childIndex, Integer sellPrice, int lenUnit) {
		boolean sameSell = adaLevel.isSameSell(levelIndex);
		BeanGoodsLevelPrice levelPrice = _listLevel.get(levelIndex);
		List<BeanGoodsUnitPrice> listUnitPrice = levelPrice.getPrices();
		if (sameSell) {
			if (sellPrice == null) {
				Toast.makeText(_act, R.string.t_price_null, Toast.LENGTH_SHORT).show();
				return false;
			}
			for (int j = 0; j < lenUnit; j++) {
				BeanGoodsUnitPrice unitPrice = findUnitPrice(listUnitPrice, _listUnit.get(j));
				if (unitPrice != null)
					unitPrice.clearPrice();
			}
			return true;
		}
		// getChildAt counts from the first visible row; for example, level 5 with row 3 first
		// visible is child 2.
		View vLevel = lvLevel.getChildAt(childIndex - lvLevel.getFirstVisiblePosition());
		// An off-screen level has no view, so its stored prices are read below.
		ListView lvUnitLevel = vLevel == null ? null : (ListView) vLevel.findViewById(R.id.simpl_lv_price);
		AdaPrice adaPrice = adaLevel.getAdaPrice(levelIndex);
		if (adaPrice != null)
			adaPrice.ensureSaleableOnConfirm();
		boolean hasSaleableManualPrice = false;
		for (int j = 0; j < lenUnit; j++) {
			BeanGoodsUnitPrice unitPrice = listUnitPrice.get(j);
			// With no AdaPrice every unit is cleared, and the read then fails with the need-input
			// toast.
			boolean saleable = adaPrice != null && adaPrice.isSaleable(j);
			if (!saleable) {
				unitPrice.clearPrice();
				continue;
			}
			if (adaPrice.isAutoConvert(j)) {
				unitPrice.clearPrice();
				continue;
			}
			Integer price = null;
			View vUnitLevel = lvUnitLevel == null ? null
					: lvUnitLevel.getChildAt(j - lvUnitLevel.getFirstVisiblePosition());
			if (vUnitLevel != null) {
				EditText etPrice = (EditText) vUnitLevel.findViewById(R.id.simpu_et_price);
				price = MyUtils.getIntMoney(etPrice);
			}
			// A row scrolled out of view, or an empty field, falls back to the stored price, which
			// keepTypedPrices or the price picker may have set.
			if (price == null && unitPrice.getPrice() != null)
				price = unitPrice.getPrice();
			if (price == null) {
				Toast.makeText(_act, R.string.t_price_null, Toast.LENGTH_SHORT).show();
				return false;
			}
			unitPrice.setPrice(price);
			hasSaleableManualPrice = true;
		}
		if (!hasSaleableManualPrice) {
			Toast.makeText(_act, R.string.norms_or_member_price_need_input,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** 目标规格：优先与单位输入框同名的规格，其次有售价的最后一个规格，兜底最后一个 */
	private int resolveSameSellUnitIndex() {
		// For example, unit field "box" with units [box, piece] gives 0. With no name match, the
		// last unit that has its own sell price is chosen; if none has one, the last index is
		// used. The result is -1 when there are no units.
		if (_listUnit == null || _listUnit.isEmpty())
			return -1;
		String often = _etUnit == null ? "" : _etUnit.getText().toString().trim();
		if (often.length() > 0) {
			for (int i = 0, len = _listUnit.size(); i < len; i++) {
				if (often.equals(_listUnit.get(i).getName()))
					return i;
			}
		}
		// 无匹配：从后往前找有售价的规格
		for (int i = _listUnit.size() - 1; i >= 0; i--) {
			if (_listUnit.get(i).getPrice() != null)
				return i;
		}
		return _listUnit.size() - 1;
	}

	/**
	 * Rebuilds _listLevel in the fetched order using the given units; earlier prices and ids carry
	 * over by unit id or name. Levels missing from the fetched list, and units missing from units,
	 * are dropped.
	 */
	private void ensureListLevel(List<LevelDO> listLevel, List<BeanUnit> units) {
		List<BeanGoodsLevelPrice> old = _listLevel;
		_listLevel = new ArrayList<BeanGoodsLevelPrice>(listLevel.size());
		for (int i = 0, len = listLevel.size(); i < len; i++) {
			LevelDO level = listLevel.get(i);
			BeanGoodsLevelPrice neu = new BeanGoodsLevelPrice(level, units);
			BeanGoodsLevelPrice prev = findLevelPrice(old, level.getId());
			if (prev != null)
				copyUnitPrices(prev, neu);
			_listLevel.add(neu);
		}
	}

	/**
	 * Matching by id is tried only when the unit id is positive, then matching by name; in each
	 * pass the first hit in list order wins.
	 */
	private static BeanGoodsUnitPrice findUnitPrice(List<BeanGoodsUnitPrice> prices, BeanUnit unit) {
		if (prices == null || unit == null)
			return null;
		if (unit.getId() > 0) {
			for (int i = 0, len = prices.size(); i < len; i++) {
				if (prices.get(i).getUnit().getId() == unit.getId())
					return prices.get(i);
			}
		}
		String name = unit.getName();
		if (name != null) {
			for (int i = 0, len = prices.size(); i < len; i++) {
				if (name.equals(prices.get(i).getUnit().getName()))
					return prices.get(i);
			}
		}
		return null;
	}

	private static BeanGoodsLevelPrice findLevelPrice(List<BeanGoodsLevelPrice> list, long lid) {
		if (list == null)
			return null;
		for (int i = 0, len = list.size(); i < len; i++) {
			BeanGoodsLevelPrice lp = list.get(i);
			if (lp.getLevel().getId() == lid)
				return lp;
		}
		return null;
	}

	/**
	 * Only fills dst: a source id that is not positive or a null source price leaves that field of
	 * the dst price as it was built.
	 */
	private static void copyUnitPrices(BeanGoodsLevelPrice src, BeanGoodsLevelPrice dst) {
		List<BeanGoodsUnitPrice> srcPrices = src.getPrices();
		List<BeanGoodsUnitPrice> dstPrices = dst.getPrices();
		for (int i = 0, len = dstPrices.size(); i < len; i++) {
			BeanGoodsUnitPrice dp = dstPrices.get(i);
			BeanUnit unit = dp.getUnit();
			BeanGoodsUnitPrice sp = findUnitPrice(srcPrices, unit);
			if (sp == null)
				continue;
			if (sp.getId() > 0)
				dp.setId(sp.getId());
			if (sp.getPrice() != null)
				dp.setPrice(sp.getPrice());
		}
	}

	/**
	 * Each level found in the logic list with a non-empty name is replaced by a new level-price
	 * that carries a new LevelDO with that id and name, keeping its units and prices. Levels not
	 * found keep their old LevelDO.
	 */
	private void applyLevelNamesFromLogic(List<LevelDO> logicList) {
		if (_listLevel == null || logicList == null || logicList.isEmpty())
			return;
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			BeanGoodsLevelPrice old = _listLevel.get(i);
			long lid = old.getLevel().getId();
			LevelDO matched = null;
			for (int j = 0, lenJ = logicList.size(); j < lenJ; j++) {
				LevelDO level = logicList.get(j);
				if (level.getId() == lid) {
					matched = level;
					break;
				}
			}
			if (matched == null || matched.getName() == null || matched.getName().length() == 0)
				continue;
			LevelDO named = new LevelDO(matched.getId(), matched.getName());
			BeanGoodsLevelPrice neu = new BeanGoodsLevelPrice(named, unitsFromLevel(old));
			copyUnitPrices(old, neu);
			_listLevel.set(i, neu);
		}
	}

	/**
	 * Follows the logic list's order and appends unknown levels in their current order; for
	 * example, logic [L2, L1] with working [L1, L3, L2] gives [L2, L1, L3].
	 */
	private void reorderListLevelByLogic(List<LevelDO> logicList) {
		if (_listLevel == null || _listLevel.isEmpty() || logicList == null || logicList.isEmpty())
			return;
		List<BeanGoodsLevelPrice> ordered = new ArrayList<BeanGoodsLevelPrice>(_listLevel.size());
		for (int i = 0, len = logicList.size(); i < len; i++) {
			long lid = logicList.get(i).getId();
			BeanGoodsLevelPrice found = findLevelPrice(_listLevel, lid);
			if (found != null)
				ordered.add(found);
		}
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			BeanGoodsLevelPrice lp = _listLevel.get(i);
			if (findLevelPrice(ordered, lp.getLevel().getId()) == null)
				ordered.add(lp);
		}
		_listLevel = ordered;
	}

	/**
	 * Builds one new level-price per source level, with the same LevelDO and the units of its own
	 * price list, and copies ids and prices into it.
	 */
	private static List<BeanGoodsLevelPrice> copyLevels(List<BeanGoodsLevelPrice> src) {
		List<BeanGoodsLevelPrice> list = new ArrayList<BeanGoodsLevelPrice>(src.size());
		for (int i = 0, len = src.size(); i < len; i++) {
			BeanGoodsLevelPrice sp = src.get(i);
			List<BeanUnit> units = unitsFromLevel(sp);
			BeanGoodsLevelPrice copy = new BeanGoodsLevelPrice(sp.getLevel(), units);
			copyUnitPrices(sp, copy);
			list.add(copy);
		}
		return list;
	}

	/**
	 * Returns the units in price-list order, as the BeanUnit objects that getUnit returns.
	 */
	private static List<BeanUnit> unitsFromLevel(BeanGoodsLevelPrice levelPrice) {
		List<BeanGoodsUnitPrice> prices = levelPrice.getPrices();
		List<BeanUnit> units = new ArrayList<BeanUnit>(prices.size());
		for (int i = 0, len = prices.size(); i < len; i++)
			units.add(prices.get(i).getUnit());
		return units;
	}

	/**
	 * Redraws from scratch and hides the container when no level shows a price. Returning true
	 * from the long press consumes it.
	 */
	private void refreshRow() {
		if (_vRows == null)
			return;
		_vRows.removeAllViews();
		if (_listLevel == null || _listLevel.isEmpty()) {
			_vRows.setVisibility(View.GONE);
			return;
		}
		int count = 0;
		for (int i = 0, len = _listLevel.size(); i < len; i++) {
			BeanGoodsLevelPrice levelPrice = _listLevel.get(i);
			List<BeanGoodsUnitPrice> prices = levelPrice.getPrices();
			if (!hasSaleableMemberPrice(prices))
				continue;
			CharSequence priceText = buildLevelPriceSpannable(prices, ' ');
			if (priceText.length() == 0)
				continue;
			View row = _inf.inflate(R.layout.supply_item_member_price_row, _vRows, false);
			((TextView) row.findViewById(R.id.simpr_tv_level)).setText(levelPrice.getLevel().getName());
			((TextView) row.findViewById(R.id.simpr_tv_price)).setText(priceText);
			final long lid = levelPrice.getLevel().getId();
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					clickMemberPriceForLevel(lid);
					return true;
				}
			});
			_vRows.addView(row);
			count++;
		}
		_vRows.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Member prices are offered only to these seven shop types. For any other type,
	 * openMemberPriceDialog shows a not-supported toast and packRqMap sends nothing.
	 */
	static boolean isMemberPriceShop(byte stype) {
		switch (stype) {
		case ShopType.TYPE_WHOLESALER:
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
		case ShopType.TYPE_WORKSHOP:
		case ShopType.TYPE_STORE_MAIN:
		case ShopType.TYPE_STORE_LOW:
		case ShopType.TYPE_INNER_MAKER:
			return true;
		default:
			return false;
		}
	}

	/**
	 * A level with any price or any id has prior data, so AdaLevel starts it with same-sell off.
	 */
	private static boolean hasPriorMemberPrice(BeanGoodsLevelPrice level) {
		List<BeanGoodsUnitPrice> prices = level.getPrices();
		if (prices == null)
			return false;
		for (int j = 0, len = prices.size(); j < len; j++) {
			BeanGoodsUnitPrice p = prices.get(j);
			if (p.getPrice() != null || p.getId() > 0)
				return true;
		}
		return false;
	}

	/**
	 * All per-level arrays are indexed by the positions _listLevel had when this adapter was
	 * built.
	 */
	private class AdaLevel extends BaseAdapter {

		private final boolean[] _sameSell;
		private final boolean[] _noPrior;
		private final AdaPrice[] _adaPrices;

		/**
		 * A level with no prior member price starts as same-as-sell-price, which hides its unit
		 * list. Each AdaPrice is made up front, so a level keeps its state when its row view is
		 * recycled.
		 */
		AdaLevel() {
			int n = _listLevel.size();
			_sameSell = new boolean[n];
			_noPrior = new boolean[n];
			_adaPrices = new AdaPrice[n];
			for (int i = 0; i < n; i++) {
				BeanGoodsLevelPrice level = _listLevel.get(i);
				_noPrior[i] = !hasPriorMemberPrice(level);
				_sameSell[i] = _noPrior[i];
				_adaPrices[i] = new AdaPrice(level, _sameSell[i]);
			}
		}

		/**
		 * In single-level mode only adapter position 0 exists, and it maps to the edited level;
		 * other positions give -1.
		 */
		private int mapPos(int adapterPos) {
			if (_editLid != null)
				return adapterPos == 0 ? indexOfLevel(_editLid) : -1;
			return adapterPos;
		}

		boolean isSameSell(int levelIndex) {
			return levelIndex >= 0 && levelIndex < _sameSell.length && _sameSell[levelIndex];
		}

		AdaPrice getAdaPrice(int levelIndex) {
			return levelIndex >= 0 && levelIndex < _adaPrices.length ? _adaPrices[levelIndex] : null;
		}

		@Override
		public int getCount() {
			if (_editLid != null)
				return indexOfLevel(_editLid) >= 0 ? 1 : 0;
			return _listLevel.size();
		}

		@Override
		public Object getItem(int position) {
			int idx = mapPos(position);
			return idx >= 0 ? _listLevel.get(idx) : null;
		}

		@Override
		public long getItemId(int position) {
			int idx = mapPos(position);
			// Falls back to the adapter position when the position maps to no level.
			return idx >= 0 ? idx : position;
		}

		/**
		 * Rows are inflated without a parent. An unmapped position returns the bare view. The
		 * nested adapter is set only when it differs, so a rebind does not rebuild that level's
		 * list.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final int idx = mapPos(position);
			ViewHolderLevel holder;
			if (v == null) {
				v = _inf.inflate(R.layout.supply_item_member_price_level, null);
				holder = new ViewHolderLevel();
				v.setTag(holder);
				holder.lvPrice = (ListView) v.findViewById(R.id.simpl_lv_price);
				holder.tvLevel = (TextView) v.findViewById(R.id.simpl_tv_level);
				holder.cbSameSell = (CheckBox) v.findViewById(R.id.simpl_cb_same_sell);
			} else {
				holder = (ViewHolderLevel) v.getTag();
			}
			if (idx < 0)
				return v;
			BeanGoodsLevelPrice level = _listLevel.get(idx);
			holder.tvLevel.setText(level.getLevel().getName());
			final View vLevel = v;
			// recycled row must not reuse previous level's listener (wrong idx)
			holder.cbSameSell.setOnCheckedChangeListener(null);
			holder.cbSameSell.setChecked(_sameSell[idx]);
			if (holder.lvPrice.getAdapter() != _adaPrices[idx])
				holder.lvPrice.setAdapter(_adaPrices[idx]);
			holder.lvPrice.setVisibility(_sameSell[idx] ? View.GONE : View.VISIBLE);
			holder.cbSameSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same-sell needs a sell price. Unchecking the box from inside this listener
					// calls it again with false, which runs the unchecked branch below.
					if (isChecked) {
						Integer sell = MyUtils.getIntMoney(_etSellPrice);
						if (sell == null) {
							Toast.makeText(_act, R.string.t_price_null, Toast.LENGTH_SHORT).show();
							buttonView.setChecked(false);
							return;
						}
					}
					_sameSell[idx] = isChecked;
					ListView lvPrice = (ListView) vLevel.findViewById(R.id.simpl_lv_price);
					AdaPrice ada = _adaPrices[idx];
					ada.setSameSell(isChecked);
					if (isChecked) {
						if (lvPrice != null)
							lvPrice.setVisibility(View.GONE);
					} else {
						if (lvPrice != null)
							lvPrice.setVisibility(View.VISIBLE);
						// A level with no prior prices gets the default layout, in which only the
						// target unit is saleable and marked often and the rest are
						// auto-converted. A level that had prices just redraws its rows.
						if (_noPrior[idx])
							ada.applyDefaultSaleableForTargetUnit();
						else
							ada.notifyDataSetChanged();
					}
				}
			});
			return v;
		}

		class ViewHolderLevel {
			CheckBox cbSameSell;
			ListView lvPrice;
			TextView tvLevel;
		}
	}

	/**
	 * State for each unit of one level: saleable, often (at most one is true), auto-converted
	 * (never for the last unit), and a manual price kept while auto-convert or unsaleable hides
	 * it. forceLargerSaleable keeps every unit before a saleable unit saleable.
	 */
	private class AdaPrice extends BaseAdapter {

		private final BeanGoodsLevelPrice levelPrice;
		private boolean _sameSell;
		private final boolean[] _saleable;
		private final boolean[] _often;
		private final boolean[] _autoConvert;
		private final Integer[] _priceManual;

		/**
		 * Example: units [box, pack, piece] with only pack priced. Pack is saleable with its
		 * manual price; box is auto-converted and piece, the last unit, is not.
		 * forceLargerSaleable then makes box saleable too. The often unit is the first saleable
		 * one whose name equals the unit field.
		 */
		AdaPrice(BeanGoodsLevelPrice level, boolean sameSell) {
			levelPrice = level;
			_sameSell = sameSell;
			int n = _listUnit.size();
			_saleable = new boolean[n];
			_often = new boolean[n];
			_autoConvert = new boolean[n];
			_priceManual = new Integer[n];
			List<BeanGoodsUnitPrice> prices = level.getPrices();
			String oftenName = _etUnit == null ? "" : _etUnit.getText().toString().trim();
			int oftenIdx = -1;
			for (int i = 0; i < n; i++) {
				BeanUnit unit = _listUnit.get(i);
				BeanGoodsUnitPrice unitPrice = findUnitPrice(prices, unit);
				if (unitPrice != null && unitPrice.getPrice() != null) {
					_saleable[i] = true;
					_autoConvert[i] = false;
					_priceManual[i] = unitPrice.getPrice();
				} else {
					_saleable[i] = false;
					_autoConvert[i] = i < n - 1;
				}
			}
			forceLargerSaleable();
			for (int i = 0; i < n; i++) {
				if (!_saleable[i])
					continue;
				if (oftenName.length() > 0 && oftenName.equals(_listUnit.get(i).getName())) {
					oftenIdx = i;
					break;
				}
			}
			if (oftenIdx >= 0)
				_often[oftenIdx] = true;
		}

		/**
		 * Sets only the flag; the caller redraws the rows.
		 */
		void setSameSell(boolean sameSell) {
			_sameSell = sameSell;
		}

		boolean isSaleable(int position) {
			return position >= 0 && position < _saleable.length && _saleable[position];
		}

		/**
		 * The last unit never counts as auto-converted, whatever the array holds.
		 */
		boolean isAutoConvert(int position) {
			return position >= 0 && position < _autoConvert.length
					&& position < _listUnit.size() - 1
					&& _autoConvert[position];
		}

		/**
		 * Leaves the click-to-pick mode set in getView: the click listener goes, and the field
		 * takes focus and typing again.
		 */
		private void setMemberPriceDirectEditable(final ViewHolderPrice holder, boolean requestFocus) {
			holder.etPrice.setOnClickListener(null);
			holder.etPrice.setClickable(true);
			holder.etPrice.setFocusable(true);
			holder.etPrice.setFocusableInTouchMode(true);
			holder.etPrice.setEnabled(true);
			if (requestFocus)
				holder.etPrice.requestFocus();
		}

		/**
		 * For a unit other than the last: the next unit's effective price times num / 10, using
		 * int division; for example, a next price of 150 with num 120 gives 1800. The last unit
		 * uses convertFromLargerCeil. The result is null when a num is not positive or no price
		 * exists to derive from.
		 */
		private Integer suggestConvertFen(int index) {
			int n = _listUnit.size();
			if (index < 0 || index >= n)
				return null;
			if (index >= n - 1)
				return convertFromLargerCeil(index);
			Integer small = resolveEffPrice(index + 1);
			if (small == null)
				return null;
			int num = _listUnit.get(index).getNum();
			if (num <= 0)
				return null;
			return small * num / 10;
		}

		/**
		 * Walks from minIndex-1 toward 0, multiplying the nums and a factor of 10 per step; the
		 * first unit with its own price gives ceil(big * denom / productNums). Example: unit 1 has
		 * num 60 and no price, unit 0 has num 100 and price 3001, so (3001*100 + 5999) / 6000 =
		 * 51.
		 */
		private Integer convertFromLargerCeil(int minIndex) {
			if (minIndex <= 0)
				return null;
			long productNums = 1;
			long denom = 1;
			for (int j = minIndex - 1; j >= 0; j--) {
				int num = _listUnit.get(j).getNum();
				if (num <= 0)
					return null;
				productNums *= num;
				denom *= 10;
				Integer big = storedOrManualPrice(j);
				if (big == null)
					continue;
				return (int) ((big * denom + productNums - 1) / productNums);
			}
			return null;
		}

		/**
		 * An auto-converted unit has no price of its own; otherwise the stored price is used, then
		 * the manual price.
		 */
		private Integer storedOrManualPrice(int index) {
			if (_autoConvert[index])
				return null;
			BeanGoodsUnitPrice up = findUnitPrice(levelPrice.getPrices(), _listUnit.get(index));
			if (up != null && up.getPrice() != null)
				return up.getPrice();
			return _priceManual[index];
		}

		/**
		 * Recurses toward the last unit. An auto-converted unit derives its price from the next
		 * unit, and any other unit uses its own price or else derives it the same way. Example:
		 * box with num 100 auto-converted over pack at 500 gives 500*100/10 = 5000. The last unit
		 * with no own price gives null.
		 */
		private Integer resolveEffPrice(int index) {
			if (index < 0 || index >= _listUnit.size())
				return null;
			if (_autoConvert[index] && index < _listUnit.size() - 1) {
				Integer small = resolveEffPrice(index + 1);
				if (small == null)
					return null;
				int num = _listUnit.get(index).getNum();
				if (num <= 0)
					return null;
				return small * num / 10;
			}
			Integer p = storedOrManualPrice(index);
			if (p != null)
				return p;
			if (index >= _listUnit.size() - 1)
				return null;
			Integer small = resolveEffPrice(index + 1);
			if (small == null)
				return null;
			int num = _listUnit.get(index).getNum();
			if (num <= 0)
				return null;
			return small * num / 10;
		}

		/** Keeps the prices typed in the visible rows, so that a rebind shows them again. */
		private void keepTypedPrices(ViewGroup parent) {
			// Only rows that are saleable and editable count, meaning not same-sell and not
			// auto-converted; the row position is the first visible position plus the child index,
			// and unparsable fields are skipped.
			if (!(parent instanceof ListView))
				return;
			int first = ((ListView) parent).getFirstVisiblePosition();
			for (int c = 0, n = parent.getChildCount(); c < n; c++) {
				int pos = first + c;
				Object tag = parent.getChildAt(c).getTag();
				if (pos >= _listUnit.size() || !(tag instanceof ViewHolderPrice) || !_saleable[pos]
						|| _sameSell || isAutoConvert(pos))
					continue;
				Integer typed = MyUtils.getIntMoney(((ViewHolderPrice) tag).etPrice);
				if (typed == null)
					continue;
				_priceManual[pos] = typed;
				BeanGoodsUnitPrice p = findUnitPrice(levelPrice.getPrices(), _listUnit.get(pos));
				if (p != null)
					p.setPrice(typed);
			}
		}

		/**
		 * True when any unit after index is saleable.
		 */
		private boolean hasSmallerSaleable(int index) {
			for (int j = index + 1; j < _saleable.length; j++) {
				if (_saleable[j])
					return true;
			}
			return false;
		}

		/**
		 * For example, saleable [F, F, T, F] becomes [T, T, T, F].
		 */
		private void forceLargerSaleable() {
			for (int i = 0; i < _saleable.length; i++) {
				if (!hasSmallerSaleable(i))
					continue;
				_saleable[i] = true;
			}
		}

		/**
		 * Does nothing when some unit is already saleable. Otherwise it makes the often unit
		 * saleable, or else the unit from resolveSameSellUnitIndex, along with every unit before
		 * it.
		 */
		void ensureSaleableOnConfirm() {
			for (int i = 0; i < _saleable.length; i++) {
				if (_saleable[i])
					return;
			}
			int idx = -1;
			for (int i = 0; i < _often.length; i++) {
				if (_often[i]) {
					idx = i;
					break;
				}
			}
			if (idx < 0)
				idx = resolveSameSellUnitIndex();
			if (idx < 0 || idx >= _saleable.length)
				return;
			_saleable[idx] = true;
			forceLargerSaleable();
		}

		/** 仅目标规格可售并设为常售，其余规格自动换算 */
		void applyDefaultSaleableForTargetUnit() {
			// Example with [box, pack, piece] and target pack: saleable becomes [T, T, F] after
			// forcing, often is pack, and auto is [T, F, F]. A target of -1 leaves every unit
			// unsaleable.
			int target = resolveSameSellUnitIndex();
			for (int i = 0; i < _saleable.length; i++) {
				_saleable[i] = i == target;
				_often[i] = i == target;
				_autoConvert[i] = i < _listUnit.size() - 1 && i != target;
			}
			forceLargerSaleable();
			notifyDataSetChanged();
		}

		/**
		 * Also writes the unit's name into the unit field and, when this level has a price for
		 * that unit, writes that price into the sell price field. An out-of-range position only
		 * clears every flag.
		 */
		private void selectOften(int position) {
			for (int i = 0; i < _often.length; i++)
				_often[i] = i == position;
			if (position < 0 || position >= _listUnit.size())
				return;
			BeanUnit unit = _listUnit.get(position);
			if (unit.getName() != null)
				_etUnit.setText(unit.getName());
			BeanGoodsUnitPrice up = findUnitPrice(levelPrice.getPrices(), unit);
			Integer price = null;
			if (up != null && up.getPrice() != null)
				price = up.getPrice();
			if (price != null)
				_etSellPrice.setText(MyUtils.getMoneyNum(price));
		}

		/** 保存前：常售规格不可售时，改选最后一个可售规格为常售 */
		void ensureOftenOnConfirm() {
			// Example: often is piece but only box and pack are saleable, so pack becomes often,
			// which also rewrites the unit and sell price fields.
			for (int i = 0; i < _often.length; i++) {
				if (_often[i] && _saleable[i])
					return;
			}
			int last = -1;
			for (int i = 0; i < _saleable.length; i++) {
				if (_saleable[i])
					last = i;
			}
			if (last >= 0)
				selectOften(last);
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

		/**
		 * Old listeners are cleared before setChecked so that the setup does not fire listeners
		 * bound to another position. The price field has three states. An unsaleable unit gets an
		 * empty field. A same-sell or auto-converted unit gets an empty, disabled field. An
		 * editable unit shows its stored price, else its manual price; when the field is empty and
		 * a suggestion exists, tapping it offers the converted price.
		 */
		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolderPrice holder;
			if (v == null) {
				v = _inf.inflate(R.layout.supply_item_member_price_unit, null);
				holder = new ViewHolderPrice();
				v.setTag(holder);
				holder.tvUnit = (TextView) v.findViewById(R.id.simpu_tv_unit);
				holder.etPrice = (EditText) v.findViewById(R.id.simpu_et_price);
				holder.cbSaleable = (CheckBox) v.findViewById(R.id.simpu_cb_saleable);
				holder.cbAutoConvert = (CheckBox) v.findViewById(R.id.simpu_cb_auto_convert);
				holder.rbOften = (RadioButton) v.findViewById(R.id.simpu_rb_often);
				holder.vPrice = v.findViewById(R.id.simpu_v_price);
				holder.vPriceEdit = v.findViewById(R.id.simpu_v_price_edit);
			} else {
				holder = (ViewHolderPrice) v.getTag();
			}
			final BeanUnit unit = _listUnit.get(position);
			holder.tvUnit.setText(unit.getName());
			List<BeanGoodsUnitPrice> prices = levelPrice.getPrices();
			BeanGoodsUnitPrice unitPrice = findUnitPrice(prices, unit);
			final BeanGoodsUnitPrice up = unitPrice;
			// force hides the saleable checkbox, since a unit cannot be unsaleable while a later
			// unit is saleable.
			final boolean force = hasSmallerSaleable(position);
			if (force)
				_saleable[position] = true;
			if (!_saleable[position])
				_often[position] = false;
			final boolean showAuto = position < _listUnit.size() - 1;
			holder.cbSaleable.setOnCheckedChangeListener(null);
			holder.cbSaleable.setVisibility(force ? View.GONE : View.VISIBLE);
			holder.cbSaleable.setChecked(_saleable[position]);
			holder.cbAutoConvert.setOnCheckedChangeListener(null);
			holder.cbAutoConvert.setVisibility(showAuto ? View.VISIBLE : View.GONE);
			holder.cbAutoConvert.setChecked(showAuto && _autoConvert[position]);
			holder.rbOften.setOnCheckedChangeListener(null);
			holder.rbOften.setChecked(_often[position]);
			if (holder.vPrice != null)
				holder.vPrice.setVisibility(_saleable[position] ? View.VISIBLE : View.GONE);
			boolean auto = showAuto && _autoConvert[position];
			if (holder.vPriceEdit != null)
				holder.vPriceEdit.setVisibility(auto ? View.GONE : View.VISIBLE);
			final ViewHolderPrice holderBind = holder;
			final ViewGroup lvParent = parent;
			if (!_saleable[position]) {
				holder.etPrice.setText("");
				holder.etPrice.setOnClickListener(null);
			} else if (_sameSell || auto) {
				holder.etPrice.setText("");
				holder.etPrice.setEnabled(false);
				holder.etPrice.setFocusable(false);
				holder.etPrice.setOnClickListener(null);
			} else {
				// 可编辑：显示已有价格；空价且可换算时点击弹出换算价
				holder.etPrice.setEnabled(true);
				if (unitPrice != null && unitPrice.getPrice() != null)
					holder.etPrice.setText(MyUtils.getMoneyNum(unitPrice.getPrice()));
				else if (_priceManual[position] != null)
					holder.etPrice.setText(MyUtils.getMoneyNum(_priceManual[position]));
				else
					holder.etPrice.setText("");
				final boolean priceEmpty = holder.etPrice.getText().toString().trim().length() == 0;
				final Integer converted = suggestConvertFen(position);
				if (priceEmpty && converted != null) {
					holder.etPrice.setFocusable(false);
					holder.etPrice.setFocusableInTouchMode(false);
					holder.etPrice.setClickable(true);
					final ViewHolderPrice price = holder;
					holder.etPrice.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 已有输入则直接编辑
							if (price.etPrice.getText().toString().trim().length() > 0) {
								setMemberPriceDirectEditable(price, true);
								return;
							}
							Integer neu = suggestConvertFen(position);
							if (neu == null) {
								// 失去补齐条件时恢复直接录入
								setMemberPriceDirectEditable(price, true);
							} else {
								PricePickDialog.show(_act, neu, new PricePickDialog.Callback() {
									@Override
									public void onFill(int priceFen) {
										// When no price matched the unit by id or name, the price
										// at the same position is used.
										BeanGoodsUnitPrice target = up;
										if (target == null) {
											List<BeanGoodsUnitPrice> ps = AdaPrice.this.levelPrice.getPrices();
											if (ps != null && position < ps.size())
												target = ps.get(position);
										}
										if (target != null)
											target.setPrice(priceFen);
										AdaPrice.this._priceManual[position] = priceFen;
										AdaPrice.this.notifyDataSetChanged();
									}

									@Override
									public void onOther() {
										setMemberPriceDirectEditable(price, true);
									}
								});
							}
						}
					});
				} else {
					setMemberPriceDirectEditable(holder, false);
				}
			}
			holder.cbSaleable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The typed values are saved first, because notifyDataSetChanged rebinds the
					// rows from the stored prices.
					keepTypedPrices(lvParent);
					_saleable[position] = isChecked;
					if (isChecked) {
						// Checking also marks every earlier unit saleable; unchecking drops the
						// often flag and clears the stored price.
						for (int k = 0; k < position; k++)
							_saleable[k] = true;
					} else {
						_often[position] = false;
						if (up != null)
							up.clearPrice();
					}
					forceLargerSaleable();
					notifyDataSetChanged();
				}
			});
			holder.cbAutoConvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking stashes the current price in _priceManual and clears the stored one
					// so it is not sent; unchecking restores it.
					if (isChecked) {
						Integer cur = null;
						if (up != null && up.getPrice() != null)
							cur = up.getPrice();
						if (cur == null)
							cur = MyUtils.getIntMoney(holderBind.etPrice);
						if (cur != null)
							_priceManual[position] = cur;
						_autoConvert[position] = true;
						if (up != null)
							up.clearPrice();
					} else {
						_autoConvert[position] = false;
						Integer fill = _priceManual[position];
						if (fill != null && up != null)
							up.setPrice(fill);
					}
					notifyDataSetChanged();
				}
			});
			holder.rbOften.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						_saleable[position] = true;
						for (int k = 0; k < position; k++)
							_saleable[k] = true;
						// The typed price is stored before selectOften so that selectOften copies
						// it into the sell price field.
						Integer typed = MyUtils.getIntMoney(holderBind.etPrice);
						if (typed != null && up != null)
							up.setPrice(typed);
						selectOften(position);
						forceLargerSaleable();
						notifyDataSetChanged();
					} else {
						_often[position] = false;
					}
				}
			});
			return v;
		}

		class ViewHolderPrice {
			CheckBox cbAutoConvert;
			CheckBox cbSaleable;
			EditText etPrice;
			RadioButton rbOften;
			TextView tvUnit;
			View vPrice;
			View vPriceEdit;
		}
	}
}
