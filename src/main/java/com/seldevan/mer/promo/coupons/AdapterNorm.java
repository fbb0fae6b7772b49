/*
 * Lists a coupon's requirement rows (BeanCouponsNorm), showing each row's text and its kind label.
 * Row views are reused through a holder kept in each view's tag.
 */
package com.seldevan.mer.promo.coupons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterNorm extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanCouponsNorm> _listNorm;

	AdapterNorm(Context context, List<BeanCouponsNorm> listNorm) {
		_inf = LayoutInflater.from(context);
		_listNorm = listNorm;
	}

	@Override
	public int getCount() {
		return _listNorm.size();
	}

	@Override
	public Object getItem(int position) {
		return _listNorm.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup vg) {
		ViewHolder vh;
		if (v == null) {
			v = _inf.inflate(R.layout.vip_item_norm, null);
			v.setTag(vh = new ViewHolder());
			vh.tvNorm = (TextView) v.findViewById(R.id.vipin_tv_norm);
			vh.tvType = (TextView) v.findViewById(R.id.vipin_tv_type);
		} else {
			vh = (ViewHolder) v.getTag();
		}
		BeanCouponsNorm norm = _listNorm.get(position);
		vh.tvNorm.setText(norm.getNorm());
		// residType is a string resource id, so setText(int) shows the label text it names, such
		// as the total or goods label.
		vh.tvType.setText(norm.getResidType());
		return v;
	}

	private class ViewHolder {
		TextView tvNorm, tvType;
	}
}
