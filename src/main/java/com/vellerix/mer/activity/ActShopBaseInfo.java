/*
 * Edits the shared ShopBean record. initView copies name, address, phone, description, bit-flag
 * options and category into the form, hiding sections by shop kind and type. The top-bar save
 * action, present only when mShop.isCap() is true, calls setBranchInfo. That method validates the
 * input, gathers fields and flag bits into one map and posts it to shop/setShop. On success it
 * writes the values back to the bean, syncs DBAccount, and either finishes or prompts a restart
 * when the category changed. The get* helpers turn checkbox states back into the bit values the
 * show* methods read.
 */
package com.vellerix.mer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.WdSupplyCtg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.DBAccount;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActShopBaseInfo extends BaseAct{
	@InjectView(id = R.id.asbi_tv_name)
	private	 EditText etShopName;
	@InjectView(id = R.id.asbi_et_addr)
	private	 EditText etAddr;
	@InjectView(id = R.id.asbi_et_scope)
	private	 EditText etScope;
	@InjectView(id = R.id.asbi_tv_tel)
	private	 EditText etContact;
	@InjectView(id = R.id.asbi_wd_ctg)
	private	 WdSupplyCtg wdCtg;
	@InjectView(id = R.id.asbi_wv)
	private WebView wv;	
	@InjectView(id = R.id.asbi_et_descr)
	private EditText etDescr;	
	@InjectView(id = R.id.asbi_v_paymethod)
	private View _vPayMethod;
	@InjectView(id = R.id.asbi_v_title)
	private View _vTitle;
	@InjectView(id = R.id.asbi_v_cour_method)
	private View _vCourMode;	
	
	@InjectView(id = R.id.asbi_v_ctg)
	private View vCtg;   
	
	@InjectView(id = R.id.asbi_cb_ali)
	private CheckBox cbAli;	
	@InjectView(id = R.id.asbi_cb_wechat)
	private CheckBox cbWechat;	
	@InjectView(id = R.id.asbi_cb_offline)
	private CheckBox cbOffline;
	@InjectView(id = R.id.asbi_cb_card)
	private CheckBox cbCard;
	@InjectView(id = R.id.asbi_cb_self)
	private CheckBox cbSelf;
	@InjectView(id = R.id.asbi_cb_org_buy)
	private CheckBox cbOrgBuy;	
	/*--标题--*/
	@InjectView(id = R.id.asbi_rb_title_yes)
	private RadioButton _rbTitleYes;
	@InjectView(id = R.id.asbi_rb_title_no)
	private RadioButton _rbTitleNo;
	
	@InjectView(id = R.id.asbi_cb_inshop)
	private CheckBox cbInshop;	
	@InjectView(id = R.id.asbi_cb_taken)
	private CheckBox cbTaken;
	@InjectView(id = R.id.asbi_cb_online)
	private CheckBox cbOnline;
	
	@InjectView(id = R.id.bi_et_remark)
	private EditText etRemark;	
	
	@InjectView(id = R.id.asbi_cb_remark_self)
	private CheckBox cbRemarkSelf;
	@InjectView(id = R.id.asbi_cb_remark_goods)
	private CheckBox cbRemarkGoods;
	@InjectView(id = R.id.asbi_cb_remark_expe)
	private CheckBox cbRemarkExpe;
	
	private DialogProgressBbg _dialog;
	
	/*--头部--*/	
	@InjectView(id = R.id.asbi_wtb)
	private WdTopBar _wtb;		
	

	/**
	 * initView reads from this shared record, and a successful save writes the edited values back
	 * into it.
	 */
	private ShopBean mShop = ShopBean.getIns();
	
	private boolean _recorrectLatLng = true;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_shop_base_info);
		initView();
	}
	
	private void initView(){
		if(mShop.isCap()){
			_wtb.setVisibilityRightTv(View.VISIBLE);
			_wtb.setOnClickListenerRight(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					setBranchInfo();
				}
			});
		}
		
		etShopName.setText(mShop.getName());
		etScope.setText( mShop.getDescr());	
		etContact.setText(mShop.getTel());
		etAddr.setText( mShop.getAddr());
		
		
		// Stalls hide the web view and the pay, title and order-mode sections. Other shops load
		// checkbox states from bit flags. Wholesaler, central-kitchen, factory and workshop types
		// then show the category picker and hide order modes. Main, low and inner-maker stores
		// hide both order modes and pay methods.
		if(mShop.isStall()){
			wv.setVisibility(View.GONE);
			_vPayMethod.setVisibility(View.GONE);
			_vTitle.setVisibility(View.GONE);

			_vCourMode.setVisibility(View.GONE);
		}else{
			showPayMethod();		
			showCourMode();
			
			// Only bit 0x20000000 of the tag drives the title choice; setBranchInfo sets or clears
			// that same bit.
			if(MyUtils.and(mShop.getTag(), 0x20000000)) 
				 _rbTitleYes.setChecked(true);
			else
				_rbTitleNo.setChecked(true);
			
			showRemark();
			
			// These listeners are attached after showPayMethod and showCourMode set the initial
			// checks. So those initial states do not recolor the text; only later toggles do.
			cbAli.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbWechat.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbOffline.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbCard.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbSelf.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbOrgBuy.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbRemarkSelf.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbRemarkGoods.setOnCheckedChangeListener(_onCheckedChangeListener);
			cbRemarkExpe.setOnCheckedChangeListener(_onCheckedChangeListener);
			
			if(mShop.isTeam()){
				cbOffline.setVisibility(View.GONE);
				wv.setVisibility(View.GONE);
			}else{
				switch(mShop.getType()){
					case ShopType.TYPE_WHOLESALER:
					case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN:
					case ShopType.TYPE_FACTORY:
					case ShopType.TYPE_WORKSHOP:					
						vCtg.setVisibility(View.VISIBLE);
						wdCtg.setCtg(mShop.getCata());
						_vCourMode.setVisibility(View.GONE);
						break;
					case ShopType.TYPE_STORE_MAIN:
					case ShopType.TYPE_STORE_LOW:
					case ShopType.TYPE_INNER_MAKER:
						_vCourMode.setVisibility(View.GONE);
						_vPayMethod.setVisibility(View.GONE);
						break;
				}
			}
		}
		
		// This runs last, so the global pay-method switch hides the section whatever the shop
		// kind.
		if(!AppContext.utils.showPaymethod())	_vPayMethod.setVisibility(View.GONE);
		
	}
	
	/**
	 * Uses the same bit map as getPayMethod: 1 cbOffline, 2 cbAli, 4 cbWechat, 0x20 cbSelf, 0x40
	 * cbCard, 0x80 cbOrgBuy. A stored value of 6 checks cbAli and cbWechat only.
	 */
	private void showPayMethod(){
		final int payMethods = mShop.getPayMethod() ;
		if(MyUtils.and(payMethods, 2)) cbAli.setChecked(true);
		if(MyUtils.and(payMethods, 4)) cbWechat.setChecked(true);
		if(MyUtils.and(payMethods, 1)) cbOffline.setChecked(true);
		if(MyUtils.and(payMethods, 64)) cbCard.setChecked(true);
		if(MyUtils.and(payMethods, 32)) cbSelf.setChecked(true);
		if(MyUtils.and(payMethods, 128)) cbOrgBuy.setChecked(true);
	}
	
	private void showCourMode(){
		if(mShop.isTeam()){
			_vCourMode.setVisibility(View.GONE);
		}else{
			// Order-type bits are shared with getOrderType: 2 cbInshop, 4 cbTaken, 8 cbOnline.
			final int courMods = mShop.getOrderType() ;
			if(MyUtils.and(courMods, 2)) cbInshop.setChecked(true);
			if(MyUtils.and(courMods, 4)) cbTaken.setChecked(true);
			if(MyUtils.and(courMods, 8)) cbOnline.setChecked(true);
		}
		
	}


	private void showRemark() {
	}
	
	private boolean needLocation(){
		return	mShop.getCourMode()>=4;
	}
	
	/**
	 * Each failed check toasts and returns before anything is sent; the request goes out only
	 * after every check passes.
	 */
	private void setBranchInfo(){
		final String addr = etAddr.getText().toString().trim();
		
		// Agent-buyer, agent-work and lend shops may save with an empty address; every other type
		// needs one.
		switch(mShop.getType()){
		case ShopType.TYPE_AGENT_BUYER:
		case ShopType.TYPE_AGENT_WORK:
		case ShopType.TYPE_LEND:
			break;
		default:
			if(addr.length()==0){
				MyUtils.showToastNull(this, R.string.addr) ;
				return;
			}
		}
		
		int payMethods=0; 
		
		// Pay methods come from the checkboxes only when the section is visible and enabled
		// globally, and an empty choice is rejected unless the shop is a stall. Otherwise the
		// stored value is resent unchanged.
		if(_vPayMethod.getVisibility()==View.VISIBLE && AppContext.utils.showPaymethod()){
			if( (payMethods = getPayMethod())<1 && !mShop.isStall())
			{
				toast(R.string.shop_pay_method_t_no_choice);				
				return;
			}
		}else{
			payMethods = mShop.getPayMethod() ;	
		}
		
		final String tel = etContact.getText().toString().trim();
		if(!MyUtils.isPhonenum(tel)){
			toast(R.string.phone_num_illegal);
			return;
		}
		
		 int courModes=0; 
		final boolean ifShowCourMode =_vCourMode.getVisibility() ==View.VISIBLE; 
		// getOrderType returns -1 when no mode is checked. When the section is hidden, courModes
		// stays 0, and 0 is both sent and later stored as the order type.
		if(ifShowCourMode){
			if( (courModes = getOrderType())<0 )
			{
				toast(R.string.bi_t_cour_method_null);				
				return;
			}
		}
	
		int ctg = 0;
		final Map<String,Object> map = new HashMap<String,Object>();
		// The category is checked and sent only when the picker is shown; a negative value from
		// wdCtg aborts the save.
		if(vCtg.getVisibility()==View.GONE){
		}else{
			ctg = wdCtg.getCtg();
			if(ctg<0)
			{
				toast(R.string.supply_t_cata_null);				
				return;
			}
			map.put("ctg", ctg);
		}
		map.put("id" , mShop.getId() );
		final String name	=	etShopName.getText().toString().trim();
		map.put("name" , name );
		map.put("payMethod",payMethods);
		map.put("orderType",courModes);
		map.put("tel",tel);
		map.put("addr", addr );
		
		final String descr	=	etScope.getText().toString().trim();
		if(!descr.equals(""))
			map.put("descr", descr);
		
		// Only bit 0x20000000 of the stored tag changes. Stored 0x20000005 with No checked gives
		// 5, and stored 5 with Yes gives 0x20000005.
		int tag;
		if(_rbTitleYes.isChecked())
			tag = 0x20000000 | mShop.getTag();
		else
			tag = ~0x20000000 & mShop.getTag();
		map.put("tag",tag );
		
		map.put("lng", mShop.getLng());
		map.put("lat", mShop.getLat());
		
		// If bit 1 (cbRemarkSelf) is set but the remark text is empty, the bit is cleared. So self
		// plus goods (3) with no text sends remarkType 2, and remarkType is omitted entirely when
		// it is 0.
		int remarkType = getRemarkType();
		if(MyUtils.and(remarkType, 1)){
			final String sRemark = etRemark.getText().toString().trim();
			if(sRemark.length()>0)
				map.put("remark", sRemark);
			else remarkType &=(~1);
		}
		
		if(remarkType>0) map.put("remarkType", remarkType);
		
		map.put("editor", AppContext.uid);
		// These are effectively final copies for the anonymous callback.
		final int finalCourModes = courModes;
		final int finaltag = tag;
		final int finalCtg = ctg;
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {		
				// The values are read back out of the same map that request returns. Map.remove
				// yields null for absent keys, so an omitted remark is stored as null.
				if(NetBbg.isSuc(jo)){
					boolean isRestart = false;
					mShop.setName((String) map.remove("name"));
					mShop.setAddr((String) map.remove("addr"));
					mShop.setTel((String) map.remove("tel"));
					mShop.setPayMethod((Integer) map.remove("payMethod"));
					mShop.setRemark((String) map.remove("remark"));
					if(map.containsKey("descr"))
						mShop.setDescr((String) map.remove("descr"));
					mShop.setOrderType(finalCourModes);
					mShop.setTag(finaltag);
					// A changed category shows the restart prompt instead of the success toast and
					// finish. The record is synced to DBAccount first in both cases.
					if(map.containsKey("ctg") && mShop.getCata()!=finalCtg){
						mShop.setCtg(finalCtg);
						isRestart=true;
					}
										
					
					DBAccount.getIns().syncShopBaseInfo();
					if(_dialog!=null)
						_dialog.cancel();
					
					if(isRestart) 
						showDialogRestart();
					else{
						Toast.makeText(ActShopBaseInfo.this, R.string.t_set_suc, Toast.LENGTH_SHORT).show();
						finish();
					}
				}else
					Toast.makeText(ActShopBaseInfo.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				
			}
			
			@Override
			public String urlPath() {			
				return  "shop/setShop";
			}
			
			@Override
			public Map<String, Object> request() {				
				return map;
			}
		});
	}		

	private void showDialogRestart(){
		new AlertDialog.Builder(this) 
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.dm_restart_for_set_suc)
				.setPositiveButton(R.string.restart,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyUtils.restart(ActShopBaseInfo.this);
					}
				}).create().show();
	}

	/**
	 * Builds the order-type bits from the three checkboxes; with none checked it toasts and
	 * returns -1. A hidden section yields 0.
	 */
	private int getOrderType(){
		if(_vCourMode.getVisibility()==View.VISIBLE){
			int courMode = 0;
			if(cbInshop.isChecked())	courMode |= 2 ;
			if(cbTaken.isChecked())	courMode |= 4 ;
			if(cbOnline.isChecked())	courMode |= 8 ;
			if(courMode<1){
				toast(R.string.bi_t_cour_method_null);
				courMode = -1;
			}
			return courMode;
		}
		return 0;
	}
	
	/**
	 * Combines the checked boxes using the bit map from showPayMethod; 0 means none is checked.
	 */
	private int getPayMethod(){
		int payMethod = 0;
		if(cbWechat.isChecked())	payMethod |= 4 ;
		if(cbAli.isChecked())	payMethod |= 2 ;
		if(cbOffline.isChecked())	payMethod |= 1 ;
		if(cbCard.isChecked())	payMethod |= 0x40 ;
		if(cbSelf.isChecked())	payMethod |= 0x20 ;
		if(cbOrgBuy.isChecked())	payMethod |= 0x80 ;
		
		return payMethod;
	}
	
	/**
	 * Remark-type bits are 1 cbRemarkSelf, 2 cbRemarkGoods and 4 cbRemarkExpe.
	 */
	private Integer getRemarkType() {
		int remarkType = 0;
		if(cbRemarkGoods.isChecked())	remarkType |= 2 ;
		if(cbRemarkExpe.isChecked())	remarkType |= 4 ;
		if(cbRemarkSelf.isChecked())	remarkType |= 1 ;
		return remarkType;
	}
	
	/**
	 * Shared by the pay-method and remark checkboxes: the text turns black when checked and gray
	 * when unchecked.
	 */
	private CompoundButton.OnCheckedChangeListener _onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setTextColor(getResources().getColor(isChecked?R.color.black:R.color.gray));
		}
	};	

	@Override
	protected void toast(int msg) {
		Toast.makeText(ActShopBaseInfo.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void log(String msg) {
		Log.i(ActShopBaseInfo.class.getSimpleName(), msg);
	}
}
