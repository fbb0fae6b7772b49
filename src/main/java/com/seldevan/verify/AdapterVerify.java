/*
 * Lists BeanVerify entries, showing each name and a label for its type. Rows are recycled through
 * a ViewHolder kept in the view tag. Only types 0 and 1 have a label; for any other type no label
 * text is set.
 */
package com.seldevan.verify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/**
 * 审核单，按部门分类列表适配器
 */
final class AdapterVerify extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanVerify> _listVerify;

	AdapterVerify(Context mContext, List<BeanVerify> listVerify) {
		_inf = LayoutInflater.from(mContext);
		_listVerify = listVerify;
	}

	@Override
	public int getCount() {
		return _listVerify.size();
	}

	@Override
	public Object getItem(int position) {
		return _listVerify.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches the two text views only for a new row; recycled rows reuse the
		// cached holder.
		if (v == null) {
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.verify_item, null);
			holder.tvName = (TextView) v.findViewById(R.id.vi_tv_name);
			holder.tvAbs = (TextView) v.findViewById(R.id.vi_tv_abs);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		BeanVerify verify = _listVerify.get(position);
		holder.tvName.setText(verify.getName());
		switch (verify.getType()) {
			case 0:
				holder.tvAbs.setText(R.string.verify_department_inner);
				break;
			case 1:
				holder.tvAbs.setText(R.string.verify_department_fix);
				break;
		}
		return v;
	}

	private class ViewHolder {
		TextView tvName, tvAbs;
	}
}
