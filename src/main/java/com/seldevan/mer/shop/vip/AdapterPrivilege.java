/*
 * Shows VIP privileges in list rows, reusing the norm row layout and its view ids. Rows are
 * recycled through a ViewHolder kept in the view tag, the same way the norm adapter does it. Each
 * row shows the privilege's value string beside its label and unit.
 */
package com.seldevan.mer.shop.vip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterPrivilege extends BaseAdapter {
	private LayoutInflater _inf;
	private List<BeanVipPrivilege> _listPrivilege;

	AdapterPrivilege(Context mContext, List<BeanVipPrivilege> listPrivilege) {
		_inf = LayoutInflater.from(mContext);
		_listPrivilege = listPrivilege;
	}

	@Override
	public int getCount() {
		return _listPrivilege.size();
	}

	@Override
	public Object getItem(int position) {
		return _listPrivilege.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.vip_item_norm, null);
			holder = new ViewHolder();
			v.setTag(holder);

			holder.tvPrivilege = (TextView) v.findViewById(R.id.vipin_tv_norm);
			holder.tvType = (TextView) v.findViewById(R.id.vipin_tv_type);
			holder.tvUnit = (TextView) v.findViewById(R.id.vipin_tv_unit);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		BeanVipPrivilege privilege = _listPrivilege.get(position);

		holder.tvPrivilege.setText(privilege.getValue());
		// Type and unit are string resource ids, so these calls use setText(int) and the text
		// comes from resources rather than from the bean.
		holder.tvType.setText(privilege.getResType());
		holder.tvUnit.setText(privilege.getResUnit());

		return v;
	}

	private class ViewHolder {
		TextView tvPrivilege;
		TextView tvType;
		TextView tvUnit;
	}

}
