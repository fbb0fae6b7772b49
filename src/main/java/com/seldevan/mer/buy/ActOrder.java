/*
 * Hosts the order list as three tabs: stall, in-shop and online. Each tab is an FgOrder built with
 * its own query listener. A tab's fragment is created and added the first time it is chosen. Later
 * switches detach the others and reattach it, so each instance is reused. A USB receiver is
 * registered in onCreate and unregistered in onDestroy, and the shop and saved buy modes decide
 * which tabs are visible and which opens first.
 */
package com.seldevan.mer.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.buy.goods.OnQueryListenerInshop;
import com.seldevan.mer.buy.stall.OnQueryListenerStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActOrder extends FragmentActivity implements ModeBuy {

	@InjectView(click = "onClickCallBack", id = R.id.ab_iv_back)
	private View vBack;

	@InjectView(click = "onClickCallBack", id = R.id.ab_tv_inshop)
	private TextView tvInshop;

	@InjectView(click = "onClickCallBack", id = R.id.ab_tv_stall)
	private TextView tvStall;
	
	@InjectView(click = "onClickCallBack", id = R.id.ab_tv_online)
	private TextView tvOnline;

	@InjectView(id = R.id.ab_tv_main)
	private TextView tvMain;

	@InjectView(id = R.id.ab_tv_setting)
	private TextView tvSetting;

	private FragmentManager fragmentManager;

	/**
	 * These stay null until their tab is first shown. After that, initView attaches the same
	 * instance again.
	 */
	private FgOrder fgStall;

	private FgOrder fgShop;
	
	private FgOrder fgOnline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init builds the order list fragments anew, each given its query listener, so the saved
		// ones are not handed on to be rebuilt without it.
		super.onCreate(null);
		setContentView(R.layout.buy_act);
		InjectUtil.inject(this);
		// The receiver's success callback ignores its result. It is paired with unregisterReceiver
		// in onDestroy.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {

			@Override
			public void suc(Object rs) {
			}
		});
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	private void init() {
		vBack.setVisibility(View.VISIBLE);
		tvMain.setVisibility(View.GONE);
		tvSetting.setVisibility(View.GONE);

		fragmentManager = getSupportFragmentManager();
		// Mode 1 shows only the stall tab and stall orders. Otherwise the saved buy mode 2 hides
		// the in-shop and online tabs and opens the stall orders, and any other value hides the
		// stall tab and opens the in-shop orders.
		if (ShopBean.getIns().getMode() != ShopMode.MODE_STORE) {
			// The saved buy mode is narrowed to a byte and compared with MODE_STALL. Any other
			// value is replaced with MODE_INSHOP, so initView always gets a handled mode.
			byte b = (byte) SharedPref.getIns().getModeBuy();
			if (b == MODE_STALL) {
				tvInshop.setVisibility(View.GONE);
				tvOnline.setVisibility(View.GONE);
			} else {
				tvStall.setVisibility(View.GONE);
				b = MODE_INSHOP;
			}
			initView(b);
		} else {
			tvInshop.setVisibility(View.GONE);
			tvOnline.setVisibility(View.GONE);
			initView(MODE_STALL);
		}
	}

	private void initView(short mode) {
		// All detach, add and attach steps for one switch go into a single transaction, committed
		// at the end. An unhandled mode commits an empty one.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		switch (mode) {
		case MODE_STALL:// 摊位
			// Detaching removes the other tabs' views but keeps their fragments, so reattaching
			// them later reuses the same FgOrder.
			hideFragments(transaction, fgShop, fgOnline);
			if (fgStall == null) {
				fgStall = new FgOrder(new OnQueryListenerStall(this));
				transaction.add(R.id.ab_main, fgStall);
			} else {
				transaction.attach(fgStall);
			}
			noticeTitle(tvStall, tvOnline, tvInshop);
			break;
		case MODE_INSHOP:// 店内
			hideFragments(transaction, fgOnline, fgStall);
			if (fgShop == null) {
				// In-shop and online use the same listener class, with true for the in-shop tab
				// and false for online.
				fgShop = new FgOrder(new OnQueryListenerInshop(this, true));
				transaction.add(R.id.ab_main, fgShop);
			} else {
				transaction.attach(fgShop);
			}
			noticeTitle(tvInshop, tvOnline, tvStall);
			break;
		case MODE_ONLINE:// 线上
			hideFragments(transaction, fgShop, fgStall);
			if (fgOnline == null) {
				fgOnline = new FgOrder(new OnQueryListenerInshop(this,
						false));
				transaction.add(R.id.ab_main, fgOnline);
			} else {
				transaction.attach(fgOnline);
			}
			noticeTitle(tvOnline,tvInshop, tvStall);
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction,
			Fragment fgTo1, Fragment fgTo2) {
		// A tab that has never been shown has no fragment yet, so there is nothing to detach.
		if (fgTo1 != null) {
			transaction.detach(fgTo1);
		}
		if (fgTo2 != null) {
			transaction.detach(fgTo2);
		}
	}

	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.ab_iv_back:// 退出
			finish();
			break;
		case R.id.ab_tv_stall:// 摊位
			// A tab tap reruns initView, which reattaches that tab's fragment and recolors the
			// titles.
			initView(MODE_STALL);
			break;
		case R.id.ab_tv_inshop:// 店内
			initView(MODE_INSHOP);
			break;
		case R.id.ab_tv_online:// 线上
			initView(MODE_ONLINE);
			break;
		}
	}

	/**
	 * 变换三个模式的贴标状态
	 */
	private void noticeTitle(TextView tvCheck, TextView tv1,
			TextView tv2) {
		// The chosen tab gets app-style text on white, and the other two get the inverse, white on
		// app style.
		int colerAppStye = getResources().getColor(R.color.app_style);
		int colerWhite = getResources().getColor(com.seldevan.common.R.color.white);
		tvCheck.setTextColor(colerAppStye);
		tvCheck.setBackgroundColor(colerWhite);
		tv1.setTextColor(colerWhite);
		tv1.setBackgroundColor(colerAppStye);
		tv2.setTextColor(colerWhite);
		tv2.setBackgroundColor(colerAppStye);
	}
}
