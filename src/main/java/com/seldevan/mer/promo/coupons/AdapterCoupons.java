/*
 * Lists coupons as rows showing the amount with a fixed suffix and a formatted time. The adapter
 * reads the list it was given directly rather than a copy it made, and it reuses recycled rows
 * through a holder stored in each view's tag.
 */
package com.seldevan.mer.promo.coupons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterCoupons extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanCoupons> _listCoupons;
	private String _nameDefSuffix;

	AdapterCoupons(Context context, List<BeanCoupons> listCoupons) {
		_inf = LayoutInflater.from(context);
		_listCoupons = listCoupons;
		// The suffix is read once at construction instead of on every row bind.
		_nameDefSuffix = context.getString(R.string.coupons_name_def_suffix);
	}

	@Override
	public int getCount() {
		return _listCoupons.size();
	}

	@Override
	public Object getItem(int position) {
		return _listCoupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup vg) {
		ViewHolder vh;
		// A new row is inflated only when no recycled view is passed in; otherwise its holder
		// comes back from the tag.
		if (v == null) {
			v = _inf.inflate(R.layout.coupons_item, null);
			v.setTag(vh = new ViewHolder());
			vh.tvName = (TextView) v.findViewById(R.id.ci_tv_name);
			vh.tvTime = (TextView) v.findViewById(R.id.ci_tv_time);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		BeanCoupons coupons = _listCoupons.get(position);
		// The row name comes from the coupon's money plus the suffix, not from the coupon's name
		// field.
		vh.tvName.setText(MyUtils.getMoneyNum(coupons.getMoney()).append(
				_nameDefSuffix));
		vh.tvTime.setText(MyUtils.getFormatDate(coupons.getTime()));
		return v;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvTime;
	}
}
