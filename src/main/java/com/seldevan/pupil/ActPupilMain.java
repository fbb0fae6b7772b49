/*
 * Hosts three bottom tabs: orders, goods and the pupil center. Each tab's fragment is created the
 * first time it is selected and added under a fixed tag; later selections only show or hide the
 * existing fragments. After recreation, init looks the fragments up by those tags. The activity
 * also registers with AppManager, can run an update check, and handles the back key in one of two
 * ways depending on the shop's first-page setting.
 */
package com.seldevan.pupil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seldevan.common.activity.AppManager;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.cons.FirstPage;
import com.seldevan.mer.goods.MainFgGoods;
import com.seldevan.water.order.FgOrderWater;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.CustomProgressDialog;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActPupilMain extends FragmentActivity {

	private FragmentManager fragmentManager;

	private Fragment mTab01, mTab02, mTab03;

	@InjectView(click="onClickCallBack",id = R.id.id_tab_bottom_order)
	private LinearLayout mTabBtnOder;
	@InjectView(click="onClickCallBack",id = R.id.id_tab_bottom_goods)
	private LinearLayout mTabBtnGoods;
	@InjectView(click="onClickCallBack",id = R.id.id_tab_bottom_personal)
	private LinearLayout mTabBtnPersonal;

	@InjectView(id = R.id.id_btn_tab_bottom_order)
	private ImageButton mBtnOrder;
	@InjectView(id = R.id.id_btn_tab_bottom_goods)
	private ImageButton mBtnGoods;
	@InjectView(id = R.id.id_btn_tab_bottom_personal)
	private ImageButton mBtnPersonal;

	private ShopBean mShop = ShopBean.getIns();

	private UpdateManager updateManager;
	// 进度框
	private CustomProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pupil_act_main);
		InjectUtil.inject(this);
		AppManager.getAppManager().addActivity(this);
		// 检查是否有最新的版本
		boolean isUpdate = getIntent().getBooleanExtra("A",true);
		if(isUpdate){
			updateManager = new UpdateManager(this);
			updateManager.checkNewVersion(false);
		}

		init();
	}

	private void init() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		fragmentManager = this.getSupportFragmentManager();
		// After the activity is recreated, the fragment manager already holds fragments under
		// these tags, and picking them up here prevents adding a second copy of each tab.
		mTab01 = fragmentManager.findFragmentByTag("tab01");
		mTab02 = fragmentManager.findFragmentByTag("tab02");
		mTab03 = fragmentManager.findFragmentByTag("tab03");
		// The activity always opens on the pupil center tab.
		setTabSelection(3);
	}

	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.id_tab_bottom_order:
			setTabSelection(1);
			break;
		case R.id.id_tab_bottom_goods:
			setTabSelection(2);
			break;
		case R.id.id_tab_bottom_personal:
			setTabSelection(3);
			break;

		default:
			break;
		}
	}

	/**
	 * Index 1 selects orders (mTab02), 2 selects goods (mTab01) and 3 selects the center (mTab03);
	 * any other value hides everything and shows nothing.
	 */
	private void setTabSelection(int index) {

		resetBtn();

		FragmentTransaction xf = fragmentManager.beginTransaction();// 开启一个Fragment事务

		// Hiding every existing fragment first leaves exactly the selected one visible once the
		// transaction commits.
		hideFragments(xf);

		switch (index) {
		case 2:
			mBtnGoods.setSelected(true);
			if (null == mTab01) {
				mTab01 = new MainFgGoods();
				// The tag must match the one looked up in init, or a recreated activity would add
				// a duplicate fragment.
				xf.add(R.id.id_main_content, mTab01, "tab01");
			} else {
				xf.show(mTab01);
			}
			break;
		case 1:
			mBtnOrder.setSelected(true);

			if (null == mTab02) {
				mTab02 = new FgOrderWater();
				xf.add(R.id.id_main_content, mTab02, "tab02");
			} else {
				xf.show(mTab02);
			}
			break;
		case 3:
			mBtnPersonal.setSelected(true);

			if (null == mTab03) {
				mTab03 = new FgPupilCenter();
				xf.add(R.id.id_main_content, mTab03, "tab03");
			} else {
				xf.show(mTab03);
			}
			break;
		}

		xf.commit();
	}

	/**
	 * 重置Tab按钮
	 */

	private void resetBtn() {
		mBtnOrder.setSelected(false);
		mBtnGoods.setSelected(false);
		mBtnPersonal.setSelected(false);
	}

	private void hideFragments(FragmentTransaction xf) {
		if (null != mTab01) {
			xf.hide(mTab01);
		}
		if (null != mTab02) {
			xf.hide(mTab02);
		}
		if (null != mTab03) {
			xf.hide(mTab03);
		}
	}

	/**
	 * The flag is true only during the two-second window after the first back press.
	 */
	private boolean isExit = false;
	/**
	 * Message 0 is posted by exit and clears the flag when the window ends.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0)
				isExit = false;
		};
	};

	@Override
	public void onBackPressed() {
		exit();
	}

	private void exit() {

		// logout还是返回
		if (FirstPage.FIRST_PAGE_DEF != mShop.getFirstPage()) {
			// 不是logout点击一次退出APP
			this.finish();

		} else {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, R.string.t_login_out, Toast.LENGTH_SHORT)
						.show();
				// For example, a press at 0 ms sets the flag and shows the toast, and a second
				// press before 2000 ms closes every activity. After 2000 ms the message clears the
				// flag, so the next press counts as a first press again.
				mHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				AppManager.getAppManager().finishAllActivity();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Removes this activity from AppManager's tracking before the framework teardown.
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Forwards only the permissions and results; the request code is not passed on.
		PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
	}
}
