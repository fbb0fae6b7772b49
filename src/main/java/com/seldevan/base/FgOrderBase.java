/*
 * Builds an order screen from a top bar, a tab strip and a swipeable pager, and leaves the tab
 * titles, page views, starting page, statistics activity class and USB callback to subclasses.
 * onCreateView inflates the layout and finds the three widgets. onActivityCreated then adds a
 * long-press restart on the top bar, registers the USB receiver with the subclass callback and
 * calls initView, so the abstract getters first run after the views exist. onDestroyView
 * unregisters the receiver with the same context that was captured in onCreateView.
 */
package com.seldevan.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;

public abstract class FgOrderBase extends Fragment {
	private WdTopBar _wtb;
	private TabLayout mOrderTab;
	private ViewPager mViewPager;
	private Context mContext;

	private ShopBean mShop = ShopBean.getIns();

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field so that onDestroyView unregisters the USB receiver with the same context
		// it was registered with.
		mContext = getContext();

		// Inflated with a null parent, so layout params on the root of order_fg are not resolved
		// against container; the SuppressLint covers this.
		View v = inflater.inflate(R.layout.order_fg, null);

		_wtb = (WdTopBar) v.findViewById(R.id.bat_wtb);
		mOrderTab = (TabLayout) v.findViewById(R.id.bat_tab);
		mViewPager = (ViewPager) v.findViewById(R.id.bat_vp);
		return v;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 重启
		_wtb.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				MyUtils.restart(getContext());
				return true;
			}
		});

		// Paired with the unregister in onDestroyView, so each created view registers the receiver
		// once.
		UsbUtil.getIns().registerReceiver(mContext, getCallbackUsbRegister());
		// Must run after onCreateView, because it uses the widgets found there.
		initView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UsbUtil.getIns().unregisterReceiver(mContext);
	}

	@SuppressWarnings("rawtypes")
	protected abstract CallbackBbg getCallbackUsbRegister();

	protected abstract Class getStatCls();

	private void initView() {
		_wtb.setGoneBack();
		_wtb.setText(R.string.order);
		// The statistics link is added only when the shop singleton's permission check for 64
		// passes; otherwise the right side of the top bar is left untouched.
		if ( mShop.hasPerm(64) ) {
			_wtb.setTextRight(R.string.statistics, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	 				mContext.startActivity(new Intent(mContext, getStatCls()));
				}
			});
		}

		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(getViewPages(), getTabs());
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		// setupWithViewPager keeps the tab selection and the page swipes in step, so the tabs
		// follow whichever page is shown.
		mOrderTab.setupWithViewPager(mViewPager);

		// The subclass picks the starting page, for example defItemPosi returning 1 opens the
		// second tab.
		mViewPager.setCurrentItem(defItemPosi());

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// A page change postpones the automatic restart only when the host is ActMain;
				// under any other host, page changes do nothing here.
				if (getActivity() instanceof ActMain) {
					((ActMain) getActivity()).delayAutoRestart();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	protected abstract String[] getTabs();
	protected abstract View[] getViewPages();
	protected abstract int defItemPosi();

	protected final WdTopBar getWtb() {
		return _wtb;
	}

	/**
	 * For subclasses switching pages after the view exists; before onCreateView has run,
	 * mViewPager is still null.
	 */
	protected final void setCurrentItem(int posi) {
		mViewPager.setCurrentItem(posi);
	}
}
