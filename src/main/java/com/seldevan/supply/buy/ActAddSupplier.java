/*
 * Provides a form screen where a shop registers a new supplier organisation or binds one the
 * server already knows. onCreate reads two byte extras that steer later behaviour, sets up the
 * form and has LogicSupply fetch the current supplier list, which the duplicate checks and
 * addSupplierSuc rely on. A registration number that is typed in or scanned is looked up on the
 * server and can be bound through org/bindSupplier. Pressing save validates every field and posts
 * org/addOrg, whose failure codes lead to other dialogs or to a bind of the existing record. Every
 * success goes through addSupplierSuc, which records the supplier, appends it to the shared list
 * when cooperation applies and sets the activity result.
 */
package com.seldevan.supply.buy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.certificate.ActCertificate;
import com.seldevan.certificate.LogicCertificate;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.cons.OrgType;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.WdSupplyCtg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.karics.library.zxing.android.CaptureActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 添加新供货商
 * 
 */
public final class ActAddSupplier extends BaseAct {
	/** 此activity来源 */
	public static final String INTENT_NAME_SOURCE = "A";
	
	/** int来源：认证 */
	public static final byte SOURCE_CER = 1;
	
	/** 商品来源 */
	public final static String INTENT_NAME_GOODS_SOURCE = "goods_source";
	
	/**
	 * Account field. Clicking either radio button below fills it from the telephone or number
	 * field, and clickSave reads it through getTextTelAndAccountInput.
	 */
	@InjectView(id = R.id.saa_et_account)
	private EditText etAccount;
	@InjectView(id = R.id.saa_rb_same_tel)
	private RadioButton rbAccountAsTel;
	@InjectView(id = R.id.saa_rb_same_cerid)
	private RadioButton rbAccountAsCerid;

	/**
	 * Registration number. Losing focus with a non-empty value triggers rqSearchByNo, and
	 * clickSave accepts only lengths 15 or 18.
	 */
	@InjectView(id = R.id.saa_et_no)
	private EditText etNo;
	/**
	 * A click goes through onClickCallback to openScan, and a successful scan can fill etNo.
	 */
	@InjectView(id = R.id.saa_tv_scan, click = "onClickCallback")
	private TextView tvScan;
	@InjectView(id = R.id.saa_et_liaison)
	private EditText etLiaison;
	@InjectView(id = R.id.saa_et_tel)
	private EditText etTel;

	@InjectView(id = R.id.saa_et_name)
	private EditText etName;
	/**
	 * clickSave takes the supplier type from its checked id, and checking the chain option also
	 * hides wdCtg.
	 */
	@InjectView(id = R.id.saa_rg_type)
	private RadioGroup rgType;
	@InjectView(id = R.id.saa_rb_chain)
	private RadioButton rbChain;
	@InjectView(id = R.id.saa_rb_maker)
	private RadioButton rbFactory;
	@InjectView(id = R.id.saa_rb_workshop)
	private RadioButton rbWorkshop;
	/**
	 * Category picker. clickSave requires a non-zero category only while it is visible, and
	 * addContinue resets it to 0.
	 */
	@InjectView(id = R.id.saa_v_cata)
	private WdSupplyCtg wdCtg;
	/**
	 * Brand row, shown while rbFactory is checked. Its text is read only for the factory type.
	 */
	@InjectView(id = R.id.saa_v_brand)
	private View vBrand;
	@InjectView(id = R.id.saa_et_brand)
	private EditText etBrand;
	
	@InjectView(id = R.id.saa_et_addr)
	private EditText etAddr;
	/**
	 * A click goes through onClickCallback to clickSave.
	 */
	@InjectView(id = R.id.saa_bt_save, click = "onClickCallback")
	private Button btSave;

	/** 添加的供货商 */
	private BeanSupplier _addedOrg;
	/** 来源 */
	private byte _source;
	/** 商品来源 如是厂家的供货商，则不合作 */
	private byte _goodsSource;
	/** 是否已经点击添加，防止重复提交信息 */
	private boolean _isClickAdd;

