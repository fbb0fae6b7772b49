/*
 * Pages through pictures of the file server in a ViewPager, one full-size ImageViewBbg per page,
 * laid over whatever is beneath. Each call to set installs a new pager adapter over the given
 * list, jumps to the chosen page, updates the counter and makes the view visible. Swipes update
 * the counter through the page listener, and a tap on a picture hides the whole view.
 */
package com.seldevan.common.pic;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seldevan.common.R;
import com.seldevan.common.widget.ImageViewBbg;

import java.util.Arrays;
import java.util.List;

/**
 * A full-size preview of pictures of the file server laid over the screen: set() shows it at one
 * picture, a swipe goes to the next, a tap (or the screen's back) hides it. With showNum the
 * picture's number and the count show at the bottom.
 */
public final class WdPicPreview extends FrameLayout {
	private final ViewPager _vp;
	private final TextView _tvNum;
	private String[] _dirs;
	/**
	 * Null until the first set, which showNum checks for; the list is kept by reference, so the
	 * adapter reads the caller's list.
	 */
	private List<String> _pics;
	private boolean _showNum;

	public WdPicPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.wd_pic_preview, this, true);
		_vp = (ViewPager) v.findViewById(R.id.wpp_vp);
		_tvNum = (TextView) v.findViewById(R.id.wpp_tv_num);
		// Keeps the counter in step when the user swipes.
		_vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showNum(position);
			}
		});
	}

	/** Shows the comma-separated pictures from the first. */
	public void set(String[] dirs, String pics, boolean showNum) {
		set(dirs, pics == null ? new String[0] : pics.split(","), 0, showNum);
	}

	/**
	 * Arrays.asList wraps the array without copying it, so later writes to the array show in the
	 * pager.
	 */
	public void set(String[] dirs, String[] pics, int position, boolean showNum) {
		set(dirs, Arrays.asList(pics), position, showNum);
	}

	public void set(String[] dirs, List<String> pics, int position, boolean showNum) {
		_dirs = dirs;
		_pics = pics;
		_showNum = showNum;
		_vp.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return _pics.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is keyed by its own view, which is what instantiateItem returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageViewBbg iv = new ImageViewBbg(getContext());
				iv.setImagePublic(_dirs, _pics.get(position), true);
				iv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Hides this whole preview, not just the page.
						setVisibility(GONE);
					}
				});
				container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		_vp.setCurrentItem(position);
		showNum(position);
		setVisibility(VISIBLE);
	}

	private void showNum(int position) {
		if (_showNum && _pics != null) {
			_tvNum.setVisibility(VISIBLE);
			// The position is zero-based, so the third of five pictures reads 3/5.
			_tvNum.setText(new StringBuilder().append(position + 1).append('/').append(_pics.size()));
		} else {
			_tvNum.setVisibility(GONE);
		}
	}
}
