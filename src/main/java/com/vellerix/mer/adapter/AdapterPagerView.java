package com.vellerix.mer.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a ViewPager made of ready views, one title per view (same index), for the TabLayout
 * that is set up from this pager.
 */
public class AdapterPagerView extends PagerAdapter {

	private View[] _views;
	private String[] _titles;

	public AdapterPagerView(View[] views, String[] titles) {
		_views = views;
		_titles = titles;
	}

	@Override
	public int getCount() {
		return _views.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = _views[position];
		if (v.getParent() == null) {
			container.addView(v);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return (_titles != null && position < _titles.length) ? _titles[position] : null;
	}
}