	/** 请求扫描 */
	private final int RQ_CODE_SCAN = 1;
	/** 请求添加认证 */
	private final int RQ_CODE_ADD_CER = 2;
	
	/** 管理供货信息的逻辑 */
	private LogicSupply _logic = LogicSupply.getIns();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.supplier_act_add);
		// A missing extra yields 0. _source is only compared with SOURCE_CER, in addSupplierSuc.
		_source = getIntent().getByteExtra(INTENT_NAME_SOURCE, (byte)0);
		_goodsSource = getIntent().getByteExtra(INTENT_NAME_GOODS_SOURCE, (byte)0);
		
		// Must run after _goodsSource is read, because initView calls isFactoryEntry.
		initView();
		
		// Loads the supplier list into LogicSupply. Both rqBindSupplier overloads check it for
		// duplicates, and addSupplierSuc appends to it, skipping the append while getSuppliers
		// returns null.
		_logic.rqGetSuppliers(ActAddSupplier.this, null);
	}
	
	/** 是否是厂家的供货商-不合作功能 */
	private boolean isFactoryOnlyNoCoop() {
		// Only the plain factory source counts. The direct factory source still adds the supplier
		// to the local list and sends a nested supplier map to the server.
		return _goodsSource == ActSuppliers.SOURCE_BUY_GOODS_FACTORY;
	}
	
	/** 是否是加入厂家商品的入口 */
	private boolean isFactoryEntry() {
		// True for either factory source. initView then preselects the factory option and hides
		// the chain and wholesale options.
		return _goodsSource == ActSuppliers.SOURCE_BUY_GOODS_FACTORY || _goodsSource == ActSuppliers.SOURCE_BUY_GOODS_FACTORY_DIRECT;
	}
	
	private void initView() {
		// Shows the chain option or hides the workshop option, depending on the current shop type;
		// other shop types keep the layout defaults.
		switch (ShopBean.getIns().getType()) {
		case ShopType.TYPE_CATER:
		case ShopType.TYPE_RETAILER:
		case ShopType.TYPE_FRESH:
		case ShopType.TYPE_WATER:
			rbChain.setVisibility(View.VISIBLE);
			break;
		case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
		case ShopType.TYPE_FACTORY:
			rbWorkshop.setVisibility(View.GONE);
			break;
		}
		
		// No listener is attached yet when this runs, so checking rbFactory here changes neither
		// vBrand nor etTel's hint.
		if (isFactoryEntry()) {
			rbFactory.setChecked(true);
			rbChain.setVisibility(View.GONE);
			findViewById(R.id.saa_rb_wholesale).setVisibility(View.GONE);
		}
		rbFactory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vBrand.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
				
		// Only the chain option hides the picker. Because clickSave skips the category check when
		// it is hidden, a chain supplier is submitted with cata 0.
		rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 连锁门店没有商品分类
				if (checkedId != R.id.saa_rb_chain) {
					wdCtg.setVisibility(View.VISIBLE);					
				}
				else {
					wdCtg.setVisibility(View.GONE);
				}
			}
		});
		
		// Copies the telephone text once per click; later edits to etTel are not mirrored into the
		// account.
		rbAccountAsTel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etAccount.setText(etTel.getText());
			}
		});
		
		rbAccountAsCerid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etAccount.setText(etNo.getText());
			}
		});
		
		// An empty field is skipped. Any other value reaches rqSearchByNo, which rejects lengths
		// other than 15 and 18 with a dialog.
		etNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String idNo = etNo.getText().toString().trim();
					if (idNo.length() > 0) {
						rqSearchByNo(idNo);
					}
				}
			}
		});
		
		// Besides toggling the brand row, sets etTel's hint to the factory hint when checked and
		// clears it otherwise.
		rbFactory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				vBrand.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				if (isChecked) {
					etTel.setHint(R.string.supply_hint_tel_factory);					
				}
				else {
					etTel.setHint("");
				}
			}
		});
	}
	
	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.saa_tv_scan:
			openScan();
			break;
		case R.id.saa_bt_save:
			clickSave();
			break;
		}
	}
	
	/**
	 * With camera permission the scanner starts at once. Otherwise a watcher is registered whose
	 * granted() starts it with the same request code; refused() returns 0.
	 */
	private void openScan() {
		if (PermissionsBbg.hasPerm(this, Manifest.permission.CAMERA)) {
			this.startActivityForResult(new Intent(this, CaptureActivity.class), RQ_CODE_SCAN);
		}
		else {
			PermissionsBbg.addWatcherPermission(Manifest.permission.CAMERA, new PermissionsBbg.WatcherPermission() {
				@Override
				public int refused() {
					return 0;
				}
				
				@Override
				public void granted() {
					startActivityForResult(new Intent(ActAddSupplier.this, CaptureActivity.class), RQ_CODE_SCAN);
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// Only a RESULT_OK scan is processed, so a cancelled scan leaves the form unchanged.
		case RQ_CODE_SCAN:
			if (resultCode == RESULT_OK) {
				scanSuc(data);
			}
			break;
		// The dialog appears whatever result ActCertificate returns. The user can clear the form
		// through addContinue or finish, and the result set earlier by addSupplierSuc stays in
		// place.
		case RQ_CODE_ADD_CER: // 添加了认证
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.supply_dm_add_continue)
			.setNegativeButton(R.string.dt_add_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addContinue();
				}
			})
			.setPositiveButton(R.string.dbt_add_goods_uncontinue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create().show();
			break;
		}
	}
	
	private void scanSuc(Intent data) {
		// The scanned text comes from the codedContent extra. For text containing .gov.cn, the
		// part after the first '=' is taken: 'k=v' gives tmp[1] = 'v', and 'k=v=w' also gives 'v'.
		final String cont = data.getCharSequenceExtra("codedContent").toString();
		log(cont);
		if (cont.contains(".gov.cn")) { // 政府网站
			String[] tmp = cont.split("=");
			if (tmp.length > 1) {
				etNo.setText(tmp[1]);
				etNo.clearFocus();
				etName.performClick();
				rqSearchByNo(etNo.getText().toString());
				return;
			}
		} else if (cont.startsWith("http:")) { // 其他网址
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.department_no_dm_web)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Uri uri = Uri.parse(cont); 
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			})
			.create().show();
			return;
		}
		
		// Reached when the text matches neither form, or when a .gov.cn text has no '='. It shows
		// a scan error toast and records the raw content through addBugInfo.
		toast(R.string.department_no_t_san_error);
		MyUtils.addBugInfo(ActAddSupplier.class, 29, cont);
	}
	
	private void rqSearchByNo(final String idNo) {
		// Any length other than 15 or 18 stops here with a dialog and no request; for example, a
		// 16-character entry is never sent.
		if (idNo.length() != 18 && idNo.length() != 15) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.supply_t_idno_error)
			.setPositiveButton(R.string.known, null)
			.create().show();
			
			return;
		}
		
        // Sends a GET to org/searchByNo with the number as a query parameter. This handler acts
        // only on a successful message, passing its data object to the confirmation dialog.
        NetBbg.getBbgUi(new StringBuilder("org/searchByNo").append("?idNo=").append(idNo),
        		false, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isSuc(msg)) {
						JSONObject jo = BbgJSONUtil.getJSONObject((JSONObject)msg.obj, "data");
						showDialogSearchIdNoRs(idNo, jo);
					}
				}
			});
	}
	
	/**
	 * Builds one line per item as label, colon, value: number, name and, when the data holds a
	 * shop object with an addr, the address.
	 */
	private void showDialogSearchIdNoRs(String idNo, final JSONObject jo) {
		Resources res = getResources();
        StringBuilder sb = new StringBuilder();
        String colon = res.getString(R.string.colon);
		sb.append(res.getString(R.string.department_no)).append(colon).append(idNo)
		.append("\n").append(res.getString(R.string.department_name)).append(colon).append(BbgJSONUtil.getString(jo, "name"));
		JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "shop");
		if (jsonObject != null) {
			String addr = BbgJSONUtil.getString(jsonObject, "addr"); 
			if (addr != null) {
				sb.append("\n").append(res.getString(R.string.addr)).append(colon).append(addr);
			}
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.supply_dt_add_supplier)
			.setMessage(sb)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BeanSupplier supplierNew = null;
					// The record type decides how the bean is built. A shop takes its type and
					// address from the nested shop object; a chain gets TYPE_CENTRAL_KITCHEN_CHAIN
					// and no address. Any other type builds nothing, so confirm does nothing.
					switch (BbgJSONUtil.getByte(jo, "type", (byte)0)) {
					case OrgType.ORG_TYPE_SHOP: // 公司
						JSONObject joShop = BbgJSONUtil.getJSONObject(jo, "shop");
						supplierNew = new BeanSupplier(BbgJSONUtil.getLong(jo, "id", 0), null, BbgJSONUtil.getByte(joShop, "type", (byte)0), BbgJSONUtil.getString(jo, "name")
							, BbgJSONUtil.getString(jo, "no"), BbgJSONUtil.getString(jo, "cap"), BbgJSONUtil.getString(jo, "tel"), BbgJSONUtil.getString(joShop, "addr")
							, 0);
						break;
					case OrgType.ORG_TYPE_CHAIN: // 连锁
						supplierNew = new BeanSupplier(BbgJSONUtil.getLong(jo, "id", 0), null, ShopType.TYPE_CENTRAL_KITCHEN_CHAIN, BbgJSONUtil.getString(jo, "name")
								, BbgJSONUtil.getString(jo, "no"), BbgJSONUtil.getString(jo, "cap"), BbgJSONUtil.getString(jo, "tel"), null, 0);
						break;
					}
					if (supplierNew != null) {
						// Copies the uid from the response onto the cap worker (0 if missing),
						// because the bind request sends it as buid.
						supplierNew.getCap().setUid(BbgJSONUtil.getLong(jo, "uid", 0));
						rqBindSupplier(supplierNew);
					}
				}
			})
			.create().show();
	}
	
	/** 绑定供货商 */
	private void rqBindSupplier(final BeanSupplier supplier) {
		// 有这个供货商了
		if (_logic.getSupplier(supplier.getId()) != null) {
			Toast.makeText(this, R.string.supply_t_binded, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Posts to org/bindSupplier. On success the tag from data is stored on the bean before
		// addSupplierSuc; on failure the server's msg is toasted.
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					supplier.setTag(BbgJSONUtil.getInt(jsonObject, "tag", 0));
					
					addSupplierSuc(supplier);
					
					showDialogBindSuc();
				}
				else {
					Toast.makeText(ActAddSupplier.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public String urlPath() {
				return "org/bindSupplier";
			}
			
			@Override
			public Map<String, Object> request() {
				final ShopBean shop = ShopBean.getIns();
				final Map<String, Object> rqMap = new HashMap<String, Object>();
				// Keys starting with a describe the current shop and its user. autel falls back to
				// the shop telephone when the user's own telephone is null.
				rqMap.put("a", shop.getId());
				rqMap.put("auid", shop.getUid());
				rqMap.put("atype", shop.getType());
				rqMap.put("aname", shop.getName());
				rqMap.put("auname", shop.getMyName());
				rqMap.put("autel", shop.getMyTel() != null ? shop.getMyTel() : shop.getTel());
				rqMap.put("lng", shop.getLng());
				rqMap.put("lat", shop.getLat());
				
				// Keys starting with b describe the supplier and its cap worker's uid and name.
				// bhost is always sent as 0.
				rqMap.put("b", supplier.getId());
				rqMap.put("btype", supplier.getType());
				BeanWorker capSupplier = supplier.getCap();
				rqMap.put("buid", capSupplier.getUid());
				rqMap.put("bname", supplier.getName());
				rqMap.put("buname", capSupplier.getName());
				rqMap.put("butel", supplier.getTel());
				
				rqMap.put("ahost", AppContext.utils.getHostId());
				rqMap.put("bhost", (short) 0);
				return rqMap;
			}
		});
	}
	
	private void addSupplierSuc(BeanSupplier supplier) {
		// Keeps the supplier in _addedOrg. setResult below does not finish the activity, so the
		// success dialog can still follow.
		_addedOrg = supplier;
		// 不合作的供货商不加入供货表
		if (!isFactoryOnlyNoCoop()) {
			List<BeanSupplier> list = _logic.getSuppliers();
			if (list != null) {
				list.add(supplier);
			}
		}
		
		// When the screen was opened with SOURCE_CER, LogicCertificate's state is reset.
		if (_source == SOURCE_CER) {
			LogicCertificate.getIns().reset();
		}
		final Intent data = new Intent();
		data.putExtra("org_id", supplier.getId());
		data.putExtra("org_name", supplier.getName());
		data.putExtra("org_type", supplier.getType());
		setResult(RESULT_OK, data);
	}
	
	private void clickSave() {
		// Checks run in order and stop at the first failure: number length, name, address, type,
		// category when visible, account, liaison, telephone. For example, a 17-character number
		// shows a toast and a dialog, and nothing further is checked.
		String departmentNo = etNo.getText().toString().trim();
		int lenNo = departmentNo.length();
		if (lenNo != 18 && lenNo != 15) { // 18是现在的，15时以前的
			toast(R.string.supply_t_idno_error);
			MyUtils.showDialogRsNoCodeBbg(ActAddSupplier.this, getString(R.string.supply_idno_len_error));
			return;
		}
		
		String name = etName.getText().toString().trim();
		if (name.length() < 1) {
			MyUtils.showToastNull(this, R.string.department_name);
			return;
		}
		
		String addr = etAddr.getText().toString().trim();
		if (addr.length() < 1) {
			MyUtils.showToastNull(this, R.string.addr);
			return;
		}
		
		byte type;
		String brand = null;
		// Maps the checked radio button to a shop type. Only the factory option reads the brand,
		// and an empty brand becomes null.
		switch (rgType.getCheckedRadioButtonId()) {
		case R.id.saa_rb_chain:
			type = ShopType.TYPE_CENTRAL_KITCHEN_CHAIN;
			break;
		case R.id.saa_rb_maker:
			type = ShopType.TYPE_FACTORY;
			// 输入品牌
			brand = etBrand.getText().toString().trim();
			if (brand.length() == 0) {
				brand = null;
			}
			break;
		case R.id.saa_rb_wholesale:
			type = ShopType.TYPE_WHOLESALER;
			break;
		case R.id.saa_rb_workshop:
			type = ShopType.TYPE_WORKSHOP;
			break;
			// Also reached when no option is checked, since getCheckedRadioButtonId then returns
			// -1.
			default:
				toast(R.string.supply_t_type_null);
				return;
		}
		
		int cata = 0;
		// A hidden picker, as with the chain option, leaves cata at 0 without complaint.
		if (wdCtg.getVisibility() == View.VISIBLE) {
			cata = wdCtg.getCtg();
			if (cata == 0) {
				toast(R.string.supply_t_cata_null);
				return;
			}
		}
		
		String account = com.seldevan.common.util.MyUtils.getTextTelAndAccountInput(etAccount);
		if (account.length() < 1) {
			MyUtils.showToastNull(this, R.string.account);
			return;
		}
		
		String liaison = etLiaison.getText().toString().trim();
		if (liaison.length() < 1) {
			MyUtils.showToastNull(this, R.string.liaison);
			return;
		}
		
		String tel = com.seldevan.common.util.MyUtils.getTextTelAndAccountInput(etTel);
		if (tel.length() < 1) {
			MyUtils.showToastNull(this, com.seldevan.common.R.string.tel);
			return;
		}
		
		// Chain submissions go through a confirmation dialog that can still send them as a chain
		// or as a factory. All other types post directly.
		if (type != ShopType.TYPE_CENTRAL_KITCHEN_CHAIN) {
			rqAddSupplier(account, type, name, departmentNo, liaison, tel, addr, brand, cata);
		}
		else { // 连锁
			showDialogAddChain(account, name, departmentNo, liaison, tel, addr, brand, cata);
		}
	}
	
	/**
	 * The negative button keeps the chain type, and the positive one resubmits the same inputs as
	 * TYPE_FACTORY. brand is whatever clickSave read, which is null for the chain option.
	 */
	private void showDialogAddChain(final String account, final String departmentName, final String departmentNo, final String liaison, final String tel, final String addr, final String brand, final int cata) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage("您只能有一个连锁总部，如只是生产酱料的厂家，请使用厂家直供")
			.setNegativeButton(R.string.supply_chain, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rqAddSupplier(account, ShopType.TYPE_CENTRAL_KITCHEN_CHAIN, departmentName, departmentNo, liaison, tel, addr, brand, cata);
				}
			})
			.setPositiveButton(R.string.supply_maker, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rqAddSupplier(account, ShopType.TYPE_FACTORY, departmentName, departmentNo, liaison, tel, addr, brand, cata);
				}
			})
			.create().show();
	}
	
	private void rqAddSupplier(final String account, final byte type, final String departmentName, final String departmentNo, final String liaison, final String tel, final String addr, final String brand, final int cata) {
		// _isClickAdd blocks a second post while one is pending. It is cleared after every
		// response, success or failure, so the form can be resubmitted.
		if (!_isClickAdd) {
			_isClickAdd = true;
			NetBbg.postBbgUi(new NetBbg.PostBbg() {
				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
						// The local bean combines the form values with the id returned in data (0
						// if absent).
						addSupplierSuc(new BeanSupplier(BbgJSONUtil.getLong(jsonObject, "id", 0), account, type, departmentName
								, departmentNo, liaison, tel, addr, cata));
						// The success dialog shows the account and a download line built from the
						// app and server names.
						showDialogAddSuc(account, getString(AppContext.utils.getAppName()), getString(AppContext.utils.getServerName()), getString(R.string.supplier_opt_first_descr));
					} else {
						// Failure routing: 7 toasts the server's msg, 65 sends data to
						// showDialogExist, 997 sends data to showDialogAtOtherChain, 13 shows the
						// server result dialog, and any other code shows a generic error.
						switch (BbgJSONUtil.getInt(jo, "code", 0)) {
						case 7:
							Toast.makeText(ActAddSupplier.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
							break;
						case 65:
							showDialogExist(BbgJSONUtil.getJSONObject(jo, "data"), account, type, departmentNo, liaison, tel, addr, cata);
							break;
						case 997:
							showDialogAtOtherChain(BbgJSONUtil.getJSONObject(jo, "data"));
							break;
						case 13:
							MyUtils.showDialogRsNoCodeBbg(ActAddSupplier.this, jo);
							break;
							default:
								toast(R.string.dm_exception);
						}
					}
					_isClickAdd = false;
				}
				
				@Override
				public String urlPath() {
					return "org/addOrg";
				}
				
				@Override
				public Map<String, Object> request() {
					final ShopBean shop = ShopBean.getIns();
					final Map<String, Object> rqMap = new HashMap<String, Object>();
					// Form values sit at the top level of the request. rqT and type are fixed, and
					// editor is the current user's uid.
					rqMap.put("rqT", 36);
					rqMap.put("account", account);
					rqMap.put("tel", tel);
					rqMap.put("orgName", departmentName);
					rqMap.put("name", liaison);
					rqMap.put("no", departmentNo);
			    	rqMap.put("type", (byte) 1);
			    	rqMap.put("editor", shop.getUid());
			    	// 店铺信息
			    	Map<String, Object> rqMapShop = new HashMap<String, Object>();
			    	// Shop details are nested under the key shop2025, with the chosen type and the
			    	// address.
			    	rqMap.put("shop2025", rqMapShop);
			    	rqMapShop.put("type", type);
			    	rqMapShop.put("addr", addr);
			    	// For the no-cooperation factory source, cata and brand go on the shop map and
			    	// no supplier map is sent. Otherwise they go into a nested supplier map that
			    	// links the new org to the current shop through idFrom and typeFrom, with
			    	// payMethod 1.
			    	if (isFactoryOnlyNoCoop()) { // 不合作的厂家
			    		rqMapShop.put("cata", cata);
			    		rqMapShop.put("brand", brand);
			    	}
			    	else {
			    		// 供货商
			    		Map<String, Object> rqMapSupplier = new HashMap<String, Object>();
			    		rqMapShop.put("supplier", rqMapSupplier);
			    		rqMapSupplier.put("idFrom", shop.getId());
			    		rqMapSupplier.put("typeFrom", shop.getType());
			    		rqMapSupplier.put("cata", cata);
			    		rqMapSupplier.put("hostId", AppContext.utils.getHostId());
			    		rqMapSupplier.put("payMethod", 1);
			    		rqMapSupplier.put("brand", brand);
			    	}
					
					return rqMap;
				}});
		}
	}
	
	/**
	 * 显示添加成功
	 * 
	 * @param account 账号
	 * @param appName 应用名
	 * @param serverName 服务名
	 * @param descr 说明
	 */
	public void showDialogAddSuc(String account, String appName, String serverName, String descr) {
		// The download line fills the bbg_download format with serverName first, then appName.
		View v = LayoutInflater.from(this).inflate(R.layout.account_add_suc, null);
		((TextView)v.findViewById(R.id.aas_tv_download)).setText(getString(R.string.bbg_download, serverName, appName));
		((TextView)v.findViewById(R.id.aas_tv_account)).setText(account);
		((TextView)v.findViewById(R.id.aas_tv_descr)).setText(descr);
		new AlertDialog.Builder(this)
			.setTitle(R.string.account_add_dt_suc)
			.setView(v)
			.setNegativeButton(R.string.dt_add_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addContinue();
				}
			})
			.setPositiveButton(R.string.cer_worker_add, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ActCertificate is started with RQ_CODE_ADD_CER, so on return
					// onActivityResult shows the continue-or-finish dialog.
					startActivityForResult(new Intent(ActAddSupplier.this, ActCertificate.class), RQ_CODE_ADD_CER);
				}
			})
			.create().show();
	}
	
	/** 显示绑定成功 */
	private void showDialogBindSuc() {
		// Offers the same two choices as showDialogAddSuc: clear the form, or open ActCertificate.
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(R.string.supply_dt_bind_suc)
			.setNegativeButton(R.string.dt_add_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					addContinue();
				}
			})
			.setPositiveButton(R.string.cer_worker_add, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(new Intent(ActAddSupplier.this, ActCertificate.class), RQ_CODE_ADD_CER);
				}
			})
			.create().show();
	}
	
	private void showDialogAtOtherChain(JSONObject jo) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage("您已加入连锁店?，不能再加入其他连锁店".replace("?", BbgJSONUtil.getString(jo, "name")))
		.setPositiveButton("取消", null)
		.setNegativeButton("解除合作", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyUtils.showDialogRsNoCodeBbg(ActAddSupplier.this, "暂未开通解除连锁店合作功能，com.seldevan.supply.buy.ActSuppliers");
			}
		})
		.create().show();
	}
	
	/**
	 * 存在此账户或id
	 * 
	 * @param joRs 返回数据
	 * @param account 账号
	 * @param type 账号中type
	 * @param departmentNo 机构库里的
	 * @param liaison 机构库里的
	 * @param tel 机构库里的
	 * @param addr 用户要添加的
	 * @param cata 商品分类
	 */
	private void showDialogExist(final JSONObject joRs, final String account, final byte type, final String departmentNo, final String liaison, final String tel, final String addr, final int cata) {
		// The server's name replaces '?' in the message and becomes the supplier name afterwards,
		// instead of the name typed in the form.
		final String nameServer = BbgJSONUtil.getString(joRs, "name");
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(getString(R.string.supply_dm_no_exist).replace("?", nameServer))
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final long idSupplier = BbgJSONUtil.getLong(joRs, "id", 0);
					// Refuses when the existing record is the current shop itself.
					if (idSupplier == ShopBean.getIns().getId()) {
						toast(R.string.supply_t_add_self);
						return;
					}
					
					// 不合作的供货商始终添加
					if (isFactoryOnlyNoCoop()) {
						// Takes st from the server, falling back to the type chosen in the form.
						// The supplier is recorded locally without a bind request, and the
						// activity finishes.
						byte st = (byte)BbgJSONUtil.getInt(joRs, "st", type);
						addSupplierSuc(new BeanSupplier(idSupplier, account, st
								, nameServer, departmentNo, liaison, tel, addr, cata));
						finish();
					}
					else {
						rqBindSupplier(joRs, idSupplier, account, type, nameServer, departmentNo, liaison, tel, addr, cata);
					}
				}
			})
			.create().show();
	}
	
	/**
	 * Used after failure code 65. It sends btype and buid from joRs, the liaison and telephone
	 * from the form, and also the shop address, which the bean-based overload does not send.
	 */
	private void rqBindSupplier(final JSONObject joRs, final long idSupplier, final String account, final byte type
			, final String departmentName, final String departmentNo, final String liaison, final String tel
			, final String addr, final int cata) {
		// 有这个供货商了
		if (_logic.getSupplier(idSupplier) != null) {
			Toast.makeText(this, R.string.supply_t_binded, Toast.LENGTH_SHORT).show();
			return;
		}
		
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The local bean keeps the form's type, even though the request sent the
					// server's st as btype.
					addSupplierSuc(new BeanSupplier(idSupplier, account, type, departmentName
							, departmentNo, liaison, tel, addr, cata));
					showDialogBindSuc();
				} else {
					Toast.makeText(ActAddSupplier.this, BbgJSONUtil.getString(jo, "msg"),
							Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public String urlPath() {
				return "org/bindSupplier";
			}
			
			@Override
			public Map<String, Object> request() {
				final ShopBean shop = ShopBean.getIns();
				final Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("a", shop.getId());
				rqMap.put("auid", shop.getUid());
				rqMap.put("atype", shop.getType());
				rqMap.put("aname", shop.getName());
				rqMap.put("auname", shop.getMyName());
				rqMap.put("autel", shop.getMyTel() != null ? shop.getMyTel() : shop.getTel());
				rqMap.put("addr", shop.getAddr());
				rqMap.put("lng", shop.getLng());
				rqMap.put("lat", shop.getLat());
				
				rqMap.put("b", idSupplier);
				rqMap.put("btype", BbgJSONUtil.getInt(joRs, "st"));
				rqMap.put("buid", BbgJSONUtil.getLong(joRs, "uid"));
				rqMap.put("bname", departmentName);
				rqMap.put("buname", liaison);
				rqMap.put("butel", tel);
				
				rqMap.put("ahost", AppContext.utils.getHostId());
				rqMap.put("bhost", (short) 0);
				return rqMap;
			}
		});
	}
	
	/** 点了继续添加：清空输入 */
	private void addContinue() {
		// Clears every text field and the category. The type radios, _addedOrg and the activity
		// result set earlier are left untouched.
		etAccount.setText("");
		etName.setText("");
		etNo.setText("");
		etLiaison.setText("");
		etTel.setText("");
		etAddr.setText("");
		etBrand.setText("");
		wdCtg.setCtg(0);
	}
}
