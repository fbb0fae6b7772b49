/*
 * Adapts the shared stock-in list to rows showing each record's formatted time and an add button.
 * Tapping the button stores the row position in LogicPutin and asks ActGoodsPutIn to open the
 * goods screen; LogicPutin.getPutInCur then returns that record.
 */
package com.seldevan.mer.goods.putin;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterPutIn extends BaseAdapter{
	private ActGoodsPutIn _activity;
	private LayoutInflater _inf;
	private List<BeanPutin> _listPutIn;
	
	AdapterPutIn(ActGoodsPutIn mActivity, List<BeanPutin> listPutIn){
		_activity = mActivity;
		_inf = LayoutInflater.from(mActivity);
		_listPutIn = listPutIn;
	}
	@Override
	public int getCount() {
		return _listPutIn.size();
	}

	@Override
	public Object getItem(int position) {
		return _listPutIn.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is its position, so it shifts when a record is inserted above it.
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder ;
		// Only a fresh view is inflated and given a holder; a recycled view reuses the holder kept
		// in its tag.
		if (null == v){
			v = _inf.inflate(R.layout.goods_putin_item, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView)v.findViewById(R.id.gpi_tv_time);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}
		
		BeanPutin putIn = _listPutIn.get(position);
		holder.tvTime.setText(MyUtils.getFormatDate(putIn.getTime()));
		// The listener is replaced on every bind, because a recycled view would otherwise keep the
		// position of the row it showed before.
		v.findViewById(R.id.gpi_tv_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogicPutin.getIns().setPosiCur(position);
				_activity.gotoGoodsDetail();
			}
		});
		
		return v;
	}
	
	private class ViewHolder{
		TextView tvTime;
	}
}
