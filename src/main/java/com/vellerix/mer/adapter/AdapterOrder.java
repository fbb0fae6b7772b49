/*
 * Lists order entries, showing each entry's amount, address, name and contact number in one row.
 * The row layout is inflated once per view and its text views are kept in a holder in the tag, so
 * recycled rows only get new text. The adapter holds the caller's list directly, so the caller
 * must call notifyDataSetChanged after changing it.
 */
package com.vellerix.mer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.bean.BeanDOCourOrder;

import java.util.List;

public class AdapterOrder extends BaseAdapter {

	private List<BeanDOCourOrder> orderList;
	private Context context;

	public AdapterOrder(List<BeanDOCourOrder> orderList,
			Context context) {
		this.orderList = orderList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_cour_dispatch_order, null);
			holder = new ViewHolder();
			holder.tvNum = (TextView) convertView.findViewById(R.id.id_icdo_tv_num);// 数量
			holder.tvAddr = (TextView) convertView.findViewById(R.id.id_icdo_tv_addr);// 地址
			holder.tvName = (TextView) convertView.findViewById(R.id.id_icdo_tv_name);// 姓名
			holder.tvContact = (TextView) convertView.findViewById(R.id.id_icdo_tv_contact);// 电话
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanDOCourOrder order = orderList.get(position);

		// The amount is turned into text first, because an int passed to setText would be read as
		// a string resource id.
		holder.tvNum.setText(Integer.toString(order.getAmount()));
		holder.tvAddr.setText(order.getAddr());
		holder.tvName.setText(order.getName());
		holder.tvContact.setText(order.getContact());

		return convertView;
	}

	private class ViewHolder {
		TextView tvNum, tvAddr, tvName, tvContact;
	}
}
