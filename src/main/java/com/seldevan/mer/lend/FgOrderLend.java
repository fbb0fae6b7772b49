/*
 * A fragment that shows lend orders as two swipeable tabs under a top bar. The first tab is a
 * pull-to-refresh list bound to LogicOrderNew; the second is a plain ListView bound to the
 * LogicFinal singleton, which lists orders month by month. The layout is inflated in onCreateView;
 * the annotated fields are filled in onActivityCreated, and then initView wires the pages, tabs
 * and pager.
 */
package com.seldevan.mer.lend;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrderLend extends Fragment {

	@InjectView(id = R.id.bat_wtb)
	private WdTopBar _wtb;

	@InjectView(id = R.id.bat_tab)
	private TabLayout mOrderTab;
	@InjectView(id=R.id.bat_vp)
	private ViewPager mViewPager;

	private Context mContext;

	/******************** fragment 生命周期 ****************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getContext();
		return inflater.inflate(R.layout.base_act_tab, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The injected fields are null until this call, so initView must come after it.
		InjectUtil.inject(this);
		initView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void initView() {
		_wtb.setGoneBack();
		_wtb.setText(R.string.order);

		// 1. view
		PullToRefreshListView lvNew = new PullToRefreshListView(mContext, 1);
		LogicOrderNew.getIns(getActivity()).bindView(lvNew);
		ListView lvFinish = new ListView(mContext);
		// LogicFinal is a single shared instance, so each time this view is built, bindView resets
		// its month list to the current month only.
		LogicFinal.getInsFinish().bindView(lvFinish);
		// The order of this array is the page order, and the order_lend titles are passed
		// alongside it in the same order.
		View[] viewList = new View[] { lvNew, lvFinish };
		// 2. adapter pager view
		AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList,
				mContext.getResources().getStringArray(R.array.order_lend));
		// 3. view pager
		mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
		// The adapter must be set before setupWithViewPager below, which builds the tabs from the
		// pager's adapter and keeps tab and page selection in step.
		mViewPager.setAdapter( mOrderPageViewAdapter);
		// 3.1 tab 填满宽度
		mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
		// 4. view pager view 动画, 实现联动(Finally, link them together)
		mOrderTab.setupWithViewPager(mViewPager);
	}

}
