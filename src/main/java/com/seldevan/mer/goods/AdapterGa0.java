/*
 * Lists goods attributes with their name and two checkboxes, and writes each checkbox change
 * straight into the BeanGa tag flags. It uses the same row layout as AdapterGa123 but hides the
 * required checkbox and the limit area.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/**
 * 商品属性列表 Adapter
 */
public final class AdapterGa0 extends BaseAdapter implements GaTag {

	private LayoutInflater _inflater;
	private List<BeanGa> _listAttr;

	public AdapterGa0(Context mContext, List<BeanGa> listAttr) {
		_inflater = LayoutInflater.from(mContext);
		_listAttr = listAttr;
	}

	@Override
	public int getCount() {
		return _listAttr.size();
	}

	@Override
	public BeanGa getItem(int position) {
		return _listAttr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		View view = _inflater.inflate(R.layout.goods_item_ga, null);

		TextView tvAttr = (TextView) view.findViewById(R.id.gig_tv_attr);
		View cbNece = view.findViewById(R.id.gig_cb_nece);
		View vLimit = view.findViewById(R.id.gig_v_limit);

		CheckBox cbAlert = (CheckBox) view.findViewById(R.id.gig_cb_alert);
		CheckBox cbMake = (CheckBox) view.findViewById(R.id.gig_cb_make);

		final BeanGa attr = _listAttr.get(position);
		tvAttr.setText(attr.getName());
		cbNece.setVisibility(View.GONE);
		vLimit.setVisibility(View.GONE);
		
		// The states are set before the listener is attached, so filling the row does not write
		// back into attr.
		cbAlert.setChecked(MyUtils.and(attr.getTag(), GA_TAG_ALERT));
		cbMake.setChecked(MyUtils.and(attr.getTag(), GA_TAG_MAKE));

		// One listener serves both checkboxes and picks the flag by view id.
		CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch (buttonView.getId()) {
				case R.id.gig_cb_alert:
					attr.setTag(GA_TAG_ALERT, isChecked);
					break;
				case R.id.gig_cb_make:
					attr.setTag(GA_TAG_MAKE, isChecked);
					break;
				default:
					break;
				}
			}

		};
		cbAlert.setOnCheckedChangeListener(onCheckChangeListener);
		cbMake.setOnCheckedChangeListener(onCheckChangeListener);
		
		return view;
	}

}
