/*
 * Shows the shop's suppliers in one list and, in a second list, the suppliers that have open
 * orders together with those orders. Supplier data lives in the LogicSupply singleton. When
 * suppliers are already loaded they are shown from it, and the cached order list is reused if it
 * was refreshed within the last hour. Otherwise suppliers are fetched first and the orders request
 * follows on success. Tapping a supplier opens either its buy-library goods or its goods page. The
 * results of those screens decide whether the order list is redrawn or this screen returns a
 * changed supplier to its caller.
 */
package com.seldevan.supply.buy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.certificate.CertificateUploadDialog;
import com.seldevan.certificate.DialogNotice;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.FirstPage;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.AdapterOrderSupply;
import com.seldevan.supply.SupplyOrderDO;
import com.seldevan.supply.SupplyOrderWsDO;
import com.seldevan.supply.buy.lib.ActBuyLibSupplierGoods;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商店的供应商列表
 */

public final class ActSuppliers extends BaseAct {

	/**
	 * Intent key for a byte telling which screen opened this one; when it is absent the value is
	 * 0, which isFromGoodsDetail treats as a normal entry.
	 */
	public static final String INTENT_NAME_SOURCE = "a";

	/**
	 * Source byte for picking a supplier for bought goods; together with the two values below it
	 * makes isFromGoodsDetail true, so a search dialog opens at start and a newly added supplier
	 * is returned instead of listed.
	 */
	public static final byte SOURCE_BUY_GOODS = 0x01;
	/**
	 * 采购的货品来源工厂
	 */
	public static final byte SOURCE_BUY_GOODS_FACTORY = 0x02;
	/**
	 * 采购的货品来源工厂的直销商户
	 */
	public static final byte SOURCE_BUY_GOODS_FACTORY_DIRECT = 0x03;

	/**
	 * Result keys carrying the id, name and type of a supplier added while this screen was opened
	 * from goods detail.
	 */
	public static final String EXTRA_ORG_ID = "org_id";
	public static final String EXTRA_ORG_NAME = "org_name";
	public static final String EXTRA_ORG_TYPE = "org_type";

	/**
	 * Boolean intent key; when true, tapping a supplier opens its buy-library goods and a changed
	 * library is passed back to the caller.
	 */
	public static final String EXTRA_FROM_BUY_LIB = "from_buy_lib";
	/** startActivityForResult(2) */
	public static final int RQ_CODE_LIB_CHANGED = 2;

	/**
	 * Request code for the supplier goods page; a RESULT_OK reply only redraws the order list.
	 */
	public static final int RQ_CODE_ORDER_CHANGED = 1;

