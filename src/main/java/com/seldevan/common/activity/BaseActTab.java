package com.seldevan.common.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.seldevan.common.R;
import com.seldevan.common.widget.WdTopBar;

/**
 * A screen of a top bar, a row of tabs and the tabs' pages, swiped or picked by tab. The
 * subclass gives the title, the tab names and one page a tab, then sets them up in initData().
 */
public abstract class BaseActTab extends BaseAct {
	private WdTopBar _wtb;
	private ViewPager _vp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_tab);
		_wtb = (WdTopBar) findViewById(R.id.bat_wtb);
		_vp = (ViewPager) findViewById(R.id.bat_vp);
		TabLayout tl = (TabLayout) findViewById(R.id.bat_tab);
		_wtb.setText(getTitleText());
		final String[] tabs = getArrayTabs();
		final View[] views = initViewList();
		_vp.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(views[position]);
				return views[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return position < tabs.length ? tabs[position] : null;
			}
		});
		_vp.setOffscreenPageLimit(Math.max(1, views.length - 1));
		tl.setupWithViewPager(_vp);
		initData();
	}

	protected final WdTopBar getWtb() {
		return _wtb;
	}

	protected final ViewPager getViewPager() {
		return _vp;
	}

	protected abstract String getTitleText();

	/** The tabs' names, in the order of initViewList()'s pages. */
	protected abstract String[] getArrayTabs();

	/** One page a tab. */
	protected abstract View[] initViewList();

	/** Runs once the pages are in place. */
	protected abstract void initData();
}
