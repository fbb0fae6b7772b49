/*
 * Shows the shop's option buttons and routes each one to its screen, first checking ShopBean roles
 * or permissions for notices, HR, base info and time. The base-info button shows the shop name.
 * Its screen is opened for a result, and a RESULT_OK return rebuilds the label so an edited name
 * appears.
 */
package com.seldevan.supply.ck;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.seldevan.mer.hr.ActHr;
import com.seldevan.mer.shop.notice.ActNotice;
import com.seldevan.supply.buy.ActSuppliers;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActFirstPage;
import com.vellerix.mer.activity.ActShopBaseInfo;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.printer.ActPrinter;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class CkFgOpt extends Fragment {

	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_base_info) private Button tvBaseInfo;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_printer) private Button btPrinter;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_time) private Button btTime;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_purchase) private Button btPurchase;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_customer) private Button btCustomer;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_notice) private Button btNotice;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_hr) private Button btHr;
	@InjectView(click = "onClickCallback", id = R.id.cm4_bt_first_page) private Button btFirstPage;
	
	/**
	 * Request code used when opening base info and matched again in onActivityResult.
	 */
	private final int RQ_BASE_INFO = 1;
	
	/**
	 * Fetched once when the fragment is created; the name and every permission check read this
	 * same instance.
	 */
	private ShopBean _shop = ShopBean.getIns();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ck_mt4, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		InjectUtil.inject(this);
		showBaseInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and other request codes leave the label unchanged.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case RQ_BASE_INFO:
				showBaseInfo();
				break;
			}
		}
	}
	
	private void showBaseInfo(){
		final String colon = getResources().getString(R.string.colon);
		// The builder ends up holding just the colon; the label is inserted before it and the shop
		// name appended. For example, "Base info", ":" and "Shop A" give "Base info:Shop A".
		StringBuilder sbTmp = new StringBuilder(colon);
		sbTmp.replace(0, sbTmp.length(), colon);
		sbTmp.insert(0, getResources().getString(R.string.main_tab03_base_info))
		.append(_shop.getName());
		tvBaseInfo.setText(sbTmp);
	}
	
	/**
	 * Named in the click attribute of every button annotation above.
	 */
	public void onClickCallback(View view){
		switch (view.getId()) {
		case R.id.cm4_bt_purchase:
			startActivity(new Intent(getContext(), ActSuppliers.class));
			break;
		case R.id.cm4_bt_customer:
			startActivity(new Intent(getContext(), CustomAct.class));
			break;
		case R.id.cm4_bt_notice:
			// Notices need permission 8 from hasPerm; without it only a toast appears.
			if(_shop.hasPerm(8)){
				startActivity(new Intent(getContext(), ActNotice.class));
			}else{
				showToastNoPerm();
			}
			break;
		case R.id.cm4_bt_printer:
			startActivity(new Intent(getContext(), ActPrinter.class));
			break;
		case R.id.cm4_bt_first_page:
			startActivity(new Intent(getContext(), ActFirstPage.class));
			break;
		case R.id.cm4_bt_hr:
			// HR opens for the captain role or job 1; anyone else gets the captain-permission
			// toast.
			if(_shop.isCap() || _shop.getJob() == 1){
				startActivity(new Intent(getContext(), ActHr.class));
			}else{
				showToastPermCap();
			}
			break;
		case R.id.cm4_bt_base_info:
			// Base info, like the time screen below, is limited to the captain role.
			if(_shop.isCap()){
				startActivityForResult(new Intent(getContext(), ActShopBaseInfo.class), RQ_BASE_INFO);
			}else{
				showToastPermCap();
			}
			break;
		case R.id.cm4_bt_time:
			if(_shop.isCap()){
				startActivity(new Intent(getContext(), TimeAct.class));
			}else{
				showToastPermCap();
			}
			break;
		}
	}
	
	/**
	 * Short toast showing the string resource resId.
	 */
	protected void toast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}
	
	private void showToastPermCap(){
		toast(R.string.t_perm_cap);
	}
	
	private void showToastNoPerm(){
		toast(R.string.t_no_perm);
	}
}
