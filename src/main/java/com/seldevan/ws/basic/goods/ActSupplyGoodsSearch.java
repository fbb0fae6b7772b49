/*
 * Searches the supply goods of all catalogs held by LogicGoodsWsBasic and shows the hits in one
 * list, either by a typed keyword or by goods type plus the "missing data" checkboxes. onCreate
 * copies every goods into _goodsAll once. The text watcher and check() each clear and refill the
 * shared _goodses list that AdapterGoods draws, so whichever filter ran last replaces the other's
 * result. Tapping a hit hands it to ActSupplyBasicGoods through a static setter, and with
 * permission 4 a long press offers a status change. A goods watcher registered in onCreate and
 * removed in onDestroy redraws the list when a goods or its status changes.
 */
package com.seldevan.ws.basic.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 搜索商品
 */
public final class ActSupplyGoodsSearch extends BaseAct {
	
	@InjectView(id = R.id.wbgas_et_search )
	private EditText etSearch;
	@InjectView(id = R.id.svg_cb_no_cer)
	private CheckBox cbNoCer;
	@InjectView(id = R.id.svg_cb_no_barcode)
	private CheckBox cbNoBarcode;
	@InjectView(id = R.id.svg_cb_no_unit_base)
	private CheckBox cbNoUnitBase;
	
	@InjectView(id = R.id.wbgas_tv_descr)
	private TextView tvTypeDescr;
	@InjectView(id = R.id.wbgas_lv)
	 private ListView lv;
	/**
	 * Current hits, shared with the adapter; every filter clears and refills this same instance
	 * instead of replacing it, so the adapter keeps seeing the new contents.
	 */
	private List<SupplyGoodsDO> _goodses = new ArrayList<>();
	private AdapterGoods _adaGoods;
	
	/**
	 * 商品类型。0：全部，1：食品厂，2：农庄；4：鲜肉，8：生鲜；16：餐具；32:初加工；
	 */
	private byte _type;
	
	/**
	 * Snapshot of every goods, built once in onCreate; later adds or deletes reported by the goods
	 * watcher do not change it.
	 */
	private SupplyGoodsDO[] _goodsAll;
	
