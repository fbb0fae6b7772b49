/*
 * Shows an array of coupons as checkboxes and keeps each checked state in a parallel boolean
 * array. Each click asks the listener for the new state. getCouponsChecked collects the ids of the
 * checked coupons.
 */
package com.seldevan.mer.promo.coupons;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.vellerix.mer.R;

import java.util.Arrays;

public final class AdpaterCouponsVerify extends BaseAdapter {
	private LayoutInflater _inf;
	private BeanCoupons[] _coupons;
	private boolean[] _checked;
	private OnCouponsChangeListener _listener;

	public AdpaterCouponsVerify(ListView lv, BeanCoupons[] coupons,
			OnCouponsChangeListener listener) {
		_inf = LayoutInflater.from(lv.getContext());
		_coupons = coupons;
		_checked = new boolean[coupons.length];
		_listener = listener;
		// The constructor attaches the adapter to the list itself, so creating it is enough to
		// show the rows.
		lv.setAdapter(this);
	}

	@Override
	public int getCount() {
		// _checked is created with the same length as _coupons, so either array gives the count.
		return _checked.length;
	}

	@Override
	public Object getItem(int position) {
		return _coupons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup vg) {
		// A fresh checkbox is inflated each time, and its state is restored from _checked rather
		// than from a recycled view.
		CheckBox cb = (CheckBox) _inf.inflate(R.layout.buy_item_cb, null);
		final BeanCoupons coupons = _coupons[position];
		cb.setText(coupons.getName());
		cb.setChecked(_checked[position]);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old state is passed in, and the checkbox is then set back to whatever the
				// listener returns, overriding the toggle the click already made.
				_checked[position] = _listener.onCheckedChanged(coupons,
						_checked[position]);
				((CheckBox) v).setChecked(_checked[position]);
			}
		});
		return cb;
	}

	public long[] getCouponsChecked() {
		BeanCoupons[] coupons = _coupons;
		boolean[] checked = _checked;
		int len = coupons.length;
		// rs is sized for the case where every coupon is checked and is trimmed to j; for example,
		// five coupons with the second and fourth checked give two ids in list order.
		long[] rs = new long[len];
		int j = 0;
		for (int i = 0; i < len; i++) {
			if (checked[i]) {
				rs[j++] = coupons[i].getId();
			}
		}
		return Arrays.copyOf(rs, j);
	}

	public interface OnCouponsChangeListener {
		/**
		 * 有可能不发生改变
		 * 
		 * @return 新状态
		 */
		public boolean onCheckedChanged(BeanCoupons coupons, boolean checked);
	}
}
