/*
 * Static helpers behind a supplier function menu and a search-then-add flow. showFunctionDialog
 * lists six actions, and its add entry opens showDialogSearchSupplier; that search posts the typed
 * name to org/search, turns shop and chain results into BeanSupplier objects and offers them for
 * selection. A factory source passes the picked result straight to the calling activity; any other
 * source first binds it to the current shop through org/bindSupplier and appends it to
 * LogicSupply's cached list. Adding an unlisted supplier starts ActAddSupplier for a result, which
 * the host activity must forward to onActivityResult. applyOrgResult delivers the chosen org to
 * ActSuppliers or ActBuyLib.
 */
package com.seldevan.supply.buy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.certificate.ActCertificateNew;
import com.seldevan.certificate.DialogNotice;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrgType;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.buy.lib.ActBuyLib;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdOffenUse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SupplierFunctionHelper {

	/**
	 * Request code for ActAddSupplier; onActivityResult only handles results carrying this code.
	 */
	private static final int RQ_CODE_SUPPLIER = 2;

	private SupplierFunctionHelper() {

	}

	public static void showFunctionDialog(final Activity act) {
		// The order of these items must match the case indices below: 0 statistics through 5
		// restart.
		final String[] items = new String[] { act.getString(R.string.statistics), //
				act.getString(R.string.supplier_add), //
				act.getString(R.string.certificate_title), //
				act.getString(R.string.set_as_offen_use), //
				act.getString(R.string.notice_expire_remind), //
				act.getString(R.string.restart) //
		};
		new AlertDialog.Builder(act) //
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							act.startActivity(new Intent(act, ActStatSupplier.class));
							break;
						case 1:
							// Starts the search flow with source 0, which later picks the dialog
							// texts and whether a picked result is bound.
							showDialogSearchSupplier(act, (byte) 0);
							break;
						case 2:
							act.startActivity(new Intent(act, ActCertificateNew.class));
							break;
						case 3:
							WdOffenUse.addOpt(act, (byte) 2);
							break;
						case 4:
							DialogNotice.show(act);
							break;
						case 5:
							MyUtils.restart(act);
							break;
						default:
							break;
						}
					}
				}) //
				.create() //
				.show();
	}

	public static void showDialogSearchSupplier(final Activity act, final byte source) {
		// Store-low and inner-maker shop types cannot add suppliers; they get a toast and no
		// dialog.
		switch (ShopBean.getIns().getType()) {
		case ShopType.TYPE_STORE_LOW:
		case ShopType.TYPE_INNER_MAKER:
			Toast.makeText(act, "暂时不支持加工中心和二级库房添加供货商", Toast.LENGTH_SHORT).show();
			return;
		}

		// The flag chooses between factory and supplier wording in every dialog of this flow.
		final boolean factoryEntry = isFactoryEntry(source);
		final EditText etName = new EditText(act);
		etName.setHint(factoryEntry ? "请在此输入厂家名称或关键字进行搜索" : "请在此输入供货商名称或关键字进行搜索");
		final String title = factoryEntry ? "搜索厂家" : "搜索供货商";
		final String s2Add = factoryEntry ? "添加未纳入系统的厂家" : "添加未纳入系统的供货商";
		final AlertDialog dg = new AlertDialog.Builder(act) //
				.setTitle(title) //
				.setView(etName) //
				.setNegativeButton(s2Add, new DialogInterface.OnClickListener() { //
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickAddSupplier(act, source);
							}
						}) //
				.setPositiveButton(R.string.search, null) //
				.create();
		// The dialog must be shown before getButton, because AlertDialog creates its buttons only
		// on show.
		dg.show();
		// custom click handler keeps the dialog open when the input is empty
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = etName.getText().toString().trim();
				// Blank or whitespace-only input shows a toast and leaves the dialog open for
				// editing.
				if (name.length() == 0) {
					MyUtils.showToastNull(act, R.string.base_info_shop_name);
				} else {
					rqSearch(act, dg, name, source);
				}
			}
		});
	}

	/**
	 * Returns true only when it consumed the result: RESULT_OK, code 2 and an org_id extra are all
	 * required. The id and type default to 0 if missing.
	 */
	public static boolean onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode && RQ_CODE_SUPPLIER == requestCode && data != null && data.hasExtra("org_id")) {
			BeanSupplier org = new BeanSupplier(data.getLongExtra("org_id", 0), //
					data.getStringExtra("org_name"), //
					data.getByteExtra("org_type", (byte) 0));
			applyOrgResult(act, org);
			return true;
		}
		return false;
	}

	private static boolean isFactoryEntry(final byte source) {
		// Only the two factory buy-goods sources count; every other source, including 0, uses the
		// supplier flow.
		return source == ActSuppliers.SOURCE_BUY_GOODS_FACTORY || source == ActSuppliers.SOURCE_BUY_GOODS_FACTORY_DIRECT;
	}

	private static void clickAddSupplier(final Activity act, final byte source) {
		Intent intent = new Intent(act, ActAddSupplier.class);
		intent.putExtra(ActAddSupplier.INTENT_NAME_GOODS_SOURCE, source);
		// Started for a result so the new org comes back through onActivityResult under
		// RQ_CODE_SUPPLIER.
		act.startActivityForResult(intent, RQ_CODE_SUPPLIER);
	}

	private static void applyOrgResult(final Activity act, final BeanSupplier org) {
		// Any other activity type is silently ignored.
		if (act instanceof ActSuppliers) {
			((ActSuppliers) act).addSupplierSuc(org);
		} else if (act instanceof ActBuyLib) {
			((ActBuyLib) act).gotoAddedSupplierGoods(org.getId(), org.getName(), org.getType());
		}
	}

	/**
	 * The search dialog stays open until results arrive; if the request fails, nothing is shown.
	 */
	private static void rqSearch(final Activity act, final AlertDialog dg, final String name, final byte source) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		NetBbg.postBbgUi("org/search", map, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONArray ja = BbgJSONUtil.getJSONArray((JSONObject) msg.obj, "data");
					int len = ja.length();
					// Zero matches only toasts, and the search dialog remains open so the user can
					// retry or add a new entry.
					if (len == 0) {
						Toast.makeText(act, isFactoryEntry(source) ? "不存在对应的厂家，请点击添加新厂家" : "不存在对应的供货商，请点击添加新供货商", //
								Toast.LENGTH_SHORT).show();
					} else {
						List<BeanSupplier> suppliers = new ArrayList<BeanSupplier>(len);
						for (int i = 0; i < len; i++) {
							JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
							BeanSupplier supplierNew = null;
							// For shop results, the type and address come from the nested shop
							// object. Chain results get the central-kitchen-chain type and no
							// address. Other org types are dropped.
							switch (BbgJSONUtil.getByte(jo, "type", (byte) 0)) {
							case OrgType.ORG_TYPE_SHOP:
								JSONObject joShop = BbgJSONUtil.getJSONObject(jo, "shop");
								supplierNew = new BeanSupplier(BbgJSONUtil.getLong(jo, "id", 0), //
										null, //
										BbgJSONUtil.getByte(joShop, "type", (byte) 0), //
										BbgJSONUtil.getString(jo, "name"), //
										BbgJSONUtil.getString(jo, "no"), //
										BbgJSONUtil.getString(jo, "cap"), //
										BbgJSONUtil.getString(jo, "tel"), //
										BbgJSONUtil.getString(joShop, "addr"), //
										0);
								break;
							case OrgType.ORG_TYPE_CHAIN:
								supplierNew = new BeanSupplier(BbgJSONUtil.getLong(jo, "id", 0), //
										null, //
										ShopType.TYPE_CENTRAL_KITCHEN_CHAIN, //
										BbgJSONUtil.getString(jo, "name"), //
										BbgJSONUtil.getString(jo, "no"), //
										BbgJSONUtil.getString(jo, "cap"), //
										BbgJSONUtil.getString(jo, "tel"), //
										null, //
										0);
								break;
							default:
								break;
							}
							if (supplierNew != null) {
								// The top-level uid is stored on the captain worker, which the
								// bind request later sends as buid.
								supplierNew.getCap().setUid(BbgJSONUtil.getLong(jo, "uid", 0));
								suppliers.add(supplierNew);
							}
						}
						// Dismissed only after the list is built, so the results dialog replaces
						// the search dialog.
						dg.dismiss();
						showDialogSupplierSearchRs(act, suppliers, source);
					}
				}
			}
		});
	}

	private static void showDialogSupplierSearchRs(final Activity act, final List<BeanSupplier> suppliers,
			final byte source) {
		int len = suppliers.size();
		// Names keep the list order, so the clicked index selects the matching supplier directly.
		final CharSequence[] items = new CharSequence[len];
		for (int i = 0; i < len; i++) {
			items[i] = suppliers.get(i).getName();
		}

		String title = isFactoryEntry(source) ? "请选择厂家或添加新厂家" : "请选择供货商或添加新供货商";
		String s = isFactoryEntry(source) ? "未搜索到厂家" : "未搜索到供货商";
		new AlertDialog.Builder(act) //
				.setTitle(title) //
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dg, int which) {
						BeanSupplier selected = suppliers.get(which);
						// Factory sources skip binding and deliver the pick as-is.
						if (isFactoryEntry(source)) {
							applyOrgResult(act, selected);
						} else {
							rqBindSupplier(act, selected);
						}
						dg.dismiss();
					}
				}) //
				.setPositiveButton(s, new DialogInterface.OnClickListener() { //
							@Override
							public void onClick(DialogInterface dialog, int which) {
								clickAddSupplier(act, source);
							}
						}) //
				.create() //
				.show();
	}

	private static void rqBindSupplier(final Activity act, final BeanSupplier supplier) {
		final LogicSupply logic = LogicSupply.getIns();
		// A non-null result means the supplier is already known; if the cache is not loaded, this
		// is null and the bind request is sent anyway.
		BeanSupplier bind = logic.getSupplier(supplier.getId());
		if (bind != null) {
			Toast.makeText(act, R.string.supply_t_binded, Toast.LENGTH_SHORT).show();
			applyOrgResult(act, supplier);
		} else {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
						// The server's tag is copied onto the supplier, defaulting to 0.
						supplier.setTag(BbgJSONUtil.getInt(jsonObject, "tag", 0));
						List<BeanSupplier> suppliers = logic.getSuppliers();
						// Appended only when the cache is loaded; otherwise the next fetch is
						// expected to include the new supplier.
						if (suppliers != null) {
							suppliers.add(supplier);
						}
						applyOrgResult(act, supplier);
					} else {
						Toast.makeText(act, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public String urlPath() {
					return "org/bindSupplier";
				}

				@Override
				public Map<String, Object> request() {
					ShopBean shop = ShopBean.getIns();
					Map<String, Object> rqMap = new HashMap<String, Object>();
					// The a-prefixed fields describe the current shop; the b-prefixed ones
					// describe the selected supplier.
					rqMap.put("a", shop.getId());
					rqMap.put("auid", shop.getUid());
					rqMap.put("atype", shop.getType());
					rqMap.put("aname", shop.getName());
					rqMap.put("auname", shop.getMyName());
					// The user's own phone is preferred, with the shop phone as the fallback.
					rqMap.put("autel", shop.getMyTel() != null ? shop.getMyTel() : shop.getTel());
					rqMap.put("lng", shop.getLng());
					rqMap.put("lat", shop.getLat());

					rqMap.put("b", supplier.getId());
					rqMap.put("btype", supplier.getType());
					BeanWorker capSupplier = supplier.getCap();
					rqMap.put("buid", capSupplier.getUid());
					rqMap.put("bname", supplier.getName());
					rqMap.put("buname", capSupplier.getName());
					rqMap.put("butel", supplier.getTel());

					rqMap.put("ahost", AppContext.utils.getHostId());
					// The supplier side's host is always sent as a short 0.
					rqMap.put("bhost", (short) 0);
					return rqMap;
				}
			});
		}
	}

}
