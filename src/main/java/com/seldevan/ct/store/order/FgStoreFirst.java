/*
 * Fragment that builds a three-tab order screen: a tab layout bound to a view pager whose pages
 * are the shop, buy and received-goods order views. onCreateView inflates the layout, hides the
 * view with id bat_wtb, and keeps the tab and pager views in fields. onActivityCreated then calls
 * initView, which relies on those fields and the saved context already being set.
 */
package com.seldevan.ct.store.order;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.app.ShopBean;

public final class FgStoreFirst extends Fragment {
	private Context _ctx;
	private ShopBean mShop = ShopBean.getIns();

	/** 订单tab */
	private TabLayout mOrderTab;

	/** 订单ViewPager */
	private ViewPager mViewPager;
	/** 封装好的订单ViewPager的Adapter */
	private AdapterPagerView mOrderPageViewAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_ctx = getContext();
		View v = inflater.inflate(R.layout.order_fg, null);
		v.findViewById(R.id.bat_wtb).setVisibility(View.GONE);
		mOrderTab = (TabLayout) v.findViewById(R.id.bat_tab);
		mViewPager = (ViewPager) v.findViewById(R.id.bat_vp);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	/**
	 * Page views and tab titles are matched by index, so the two arrays must stay the same length
	 * and order.
	 */
	private void initView() {
		View[] view = { new ShopOrderView(_ctx), new BuyOrderView(_ctx),
				new GotGoodsOrderView(_ctx) };
		Resources res = getResources();
		String[] tabName = new String[] { res.getString(R.string.ct_store_shop),
				res.getString(R.string.ct_store_buy),
				res.getString(R.string.ct_store_got_goods) };
		mOrderPageViewAdapter = new AdapterPagerView(view, tabName);
		// Tabs are first filled from the adapter; setupWithViewPager below then keeps tab
		// selection and page swipes in step.
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		mViewPager.setAdapter(mOrderPageViewAdapter);
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		mOrderTab.setupWithViewPager(mViewPager);
	}

}