	/**
	 * 一年前
	 */
	private int _todayLastYear;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_basic_goods_act_search);
		
		// An unattached placeholder button, so rbCur is never null on the first type click and the
		// same object can mark "no type selected".
		rbCur = rbDef = new RadioButton(this);
		initAllGoods();

		// Subtracts one from the year, then turns that date into the day value MyUtils.getDay
		// gives, for comparing with each goods' certificate day.
		Calendar cld = Calendar.getInstance();
		cld.set(Calendar.YEAR, cld.get(Calendar.YEAR) - 1);
		_todayLastYear = MyUtils.getDay(cld);
		
		_adaGoods = new AdapterGoods(this, _goodses, _todayLastYear);
		lv.setAdapter(_adaGoods);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi,
					long id) {
				// The chosen goods is passed through a static setter before the activity starts,
				// because the Intent carries no extras.
				ActSupplyBasicGoods.setGoods(_goodses.get(posi));
				startActivity(new Intent(ActSupplyGoodsSearch.this, ActSupplyBasicGoods.class));
			}
		});
		// Long press to change status is only wired when the shop has permission 4.
		if (ShopBean.getIns().hasPerm(4)) {
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int posi, long id) {
					showDialogSetStatus(posi);
					return true;
				}
			});
		}
		
		LogicGoodsWsBasic.getIns().addGoodsWatcher(_watcher);
		
		//--处理各控件
		CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				check();
			}
		};
		
		cbNoCer.setOnCheckedChangeListener(cbListener);
		cbNoBarcode.setOnCheckedChangeListener(cbListener);
		cbNoUnitBase.setOnCheckedChangeListener(cbListener);
		
		etSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An empty keyword leaves the list empty rather than showing everything; any
				// non-empty text rescans the whole snapshot.
				List<SupplyGoodsDO> goodses = _goodses;
				goodses.clear();
				
				if (s.length() > 0) {
					SupplyGoodsDO[] goodsAll = _goodsAll;
					for (int i = 0, len = goodsAll.length; i < len; i++) {
						if (matchGoods(goodsAll[i], s)) {
							goodses.add(goodsAll[i]);
						}
					}
				}
				_adaGoods.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});//end etSearch.addTextChangedListener
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogicGoodsWsBasic.getIns().removeGoodsWatcher(_watcher);
	}
	
	private void showDialogSetStatus(int posiGoods) {
		// The dialog offers one action: put back online if the goods is in its catalog's offline
		// list, otherwise take it offline.
		final SupplyGoodsDO goods = _goodses.get(posiGoods);
		String s1; 
		if (goods.isInOfflineList()) {
			s1 = getString(R.string.status_opt_online); 
		} else {
			s1 = getString(R.string.goods_status_offline);
		}
		new AlertDialog.Builder(this)
		.setTitle(goods.getName())
		.setItems(new String[] {
				s1
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The goods is captured before the dialog opens, so a later change to _goodses
					// does not change which goods is acted on.
					LogicGoodsWsBasic.getIns().changeGoodsStatus(ActSupplyGoodsSearch.this, goods, null);
				}
			})
			.create()
			.show();
	}
	
	private void initAllGoods() {
		final List<WsBasicCataDO> catas = LogicGoodsWsBasic.getIns().getCatas();
		SupplyGoodsDO[] goodsAll = new SupplyGoodsDO[0];
		
		// Normal goods of a catalog come before its offline goods, and catalogs keep their list
		// order.
		for (int i = 0, len = catas.size(); i < len; i++) {
			goodsAll = concatGoodsArray(goodsAll, catas.get(i).getListNormal());
			goodsAll = concatGoodsArray(goodsAll, catas.get(i).getListOffline());
		}
		_goodsAll = goodsAll;
	}
	private SupplyGoodsDO[] concatGoodsArray(SupplyGoodsDO[] goodsAll, 
			final List<SupplyGoodsDO> goodsesSource) {
		final int len = goodsesSource.size();
		if (len > 0) {
			int j = goodsAll.length;
			goodsAll = Arrays.copyOf(goodsAll, j + len);
			// j starts one below the old length because the loop pre-increments it; with an old
			// length of 3 and 2 new goods the array grows to 5 and slots 3 and 4 are filled.
			--j;
			for (int i = 0; i < len; i++) {
				goodsAll[++j] = goodsesSource.get(i);
			}
		} 
		// When the source list is empty the same array is returned without copying.
		return goodsAll;
	}
	
	/**
	 * Only setGoods and setGoodsStatus redraw; the other callbacks leave both the snapshot and the
	 * visible list as they are.
	 */
	private final LogicGoodsWsBasic.GoodsWatcher _watcher = new LogicGoodsWsBasic.GoodsWatcher() {
		public void refreshAllGoods() {}
		@Override
		public void addGoods(SupplyGoodsDO goods) {}
		@Override
		public void setGoods(SupplyGoodsDO goods) {
			_adaGoods.notifyDataSetChanged();
		}
		@Override
		public void setGoodsSn(SupplyGoodsDO goods) {}
		@Override
		public void setGoodsStatus(SupplyGoodsDO goods) {
			_adaGoods.notifyDataSetChanged();
		}
		@Override
		public void delGoods(SupplyGoodsDO goods) {}
	};

	/**
	 * The name match is case-sensitive, while the ename match lowercases both sides, so "CAB"
	 * finds an ename "cabbage" but not a name "cabbage".
	 */
	private static boolean matchGoods(SupplyGoodsDO g, CharSequence kw) {
		String key = kw.toString();
		if (g.getName() != null) {
			if (g.getName().contains(key)) {
				return true;
			}
		}
		String ename = g.getEname();
		if (ename != null) {
			if (ename.toLowerCase().contains(key.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * rbCur is the type button currently checked, or rbDef when no type is chosen.
	 */
	private RadioButton rbCur;
	private RadioButton rbDef;
	
	@InjectView(id = R.id.wbgas_rb_tableware, click = "onClickCallback")
	private RadioButton rbTableware;
	
	@InjectView(id = R.id.wbgas_rb_food_factory, click = "onClickCallback")
	private RadioButton rbFactory;
	
	@InjectView(id = R.id.wbgas_rb_food_farm, click = "onClickCallback")
	private RadioButton rbfarm;
	
	@InjectView(id = R.id.wbgas_rb_fresh_meat, click = "onClickCallback")
    private RadioButton rbFreshMeat;
	
	@InjectView(id = R.id.wbgas_rb_food_simple_processing, click = "onClickCallback")
	private RadioButton rbSimpleProcessing;
	
	@InjectView(id = R.id.wbgas_rb_fresh_food, click = "onClickCallback")
	private RadioButton rbFreshGoods;
	
	/**
	 * Clicking the already checked type button unchecks it and goes back to type 0 (all); clicking
	 * another button moves the check and the type to it. Either way the description text is
	 * cleared and check() refilters.
	 */
	public void onClickCallback(View v) {
		rbCur.setChecked(false);
		tvTypeDescr.setText("");
		if (rbCur.getId() == v.getId()) {
			_type = 0;
			rbCur = rbDef;
		} else {
			switch (v.getId()) {
			// The tableware type sets no description, so the text stays empty.
			case R.id.wbgas_rb_tableware:
				rbCur = rbTableware;
				_type = GoodsTypeSupply.TYPE_UNFOOD;
				break;
			case R.id.wbgas_rb_food_factory:
				rbCur = rbFactory;
				_type = GoodsTypeSupply.TYPE_FOOD_FACTORY;
				tvTypeDescr.setText(R.string.food_factory_descr);
				
				break;
			case R.id.wbgas_rb_food_farm:
				rbCur = rbfarm;
				_type = GoodsTypeSupply.TYPE_FARM;
				tvTypeDescr.setText(R.string.food_farm_descr);
				break;
			case R.id.wbgas_rb_fresh_meat:
				rbCur = rbFreshMeat;
				_type = GoodsTypeSupply.TYPE_FRESH_MEAT;
				tvTypeDescr.setText(R.string.fresh_meat_descr);
				break;
			case R.id.wbgas_rb_food_simple_processing:
				rbCur = rbSimpleProcessing;
				_type = GoodsTypeSupply.TYPE_SIMPLE_MAKE;
				tvTypeDescr.setText(R.string.food_simple_processing_descr);
				break;
			case R.id.wbgas_rb_fresh_food:
				rbCur = rbFreshGoods;
				_type = GoodsTypeSupply.TYPE_IMM_MAKE;
				tvTypeDescr.setText(R.string.fresh_food);
				break;
			default:
				break;
			}
		}
		
		check();
	}
	
	/**
	 * Rebuilds _goodses from the snapshot using the current type and the three checkboxes; the
	 * keyword in the search box is not applied here.
	 */
	private void check() {
		final byte type = _type;
		final int todayLastYear = _todayLastYear;
		List<SupplyGoodsDO> goodses = _goodses;
		goodses.clear();
		SupplyGoodsDO[] goodsAll = _goodsAll;
		
		final boolean checkNoCer = cbNoCer.isChecked();
		final boolean checkNoBarcode = cbNoBarcode.isChecked();
		final boolean checkNoUnitBase = cbNoUnitBase.isChecked();
		
		// With type 0 a goods is listed only if it fails a checked condition, so with no box
		// checked this branch yields an empty list.
		if (type < 1) {//查看全部
			for (int i = 0, len = goodsAll.length; i < len; i++) {
				SupplyGoodsDO goods = goodsAll[i];
				if (match(goods, todayLastYear, checkNoCer, checkNoBarcode, checkNoUnitBase)) {
					goodses.add(goodsAll[i]);
				}
			}
		} else {//查看非 type==0
			// With a type chosen and no box checked, every goods of that type is listed.
			if (!checkNoCer && !checkNoBarcode && !checkNoUnitBase) {
				for (int i = 0, len = goodsAll.length; i < len; i++) {
					SupplyGoodsDO goods = goodsAll[i];
					if (goods.getType() == type) {
						goodses.add(goodsAll[i]);
					}
				}
			} else {//只显示缺少证书、条码或基本单位的
				// A goods must have the chosen type and also fail at least one checked condition.
				for (int i = 0, len = goodsAll.length; i < len; i++) {
					SupplyGoodsDO goods = goodsAll[i];
					if (goods.getType() == type && match(goods, todayLastYear, checkNoCer, checkNoBarcode, checkNoUnitBase)) {
						goodses.add(goodsAll[i]);
					}
				}
			}
		}
		
		_adaGoods.notifyDataSetChanged();
	}
	
	/**
	 * True when any checked condition holds: the certificate day is earlier than the day one year
	 * back, the barcode is null, or the base unit is null. An unchecked box contributes false.
	 */
	private boolean match(SupplyGoodsDO goods, int todayLastYear, 
			boolean checkCer, boolean checkBarcode, boolean checkUnitBase) {
		return checkCer && goods.getCerDay() < todayLastYear
				|| checkBarcode && goods.getBarcode() == null
				|| checkUnitBase && goods.getUnitBase() == null;
	}
	
	/**
	 * Lists every goods of the given type from the snapshot and ignores the checkboxes.
	 */
	private void checkByTypeAndError(byte type
			) {
		List<SupplyGoodsDO> goodses = _goodses;
		goodses.clear();
		SupplyGoodsDO[] goodsAll = _goodsAll;
		
		for (int i = 0, len = goodsAll.length; i < len; i++) {
			if (goodsAll[i].getType() == type) {
				goodses.add(goodsAll[i]);
			}
		}
		
		_adaGoods.notifyDataSetChanged();
	}
}
