/*
 * Runs the purchase screen. Suppliers are listed on the left, where adapter position 0 means all
 * suppliers and supplier i sits at position i + 1. Their goods are listed on the right, and a cart
 * panel holds the same goods objects. One AddSubListener serves both the goods and cart adapters,
 * keeping the running count _num and amount _total in step and refreshing all three lists. The
 * supplier list comes from the LogicBuyLib singleton: first through rqGetList, later through the
 * watcher or returned activity results via refreshSupplierList. Ordering passes a confirm dialog
 * guarded by _isAddingOrder, then rqAddOrder, then showOrderResult, which attaches created orders
 * to suppliers and clears the cart when any succeeded.
 */
package com.seldevan.supply.buy.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.certificate.CertificateUploadDialog;
import com.seldevan.certificate.DialogNotice;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopTagSupply;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.AdapterOrderSupply;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.buy.ActSuppliers;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplierFunctionHelper;
import com.seldevan.supply.buy.lib.AdapterBuyLib.AddSubListener;
import com.seldevan.supply.buy.lib.AdapterBuyLib.GoodsOptListener;
import com.seldevan.supply.buy.lib.AdapterBuyLib.SupplierClickListener;
import com.seldevan.supply.buy.lib.LogicBuyLib.AddOrderRs;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.seldevan.ws.basic.goods.InspectionCerPreview;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;
import com.vellerix.mer.widget.DialogSetSn.PositionChangeNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**书单*/
public final class ActBuyLib extends BaseAct implements AdapterBuyLibSupplier.IOwner{
	/**从供应商列表返回*/
	final static int RQ_CODE_FROM_SUPPLIERS = 12;
	/**书单有改变*/
	final static int RQ_CODE_LIB_CHANGED = 11;
	
	@InjectView(id=R.id.bla_wtb)
	private WdTopBar wtb;
	
	@InjectView(id=R.id.bla_lv_supplier)
	private ListView lvSupplier;
	@InjectView(id=R.id.bla_lv_goods)
	private ListView lvGoods;
	
	/**
	 * The click attribute routes taps to onClickCallback, which dispatches by view id; the bottom
	 * bar, cart background and clear button use the same route.
	 */
	@InjectView(click="onClickCallback",id=R.id.bla_tv_commit)
	private TextView tvCommit;
	
	/**
	 * Full-screen picture preview used for inspection certificates; onBackPressed hides it before
	 * the screen is left.
	 */
	@InjectView(id=R.id.bla_wpp)
	private WdPicPreview wpp;
	
	/**下单的数量*/
	@InjectView(id=R.id.bla_tv_num)
	private TextView tvNum;
	/**下单的总金额*/
	@InjectView(id=R.id.bla_tv_total)
	private TextView tvTotal;
	/**底部条*/
	@InjectView(click="onClickCallback",id=R.id.bla_v_bottom)
	private View vBottom;
	
	@InjectView(click="onClickCallback",id=R.id.bla_bg_cart)
	private View vBgCart;
	@InjectView(click="onClickCallback",id=R.id.bla_tv_clear)
	private TextView tvClearCart;
	@InjectView(id=R.id.bla_v_cart)
	private View vCart;
	@InjectView(id=R.id.bla_lv_cart)
	private ListView lvCart;
	/**
	 * Lists the same goods objects as the goods list, so it is rebuilt from _suppliers after any
	 * quantity, price or cart change.
	 */
	private AdapterBuyLibCart _adapterCart;
	
	/**
	 * Footer of the goods list that opens the selected supplier's full goods; visible only while a
	 * single supplier is selected.
	 */
	private View vMoreGoods;
	
	private AdapterBuyLibSupplier _adapterSupplier;
	/**
	 * Shows either one supplier's goods (setSupplier) or every supplier's orders (setAllOrders),
	 * depending on the supplier selection.
	 */
	private AdapterBuyLib _adapterGoods;
	
	/**
	 * Taken from LogicBuyLib.getSuppliers(); null until the first load, and the goods quantities
	 * inside it are the real cart state.
	 */
	private List<BeanBuyLibSupplier> _suppliers;
		
	/**下单的数量*/
	private int _num;
	/**下单的总金额*/
	private int _total;
		
	private final LogicBuyLib _logic = LogicBuyLib.getIns();
	
	/**选中供应商的索引，如果选中的是全部书单，该值为负*/
	private int _selectedPosi = -1;
		
