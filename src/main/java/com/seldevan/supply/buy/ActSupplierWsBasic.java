/*
 * Shows one wholesale supplier's categories, goods, cart and orders, and lets the shop place an
 * order with it. The supplier object is picked by list index from LogicSupply and serves as shared
 * state: its categories, cart list, phone and orders are read and changed here directly. onCreate
 * either fetches details over the network or reuses cached ones, then showDetail wires the
 * category, goods and cart lists to one add/subtract listener that keeps _num and _total in step.
 * Committing collects every goods with a positive count across all categories, posts them, records
 * the new order locally and closes the screen with RESULT_OK.
 */
package com.seldevan.supply.buy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.ActCertificate;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopTagSupply;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.ActStatSupplyCustomer;
import com.seldevan.supply.AdapterOrderSupply;
import com.seldevan.supply.SupplyOgDO;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * Owner of the category adapter; setSelectedCata is the callback through which choosing a category
 * changes which goods are listed.
 */
public final class ActSupplierWsBasic extends BaseAct implements AdaCWsBasic.IOwner{

	/**
	 * Supplier being shown, taken from LogicSupply's list, so changes to its phone, cart and
	 * orders are made on that same object.
	 */
	private BeanSupplier _supplier;
	/**
	 * Categories from the supplier's detail; the goods and cart adapters are only built when this
	 * is non-null.
	 */
	private BeanCataWsBasic[] _catas;

	private AdapterSupplyGoodsWsBasic _adapterGoods;
	
	@InjectView(id=R.id.saw_wt)
	private WdTel wt;
	@InjectView(id=R.id.saw_v_account)
	private View vAccount;
	@InjectView(id=R.id.saw_tv_account)
	private TextView tvAccount;
	@InjectView(id=R.id.saw_tv_liaison)
	private TextView tvLiaison;
	@InjectView(id=R.id.saw_tv_liaison_set, click="onClickCallback")
	private TextView tvLiaisonSet;
	@InjectView(id=R.id.saw_tv_cer, click="onClickCallback")
	private TextView tvCer;
	
	@InjectView(id=R.id.saw_wtb)
	private WdTopBar wtb;
	@InjectView(id=R.id.saw_lv_orders)
	private ListView lvOrders;
	@InjectView(id=R.id.saw_line_order_bottom)
	private View lineOrderBottom;
	
	@InjectView(id=R.id.saw_lv_cart)
	private ListView lvCart;
	@InjectView(id=R.id.saw_lv_goods)
	private ListView lvGoods;
	@InjectView(id=R.id.saw_lv_cata)
	private ListView lvCata;
	@InjectView(id=R.id.saw_tv_total)
	private TextView tvTotal;
	@InjectView(id=R.id.saw_tv_num)
	private TextView tvNum;
	@InjectView(id=R.id.saw_tv_commit, click="onClickCallback")
	private TextView tvCommit;
	@InjectView(id=R.id.saw_tv_clear, click="onClickCallback")
	private TextView tvClearCart;
	@InjectView(id=R.id.saw_v_bottom, click="onClickCallback")
	private View vTotal;
	@InjectView(id=R.id.saw_v_cart)
	private View vCart;
	@InjectView(id=R.id.saw_bg_cart, click="onClickCallback")
	private View vBgCart;

	/**
	 * Cart totals: _num is the sum of item counts and _total the sum of price times count, updated
	 * step by step by the add/subtract listener and rebuilt from scratch by showTotalInit.
	 */
	private int _total;
	private int _num;
	
	private AdapterOrderSupply _adapterOrder;

	private AdapterSupplyGoodsWsBasic _adapterGoodsCart;

	/**
	 * Goods with a positive count; the cart adapter holds this list, so it is changed in place
	 * rather than replaced.
	 */
	private List<BeanSupplyGoodsWsBasic> _goodsesCart;

	/**
	 * Goods of the currently selected category; the goods adapter keeps this list reference, so
	 * setSelectedCata refills it in place.
	 */
	private List<BeanSupplyGoodsWsBasic> _goodses;

	private AdaCWsBasic _adaC;

