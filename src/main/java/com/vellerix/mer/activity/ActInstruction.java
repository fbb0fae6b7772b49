/*
 * Shows six inflated instruction layouts as swipeable pages in a ViewPager, using an inline
 * adapter over a fixed list of views. It also overrides toast with a short Toast and log with an
 * info-level log tagged with the class name.
 */
package com.vellerix.mer.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

import java.util.ArrayList;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActInstruction extends BaseAct {

	@InjectView(id = R.id.ai_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.act_instruction_ims)
	private ViewPager vpPic;
	private ArrayList<View> picList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_instrument);
		
		initView();
		
	}

	private void initView() {
		
		LayoutInflater inflater = getLayoutInflater();
		View v1 = inflater.inflate(R.layout.instruction1, null);
		View v2 = inflater.inflate(R.layout.instruction2, null);
		View v3 = inflater.inflate(R.layout.instruction3, null);
		View v4 = inflater.inflate(R.layout.instruction4, null);
		View v5 = inflater.inflate(R.layout.instruction5, null);
		View v6 = inflater.inflate(R.layout.instruction6, null);
		
		// Page order follows the add order. The adapter reads this list for its count and its
		// pages, so the list must be filled before setAdapter.
		picList = new ArrayList<View>();
		picList.add(v1);
		picList.add(v2);
		picList.add(v3);
		picList.add(v4);
		picList.add(v5);
		picList.add(v6);
		
		
		
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			
			@Override
			public int getCount() {
				return picList.size();
			}
			
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison matches each key to its view.
				return arg0 == arg1;
			}
			
			// Pages are never recreated: the same view from picList is removed here and added back
			// by instantiateItem when the pager needs it again.
			@Override
			public void destroyItem(View arg0, int arg1, Object arg2) {
				((ViewPager) arg0).removeView(picList.get(arg1));
			}
			
			@Override
			public Object instantiateItem(View arg0, int arg1) {
				((ViewPager) arg0).addView(picList.get(arg1));
				return picList.get(arg1);
			}
			
		};
		
		vpPic.setAdapter(mPagerAdapter);
		
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActInstruction", msg);
	}
}