	/**
	 * Called by LogicBuyLib when the supplier list changes; registered in onResume and removed in
	 * onDestroy.
	 */
	private final LogicBuyLib.SupplierListWatcher _supplierListWatcher = new LogicBuyLib.SupplierListWatcher() {
		@Override
		public void onChanged(final long selectSupplierId) {
			if (ActBuyLib.this.isFinishing()) {
				return;//避免关闭界面后，还出现对话框
			}
			refreshSupplierList(selectSupplierId);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_lib_act);
		
		wtb.setTextRight(R.string.function, new OnClickListener() {@Override public void onClick(View v) {
			SupplierFunctionHelper.showFunctionDialog(ActBuyLib.this);
		}});
		
		// Shared by the goods and cart adapters, so a change from either updates the totals the
		// same way. An increase is refused when the supplier has nothing in the cart yet and
		// needGotGoodsBeforeAdd holds; the lists are then redrawn with the unchanged quantity.
		final AdapterBuyLib.AddSubListener addSubListener = new AddSubListener(){
			@Override
			public void setNum(BeanSupplyGoodsWsBasic g, int num) {
				//如果是加数量，判断是否要先收货
				if (num > g.getNum()) {
					final BeanBuyLibSupplier supplier = findGoodsSupplier(g);
					if (supplier != null && supplier.getNum() < 1 && supplier.needGotGoodsBeforeAdd()) {
						showMustGotGoodsBeforeAdd(supplier);
						refreshCartNumUi();
						return;
					}
				}
				// setNum returns the change, not the new value: going from 2 to 5 at price 250
				// gives offset 3, so _num rises by 3 and _total by 750; lowering gives a negative
				// offset.
				final int offset = g.setNum(num);
				_num += offset;
				_total += g.getPrice() * offset;
				
				showTotal();
				
				if (_adapterSupplier != null) {
					_adapterSupplier.notifyDataSetChanged();
				}
				if (_adapterGoods != null) {
					_adapterGoods.notifyDataSetChanged();
				}
				if (_adapterCart != null) {
					_adapterCart.rebuild(ActBuyLib.this._suppliers);
				}
			}};
		
		// The Runnable refreshes the supplier list after goods changes that may affect a
		// supplier's receiving period; long clicks open the goods options menu.
		_adapterGoods = new AdapterBuyLib(this, addSubListener,new Runnable(){@Override public void run() {
			if (ActBuyLib.this._adapterSupplier != null) {//可能有更新供应商收货期
				ActBuyLib.this._adapterSupplier.notifyDataSetChanged();
			}
		}},new GoodsOptListener(){@Override public void onGoodsLongClick(int posi) {
			ActBuyLib.this.showDialogGoodsOpt(posi);
		}});
		// Tapping a supplier inside the goods list selects that supplier, converting its list
		// index to an adapter position.
		_adapterGoods.setSupplierClickListener(new SupplierClickListener(){@Override public void onSupplierClick(BeanBuyLibSupplier s) {
			final int posi = ActBuyLib.this.findBuyLibSupplierPosi(s.getId());
			if (posi >= 0 && _adapterSupplier != null) {
				_adapterSupplier.setItemSelected(toAdapterPosi(posi));
			}
		}});
		
		final View vOtherSupplier = LayoutInflater.from(this).inflate(R.layout.buy_lib_item_other_supplier, null);
		vOtherSupplier.setOnClickListener(new OnClickListener(){@Override public void onClick(View v) {
			gotoSuppliers();
		}});
		// Footer row that opens the full supplier list; added here, before any adapter is set on
		// lvSupplier.
		lvSupplier.addFooterView(vOtherSupplier);
		
		vMoreGoods = LayoutInflater.from(this).inflate(R.layout.buy_lib_item_more_goods, null);
		vMoreGoods.setOnClickListener(new OnClickListener(){@Override public void onClick(View v) {
			gotoMoreGoods();
		}});
		lvGoods.addFooterView(vMoreGoods);
			
		lvGoods.setAdapter(_adapterGoods);
		
		_adapterCart = new AdapterBuyLibCart(this,addSubListener);
		lvCart.setAdapter(_adapterCart);
				
		// When purchase is the shop's first page there is no back button; the left button opens
		// ActMain instead, and a version check runs.
		if (isFirstPage()) {
			wtb.setGoneBack();
			wtb.setTextLeft(R.string.main, new OnClickListener() {@Override public void onClick(View v) {
				ActBuyLib.this.startActivity(new Intent(ActBuyLib.this, ActMain.class));
			}});
			new UpdateManager(this).checkNewVersion(false);
		}
		rqGetList();
	}
	