	/**
	 * Request code for the goods editor; its OK result redraws both goods lists.
	 */
	private final int RQ_CODE_GOODS = 9;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supplier_act_wholesale);
		
		// Extra "A" is an index into LogicSupply's supplier list, defaulting to 0; the same index
		// is passed on to the certificate screen.
		BeanSupplier s = LogicSupply.getIns().getSuppliers().get(getIntent().getIntExtra("A", 0));
		_supplier = s;
		wtb.setText(s.getName());
		wt.setText(s.getTel());
		wt.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDialogSetLiasion();
				return true;
			}
		});
		wtb.setTextRight(R.string.statistics, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActSupplierWsBasic.this, ActStatSupplyCustomer.class);
				i.putExtra(ActStatSupplyCustomer.INTENT_ID, _supplier.getId());
				i.putExtra(ActStatSupplyCustomer.INTENT_IS_SUPPLIER, false);
				startActivity(i);
			}
		});

		// 缓存超过2小时则重新请求
		if(s.getCatas() == null || System.currentTimeMillis() - s.getTimeRefresh() >= 1000 * 60 * 60 * 2){
			// Missing or stale details are fetched again, and showDetail then runs in the
			// response.
			rqSupplier(s);
		} else {
			// The cache is fresh when under 2 × 60 × 60 × 1000 = 7,200,000 ms old; totals are then
			// recomputed from the counts stored on the cached goods.
			showDetail(s);
			showTotalInit();
		}
		// The orders section appears only once the supplier has an orders list; rqAddOrder creates
		// that list on the first order.
		if(s.getOrders() != null){
			showOrders();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results refresh anything; request code 1 redraws the order list and passes
		// RESULT_OK up so the caller can refresh too.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case RQ_CODE_GOODS:
				_adapterGoods.notifyDataSetChanged();
				_adapterGoodsCart.notifyDataSetChanged();
				break;
			case 1:
				_adapterOrder.notifyDataSetChanged();
				setResult(RESULT_OK);
				break;
			}
		}
	}
	
	/**
	 * 请求批发商详细信息
	 */
	private void rqSupplier(final BeanSupplier s) {
		// The progress dialog is dismissed only in the response, after the detail is stored and
		// shown.
		final DialogProgressBbg dg = new DialogProgressBbg(this, R.string.loading);
		NetBbg.getBbgUi(new NetBbg.GetBbg(){
			@Override public void response(JSONObject jo) {
				s.setDetail(jo);
				showDetail(s);
				dg.dismiss();
			}
			// The query carries supplier id and type; the shop id is appended only when a ShopBean
			// instance exists.
			public StringBuilder urlPathAndData() {
				StringBuilder sb = new StringBuilder("supply/getWx")
				.append("?id=").append(s.getId())
				.append("&st=").append(s.getType())
				;
				ShopBean shop = ShopBean.getIns();
				if(shop != null){
					sb.append("&did=").append(shop.getId());
				}
				return sb;
			}
		});
	}

	/**
	 * 显示详细信息
	 */
	private void showDetail(final BeanSupplier s) {
		// The captain's account is shown and copyable by long press; without one, the certificate
		// entry is hidden for supplier types above 12.
		final BeanWorker cap = s.getCap();
		if(cap.getAccount() != null){
			vAccount.setVisibility(View.VISIBLE);
			tvAccount.setText(cap.getAccount());
			tvAccount.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					MyUtils.copy(ActSupplierWsBasic.this, cap.getAccount());
					return true;
				}
			});
		} else {
			if(s.getType() > 12){
				tvCer.setVisibility(View.GONE);
			}
		}
		BeanCataWsBasic[] catas = s.getCatas();
		_catas = catas;
		if(catas != null){
			_adaC = new AdaCWsBasic(this, this, catas);
			lvCata.setAdapter(_adaC);
			// One listener serves both the goods and cart lists, so a change made in either
			// updates totals, cart membership and the category adapter.
			AdapterSupplyGoodsWsBasic.AddSubListener addSubListener = new AdapterSupplyGoodsWsBasic.AddSubListener() {
				@Override
				public void notify(BeanSupplyGoodsWsBasic g, int doType) {
					_num += doType;
					_total += g.getPrice() * doType;
					showTotal();
					// With a step of 1 taking a count at price 350 from 0 to 1, _num rises by 1,
					// _total by 350, and the count equals the step so the item joins the cart; a
					// step of -1 from 1 to 0 subtracts 350 and removes it.
					if(g.getNum() == doType){
						_goodsesCart.add(g);
						_adapterGoodsCart.notifyDataSetChanged();
					} else if(g.getNum() == 0) {
						_goodsesCart.remove(g);
						_adapterGoodsCart.notifyDataSetChanged();
					}
					_adaC.notifyDataSetChanged();
				}
			};
			_goodses = new ArrayList<BeanSupplyGoodsWsBasic>();
			_adapterGoods = new AdapterSupplyGoodsWsBasic(this, _goodses, addSubListener);
			lvGoods.setAdapter(_adapterGoods);
			
			// Preselects the first category that has goods; if all are empty nothing is selected
			// and the goods list stays empty.
			final int len = catas.length;
			for(int i=0; i<len; i++){
				BeanCataWsBasic c = catas[i];
				if(c.getGoodses().size() > 0){
					_adaC.setItemSelected(i);
					break;
				}
			}

			_goodsesCart = s.getCart();
			_adapterGoodsCart = new AdapterSupplyGoodsWsBasic(this, _goodsesCart, addSubListener);
			lvCart.setAdapter(_adapterGoodsCart);

			// Goods open for editing only when the supplier's tag includes TAG_MANAGE_BY_CUSTOMER;
			// the static setter hands over supplier, current category and item before the editor
			// starts.
			if(MyUtils.and(_supplier.getTag(), ShopTagSupply.TAG_MANAGE_BY_CUSTOMER)){
				lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override public void onItemClick(AdapterView<?> parent, View arg1, int posi, long arg3) {
						ActSupplyBasicGoods.setGoods(_supplier, _catas[_adaC.getPosiChecked()], _goodses.get(posi));
						startActivityForResult(new Intent(ActSupplierWsBasic.this, ActSupplyBasicGoods.class), RQ_CODE_GOODS);
					}
				});
			}
		}
		
		// Runs even when catas is null so the totals bar always shows the current values.
		showTotal();
	}

	/**
	 * 初始化数量、总价
	 */
	private void showTotalInit(){
		// Rebuilds totals from every category rather than the cart list; counts 2 and 3 at prices
		// 100 and 50 give num 5 and total 2×100 + 3×50 = 350.
		int total = 0, num = 0;
		BeanCataWsBasic[] cs = _catas;
		final int LENI = cs.length;
		for(int i=0; i<LENI; i++){
			BeanCataWsBasic c = cs[i];
			List<BeanSupplyGoodsWsBasic> gs = c.getGoodses();
			final int LENJ = gs.size();
			for(int j=0; j<LENJ; j++){
				BeanSupplyGoodsWsBasic g = gs.get(j);
				if(g.getNum() > 0){
					num += g.getNum();
					total += g.getNum() * g.getPrice();
				}
			}
		}
		_total = total;
		_num = num;
		showTotal();
	}
	
	/** 显示相关订单*/
	private void showOrders() {
		lineOrderBottom.setVisibility(View.VISIBLE);
		_adapterOrder = new AdapterOrderSupply(this, _supplier);
		lvOrders.setAdapter(_adapterOrder);
	}

	@Override
	public void setSelectedCata(int posi) {
		// Refills the list the goods adapter holds; a null or empty category leaves it empty.
		_goodses.clear();
		BeanCataWsBasic cur = _catas[posi];
		List<BeanSupplyGoodsWsBasic> gs = cur.getGoodses();
		if(gs != null && gs.size() > 0){
			_goodses.addAll(gs);
		}
		_adapterGoods.notifyDataSetChanged();
	}
	
	/**
	 * Target of the click attributes in the view injections; dispatches by view id.
	 */
	public void onClickCallback(View v) {
		switch(v.getId()){
		case R.id.saw_v_bottom:
			hideOrShowCart();
			break;
		case R.id.saw_tv_commit:
			clickAddOrder();
			break;
		case R.id.saw_tv_liaison_set:
			showDialogSetLiasion();
			break;
		case R.id.saw_tv_cer:{
			Intent i = new Intent(this, ActCertificate.class);
			i.putExtra("A", getIntent().getIntExtra("A", 0));
			startActivity(i);
		}
			break;
		case R.id.saw_bg_cart:
			hideCart();
			break;
		case R.id.saw_tv_clear:
			showDialogClearCart();
			break;
		}
	}
	
	/**
	 * 显示设置采购联系人弹窗
	 */
	private void showDialogSetLiasion() {
		final AlertDialog dg;
		final EditText etTel = new EditText(this);
		etTel.setText(_supplier.getTel());
		etTel.setInputType(InputType.TYPE_CLASS_PHONE);
		etTel.setSelectAllOnFocus(true);
		dg = new AlertDialog.Builder(this)
		.setTitle(com.seldevan.common.R.string.tel_title)
		.setView(etTel)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(com.seldevan.common.R.string.save, null)
		.create();
		dg.show();
		// The positive button's listener is set after show(), since getButton returns the button
		// only once the dialog is shown; this keeps the dialog open on an invalid number or failed
		// request and dismisses it only on success.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String tel = etTel.getText().toString().trim();
				// Only a number MyUtils accepts is sent; the label and the supplier's phone change
				// only after the server reports success.
				if(MyUtils.isPhonenum(tel)){
					Map<String, Object> d = new HashMap<String, Object>();
					final ShopBean mi = ShopBean.getIns();
					d.put("isSupplier", true);
					d.put("st", mi.getType());
					d.put("a", mi.getId());
					d.put("b", _supplier.getId());
					d.put("tel", tel);
					d.put("udid", mi.getUdid());
					NetBbg.postBbgUi("org/setCoopBuser", d, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if(NetBbg.isSuc(msg)){
								wt.setText(tel);
								_supplier.setTel(tel);
								toast(R.string.t_set_suc);
								dg.dismiss();
							} else {
								toast(com.seldevan.common.R.string.t_set_fail);
							}
						}
					});
				} else {
					toast(R.string.phone_num_illegal);
				}
			}
		});
	}

	/**
	 * 隐藏购物车
	 */
	private void hideCart() {
		vCart.setVisibility(View.GONE);
		// Redraws the goods list because counts may have been changed through the cart list while
		// it was open.
		_adapterGoods.notifyDataSetChanged();
	}

	/**
	 * 显示或隐藏购物车
	 */
	private void hideOrShowCart() {
		if(vCart.getVisibility() == View.VISIBLE){
			hideCart();
		} else {
			vCart.setVisibility(View.VISIBLE);
			_adapterGoodsCart.notifyDataSetChanged();
		}
	}
	
	private void showDialogClearCart() {
		final AlertDialog dg = new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.clear_cart_dm)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// clearCart must run before the cart list is emptied, since it resets counts by
				// walking that list; the goods and category adapters then redraw the zeroed
				// counts.
				clearCart();
				_num = _total = 0;
				_goodsesCart.clear();
				_adapterGoods.notifyDataSetChanged();
				_adaC.notifyDataSetChanged();
				hideCart();
				showTotal();
			}
		})
		.create();
		dg.show();
	}

	/**
	 * 清除购物车
	 */
	private void clearCart() {
		// Calls reset on each goods in the cart; the list and the totals are left as they are, so
		// callers clear those themselves.
		List<BeanSupplyGoodsWsBasic> gs = _goodsesCart;
		final int len = gs.size();
		for(int i=0; i<len; i++){
			gs.get(i).reset();
		}
	}
	
	private void showTotal(){
		tvNum.setText(Integer.toString(_num));
		tvTotal.setText(MyUtils.getMoneyWithLabel(_total));
		// The clear action is offered only when something is in the cart.
		tvClearCart.setVisibility(_num > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 检查大米商是否有未签收的订单<br>
	 * 未签收是不允许下单的
	 */
	private boolean checkForRice() {
		// Applies to one fixed supplier id only; every other supplier, or one with no orders list,
		// returns true at once.
		if(_supplier.getId() == 49545935L){ // 大米商
			List<SupplyOrderWsDO> orders = _supplier.getOrders();
			if(orders != null){
				final int len = orders.size();
				for(int i=0; i<len; i++){
					final SupplyOrderWsDO order = orders.get(i);
					byte sta = order.getStatus();
					// An order whose status is from handed out up to but not including got goods
					// blocks ordering; the first such order shows a dialog offering a call or
					// marking that order received, and returns false.
					if(sta >= OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT && sta < OrderStatusNew.ORDER_STATUS_GOT_GOODS){
						new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_alert)
						.setMessage("您有未签收的订单，请先签收完后再下单")
						.setNegativeButton(com.seldevan.common.R.string.ask_bbg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MyUtils.call(ActSupplierWsBasic.this, "13000000000");
							}
						})
						.setPositiveButton(R.string.order_opt_got_goods, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								_adapterOrder.rqSetStatus(order, OrderStatusNew.ORDER_STATUS_GOT_GOODS, R.string.order_opt_got_goods);
							}
						})
						.create()
						.show();
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/** 下单的回调接口*/
	private void clickAddOrder() {
		// Ordering needs at least one item and, for the fixed supplier, no unreceived orders; the
		// request is sent only after confirmation.
		if(_num < 1){
			toast(R.string.abuy_t_no_goods);
		} else {
			if(checkForRice()){
				new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.supply_dm_commit_order)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqAddOrder();
					}
				})
				.create()
				.show();
			}
		}
	}
	

	/**
	 * 请求下单
	 */
	private void rqAddOrder() {
		final DialogProgressBbg dialog = new DialogProgressBbg(this, R.string.requesting);
		// 请求字段
		Map<String, Object> rqMap = new HashMap<String, Object>();
		ShopBean shop = ShopBean.getIns();
		rqMap.put("uname", shop.getMyName());
		rqMap.put("tel", shop.getMyTel());
		// 终端
		rqMap.put("term", AppContext.utils.getTerm());
		// 下单场景
		rqMap.put("scene", (short) 2);
		// 下单人ID
		rqMap.put("did", shop.getId());
		// 供货商id
		rqMap.put("fk", _supplier.getId());
		// 供货商类型
		final byte st = _supplier.getType();
		rqMap.put("st", _supplier.getType());
		// The canteen field is sent only for inner-maker suppliers.
		if(st == ShopType.TYPE_INNER_MAKER){
			rqMap.put("canteen", shop.getCanteen());
		}
		rqMap.put("uid", shop.getUid());
		rqMap.put("total", _total);
		rqMap.put("host", AppContext.utils.getHostId());
		rqMap.put("payMethod", 1);
		List<Map<String, Object>> rqOgs = new ArrayList<Map<String, Object>>();
		rqMap.put("ogs", rqOgs);
		// 本地记录
		final List<SupplyOgDO> ogs = new ArrayList<SupplyOgDO>();
		
		// Order lines come from every category, not from the cart list, taking each goods with a
		// positive count; numBase is added only when positive and guid only when present.
		BeanCataWsBasic[] cs = _catas;
		final int LENI = cs.length;
		for(int i=0; i<LENI; i++){
			BeanCataWsBasic c = cs[i];
			List<BeanSupplyGoodsWsBasic> gs = c.getGoodses();
			final int LENJ = gs.size();
			for(int j=0; j<LENJ; j++){
				BeanSupplyGoodsWsBasic g = gs.get(j);
				if(g.getNum() > 0){
					Map<String, Object> mapOg = new HashMap<String, Object>(4);
					mapOg.put("gid", g.getId());
					mapOg.put("num", g.getNum());
					if(g.getNumBase() > 0){
						mapOg.put("numBase", g.getNumBase());
					}
					mapOg.put("norms", g.getNorms());
					Long guid = g.getOrderGuid();
					if(guid != null){
						mapOg.put("guid", guid);
					}
					rqOgs.add(mapOg);
					
					// A local line is kept for each goods, with its count narrowed to short, to
					// build the order entry without refetching.
					ogs.add(new SupplyOgDO(g.getName(), (short) g.getNum(), g.getUnit(), g.getPrice()));
				}
			}
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg(){
			@Override public void response(JSONObject jo) {
				// On the first order the orders list is created, the supplier is added to
				// suppliersHasOrder and the order list is built, so _adapterOrder exists before it
				// is notified.
				if(NetBbg.isSuc(jo)){
					JSONObject job = BbgJSONUtil.getJSONObject(jo, "data1");
					List<SupplyOrderWsDO> orders = _supplier.getOrders();
					if(orders == null){
						orders = new ArrayList<SupplyOrderWsDO>();
						_supplier.setOrders(orders);
						LogicSupply.getIns().getSuppliersHasOrder().add(_supplier);
						showOrders();
					}
					// Id and sn come from data1, defaulting to 0 when missing; the total is the
					// one that was sent.
					orders.add(new SupplyOrderWsDO(BbgJSONUtil.getLong(job, "id", 0L), BbgJSONUtil.getInt(job, "sn", 0), _total, ogs));
					_adapterOrder.notifyDataSetChanged();
					// showDialogAddSuc calls finish, yet the cart is still reset afterwards
					// because finish does not stop this method.
					showDialogAddSuc(R.string.dm_add_order_suc);
					clearCart();
					_goodsesCart.clear();
				} else {
					Toast.makeText(ActSupplierWsBasic.this, BbgJSONUtil.getString(jo, "msg"), 0).show();
				}
				// The progress dialog closes on both success and failure.
				dialog.dismiss();
			}
			@Override public String urlPath() { return "supply/addOrderNew"; }
			@Override public Map<String, Object> request() { return rqMap; }
		});
	}

	/**
	 * Reports RESULT_OK to the caller and closes the screen.
	 */
	private void showDialogAddSuc(int msgId) {
		toast(msgId);
		setResult(RESULT_OK);
		finish();
	}
}
