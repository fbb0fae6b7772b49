/*
 * Lists organisations with a count and money total per row, looked up by each organisation's id in
 * a statistics map that callers swap through changeMapRs. Rows whose id has no entry show 0 for
 * both values.
 */
package com.seldevan.supply;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.bean.BeanStatRs;

import java.util.List;

public final class AdapterStatSupply<T extends AdapterStatSupply.IOrg> extends BaseAdapter{
	private LayoutInflater _inf;
	private List<T> _orgs;
	/**
	 * Starts empty, so every row shows zeros until changeMapRs supplies results.
	 */
	private LongSparseArray<BeanStatRs> _mapRs = new LongSparseArray<BeanStatRs>();

	public AdapterStatSupply(Context mContext, List<T> orgs){
		super();
		_inf = LayoutInflater.from(mContext);
		_orgs = orgs;
	}
	
	/**
	 * Replaces the whole map and redraws; mapRs must not be null, since getView calls get on it
	 * for every row.
	 */
	public void changeMapRs(LongSparseArray<BeanStatRs> mapRs){
		this._mapRs = mapRs;
		notifyDataSetChanged();
	}

	@Override
	public int getCount(){
		return _orgs.size();
	}

	@Override
	public T getItem(int position){
		return _orgs.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent){
		ViewHolder holder;
		if(v == null){
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.supply_stat_item, null);
			v.setTag(holder);
			holder.tvName = (TextView)v.findViewById(R.id.ssi_tv_name);
			holder.tvAddr = (TextView)v.findViewById(R.id.ssi_tv_addr);
			holder.tvNum = (TextView)v.findViewById(R.id.ssi_tv_num);
			holder.tvTotal = (TextView)v.findViewById(R.id.ssi_tv_total);
		} else
			holder = (ViewHolder)v.getTag();
		final T org = _orgs.get(position);
		holder.tvName.setText(org.getName());
		final BeanStatRs statRs = _mapRs.get(org.getId());
		if(statRs != null){
			holder.tvNum.setText(Integer.toString(statRs.getNum()));
			// The total is formatted through MyUtils.getMoneyNum, while the count is plain integer
			// text.
			holder.tvTotal.setText(MyUtils.getMoneyNum(statRs.getTotal()));
		} else{
			holder.tvNum.setText("0");
			holder.tvTotal.setText("0");
		}
		return v;
	}
	
	private class ViewHolder{
		TextView tvName;
		TextView tvAddr;
		TextView tvNum;
		TextView tvTotal;
	}
	
	/**
	 * getId keys the statistics map; getName is the row label.
	 */
	public interface IOrg{
		long getId();
		String getName();
	}
}