	private boolean isFirstPage() {
		return ShopBean.getIns().getFirstPage() == FirstPage.FIRST_PAGE_PURCHASE;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Each helper returns true when the result belongs to its own request, so they are tried
		// first; only unclaimed OK results reach the supplier refresh.
		if (GoodsInspectionDialog.onActivityResult(requestCode, resultCode, data)) {
			return;
		}else if (CertificateUploadDialog.onActivityResult(requestCode, resultCode, data)) {//上传凭证数的对话框
			return;
		}else if (SupplierFunctionHelper.onActivityResult(this, requestCode, resultCode, data)) {
			return;
		}else if(resultCode == RESULT_OK){
			// 0 means no supplier id came back, and refreshSupplierList then falls back to the
			// current or first selectable entry.
			long supplierId = 0L;
			if (data != null) {
				supplierId = data.getLongExtra("supplier_id",0L);
			}
			
			if(requestCode == RQ_CODE_FROM_SUPPLIERS || requestCode == RQ_CODE_LIB_CHANGED || requestCode == 1){//从供应商列表返回，或者供应商书单修改后返回
				refreshSupplierList(supplierId);
			}
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		_logic.addSupplierListWatcher(_supplierListWatcher);
	}
	
	@Override
	protected void onDestroy() {
		_logic.removeSupplierListWatcher(_supplierListWatcher);
		super.onDestroy();
	}
	
	/**
	 * Receives an adapter position from AdapterBuyLibSupplier. Position 0 means all suppliers:
	 * _selectedPosi becomes -1 and every supplier's orders are shown without the more-goods
	 * footer. Position n selects supplier n - 1. An index outside the list clears the goods list.
	 */
	@Override
	public void setSelectedItem(final int posi) {
		if (posi == 0) {
			_selectedPosi = -1;
			_adapterGoods.setAllOrders(_suppliers);
			
			vMoreGoods.setVisibility(View.GONE);
		}else {
			final int supPosi = posi - 1;
			_selectedPosi = supPosi;
			if (_suppliers != null && supPosi >= 0 && supPosi < _suppliers.size()) {
				_adapterGoods.setSupplier(_suppliers.get(supPosi));
				
				vMoreGoods.setVisibility(View.VISIBLE);
			}else {
				_adapterGoods.setSupplier(null);
				
				vMoreGoods.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onSupplierLongClick(int posi) {
		// Position 0 is the all-suppliers row; the rest are shifted back to a list index.
		if (posi <= 0) {
			return;//“全部供应商”没有长按操作
		}
		showDialogSupplierOpt(posi - 1);
	}
	
	private void showDialogSupplierOpt(final int position){
		// position is already a list index into _suppliers.
		final BeanBuyLibSupplier supplier = _suppliers.get(position);
		final CharSequence[] items;
		{
			items = new CharSequence[4];
			items[0] = getString(R.string.dt_call);
			items[1] = getString(R.string.set_order);
			items[2] = getString(R.string.buy_lib_remove);
			items[3] = getString(R.string.buy_lib_all_goods);
		}
		new AlertDialog.Builder(this)
		.setTitle(supplier.getName())
		.setItems(items, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			// Cases match the fixed order of the items array above.
			switch (which) {
			case 0:
				MyUtils.dial(ActBuyLib.this, supplier.getTel());
				break;
			case 1:
				showDialogSetSupplierSn(position);
				break;
			case 2:
				clickRemoveSupplier(supplier);
				break;
			case 3:
				gotoSupplierGoods(supplier);
				break;
			}
		}})
		.create()
		.show();
	}
	
	private void showDialogSetSupplierSn(final int position){
		final Map<String,Object> rqMap = new HashMap<String, Object>();
		rqMap.put("fk", ShopBean.getIns().getId());
		// rqMap, passed to DialogSetSn for buyLib/setSupplierSn, is completed in the notify
		// callback with the ids of the moved supplier and its neighbour.
		new DialogSetSn<BeanBuyLibSupplier>(
			this,position, lvSupplier,_suppliers, R.string.set_order
			, "buyLib/setSupplierSn", rqMap, new PositionChangeNotify() {@Override public void positionChangeNotify(int f,int t) {
				adjustSelectedPosiAfterReorder(f, t);//排序会影响选中供应商的索引，所以需要调整
				// Reads the moved supplier at t and its new neighbour: the one after it if it
				// moved up (f > t), the one before it if it moved down. For f = 4, t = 1, idFrom
				// is index 1 and idTo is index 2.
				rqMap.put("idTo", _suppliers.get(f > t? t + 1 : t - 1).getId());
				rqMap.put("idFrom", _suppliers.get(t).getId());
			}});
	}
	
	private void showDialogGoodsOpt(final int goodsPosi){
		// Goods options exist only for a single selected supplier, since goodsPosi indexes that
		// supplier's goods; in the all-orders view nothing opens.
		if (_suppliers == null || _selectedPosi < 0 || _selectedPosi >= _suppliers.size()) {
			return;
		}
		final BeanBuyLibSupplier supplier = _suppliers.get(_selectedPosi);
		List<BeanSupplyGoodsWsBasic> goodsList = supplier.getGoods();
		if (goodsPosi < 0 || goodsPosi >= goodsList.size()) {
			return;
		}
		final BeanSupplyGoodsWsBasic goods = goodsList.get(goodsPosi);
		
		// Price editing is offered only when the supplier's tag has the manage-by-customer bit;
		// certificate viewing only when getCerDay() is positive.
		final boolean canSetPrice = MyUtils.and(supplier.getTag(), ShopTagSupply.TAG_MANAGE_BY_CUSTOMER);
		final boolean canViewInspection = goods.getCerDay() > 0;
		
		final String sSetOrder = getString(R.string.set_order);
		final String sNumBase = getString(R.string.buy_lib_set_num_base);
		final String sRemove = getString(R.string.buy_lib_remove);
		final String sViewInspection = getString(R.string.buy_lib_view_inspection);
		final String sModifyPrice = getString(R.string.cer_goods_modify_price);
				
		final List<CharSequence> itemList = new ArrayList<CharSequence>();
		itemList.add(sSetOrder);
		itemList.add(sNumBase);
		itemList.add(sRemove);
		if (canViewInspection) {
			itemList.add(sViewInspection);
		}
		if (canSetPrice) {
			itemList.add(sModifyPrice);
		}
		// The menu length varies, so the click handler matches the chosen entry by its text rather
		// than by index.
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
		
		new AlertDialog.Builder(this)
		.setTitle(goods.getName())
		.setItems(items, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			final CharSequence item = items[which];
			if (sSetOrder.equals(item)) {
				showDialogSetGoodsSn(supplier, goodsPosi);
			}else if (sNumBase.equals(item)) {
				clickSetGoodsNumBase(supplier, goods);
			}else if (sRemove.equals(item)) {
				clickRemoveGoods(supplier, goods, goodsPosi);
			}else if (sViewInspection.equals(item)) {
				clickViewInspection(supplier, goods);
			}else if (sModifyPrice.equals(item)) {
				clickSetGoodsPrice(supplier, goods);
			}
		}})
		.create()
		.show();
	}
	
