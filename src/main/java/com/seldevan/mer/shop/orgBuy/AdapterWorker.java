/*
 * Fills item_org_buy_worker rows from a list of BeanWorker entries, each showing name, phone and a
 * job marker. Recycled views are reused through a ViewHolder stored as the view's tag.
 */
package com.seldevan.mer.shop.orgBuy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.mer.hr.ShopJob;
import com.vellerix.mer.R;

import java.util.List;

public final class AdapterWorker extends BaseAdapter {
	
	/**
	 * The caller's list is used by reference; getCount and getView read it directly.
	 */
	private List<BeanWorker> _listWorker;

	private LayoutInflater _inflater;

	public AdapterWorker(
			Context mContext
			,List<BeanWorker> listWorker
			) {
		_listWorker=listWorker;
		_inflater = LayoutInflater.from(mContext);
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
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView==null) {
			holder=new ViewHolder();
			convertView = _inflater.inflate(R.layout.item_org_buy_worker, null);
			holder.tvName = (TextView)convertView.findViewById(R.id.iobw_tv_name);
			holder.tvTel = (TextView)convertView.findViewById(R.id.iobw_tv_tel);
			holder.tvJob = (TextView)convertView.findViewById(R.id.iobw_tv_job);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		BeanWorker worker= _listWorker.get(position);
		holder.tvName.setText(worker.getName());
		holder.tvTel.setText(worker.getTel());
		// The job label is shown only when the worker's job equals ShopJob.JOB_OWNER. It is set on
		// every bind, so a recycled row never keeps an earlier row's visibility.
		holder.tvJob.setVisibility((ShopJob.JOB_OWNER==worker.getJob())? View.VISIBLE: View.GONE); 
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView tvName;
		TextView tvTel;
		TextView tvJob;
	}

}
