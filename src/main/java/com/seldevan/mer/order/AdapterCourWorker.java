/*
 * Shows each worker from a caller-owned list as a row with name and telephone, reusing recycled
 * rows through a view holder kept in the view's tag.
 */
package com.seldevan.mer.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.hr.BeanWorker;
import com.vellerix.mer.R;

import java.util.List;

final class AdapterCourWorker extends BaseAdapter {

	private LayoutInflater _inflater;
	
	private List<BeanWorker> _listWorker;
	
	/**
	 * The list is kept by reference, so the caller's later changes appear after
	 * notifyDataSetChanged.
	 */
	AdapterCourWorker(Context mContext, List<BeanWorker> listWorker) {
		_inflater = LayoutInflater.from(mContext);
		_listWorker = listWorker;
	}
	
	@Override
	public int getCount() {
		return _listWorker.size();
	}

	@Override
	public Object getItem(int position) {
		return _listWorker.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once at inflation; recycled rows get them back from the tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.order_dialog_item_cour_worker, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.odicw_tv_name);
			holder.tvTel = (TextView) convertView.findViewById(R.id.odicw_tv_tel);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BeanWorker worker = _listWorker.get(position);
		holder.tvName.setText(worker.getName());
		holder.tvTel.setText(worker.getTel());		
		return convertView;
	}
	
	private class ViewHolder {
		private TextView tvName;
		private TextView tvTel;
	}

}
