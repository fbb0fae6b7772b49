/*
 * Drives a canteen ordering screen. It fills a category bar and goods list from the shared
 * LogicGoods store, keeps a cart of goods with their per-mode cart entries, and shows a running
 * money total and item count. The constructor registers watchers with LogicGoods so store changes
 * refresh the goods list, and removeWatcher detaches them. onResume must run before any cart
 * action, because it finds the views that showChanged, reset and the mark handlers write to. Cart
 * edits end in addTotal or subTotal, which update the totals, toggle the second screen and clear
 * the remembered last-added component.
 */
package com.seldevan.mer.canteen;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.WdCata;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.ICata;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class LogicGoodsCanteen {
	private ActCanteen _actCanteen;
	/**
	 * Selects which cart entry on each BeanGoods this class reads and writes through getCart and
	 * setCart.
	 */
	private int _canteenMode;
	/**
	 * Default order type for new cart entries. It is set only for MODE_INSHOP and otherwise stays
	 * at the int default 0.
	 */
	private int _orderTypeDef;
	private LinearLayout _llCata;
	private TextView tvTotal, tvAmount, tvCombine;
	private EditText etMark;
	private View vTotal;
	
	/**
	 * Goods of the checked category. The goods adapter holds this same list, so it is changed in
	 * place and each change is followed by notifyDataSetChanged.
	 */
	private List<BeanGoods> _listGoods = new ArrayList<BeanGoods>();
	/**
	 * Cart lines in the order they were added. Indexes into this list are the posiCartGoods values
	 * the dialog and delete methods take.
	 */
	private List<BeanGoods> _listCart = new ArrayList<BeanGoods>();
	private LogicGoods _logicGoods = LogicGoods.getIns();
	private AdaGoodsBuy _adapterGoods;
	private AdapterCart _adapterCart;
	private int _visibilityCart = View.VISIBLE;
	/**
	 * Running money total and item count. They change only through addTotal, subTotal, changeOrder
	 * and reset.
	 */
	private int _total, _num;
	
	LogicGoodsCanteen(ActCanteen actCanteen, int canteenMode) {
		_actCanteen = actCanteen;
		_canteenMode = canteenMode;
		if(canteenMode == CanteenMode.MODE_INSHOP) {
			_orderTypeDef = OrderTypeNew.TYPE_CT_INSHOP_OFF;
		}
		_adapterGoods = new AdaGoodsBuy(actCanteen, this, _listGoods, canteenMode);
		_adapterCart = new AdapterCart(actCanteen, this, _listCart, canteenMode);
		
		// These registrations stay until removeWatcher is called, so the store keeps calling back
		// into this object until then.
		_logicGoods.addGoodsWatcher(_goodsWatcher);
		_logicGoods.addGoodsCataWatcher(_cataWatcher);
	}
	
	/**
	 * Rebinds all views from the given activity and reloads the data, so it must run again
	 * whenever the activity is recreated.
	 */
	void onResume(ActCanteen actCanteen) {
		_actCanteen = actCanteen;
		_adapterGoods.onResume(actCanteen);
		
		_llCata		= (LinearLayout) actCanteen.findViewById(R.id.cg_ll_cata);
		tvCombine	= (TextView) actCanteen.findViewById(R.id.fg_bt_combine);
		tvTotal		= (TextView) actCanteen.findViewById(R.id.fg_tv_total);
		tvAmount	= (TextView) actCanteen.findViewById(R.id.fg_tv_amount);
		vTotal		= actCanteen.findViewById(R.id.fg_v_total);
		
		tvAmount.setVisibility(View.GONE);
		etMark = ((EditText) actCanteen.findViewById(R.id.fg_et_sn));
		// 只显示光标，不弹出键盘
		etMark.setShowSoftInputOnFocus(false);
		// Focus goes to the mark field so that typed digits land in it while the soft keyboard
		// stays hidden.
		etMark.requestFocus();
		MyUtils.unshowKeyboard(etMark);
		
		// 长按弹出搜索
		etMark.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				_actCanteen.delayAutoRestart();
				_actCanteen.getDialogSearch().show(LogicGoodsCanteen.this);
				return true;
			}
		});
		// 双击弹出搜索框
		etMark.setOnClickListener(new View.OnClickListener() {
			// Each listener keeps its own last click time. Clicks at 1000 ms and then 1200 ms
			// differ by 200, which is under 250, so the second click opens search instead of
			// recording a new time.
			long clickTime = 0L;
			
			@Override
			public void onClick(View v) {
				if((System.currentTimeMillis() - clickTime) < 250) {
					_actCanteen.getDialogSearch().show(LogicGoodsCanteen.this);
				} else {
					clickTime = System.currentTimeMillis();
					_actCanteen.delayAutoRestart();
				}
			}
		});
		
		// 加载数据
		_logicGoods.initData(actCanteen, new LogicGoods.CallbackGetAll() {
			// Called with the category tree once loading ends, and it rebuilds the bar through
			// showGoods.
			@Override public void suc(List<BeanCata> catas) {
				showGoods(catas);
			}
		});
		
		// 合并
		tvCombine.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				clickCombine();
			}
		});
		// Hands the category bar and both adapters to the second screen, so it shows the same
		// data.
		_actCanteen.getSecondScreen().showGoods(_llCata, _adapterGoods, _adapterCart);
	}
	
	/**
	 * Merges two cart lines into one combined BeanGoods. With exactly two items in two lines,
	 * those two lines merge directly. With more items, the two positions picked in the cart
	 * adapter are merged, but only if their amounts are equal and each has exactly one component.
	 */
	private void clickCombine() {
		if(_num < 2) {
			return;
		}
		
		List<BeanGoods> listCart = _listCart;
		int lenCart = listCart.size();
		if(lenCart < 2) {
			return;
		}
		
		if(_num == 2) {
			if(lenCart == 2) {
				BeanGoods goodsCombine = new BeanGoods(listCart.get(0), listCart.get(1), _canteenMode);
				listCart.clear();
				listCart.add(goodsCombine);
				_adapterCart.notifyDataSetChanged();
			}
		} else if(_num > 2) {
			if(lenCart <= 2) {
				return;
			}
			
			Set<Integer> posiCombine = _adapterCart.getPosiCombine();
			if(posiCombine.size() < 2) {
				toast(R.string.abuy_t_combine_num_lack);
				return;
			}
			
			// Only the first two positions the set's iterator yields are used, and their order is
			// not relied on; the comparison below sorts them.
			Iterator<Integer> itrPosi = posiCombine.iterator();
			int firstPosi = itrPosi.next();
			int secondPosi = itrPosi.next();
			BeanGoods goods1, goods2;
			
			int insertPosi;
			// The lower position becomes goods1 and the insert point. Picks {5, 2} give goods1
			// from 2 and goods2 from 5, and the combined goods goes in at 2.
			if(secondPosi > firstPosi) {
				goods2 = listCart.get(secondPosi);
				goods1 = listCart.get(firstPosi);
				insertPosi = firstPosi;
			} else {
				goods2 = listCart.get(firstPosi);
				goods1 = listCart.get(secondPosi);
				insertPosi = secondPosi;
			}
			int canteenMode = _canteenMode;
			BeanCartGoods cartGoods1 = goods1.getCart(canteenMode);
			BeanCartGoods cartGoods2 = goods2.getCart(canteenMode);
			if(cartGoods1.getAmount() != cartGoods2.getAmount()) {
				toast(R.string.abuy_t_combine_num_unequal);
				return;
			}
			if(cartGoods1.getComps().size() != 1 || cartGoods2.getComps().size() != 1) {
				toast(R.string.abuy_t_combine_comps_large_than_1);
				return;
			}
			
			// 先移除靠后的位置，保证靠前的位置不变
			listCart.remove(Math.max(firstPosi, secondPosi));
			// After index 5 is removed, index 2 still holds goods1, so this removes the right
			// line.
			listCart.remove(insertPosi);
			BeanGoods goodsCombine = new BeanGoods(goods1, goods2, _canteenMode);
			listCart.add(insertPosi, goodsCombine);
			_adapterCart.notifyDataSetChanged();
		}
	}
	
	/**
	 * Loads a saved order into an empty cart and returns false, changing nothing, if the cart
	 * already has lines. Each order line finds its goods by id and gets a new cart entry built
	 * from that item. The total is taken from the order instead of being summed.
	 */
	boolean changeOrder(BeanOrderShop order) {
		if(! _listCart.isEmpty()) {
			return false;
		} 
		
		List<BeanOrderBaseWithGoods.ItemGoods> goodses = order.getListGoods();
		int canteenMode = _canteenMode;
		for(int i=0, len=goodses.size(); i<len; ++i) {
			BeanOrderBaseWithGoods.ItemGoods og = goodses.get(i);
			BeanGoods goods = _logicGoods.getGoods(og.getId());
			BeanCartGoods goodsCart = goods.getCart(canteenMode);
			goodsCart = new BeanCartGoods(goods, og, _orderTypeDef);
			goods.setCart(goodsCart, canteenMode);
			_listCart.add(goods);
			_num += goodsCart.getAmount();
		}
		_adapterCart.notifyDataSetChanged();
		_total = order.getTotal();
		showChanged();
		return true;
	}
	
	/**
	 * Component last added by mark in clickOrderTypeNew. Pressing the same order-type button again
	 * with an empty mark adds one more to it. showChanged clears it, so the callers set it again
	 * after their addTotal.
	 */
	private BeanCartComp _compAddByMarkPre;
	
	void removeWatcher() {
		_logicGoods.removeGoodsCataWatcher(_cataWatcher);
		_logicGoods.removeGoodsWatcher(_goodsWatcher);
	}
	
	/**
	 * Reacts only to goods in the normal list of the checked category. Any other change leaves the
	 * shown list as it is.
	 */
	private LogicGoods.GoodsWatcher _goodsWatcher = new LogicGoods.GoodsWatcher() {
		@Override public void addGoods(BeanGoods goods) {
			if(_wdCataChecked != null && _wdCataChecked.getCata() == goods.getCata() && goods.isInNormalList()) {
				_listGoods.add(0, goods);
				_adapterGoods.notifyDataSetChanged();
			}
		}
		@Override public void delGoods(BeanGoods goods) {
			if(_wdCataChecked != null && _wdCataChecked.getCata() == goods.getCata() && goods.isInNormalList()) {
				_listGoods.remove(goods);
				_adapterGoods.notifyDataSetChanged();
			}
		}
		@Override public void refreshAllGoods() {
			showGoods(_logicGoods.getCatas());
		}
		@Override public void setGoods(BeanGoods goods) {
			if(_wdCataChecked != null && _wdCataChecked.getCata() == goods.getCata() && goods.isInNormalList()) {
				_adapterGoods.notifyDataSetChanged();
			}
		}
		// Rebuilds the shown list from the checked category, because the goods may have joined or
		// left it.
		@Override public void setGoodsCata(BeanGoods goods) {
			if(_wdCataChecked != null && goods.isInNormalList()) {
				_listGoods.clear();
				_listGoods.addAll(_wdCataChecked.getCata().getListNormal());
				_adapterGoods.notifyDataSetChanged();
			}
		}
		@Override public void setGoodsSn(BeanGoods goods) {
			showGoods(_logicGoods.getCatas());
		}
		// Rebuilds the list only when the caller says membership changed and the goods belongs to
		// the checked category.
		@Override public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
			if(needChangeList && _wdCataChecked != null && _wdCataChecked.getCata() == goods.getCata()) {
				_listGoods.clear();
				_listGoods.addAll(goods.getCata().getListNormal());
				_adapterGoods.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Of all category changes, only a change of order number rebuilds the bar.
	 */
	private LogicGoods.GoodsCataWatcher _cataWatcher = new LogicGoods.GoodsCataWatcher() {
		@Override public void setCataSn(BeanCata cata) {
			showGoods(_logicGoods.getCatas());
		}
		@Override public void setCataStatus(BeanCata cata) {
		}
		@Override public void setCata(BeanCata cata) {
		}
		@Override public void delCata(BeanCata cata) {
		}
		@Override public void addCata(ICata father, BeanCata cata) {
		}
	};
	
	/**
	 * Rebuilds the bar with one WdCata per top-level category. It checks the first category that
	 * has normal goods, or the first category if none has any. It returns before onResume has
	 * bound the bar, and an empty list leaves the bar empty with nothing checked.
	 */
	private void showGoods(List<BeanCata> listCata) {
		if(_llCata == null) {
			return;
		}
		
		_llCata.removeAllViews();
		_wdCataChecked = null;
		_listGoods.clear();
		int size = listCata.size();
		if(size <= 0) {
			return;
		}
		
		int i;
		for(i=0; i<size; ++i) {
			final WdCata wdCata = new WdCata(_actCanteen, listCata.get(i));
			wdCata.setOnCataClickListener(new WdCata.OnCataClickListener() {
				@Override public void onClick(BeanCata cata) {
					_actCanteen.delayAutoRestart();
					// Clicking the checked category again does nothing. Otherwise the list is
					// replaced and the check mark moves.
					if(wdCata != _wdCataChecked) {
						_listGoods.clear();
						_listGoods.addAll(cata.getListNormal());
						_adapterGoods.notifyDataSetChanged();
						_wdCataChecked.clearChecked();
						_wdCataChecked = wdCata;
						wdCata.setChecked();
					}
				}
			});
			_llCata.addView(wdCata);
		}
		((WdCata) _llCata.getChildAt(listCata.size() - 1)).hideLineRight();
		
		// 默认选中第一个有商品的分类
		for(i=0; i<size; ++i) {
			// Fills the goods list from the first category with normal goods and stops at that
			// one.
			if(listCata.get(i).getListNormal().size() > 0) {
				_wdCataChecked = (WdCata) _llCata.getChildAt(i);
				_listGoods.addAll(listCata.get(i).getListNormal());
				_adapterGoods.notifyDataSetChanged();
				break;
			}
		}
		
		if(_wdCataChecked == null) {
			_wdCataChecked = (WdCata) _llCata.getChildAt(0);
		}
		_wdCataChecked.setChecked();
	}
	private WdCata _wdCataChecked;
	
	/**
	 * Uses the activity's shared dialog with the default order type. The overload below opens a
	 * new dialog with a given type.
	 */
	void showDialogAdd(BeanGoods goods) {
		_actCanteen.getDialogGoodsDetail().showAsAdd(this, goods, _canteenMode, _orderTypeDef);
	}
	void showDialogAdd(BeanGoods goods, int orderType) {
		new DialogGoodsDetail(_actCanteen).showAsAdd(this, goods, _canteenMode, orderType);
	}
	
	/**
	 * icomp is the component index inside that cart line's cart entry.
	 */
	void showDialogSet(int posiCartGoods, int icomp) {
		new DialogGoodsDetail(_actCanteen).showAsSet(this, _listCart.get(posiCartGoods), _canteenMode, posiCartGoods, icomp);
	}
	
	/**
	 * Passes the fixed order type 66 to clickOrderTypeNew.
	 */
	void clickInshop() {
		clickOrderTypeNew(66);
	}
	
	/**
	 * Passes the fixed order type 69 to clickOrderTypeNew.
	 */
	void clickTaken() {
		clickOrderTypeNew(69);
	}
	
	/**
	 * With a mark typed, the text is parsed as an integer and looked up across all categories, and
	 * the add dialog opens for the match. With no mark, the edit dialog opens on the last
	 * component of the last cart line.
	 */
	void clickRemark() {
		String mark = etMark.getText().toString();
		if(mark.length() > 0) {
			BeanGoods goods = getGoodsByMark(_logicGoods.getCatas(), Integer.parseInt(mark));
			if(goods != null) {
				showDialogAdd(goods);
				// 清空Remark
				etMark.setText("");
			} else {
				Toast.makeText(_actCanteen, R.string.bg_t_sn_unexist, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		int sizeCart = _listCart.size();
		if(sizeCart <= 0) return ;
		
		BeanGoods goods = _listCart.get(sizeCart - 1);
		BeanCartGoods cartGoods = goods.getCart(_canteenMode);
		showDialogSet(sizeCart - 1, cartGoods.getComps().size() - 1);
	}
	
	/**
	 * Three cases. A typed mark adds that goods with this order type. An empty mark with a
	 * remembered component of the same type adds one more to it. Otherwise the last component of
	 * the last cart line takes this order type.
	 */
	private void clickOrderTypeNew(int orderType) {
		String mark = etMark.getText().toString();
		if(mark.length() > 0) {
			BeanGoods goods = getGoodsByMark(_logicGoods.getCatas(), Integer.parseInt(mark));
			if(goods != null) {
				_compAddByMarkPre = addGoodsToCart(goods, orderType);
				etMark.setText("");
			} else {
				Toast.makeText(_actCanteen, R.string.bg_t_sn_unexist, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		
		if(_compAddByMarkPre != null) {
			BeanCartComp compAdd = _compAddByMarkPre;
			if(compAdd.getOrderType() == orderType) {
				compAdd.add();
				_adapterCart.notifyDataSetChanged();
				addTotal(compAdd.getPrice(), 1);
				// addTotal cleared the field through showChanged, so it is restored here to allow
				// repeated presses.
				_compAddByMarkPre = compAdd;
				return ;
			}
		}

		int sizeCart = _listCart.size();
		if(sizeCart < 1) {
			Toast.makeText(_actCanteen, R.string.abuy_mark_null, Toast.LENGTH_SHORT).show();
		} else {
			BeanGoods goods = _listCart.get(sizeCart - 1);
			BeanCartGoods cartGoods = goods.getCart(_canteenMode);
			List<BeanCartComp> comps = cartGoods.getComps();
			int sizeComps = comps.size();
			if(sizeComps > 0) {
				BeanCartComp comp = comps.get(sizeComps - 1);
				if(comp.getOrderType() != orderType) {
					comp.setOrderType(orderType);
					_adapterCart.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Searches depth-first and returns the first match. A category with sub-categories is searched
	 * only through them, not through its own normal list.
	 */
	private BeanGoods getGoodsByMark(List<BeanCata> catas, int mark) {
		BeanGoods rs;
		BeanCata cata;
		for(int i=0, lenCata=catas.size(); i<lenCata; ++i) {
			cata = catas.get(i);
			if(cata.getCatas() == null) {
				rs = getGoodsByMarkInGoodsList(cata.getListNormal(), mark);
				if(rs != null) {
					return rs;
				}
			} else {
				rs = getGoodsByMark(cata.getCatas(), mark);
				if(rs != null) {
					return rs;
				}
			}
		}
		return null;
	}
	
	private BeanGoods getGoodsByMarkInGoodsList(List<BeanGoods> catas, int mark) {
		BeanGoods goods;
		for(int i=0, lenCata=catas.size(); i<lenCata; ++i) {
			goods = catas.get(i);
			if(goods.getMark() == mark) {
				return goods;
			}
		}
		return null;
	}

	void addGoodsToCart(BeanGoods goods) {
		addGoodsToCart(goods, _orderTypeDef);
	}
	
	/**
	 * The first add puts the goods at the end of the cart and counts getNumMin items. Later adds
	 * count one. With numMin 3 and price 500, the first add raises the total by 1500 and the count
	 * by 3, and the next by 500 and 1.
	 */
	BeanCartComp addGoodsToCart(BeanGoods goods, int orderType) {
		BeanCartGoods cartGoods = goods.getCart(_canteenMode);
		// The cart entry is created with the default order type, while the new component gets the
		// order type passed in.
		if(cartGoods == null) {
			cartGoods = new BeanCartGoods(goods, _orderTypeDef);
			goods.setCart(cartGoods, _canteenMode);
		}
		int posiGoods;
		int numChanged;
		if(cartGoods.getAmount() == 0) {
			posiGoods = _listCart.size();
			_listCart.add(goods);
			numChanged = goods.getNumMin();
		} else {
			numChanged = 1;
			posiGoods = _listCart.indexOf(goods);
		}
		BeanCartComp compAdd = cartGoods.add(orderType);
		_adapterCart.notifyDataSetChanged();
		addTotal(goods.getPrice() * numChanged, numChanged);
		_actCanteen.setCartPosition(posiGoods);
		return compAdd;
	}
	
	
	/**
	 * The dialog has already filled the goods' cart entry and worked out the total and count it
	 * adds.
	 */
	void addGoodsToCartInDialog(BeanGoods goods, int total, int num) {
		_listCart.add(goods);
		_adapterCart.notifyDataSetChanged();
		addTotal(total, num);
		_actCanteen.setCartPosition(_listCart.size() - 1);
	}
	
	void setGoodsInDialog(BeanGoods goods, int totalChanged, int numChanged) {
		_adapterCart.notifyDataSetChanged();
		addTotal(totalChanged, numChanged);
	}
	
	/**
	 * Removes one component. If the line's remaining amount falls below the goods' minimum, the
	 * whole line goes and the rest of its components are subtracted too. With numMin 2 and
	 * components of 1 and 2, deleting the 2 leaves 1, so 3 items are subtracted and the line is
	 * removed.
	 */
	void delComp(BeanCartGoods cartGoods, int posiCartGoods, int posiComp) {
		BeanCartComp compDel = cartGoods.delComp(posiComp);
		int numSub = compDel.getAmount(), totalSub = compDel.getTotal();
		if(cartGoods.getAmount() < _listCart.get(posiCartGoods).getNumMin()) {
			List<BeanCartComp> comps = cartGoods.getComps();
			if(comps.size() > 0) {
				numSub += cartGoods.getAmount();
				int total = totalSub;
				for(int i=0; i<comps.size(); ++i) {
					total += comps.get(i).getTotal();
				}
				totalSub = total;
			}
			cartGoods.reset();
			_listCart.remove(posiCartGoods);
		}
		subTotal(totalSub, numSub);
		_adapterCart.notifyDataSetChanged();
	}
	
	void delGoods(BeanCartGoods cartGoods, int posiCartGoods) {
		List<BeanCartComp> comps = cartGoods.getComps();
		int total = 0;
		int amount = cartGoods.getAmount();

		for(int j=0, len=comps.size(); j<len; ++j) {
			BeanCartComp bcc = comps.get(j);
			// Each component adds amount times price, the same total that delComp takes from
			// getTotal.
			total += (bcc.getAmount() * bcc.getPrice());
		}
		cartGoods.reset();
		_listCart.remove(posiCartGoods);
		subTotal(total, amount);
	}
	
	
	/**
	 * A total under 1 before the add means the cart was empty, so the second screen is hidden as
	 * the first item arrives.
	 */
	void addTotal(int totalChanged, int numChanged) {
		if(_total < 1) {
			_actCanteen.hideSecondScreen();
		}
		_total += totalChanged;
		_num += numChanged;
		showChanged();
	}
	
	void subTotal(int totalSub, int numSub) {
		_total -= totalSub;
		_num	-= numSub;
		showChanged();
		// Once the total drops under 1 the cart counts as empty and the second screen shows again.
		if(_total < 1) {
			_actCanteen.showSecondScreen();
		}
	}
	
	/**
	 * Every total change ends the repeat add from clickOrderTypeNew by clearing the remembered
	 * component.
	 */
	private void showChanged() {
		tvTotal.setText(MyUtils.getMoneyNum(_total));
		tvAmount.setText(Integer.toString(_num));
		_adapterGoods.notifyDataSetChanged();
		_compAddByMarkPre = null;
	}
	
	/**
	 * Builds one order item per cart line from that goods' entry for the current mode.
	 */
	List<BeanOrderBaseWithGoods.ItemGoods> packGoods() {
		List<BeanOrderBaseWithGoods.ItemGoods> rsList = new ArrayList<BeanOrderBaseWithGoods.ItemGoods>(_listCart.size());
		for(int i=0, len=_listCart.size(); i<len; ++i) {
			rsList.add(new BeanOrderBaseWithGoods.ItemGoods(_listCart.get(i), _canteenMode));
		}
		return rsList;
	}
	
	int getTotal() {
		return _total;
	}
	
	/**
	 * Clears each goods' cart entry before emptying the list, so later adds start from amount 0.
	 */
	void reset() {
		List<BeanGoods> listCart = _listCart;
		int cartType = _canteenMode;
		for(int i=0, len=listCart.size(); i<len; ++i) {
			BeanCartGoods cartGoods = listCart.get(i).getCart(cartType);
			cartGoods.reset();
		}
		listCart.clear();
		_adapterCart.notifyDataSetChanged();
		_adapterGoods.notifyDataSetChanged();
		
		_total = 0;
		_num	= 0;
		tvAmount.setText("");
		tvTotal.setText("0");
		
		etMark.setText("");
		_compAddByMarkPre = null;
	}

	BaseAdapter getAdapterCart() {
		return _adapterCart;
	}

	BaseAdapter getAdapterGoods() {
		return _adapterGoods;
	}

	LinearLayout getViewCtg() {
		return _llCata;
	}

	int getVisibilityCart() {
		return _visibilityCart;
	}
	
	private void toast(int resid) {
		Toast.makeText(_actCanteen, resid, Toast.LENGTH_SHORT).show();
	}

}
