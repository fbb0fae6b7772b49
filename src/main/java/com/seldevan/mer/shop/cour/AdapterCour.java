/*
 * Binds couriers to list rows showing the name, phone, base fee as money, rate as a percentage,
 * and address. It uses the inflate-once, holder-in-tag row recycling, and reads the caller's list
 * by reference on each call.
 */
package com.seldevan.mer.shop.cour;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterCour extends BaseAdapter {

	/**
	 * Not copied, so later changes to the caller's list are what getCount and getView see.
	 */
	private List<BeanCour> _listCour;

	private LayoutInflater _inflater;

	AdapterCour(Context mContext, List<BeanCour> listCour) {
		_listCour = listCour;
		_inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listCour.size();
	}

	@Override
	public Object getItem(int position) {
		return _listCour.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not tied to couriers.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflated without a parent, which is why the null-root lint warning is suppressed.
			convertView = _inflater.inflate(R.layout.item_cour, null);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.icour_tv_name);
			viewHolder.tvTel = (TextView) convertView
					.findViewById(R.id.icour_tv_tel);
			viewHolder.tvTaxBase = (TextView) convertView
					.findViewById(R.id.icour_tv_tax_base);
			viewHolder.tvTaxRadio = (TextView) convertView
					.findViewById(R.id.icour_tv_tax_radio);
			viewHolder.tvAddr = (TextView) convertView
					.findViewById(R.id.icour_tv_addr);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		BeanCour beanCour = _listCour.get(position);
		viewHolder.tvName.setText(beanCour.getName());
		viewHolder.tvTel.setText(beanCour.getTel());
		// The base fee is an int, formatted through the shared money helper.
		viewHolder.tvTaxBase.setText(MyUtils.getMoneyWithLabel(beanCour
				.getTaxBase()));
		StringBuilder sbRadio = new StringBuilder();
		// The rate is stored as a fraction and scaled by 100 before formatting, so a stored 0.05
		// prints as about 5 followed by "%".
		sbRadio.append(MyUtils.parse(beanCour.getTaxRadio() * 100)).append("%");
		viewHolder.tvTaxRadio.setText(sbRadio);
		viewHolder.tvAddr.setText(beanCour.getAddr());
		return convertView;
	}

	private class ViewHolder {
		TextView tvName, tvTel, tvTaxBase, tvTaxRadio, tvAddr;
	}
}
