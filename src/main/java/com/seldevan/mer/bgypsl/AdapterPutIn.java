/*
 * Binds put-in records to list rows, each showing the record's formatted time. Each row's add
 * control stores that row's position in LogicPutIn as the current record and then opens the goods
 * screen for a result. Code that later calls LogicPutIn.newGoods or getPutInCur therefore works on
 * the record whose row was tapped.
 */
package com.seldevan.mer.bgypsl;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterPutIn extends BaseAdapter {

	private Activity _activity;
	private LayoutInflater _inf;
	private List<BeanPutIn> _listPutIn;

	AdapterPutIn(final Activity mActivity, final List<BeanPutIn> listPutIn) {
		_activity = mActivity;
		_inf = LayoutInflater.from(mActivity);
		_listPutIn = listPutIn;
	}

	@Override
	public int getCount() {
		return _listPutIn.size();
	}

	@Override
	public Object getItem(final int position) {
		return _listPutIn.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.goods_putin_item, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView) v.findViewById(R.id.gpi_tv_time);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// The listener is set on every bind, not only on inflate, because a recycled row must
		// capture its current position rather than the one it was first built for.
		v.findViewById(R.id.gpi_tv_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LogicPutIn.getIns().setPosiCur(position);
						_activity.startActivityForResult(new Intent(
								_activity, ActGoods.class), 0);
					}
				});

		final BeanPutIn putIn = _listPutIn.get(position);
		holder.tvTime.setText(MyUtils.getFormatDate(putIn.getTime()));

		return v;
	}

	private class ViewHolder {
		TextView tvTime;
		TextView tvSn;
	}
}
