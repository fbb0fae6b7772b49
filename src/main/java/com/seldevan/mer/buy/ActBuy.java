/*
 * Hosts the purchase screen as a set of mode fragments behind a row of tab labels. The shop's mode
 * decides the tabs. A store shows only the stall fragment. Any other shop starts in the desk,
 * in-shop or online fragment saved last, or asks for one with a dialog. Switching detaches the
 * current fragment, attaches or adds the target, moves the highlight from the old tab to the new
 * one and saves the mode. While the current fragment is in scan mode, key events are gathered into
 * a buffer and handed to it on Enter.
 */
package com.seldevan.mer.buy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.seldevan.common.activity.AppManager;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.buy.addr.DBUserAddr;
import com.seldevan.mer.buy.desk.FgDeskMain;
import com.seldevan.mer.buy.goods.DialogGoodsDetail;
import com.seldevan.mer.buy.goods.DialogSearch;
import com.seldevan.mer.buy.goods.FragmentOnline;
import com.seldevan.mer.buy.goods.FragmentShop;
import com.seldevan.mer.buy.stall.FragmentStall;
import com.seldevan.mer.canteen.CanteenMode;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.SharedPref;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActBuy extends FragmentActivity implements ModeBuy {
	/**
	 * Each tab label's clicks are routed to onClickCallBack by the injection in onCreate.
	 */
	@InjectView(id = R.id.ab_tv_main, click = "onClickCallBack")
	private TextView tvMain;
	@InjectView(id = R.id.ab_tv_desk, click = "onClickCallBack")
	private TextView tvDesk;
	@InjectView(id = R.id.ab_tv_stall, click = "onClickCallBack")
	private TextView tvStall;
	@InjectView(id = R.id.ab_tv_inshop, click = "onClickCallBack")
	private TextView tvInshop;
	@InjectView(id = R.id.ab_tv_online, click = "onClickCallBack")
	private TextView tvOnline;
	@InjectView(id = R.id.ab_tv_setting, click = "onClickCallBack")
	private TextView tvSetting;

	/**
	 * Tab colours: the highlighted tab shows app-colour text on white, the others the reverse.
	 */
	private int colerAppStyle;
	private int colerWhite;
	private FgDeskMain fgDesk;
	private FragmentBase fgOnline;
	private FragmentBase fgStall;
	private FragmentBase fgShop;
	/**
	 * The highlighted tab and the fragment shown in ab_main, kept in step by every switch.
	 */
	private TextView _tvCur;
	private FragmentBase _fgCur;

	private FragmentManager _fm;
	private UpdateManager updateManager;
	/**
	 * Modes by index, 0 desk, 1 in shop, 2 online, as setMode maps them; stays empty for a store.
	 */
	private List<FragmentBase> _listMode = new ArrayList<FragmentBase>();

	@Override
	protected void onCreate(Bundle arg0) {
		// Every create builds the mode fragments anew below, each given this screen and the mode
		// list, so the saved ones are not handed on to be rebuilt without them.
		super.onCreate(null);
		setContentView(R.layout.buy_act);
		AppManager.getAppManager().addActivity(this);
		// Must run after setContentView so the annotated views can be found and their clicks
		// bound.
		InjectUtil.inject(this);
		Intent intent = getIntent();
		// The update check runs unless the starting intent passes false for A; when absent it
		// defaults to true.
		if (intent.getBooleanExtra("A", true)) {
			updateManager = new UpdateManager(this);
			updateManager.checkNewVersion(false);
		}
		// When the USB receiver reports success, the fragment shown at that moment re-initialises
		// its printer.
		UsbUtil.getIns().registerReceiver(this,new CallbackBbg() {

			@Override
			public void suc(Object rs) {
				_fgCur.initPrinter();
			}
		});

		colerAppStyle = getResources().getColor(R.color.app_style);
		colerWhite = getResources().getColor(com.seldevan.common.R.color.white);
		init();
	}


	private void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		_fm = getSupportFragmentManager();
		// Saved mode constant from the last switch, read before the first fragment is chosen.
		int modeCur = SharedPref.getIns().getModeBuy();
		ShopBean bean =ShopBean.getIns();
		if (bean.getMode() != ShopMode.MODE_STORE) {
			tvStall.setVisibility(View.GONE);
			tvOnline.setVisibility(View.GONE);
			tvDesk.setVisibility(View.GONE);
			// The modes that the keyboard's mode list and the set-mode dialog offer, by index.
			_listMode.add(new FgDeskMain(this, _listMode));
			_listMode.add(new FragmentShop(this, _listMode));
			_listMode.add(new FragmentOnline(this, _listMode));
			switch (modeCur) {
			case MODE_DESK:
				fgDesk = (FgDeskMain) _listMode.get(0);
				_fgCur = fgDesk;
				_tvCur = tvDesk;
				break;
			case MODE_INSHOP:
				fgShop = _listMode.get(1);
				_fgCur = fgShop;
				_tvCur = tvInshop;
				break;
			case MODE_ONLINE:
				fgOnline = _listMode.get(2);
				_fgCur = fgOnline;
				_tvCur = tvOnline;
				break;
			// An unrecognised saved mode lets the dialog choose; its choice is saved and shown
			// through setMode, so the add and checkTitle below are skipped.
			default:
				showDialogSetMode();
				return;
			}

		} else {
			tvInshop.setVisibility(View.GONE);
			tvOnline.setVisibility(View.GONE);
			tvDesk.setVisibility(View.GONE);
			fgStall = new FragmentStall(this, _listMode);
			_fgCur = fgStall;
			_tvCur = tvStall;
		}

		// Adds the first fragment directly; later switches detach and attach, so each fragment
		// object is reused rather than rebuilt.
		_fm.beginTransaction().add(R.id.ab_main, _fgCur).commit();
		checkTitle(_tvCur);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UtilUploadLocData.upload();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogGoodsDetail.remove();
		DialogSearch.remove();
		DBUserAddr.getInstance(this).batchUpdateNum();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	/**
	 * Takes an index into the mode list, 0 to 2. The same index picks the tab, so the list order
	 * and the tab array below must agree.
	 */
	void setMode(int indexMode) {
		FragmentBase fg = _listMode.get(indexMode);
		FragmentTransaction transaction = _fm.beginTransaction();
		// The set-mode dialog of a start with no saved mode has none to leave.
		if (_fgCur != null) {
			transaction.detach(_fgCur);
		}
		// A fragment detached by an earlier switch is reattached; one never shown is added.
		if (fg.isDetached()) {
			transaction.attach(fg);
		} else {
			transaction.add(R.id.ab_main, fg);
		}

		transaction.commit();
		_fgCur = fg;
		// The mode's tab and the fragment its settings go by, as a start in that mode sets them.
		if (indexMode == 0) {
			fgDesk = (FgDeskMain) fg;
		} else if (indexMode == 1) {
			fgShop = fg;
		} else {
			fgOnline = fg;
		}
		// Returns the old tab to the unhighlighted colours; there is none on the dialog path at
		// start.
		if (_tvCur != null) {
			_tvCur.setTextColor(colerWhite);
			_tvCur.setBackgroundColor(colerAppStyle);
		}
		checkTitle(new TextView[] { tvDesk, tvInshop, tvOnline }[indexMode]);
		SharedPref.getIns().saveModeBuy(fg.getMode());
	}

	@Override
	public void onBackPressed() {

		// The desk fragment gets the back press first and keeps it by returning true; in other
		// modes back behaves as usual.
		if ((_fgCur != fgDesk) || (!fgDesk.onBackPress())) {
			super.onBackPressed();
		}
	}

	private void showDialogSetMode() {
		MyUtils.showDialogSetMode(this, R.string.abuy_dt_set_mode, _listMode,
				null, new MyUtils.OnModeSet() {

					@Override
					public void onMode(int checkedIndex) {
						setMode(checkedIndex);
					}
				});
	}

	/**
	 * 点击事件集中处理
	 */
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.ab_tv_main:
			Intent intent = new Intent(this, ActMain.class);
			startActivity(intent);
			break;

		case R.id.ab_tv_stall:
			showStall();
			break;
		case R.id.ab_tv_desk:
			showDesk();
			break;
		case R.id.ab_tv_inshop:
			showInshop();
			break;
		case R.id.ab_tv_online:
			showOnline();
			break;
		case R.id.ab_tv_setting:
			clickSetting();
			break;
		default:
			break;
		}
	}

	private void showDesk() {
		if (fgDesk != _fgCur) {
			if (fgDesk == null) {
				fgDesk = new FgDeskMain(this, _listMode);
				_fm.beginTransaction().detach(_fgCur)
						.add(R.id.ab_main, fgDesk).commit();
			} else {
				_fm.beginTransaction().detach(_fgCur).attach(fgDesk).commit();
			}
			_fgCur = fgDesk;
			changeMode(tvDesk, MODE_DESK);
		}
	}

	private void showOnline() {
		if (fgOnline != _fgCur) {
			if (fgOnline == null) {
				fgOnline = new FragmentOnline(this, _listMode);
				_fm.beginTransaction().detach(_fgCur)
						.add(R.id.ab_main, fgOnline).commit();
			} else {
				_fm.beginTransaction().detach(_fgCur).attach(fgOnline).commit();
			}
			_fgCur = fgOnline;
			changeMode(tvOnline, MODE_ONLINE);
		}
	}

	private void showInshop() {
		if (fgShop != _fgCur) {
			if (fgShop == null) {
				fgShop = new FragmentShop(this, _listMode);
				_fm.beginTransaction().detach(_fgCur)
						.add(R.id.ab_main, fgShop).commit();
			} else {
				_fm.beginTransaction().detach(_fgCur).attach(fgShop).commit();
			}
			_fgCur = fgShop;
			changeMode(tvInshop, MODE_INSHOP);
		}
	}
	private void showStall() {
		if (fgStall != _fgCur) {
			if (fgStall == null) {
				fgStall = new FgDeskMain(this, _listMode);
				_fm.beginTransaction().detach(_fgCur)
						.add(R.id.ab_main, fgStall).commit();
			} else {
				_fm.beginTransaction().detach(_fgCur).attach(fgStall).commit();
			}
			_fgCur = fgStall;
			changeMode(tvStall, MODE_STALL);
		}
	}

	private void clickSetting() {
		// In-shop maps to the in-shop settings and online to the net ones. Any other fragment, the
		// desk included, maps to stall.
		int type = _fgCur == fgShop ? CanteenMode.MODE_INSHOP : _fgCur == fgOnline ? CanteenMode.MODE_NET : CanteenMode.MODE_STALL;
		Intent intent = new Intent(this, ActBuySetting.class);
		intent.putExtra(ActBuySetting.INTENT_TYPE, type);
		// Request code 0; the result code comes back as a set of bits that onActivityResult tests.
		startActivityForResult(intent, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of zero or less means no setting changed.
		if (resultCode > 0) {
			// If the column count or the stall total alert changed, the shown fragment's
			// initNumColumns is called.
			if (MyUtils.and(resultCode, ActBuySetting.BIT_CODE_COLUMN_NUM)
					|| MyUtils.and(resultCode, ActBuySetting.BIT_CODE_STALL_TOTAL_ALERT)) {
				_fgCur.initNumColumns();
			}
			MyUtils.and(resultCode, ActBuySetting.BIT_CODE_RESET_SN);

		}
	}

	/**
	 * Characters of the scan in progress, kept across key events until Enter.
	 */
	private StringBuilder mStringBufferResult = new StringBuilder();

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isScaned = false;
		int action = event.getAction();
		log("action = " + action);
		// In scan mode every key-down is consumed here and not passed on; key-ups still go through
		// the normal dispatch.
		if (_fgCur.isScanMode()) {
			if (action == KeyEvent.ACTION_DOWN) {
				int kCode = event.getKeyCode();
				char aChar = (char) event.getUnicodeChar();
				// Non-printing keys give 0 and are skipped. For a scanner typing 4, 2 then Enter,
				// the fragment receives 42, the buffer empties and scan mode ends.
				if (aChar != 0 && kCode != KeyEvent.KEYCODE_ENTER) {
					mStringBufferResult.append(aChar);
				}
				log("action aChar = " + aChar);
				if (kCode == KeyEvent.KEYCODE_ENTER) {
					_fgCur.scanSuc(mStringBufferResult);
					mStringBufferResult.delete(0, mStringBufferResult.length());
					_fgCur.setScanMode(false);
				}
				isScaned = true;
			}
		}

		if (!isScaned) {
			isScaned = super.dispatchKeyEvent(event);
		}
		return isScaned;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		log("onRestoreInstanceState");
		// The shown fragment restores itself from the bundle.
		_fgCur.resetFromSaveInfo(savedInstanceState);
	}

	/**
	 * Needs a highlighted tab already. It resets that tab, highlights tvCheck and saves the mode
	 * as the one to start in next time.
	 */
	private void changeMode(TextView tvCheck, int mode) {
		_tvCur.setTextColor(colerWhite);
		_tvCur.setBackgroundColor(colerAppStyle);
		checkTitle(tvCheck);
		SharedPref.getIns().saveModeBuy(mode);
	}

	/**
	 * Only records and highlights the new tab; clearing the old highlight is left to the caller.
	 */
	private void checkTitle(TextView tvCheck) {
		_tvCur = tvCheck;
		tvCheck.setTextColor(colerAppStyle);
		tvCheck.setBackgroundColor(colerWhite);
	}

	private void log(String msg) {
		Log.d("ActBuy1", msg);
	}
}
