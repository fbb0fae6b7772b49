/*
 * Shows a list of BeanBox entries as rows with a radio button, the box's serial number and its
 * amount. A row's radio button only mirrors that bean's isChecked value. Tapping anywhere on a row
 * hands the whole list to the tapped bean's setChecked and then redraws every visible row so the
 * radio buttons show the new state.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.bean.BeanBox;

import java.util.List;

public class AdapterBoxMigr extends BaseAdapter {
	private List<BeanBox> listBox;
	private LayoutInflater layoutInflater;
	public AdapterBoxMigr(Context context, List<BeanBox> listBox) {
		layoutInflater = LayoutInflater.from(context);
		this.listBox = listBox;
	}
	@Override
	public int getCount() {
		return listBox.size();
	}
	@Override
	public Object getItem(int position) {
		return listBox.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has its child views cached in its tag, so findViewById runs only
		// when a row is inflated for the first time.
		ViewHolder viewHolder = null;
		if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_box_migr, null);
            viewHolder = new ViewHolder();
            viewHolder.v = convertView.findViewById(R.id.ibm);
            viewHolder.rb = (RadioButton) convertView.findViewById(R.id.ibm_rb);
            viewHolder.tvSn = (TextView) convertView.findViewById(R.id.ibm_tv_box_sn);
            viewHolder.tvSum = (TextView) convertView.findViewById(R.id.ibm_tv_sum);
            convertView.setTag(viewHolder);
        } else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// This is final so the click listener below can capture the bean bound to this position.
		final BeanBox beanBox = listBox.get(position);
		viewHolder.tvSn.setText(beanBox.getSn());
		// Concatenating with an empty string passes text rather than an int, because
		// TextView.setText(int) would treat the number as a resource id.
		viewHolder.tvSum.setText("" + beanBox.getAmount());
		viewHolder.rb.setChecked(beanBox.isChecked());
		// The listener is set again on every bind, so a recycled row never acts on the bean it
		// showed before.
		viewHolder.v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Receives the full list, not just this bean, and notifyDataSetChanged then
				// rebinds every row from the beans' isChecked values.
				beanBox.setChecked(listBox);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	private class ViewHolder {
		View v;
		RadioButton rb;
		TextView tvSn;
		TextView tvSum;
	}
}