	/**看检测证书*/
	private void clickViewInspection(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods){
		// The callback stores the loaded certificate file on the goods object.
		InspectionCerPreview.loadAndPreview(this, wpp, goods.getId(), supplier.getType(), (byte) 0,goods.getCerDay(), goods.getCer(), new InspectionCerPreview.CerConsumer(){@Override public void onCer(String cerFile) {
			goods.setCer(cerFile);
		}});
	}
	
	@Override
	public void onBackPressed() {
		if(wpp != null && wpp.getVisibility() == View.VISIBLE){
			wpp.setVisibility(View.GONE);
		}else {
			super.onBackPressed();
		}
	}
	
	/**修改价格*/
	private void clickSetGoodsPrice(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods){
		BuyLibDialogHelper.showDialogSetPrice(this, goods, new BuyLibDialogHelper.PriceCallback() {@Override public void onPrice(int price) {
			rqSetGoodsPrice(supplier, goods, price);
		}});
	}
	
	private void rqSetGoodsPrice(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods, final int price){
		_logic.rqSetPrice(this, supplier.getType(), goods.getId(), price,new CallbackBbg() {@Override public void suc(Object rsObj) {
			final int num = goods.getNum();
			// The delta is applied before setPrice because the old price is still needed: 4 in the
			// cart going from 300 to 350 adds 200 to _total.
			if (num > 0) {//调价会影响加入购物车的总额
				_total += (price - goods.getPrice()) * num;
				showTotal();
			}
			goods.setPrice(price);
			_adapterGoods.notifyDataSetChanged();
			if (_adapterCart != null) {
				_adapterCart.rebuild(_suppliers);
			}
			if (ActBuyLib.this._adapterSupplier != null) {//有可能更新了供应商仍然需要货的条件
				ActBuyLib.this._adapterSupplier.notifyDataSetChanged();
			}
		}});
	}
	
	private void showDialogSetGoodsSn(final BeanBuyLibSupplier supplier,int goodsPosi){
		final Map<String,Object> rqMap = new HashMap<String, Object>();
		rqMap.put("a", ShopBean.getIns().getId());
		rqMap.put("b", supplier.getId());
		
		new DialogSetSn<BeanSupplyGoodsWsBasic>(ActBuyLib.this, goodsPosi
			,lvGoods, supplier.getGoods(), R.string.set_order
			,"buyLib/setSn",rqMap, new PositionChangeNotify() {@Override public void positionChangeNotify(int f, int t) {
				// Resetting the supplier rebuilds the goods list in its new order.
				_adapterGoods.setSupplier(supplier);//因为商品的序号变了，所以需要重设供应商
			}});
	}
	
	/**设置商品的常用数量*/
	private void clickSetGoodsNumBase(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods){
		BuyLibDialogHelper.showDialogNumBase(this, goods.getName(), goods.getUnit(), R.string.hint_num_offen, new BuyLibDialogHelper.NumCallback() {@Override public void onNum(int num) {
			rqSetGoodsNumBase(supplier, goods, num);
		}});
	}
	
	private void rqSetGoodsNumBase(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods, final int num){
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
		// The amount is cast to short for the request; the progress dialog is closed in the
		// success callback.
		_logic.rqSetNum(this, supplier.getId(), goods.getId(), (short)num, new CallbackBbg() {@Override public void suc(Object rsObj) {
			dg.dismiss();
			goods.setNumBase(num);
			_adapterGoods.notifyDataSetChanged();
			toast(R.string.buy_lib_set_num_suc);
		}});
	}
	
	private void clickRemoveGoods(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods, final int goodsPosi){
		BuyLibDialogHelper.showDialogRemoveGoods(this, goods.getName(), new BuyLibDialogHelper.RemoveCallback() {@Override public void onConfirm() {
			rqRemoveGoods(supplier,goods,goodsPosi);
		}});
	}
	
	private void rqRemoveGoods(final BeanBuyLibSupplier supplier, final BeanSupplyGoodsWsBasic goods, final int goodsPosi){
		_logic.rqDelLibGoods(this, supplier.getId(), goods.getId(),new CallbackBbg() {@Override public void suc(Object rsObj) {
			// The goods' cart share leaves the totals before the item leaves the list: 3 at 120
			// lowers _num by 3 and _total by 360.
			if (goods.getNum() > 0) {//减少购物车中的总数
				_num -= goods.getNum();
				_total -= goods.getPrice() * goods.getNum();
				showTotal();
			}
			// Removes by the index captured when the menu opened.
			supplier.getGoods().remove(goodsPosi);
			_adapterGoods.setSupplier(supplier);
			if (_adapterSupplier != null) {//有可能更新了供应商仍然需要货的条件
				_adapterSupplier.notifyDataSetChanged();
			}
			toast(R.string.buy_lib_del_suc);
		}});
	}
	