	private byte _source;
	@InjectView(id = R.id.sas_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.sas_lv_supplier)
	private ListView lvSuppliers;
	@InjectView(id = R.id.sas_lv_order)
	private ListView lvOrders;
	private LogicSupply _logic = LogicSupply.getIns();
	private AdapterSupplierHasOrder _adapterHasOrder;
	/**
	 * Same list object as _logic.getSuppliers(), assigned in showSupplier, so removals here change
	 * the shared data too.
	 */
	private List<BeanSupplier> _suppliers;
	private ArrayAdapter<BeanSupplier> _adapterSupplier;
	@InjectView(id = R.id.sas_line_order)
	private View lineOrder;
	/**
	 * Set once a buy-library change came back; finish() then replaces the result with one holding
	 * only the changed supplier id.
	 */
	private boolean _libChanged;
	private boolean _fromBuyLib;
	/**
	 * Id read from the returned extra supplier_id; it is 0 when the reply had no data or no such
	 * extra.
	 */
	private long _changedSupplierId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suppliers_act);
		_fromBuyLib = getIntent().getBooleanExtra(EXTRA_FROM_BUY_LIB, false);

		_source = getIntent().getByteExtra(INTENT_NAME_SOURCE, (byte) 0);
		// Cached suppliers skip the network; the order list is only shown or refreshed when an
		// order list was cached too, so a null one leaves the order list empty.
		if (_logic.getSuppliers() != null) {
			showSupplier();

			if (_logic.getSuppliersHasOrder() != null) {
				// < 1 hour
				if (System.currentTimeMillis() - _logic.getRefreshOrderTime() < 60 * 60 * 1000) {
					showOrders();
				} else {
					rqOrders();
				}
			}
		} else {
			rqSupplier();
		}
		wtb.setTextRight(R.string.function, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogOpt();
			}
		});

		// When purchasing is the shop's first page this screen acts as home: the back button is
		// replaced by a link to the main screen and an update check runs.
		if (ShopBean.getIns().getFirstPage() == FirstPage.FIRST_PAGE_PURCHASE) {
			wtb.setGoneBack();
			wtb.setTextLeft(R.string.main, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ShopBean.getIns().getType();
					startActivity(new Intent(ActSuppliers.this, ActMain.class));
				}
			});
			// 检测新版本
			new UpdateManager(this).checkNewVersion(false);
		}

		// Opened from goods detail: the supplier search dialog opens at once so the user can pick
		// or add the supplier to return.
		if (isFromGoodsDetail()) {
			SupplierFunctionHelper.showDialogSearchSupplier(this, _source);
		}
	}

	private boolean isFromGoodsDetail() {
		return _source == SOURCE_BUY_GOODS || _source == SOURCE_BUY_GOODS_FACTORY
				|| _source == SOURCE_BUY_GOODS_FACTORY_DIRECT;
	}

	/**
	 * 获取供应商
	 */
	private void rqSupplier() {
		// On success the orders request is sent before showSupplier runs; the order response reads
		// _suppliers, which showSupplier assigns from the freshly loaded list.
		_logic.rqGetSuppliers(this, new CallbackBbg() {

			@Override
			public void suc(Object rs) {
				// rq orders
				rqOrders();
				showSupplier();

				// 显示通知窗口
				if (_suppliers.size() > 0) {
					DialogNotice.check(ActSuppliers.this);
				}
			}
		});
	}

	/**
	 * 获取未完成的订单
	 */
	private void rqOrders() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				List<BeanSupplier> suppliers = _suppliers;
				int len = suppliers.size();
				// data maps each supplier id, as a string key, to that supplier's order array; for
				// example {"12": [...]} attaches those orders to the loaded supplier whose id is
				// 12.
				JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
				/*
				 * list of suppliers has orders
				 */
				List<BeanSupplier> suppliersHasOrder = new ArrayList<>(
						jsonObject.length());
				
				// save it
				_logic.setSuppliersHasOrder(suppliersHasOrder);
				// The list was handed to _logic before it is filled, so the cached object gains
				// the suppliers added below.
				Iterator<String> itr = jsonObject.keys();

				JSONArray jaOrders;
				String sid;
				long sidValue;
				BeanSupplier supplier;
				while (itr.hasNext()) {
					sid = itr.next();
					/*
					 * 添加这个供应商
					 */
					sidValue = Long.parseLong(sid);
					// Linear scan of all loaded suppliers; every supplier with the same id is
					// added, so duplicate ids appear more than once.
					for (int i = 0; i < len; i++) {
						supplier = suppliers.get(i);
						if (supplier.getId() == sidValue) {
							// 本地查询这个供应商

							// add supplier
							suppliersHasOrder.add(supplier);

							jaOrders = BbgJSONUtil.getJSONArray(jsonObject, sid);
							// Only the listed shop types get their orders parsed; a supplier of
							// any other type is still listed but keeps whatever orders it had.
							switch (supplier.getType()) {
							case ShopType.TYPE_WHOLESALER:
							case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
							case ShopType.TYPE_FACTORY:
							case ShopType.TYPE_WORKSHOP:
							case ShopType.TYPE_STORE_MAIN:
							case ShopType.TYPE_STORE_LOW:
							case ShopType.TYPE_INNER_MAKER:
								saveOrderWholesale(supplier, jaOrders);
								break;
							}
						}
					}
				}

				// show them
				showOrders();
			}

			// Replaces the supplier's orders with one SupplyOrderWsDO per array element, each
			// given the supplier's type.
			private void saveOrderWholesale(BeanSupplier supplier,
					JSONArray jaOrders) {
				int lenj = jaOrders.length();
				List<SupplyOrderWsDO> orders = new ArrayList<>(lenj);
				for (int j = 0; j < lenj; j++) {
					orders.add(new SupplyOrderWsDO(BbgJSONUtil
							.getJSONObjectAt(jaOrders, j), supplier
							.getType()));
				}
				supplier.setOrders(orders);
			}

			@Override
			public StringBuilder urlPathAndData() {
				// Builds shop/getSupplyOrdersNew?a=<shop id>, for example ?a=35 for shop 35.
				return new StringBuilder("shop/getSupplyOrdersNew").append(
						"?a=").append(ShopBean.getIns().getId());
			}
		});
	}

	private void showSupplier() {
		// Builds a fresh adapter over the shared list; ArrayAdapter with simple_list_item_1 shows
		// each supplier's toString().
		_suppliers = _logic.getSuppliers();
		_adapterSupplier = new ArrayAdapter<BeanSupplier>(this,
				android.R.layout.simple_list_item_1, _suppliers);
		lvSuppliers.setAdapter(_adapterSupplier);
		lvSuppliers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
				gotoActSupplier(i);
			}
		});
		// A long press offers deletion; returning true consumes the event so no click follows.
		lvSuppliers.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int i,
					long id) {
				showDialogSupplierOpt(i);
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		// Each helper returns true when it owns the request code, and the first one to do so ends
		// handling here.
		if (GoodsInspectionDialog.onActivityResult(requestCode, resultCode,
				data)) {
			return;
		}
		if (CertificateUploadDialog.onActivityResult(requestCode, resultCode,
				data)) {
			return;
		}
		if (SupplierFunctionHelper.onActivityResult(this, requestCode,
				resultCode, data)) {
			return;
		}
		// Only redraws the existing adapter; nothing is requested from the server.
		if (resultCode == RESULT_OK && requestCode == RQ_CODE_ORDER_CHANGED
				&& _adapterHasOrder != null) {
			// 订单有所变化
			_adapterHasOrder.notifyDataSetChanged();
		}

		if (resultCode == RESULT_OK && requestCode == RQ_CODE_LIB_CHANGED
				&& _fromBuyLib) {
			// 采购库有变化，返回结果
			_libChanged = true;
			// A copy of the reply is set as the result, but finish() sees _libChanged and replaces
			// it with an intent holding only supplier_id.
			Intent intent = data != null ? new Intent(data) : new Intent();
			// for result
			if (data != null) {
				_changedSupplierId = data.getLongExtra(
						"supplier_id", 0);
			}

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void showDialogSupplierOpt(int position) {
		final BeanSupplier supplier = _suppliers.get(position);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(supplier.getName())
				.setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						rqDelSupplier(supplier, position);
					}
				}).create().show();
	}

	private void rqDelSupplier(final BeanSupplier supplier, final int position) {

		// Suppliers whose buyFrom value exceeds 1 cannot be unbound from here.
		if (supplier.getBuyFrom() > 1) {
			toast(R.string.supplier_t_del_error_buy_type);
			return;
		}

		/*
		 * 是否有未完结的订单
		 */
		List<? extends SupplyOrderDO> orders = supplier.getOrders();

		// Any order with a status below ORDER_STATUS_GOT_GOODS blocks deletion; null or empty
		// orders allow it.
		if (orders != null && orders.size() > 0) {
			int len = orders.size();
			int status;
			for (int i = 0; i < len; i++) {
				status = orders.get(i).getStatus();
				if (status < OrderStatusNew.ORDER_STATUS_GOT_GOODS) {
					toast(R.string.supplier_t_del_error_has_order);
					return;
				}
			}
		}

		// Request body for org/unbindSupplier: supplier id and type, this shop as buyer, the
		// current user id as editor, and the host id.
		Map<String, Object> map = new HashMap<String, Object>();
		ShopBean shop = ShopBean.getIns();
		map.put("supplierId", supplier.getId());
		map.put("buyerId", shop.getId());
		map.put("editor", shop.getUid());
		map.put("supplierType", supplier.getType());
		map.put("buyerHost", AppContext.utils.getHostId());
		// On success the supplier itself is removed from the list shared with _logic.
		NetBbg.postBbgUi("org/unbindSupplier", map, false, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONObject obj = (JSONObject) msg.obj;
					// Removal is by object, so the position captured when the dialog opened is not
					// relied on.
					_suppliers.remove(supplier);
					_adapterSupplier.notifyDataSetChanged();
					toast(R.string.t_del_suc);
				}
			}
		});
	}

	/**
	 * 进入这个供应商的商品页面
	 * 
	 * @param positionSupplier
	 *            position in the supplier list
	 */
	private void gotoActSupplier(int positionSupplier) {
		Intent intent;
		BeanSupplier supplier = _suppliers.get(positionSupplier);
		// From the buy library the supplier is identified by id, name and type; otherwise only its
		// index in _suppliers is passed under "A", which ties the target to this list's order.
		if (_fromBuyLib) {
			// 从采购库进入
			intent = new Intent(this, ActBuyLibSupplierGoods.class);
			intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_ID, supplier.getId());
			intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_NAME, supplier.getName());
			intent.putExtra(ActBuyLibSupplierGoods.EXTRA_SUPPLIER_TYPE, supplier.getType());
			startActivityForResult(intent, RQ_CODE_LIB_CHANGED);
		} else {
			// normal
			intent = new Intent(ActSuppliers.this, ActSupplierWsBasic.class);
			intent.putExtra("A", positionSupplier);
			startActivityForResult(intent, RQ_CODE_ORDER_CHANGED);
		}
	}

	/**
	 * Outer list of suppliers with open orders; each row holds a nested ListView of that
	 * supplier's orders.
	 */
	private class AdapterSupplierHasOrder extends BaseAdapter {

		private LayoutInflater _inf;
		private List<BeanSupplier> _suppliersHasOrder;

		public AdapterSupplierHasOrder() {
			_inf = LayoutInflater.from(ActSuppliers.this);
			// Captures the list held by _logic at construction; showOrders builds a new adapter,
			// so a list replaced by rqOrders is picked up.
			_suppliersHasOrder = ActSuppliers.this._logic.getSuppliersHasOrder();
		}

		@Override
		public int getCount() {
			int len = _suppliersHasOrder.size();
			// Besides returning the count, this also hides the divider above the order list when
			// no supplier has orders.
			lineOrder.setVisibility(len > 0 ? View.VISIBLE : View.GONE);
			return len;
		}

		@Override
		public Object getItem(int position) {
			return _suppliersHasOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View v, ViewGroup parent) {

			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.supplier_item_has_order, null);
				v.setTag(holder);
				holder.tvSupplier = (TextView) v.findViewById(R.id.siho_tv_name);
				holder.lvOrders = (ListView) v.findViewById(R.id.siho_lv_order);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			BeanSupplier supplier = _suppliersHasOrder.get(i);
			holder.tvSupplier.setText(supplier.getName());
			// A supplier whose orders are null gets a null adapter, so a recycled row does not
			// keep another supplier's orders.
			holder.lvOrders
					.setAdapter(supplier.getOrders() != null ? new AdapterOrderSupply(
							ActSuppliers.this, supplier)
							: null);
			holder.tvSupplier.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows follow the has-order list, so the supplier's index in the full list is
					// searched by id; if none matches, nothing opens.
					long supplierId = supplier.getId();
					// find the supplier's position in the full list
					List<BeanSupplier> suppliers = _suppliers;
					int len = suppliers.size();
					for (int j = 0; j < len; j++) {
						if (suppliers.get(j).getId() == supplierId) {
							gotoActSupplier(j);
							break;
						}
					}
				}
			});

			return v;
		}

		class ViewHolder {
			TextView tvSupplier;
			ListView lvOrders;
		}
	}

	private void showOrders() {
		_adapterHasOrder = new AdapterSupplierHasOrder();
		lvOrders.setAdapter(_adapterHasOrder);
	}

	private void showDialogOpt() {
		SupplierFunctionHelper.showFunctionDialog(this);
	}

	/**
	 * 成功添加后，展示这个供应商
	 * 
	 * @param org
	 *            supplier added
	 */
	void addSupplierSuc(BeanSupplier org) {
		// From goods detail the added supplier is returned and the screen closes; with a null org
		// the result is RESULT_OK without extras.
		if (isFromGoodsDetail()) {
			Intent data = new Intent();
			if (org != null) {
				// 返回这个供应商
				data.putExtra(EXTRA_ORG_ID, org.getId());
				data.putExtra(EXTRA_ORG_NAME, org.getName());
				data.putExtra(EXTRA_ORG_TYPE, org.getType());
			}

			setResult(RESULT_OK, data);
			finish();
		} else {
			// 显示这个供应商
			_adapterSupplier.notifyDataSetChanged();

		}
	}

	@Override
	public void finish() {
		// Runs on every close, so once a library change was recorded the caller receives
		// supplier_id however the screen is left.
		if (_fromBuyLib && _libChanged) {
			/*
			 * Return the changed supplier
			 */
			Intent data = new Intent();
			data.putExtra("supplier_id", _changedSupplierId);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
}