	/**重排供应商列表后，供应商列表选中的是否改变了*/
	private void adjustSelectedPosiAfterReorder(int fromPosi,int toPosi){
		// Keeps the same supplier selected after a drag from fromPosi to toPosi. The dragged one
		// follows to toPosi, and ones it passed over shift by one. With selection 2, moving 0 to 3
		// gives 1, and moving 5 to 1 gives 3. Nothing changes while all suppliers are selected
		// (-1).
		final int selectedPosi = _selectedPosi;//选中的还是原来那一家供应商，如果改变了列表的位置，需要变更这个
		if (selectedPosi >= 0) {
			if (selectedPosi == fromPosi) {
				_selectedPosi = toPosi;//调整后两者相等了，说明这家被拖动而改变了位置
			}else if (fromPosi < selectedPosi && toPosi >= selectedPosi) {
				_selectedPosi --;
			}else if (fromPosi > selectedPosi && toPosi <= selectedPosi) {
				_selectedPosi ++;
			}
			if (_adapterSupplier != null) {
				_adapterSupplier.setItemSelected(toAdapterPosi(_selectedPosi));
			}
		}
	}
	
	private void clickRemoveSupplier(final BeanBuyLibSupplier supplier){
		final String message = getString(R.string.buy_lib_remove) + supplier.getName() + '？';
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(message)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			rqRemoveSupplier(supplier);
		}})
		.create()
		.show();
	}
	
	private void rqRemoveSupplier(final BeanBuyLibSupplier supplier){
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
		// After deletion the whole list is reloaded, which makes a new supplier adapter and
		// returns to all suppliers.
		_logic.rqDelSupplier(this, supplier.getId(), new CallbackBbg() {@Override public void suc(Object rsObj) {
			dg.dismiss();
			toast(R.string.buy_lib_del_suc);
			rqGetList();
		}});
	}
	
	public void onClickCallback(final View v) {
		switch (v.getId()) {
		case R.id.bla_tv_commit:
			clickAddOrder();
			break;
		case R.id.bla_bg_cart:
			hideCart();
			break;
		case R.id.bla_v_bottom:
			hideOrShowCart();
			break;
		case R.id.bla_tv_clear:
			showDialogClearCart();
			break;
		}
	}
	
	/**隐藏购物车*/
	private void hideCart(){
		vCart.setVisibility(View.GONE);
		if (_adapterGoods != null) {
			_adapterGoods.notifyDataSetChanged();//为了更新标签
		}
	}
	
	private void hideOrShowCart(){
		if (vCart.getVisibility() == View.VISIBLE) {
			hideCart();
		}else {
			// Opening the cart rebuilds its rows from _suppliers and decides whether the clear
			// button shows.
			vCart.setVisibility(View.VISIBLE);
			if (_adapterCart != null) {
				_adapterCart.rebuild(_suppliers);
			}
			updateClearCartVisibility();
		}
	}
	
	private void showDialogClearCart(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.clear_cart_dm)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			clearCart();
		}})
		.create()
		.show();
	}
	
	/**清空购物车*/
	private void clearCart(){
		if (_suppliers == null) {
			return;
		}
		// Resets every goods of every supplier, then zeroes the counters directly instead of
		// recomputing them.
		for (int i = 0, len = _suppliers.size(); i < len; i++) {
			final List<BeanSupplyGoodsWsBasic> goodList = _suppliers.get(i).getGoods();
			for (int j = 0, lenj = goodList.size(); j < lenj; j++) {
				final BeanSupplyGoodsWsBasic g = goodList.get(j);
				g.reset();
			}
		}
		_num = 0;
		_total = 0;
		if (_adapterSupplier != null) {
			_adapterSupplier.notifyDataSetChanged();
		}
		if (_adapterGoods != null) {
			_adapterGoods.notifyDataSetChanged();
		}
		if (_adapterCart != null) {
			_adapterCart.rebuild(_suppliers);
		}
		// Closes the cart panel after it has been emptied.
		hideCart();
		
		showTotal();
	}
	
	/*******************************维护供应商书单******************************************/
	/**转到所有的供应商列表*/
	private void gotoSuppliers(){
		final Intent intent = new Intent(this, ActSuppliers.class);
		intent.putExtra(ActSuppliers.EXTRA_FROM_BUY_LIB, true);
		startActivityForResult(intent, RQ_CODE_FROM_SUPPLIERS);
	}
	
	private void gotoMoreGoods(){
		if (_suppliers == null || _selectedPosi < 0 || _selectedPosi >= _suppliers.size()) {
			toast(R.string.buy_lib_select_supplier);//正常不会出现这种情况
		}else {
			gotoSupplierGoods(_suppliers.get(_selectedPosi));
		}
	}
	
	/**线上从供应商选择购买商品*/
	public void gotoAddedSupplierGoods(long supplierId, String supplierName,byte supplierType){
		// The RQ_CODE_LIB_CHANGED result brings onActivityResult back to refreshSupplierList with
		// the returned supplier_id.
		final Intent intent = new Intent(this, ActBuyLibSupplierGoods.class);
		intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_ID, supplierId);
		intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_NAME, supplierName);
		intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_TYPE, supplierType);
		startActivityForResult(intent, ActBuyLib.RQ_CODE_LIB_CHANGED);
	}
	
	private void gotoSupplierGoods(final BeanBuyLibSupplier supplier){
		gotoAddedSupplierGoods(supplier.getId(),supplier.getName(),supplier.getType());
	}
	
	private void refreshSupplierList(final long selectSupplierId){
		// Re-reads the list already held by LogicBuyLib instead of requesting it from the server.
		_suppliers = _logic.getSuppliers();
		final List<BeanBuyLibSupplier> suppliers = _suppliers;
		// With no suppliers, the goods list is cleared and the empty guide dialog is shown.
		if (suppliers == null || suppliers.isEmpty()) {
			if (_adapterSupplier != null) {
				_adapterSupplier.notifyDataSetChanged();
			}
			_adapterGoods.setSupplier(null);
			vMoreGoods.setVisibility(View.GONE);
			showEmptyGuide();
		}else{
			if(_adapterSupplier == null){
				_adapterSupplier = new AdapterBuyLibSupplier(ActBuyLib.this, suppliers, ActBuyLib.this);
				lvSupplier.setAdapter(_adapterSupplier);
			}else{
				_adapterSupplier.notifyDataSetChanged();
			}
			
			// Selection order: the requested supplier id; then all suppliers if that was shown and
			// any supplier has orders; then the previous index if still valid; else
			// findFirstSelectableAdapterPosi. For example, id 0 with _selectedPosi 3 and 5
			// suppliers selects adapter position 4.
			final int setSel;
			if (selectSupplierId > 0) {
				final int posi = findBuyLibSupplierPosi(selectSupplierId);
				if (posi < 0) {//没找到供应商
					setSel = findFirstSelectableAdapterPosi();
				}else {
					setSel = toAdapterPosi(posi);
				}
			}else if(_selectedPosi == -1){//上次选中的是全部供应商
				if (hasAnyOrders()) {
					setSel = 0;
				}else {
					setSel = findFirstSelectableAdapterPosi();
				}
			}else if (_selectedPosi >= 0 && _selectedPosi < _suppliers.size()) {
				setSel = toAdapterPosi(_selectedPosi);
			}else {
				setSel = findFirstSelectableAdapterPosi();
			}
			_adapterSupplier.setItemSelected(setSel);
			
			// Totals are recomputed from the goods quantities of the current list instead of
			// adjusted by offsets.
			recalcTotal();
			showTotal();
		}
	}
	
	private void rqGetList(){
		_logic.rqGetList(this, new CallbackBbg() {@Override public void suc(Object rsObj) {
			_suppliers = _logic.getSuppliers();
			final List<BeanBuyLibSupplier> suppliers = _suppliers;
			if (suppliers == null || suppliers.isEmpty()) {
				showEmptyGuide();
			}else{
				// The first load always makes a new adapter and starts on all suppliers;
				// DialogNotice.check runs only when the list is non-empty.
				_adapterSupplier = new AdapterBuyLibSupplier(ActBuyLib.this, suppliers, ActBuyLib.this);
				lvSupplier.setAdapter(_adapterSupplier);
				
				setSelectedItem(0);
				DialogNotice.check(ActBuyLib.this);
			}
		}});
	}
	
	/**根据ID找到书单供应商的位置*/
	private int findBuyLibSupplierPosi(long supplierId){
		if (_suppliers != null) {
			// Linear search by id; returns the list index or -1.
			for (int i = 0, len = _suppliers.size(); i < len; i++) {
				if (_suppliers.get(i).getId() == supplierId) {
					return i;
				}
			}
		}
		return -1;
	}
	
	private BeanBuyLibSupplier findGoodsSupplier(BeanSupplyGoodsWsBasic g){
		if (_suppliers != null) {
			for (int i = 0, len = _suppliers.size(); i < len; i++) {
				final List<BeanSupplyGoodsWsBasic> goodList = _suppliers.get(i).getGoods();
				for (int j = 0, lenj = goodList.size(); j < lenj; j++) {
					// Matches by identity (==), so only goods objects held in _suppliers are
					// found; otherwise null is returned.
					if (goodList.get(j) == g) {
						return _suppliers.get(i);
					}
				}
			}
		}
		return null;
	}
	
	/**根据购物车，重新计算总数和金额*/
	private void recalcTotal(){
		// Sums quantity and quantity times price over every goods: 3 at 100 plus 2 at 50 gives
		// _num 5 and _total 400.
		_num = 0;
		_total = 0;
		if (_suppliers != null) {
			List<BeanSupplyGoodsWsBasic> goodList;
			BeanSupplyGoodsWsBasic g;
			for (int i = 0, len = _suppliers.size(); i < len; i++) {
				goodList = _suppliers.get(i).getGoods();
				for (int j = 0, lenj = goodList.size(); j < lenj; j++) {
					g = goodList.get(j);
					if (g.getNum() > 0) {
						_num += g.getNum();
						_total += g.getPrice() * g.getNum();
					}
				}
			}
		}
	}
	
	private int findFirstSelectableAdapterPosi(){
		final int posi;
		// Returns adapter position 0 (all suppliers) when any orders exist or the list is empty,
		// otherwise 1, the first supplier; it is only reached from refreshSupplierList with a
		// non-empty list.
		if (hasAnyOrders() || _suppliers.isEmpty()) {//存在订单的，显示全部
			posi = 0;
		}else{//第一个
			posi = 1;
		}
		return posi;
	}
	
	private boolean hasAnyOrders(){
		if (_suppliers != null) {
			for (int i = 0, len = _suppliers.size(); i < len; i++) {
				if (!_suppliers.get(i).getOrders().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}
	
	private int toAdapterPosi(int supPosi){
		// Position 0 of the supplier adapter is taken by the all-suppliers row, so list index 2
		// becomes position 3.
		return supPosi + 1;
	}
	
	private void showEmptyGuide(){
		// Not cancellable: the user either opens supplier management or leaves the screen through
		// finish().
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.buy_lib_empty)
		.setCancelable(false)
		.setPositiveButton(R.string.buy_lib_manage, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoSuppliers();
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			finish();
		}})
		.show();
	}
	
	/**显示数量和总价*/
	private void showTotal(){
		tvNum.setText(Integer.toString(_num));
		// The int total is formatted by MyUtils.getMoneyWithLabel, and the clear button visibility
		// follows the new count.
		tvTotal.setText(MyUtils.getMoneyWithLabel(_total));
		
		updateClearCartVisibility();
	}
	
	private void refreshCartNumUi(){
		// Used when a quantity change is refused, so the rows show the stored quantity again.
		if (_adapterGoods != null) {
			_adapterGoods.notifyDataSetChanged();
		}
		if (_adapterCart != null) {
			_adapterCart.rebuild(_suppliers);
		}
	}
	/**加入购物车之前需要收货*/
	private void showMustGotGoodsBeforeAdd(final BeanBuyLibSupplier supplier){
		final SupplyOrderWsDO order = supplier.findFirstNeedGotGoodsOrder();
		// Nothing shows when the supplier has no order waiting to be received.
		if (order == null) {
			return;
		}
		String sSn = Integer.toString(order.getSn());
		// Only the last three digits of the order number are kept: 123456 becomes 456. The result,
		// time and amount replace the '?' in the message text.
		if (sSn.length() > 3) {
			sSn = sSn.substring(sSn.length() - 3);
		}
		final String des = sSn + order.getOrderTimeText() + MyUtils.getMoneyWithLabel(order.getTotal());
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(getString(R.string.buy_lib_must_got_goods_before_add).replace("?", des))
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.order_opt_got_goods, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
				// An AdapterOrderSupply over this supplier's orders is used for rqSetStatus; its
				// notifyDataSetChanged also refreshes the goods and supplier lists so status
				// changes reach this screen.
				final AdapterOrderSupply adapter = new AdapterOrderSupply(ActBuyLib.this, supplier.toBeanSupplier(), supplier.getOrders()) {
					@Override
					public void notifyDataSetChanged() {
						super.notifyDataSetChanged();
						if (_adapterGoods != null) {
							_adapterGoods.notifyDataSetChanged();
						}
						if (_adapterSupplier != null) {
							_adapterSupplier.notifyDataSetChanged();
						}
					}
				};
				if (ShopBean.getIns().getType() == ShopType.TYPE_STORE_MAIN) {//该类型的店铺收货前需先验货签收
					// These shops first sign the goods check, which then sets
					// ORDER_STATUS_GOT_GOODS_PRE; other shop types set ORDER_STATUS_GOT_GOODS
					// directly.
					BuyLibDialogHelper.showDialogGoodsCheck(ActBuyLib.this, supplier, order, new BuyLibDialogHelper.GoodsCheckCallback() {@Override public void onSign() {
						adapter.rqSetStatus(order, OrderStatusNew.ORDER_STATUS_GOT_GOODS_PRE, R.string.order_opt_got_goods);
					}});
				}else {
					adapter.rqSetStatus(order, OrderStatusNew.ORDER_STATUS_GOT_GOODS, R.string.order_opt_got_goods);
				}
			}})
			.create()
			.show();
	}
	
	/**点击购物车，再点击清空，在购物车同时出现数量：0时，清空按钮就不显示了*/
	private void updateClearCartVisibility(){
		if (vCart.getVisibility() == View.VISIBLE) {
			tvClearCart.setVisibility(_num > 0? View.VISIBLE : View.GONE);
		}
	}
	
	private void clickAddOrder(){
		// An empty cart cannot be ordered.
		if (_num < 1) {
			toast(R.string.abuy_t_no_goods);
			return;
		}
		// _isAddingOrder stays true from the confirm dialog until the result is handled or the
		// dialog is cancelled. A repeat tap shows a notice. On OK, a finished request triggers
		// refreshAfterOrder; otherwise the flag is released after 6000 ms so ordering can be tried
		// again.
		if (_isAddingOrder) {//重复点击了
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.dm_has_adding_order)
			.setPositiveButton(R.string.known, new DialogInterface.OnClickListener(){
				@Override public void onClick(DialogInterface dialog,int which) {
					if (_isAddOrderFinish) {
						MyUtils.addBugInfo(getClass(), 36, "820-_isAddingOrder = " + _isAddingOrder);
						ActBuyLib.this.refreshAfterOrder();
					}else {
						MyUtils.addBugInfo(getClass(), 36, "823-_isAddingOrder = " + _isAddingOrder);
						new Handler(){
							@Override
							public void handleMessage(Message msg) {
								ActBuyLib.this._isAddingOrder = false;
							}
						}.sendEmptyMessageDelayed(0, 6000);
					}
				}
			})
			.create()
			.show();
		}else{
			// Set before the confirm dialog so a tap during confirmation is caught; both the
			// cancel button and dialog cancel clear it again.
			_isAddingOrder = true;
			//下单前先确认
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.supply_dm_commit_order)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_isAddingOrder = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					_isAddingOrder = false;
				}
			})
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rqAddOrder();
				}
			})
			.create()
			.show();
		}
		
	}
	
	/**
	 * _isAddOrderFinish turns true when rqAddOrder's success callback arrives; _isAddingOrder
	 * blocks a second order meanwhile.
	 */
	private boolean _isAddOrderFinish;
	private boolean _isAddingOrder;
	private void rqAddOrder(){
		// Marks the request as in flight for the repeat-tap check.
		_isAddOrderFinish = false;
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.requesting);
		// The whole supplier list is sent; showOrderResult pairs the pending orders of the
		// returned AddOrderRs with the reply entries by index.
		_logic.rqAddOrder(this, _suppliers, new CallbackBbg() {@Override public void suc(Object rsObj) {
			dg.dismiss();
			_isAddOrderFinish = true;
			showOrderResult((AddOrderRs) rsObj);
		}});
	}
	
	/**下单后，清空购物车，并更新供应商标签和侧边的订单列表*/
	private void refreshAfterOrder(){
		// Clears the cart, then reloads the goods view so orders attached by showOrderResult
		// appear, and finally releases _isAddingOrder.
		clearCart();
		if (_adapterSupplier != null) {
			_adapterSupplier.notifyDataSetChanged();
		}
		
		if(_selectedPosi == -1){
			_adapterGoods.setAllOrders(_suppliers);
		}else if(_suppliers != null && _selectedPosi >= 0 && _selectedPosi < _suppliers.size()){
			_adapterGoods.setSupplier(_suppliers.get(_selectedPosi));
		}
		
		_isAddingOrder = false;
	}

	/**确定下单结果对话框后*/
	private void onOrderResultConfirmed(int sucCount){
		// With no successful order the cart is kept so the user can retry.
		if(sucCount > 0){
			refreshAfterOrder();
		}else{
			_isAddingOrder = false;
		}
	}

	private void showOrderResult(AddOrderRs rs){
		// Reads data.orders from the reply; when it is missing or empty the screen is refreshed
		// and the cart cleared.
		final JSONArray ja = BbgJSONUtil.getJSONArray(BbgJSONUtil.getJSONObject(rs.jo, "data"), "orders");
		if(ja == null || ja.length() < 1)
		{
			//应该不会有这种形式的返回
			refreshAfterOrder();
			return;
		}
		final StringBuilder sb = new StringBuilder();
		int sucCount = 0;
		final String sSuc = getString(R.string.dm_add_order_suc_buy_lib);
		final String sColon = getString(R.string.colon);
		JSONObject item;
		LogicBuyLib.PendingBuyLibOrder p;
		final List<LogicBuyLib.PendingBuyLibOrder> pending = rs.pending;
		for (int i = 0, len = ja.length(); i < len; i++) {
			item = BbgJSONUtil.getJSONObjectAt(ja, i);
			if(item == null){
				continue;
			}
			// Reply entry i is matched to pending order i. An order object is created and counted
			// in sucCount only when ok is true and a pending order exists.
			p = i < pending.size()? pending.get(i) : null;
			
			final boolean suc = item.optBoolean("ok", false);
			if(suc && p != null){
				sucCount ++;
				// Built from the reply's id and sn plus the pending total and goods; status is set
				// only when the field is present and not null.
				SupplyOrderWsDO order = new SupplyOrderWsDO(BbgJSONUtil.getLong(item, "id", 0L), BbgJSONUtil.getInt(item, "sn", 0), p.total, p.ogs);
				if(item.has("status") && !item.isNull("status")){
					order.setStatus(BbgJSONUtil.getByte(item, "status", (byte) 0));
				}
				order.setType(p.st);
				// Appended to the supplier's orders, so hasAnyOrders and the all-orders view see
				// it.
				p.displaySupplier.getOrders().add(order);
			}
			
			if(sb.length() > 0){
				sb.append('\n');
			}
			// Without a pending order the name comes from the reply's b field via
			// findSupplierName.
			final String supplierName = p != null? p.supplierName : findSupplierName(BbgJSONUtil.getLong(item, "b", 0L));
			sb.append(supplierName);
			if(suc){
				sb.append(sSuc);
			}else{
				sb.append(sColon).append(BbgJSONUtil.getString(item, "err"));
			}
		}
		final int sucCountFinal = sucCount;
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(sb.toString())
		.setCancelable(false)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
			onOrderResultConfirmed(sucCountFinal);
		}})
		.show();
	}
	
	private String findSupplierName(long supplierId){
		if (_suppliers != null) {
			for (int i = 0, len = _suppliers.size(); i < len; i++) {
				final BeanBuyLibSupplier supplier = _suppliers.get(i);
				if (supplier.getId() == supplierId) {
					return supplier.getName();
				}
			}
		}
		// An unknown id is shown as the number itself.
		return Long.toString(supplierId);
	}
}
