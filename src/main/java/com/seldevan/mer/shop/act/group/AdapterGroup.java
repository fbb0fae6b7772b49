/*
 * Binds the group list to wx_group_item rows, one row per BeanWxGroup, and reuses recycled rows
 * through a ViewHolder kept in the view's tag. The list is kept by reference rather than copied.
 */
package com.seldevan.mer.shop.act.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

@SuppressLint("InflateParams")
final class AdapterGroup extends BaseAdapter{
	private List<BeanWxGroup> _listGroup;
	private LayoutInflater _inflater;
	
	AdapterGroup(Context mContext, List<BeanWxGroup> listGroup) {
		_inflater = LayoutInflater.from(mContext);
		_listGroup = listGroup;
	}
	
	@Override
	public int getCount() {
		return _listGroup.size();
	}

	@Override
	public Object getItem(int position) {
		return _listGroup.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids follow the position, not the group's own id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = _inflater.inflate(R.layout.wx_group_item, null);
			// Setting the tag before the fields are filled is fine, because the same holder object
			// is stored here and later read back.
			convertView.setTag(holder);
			holder.tvName = (TextView) convertView.findViewById(R.id.wgi_tv_name);
			holder.tvNum = (TextView) convertView.findViewById(R.id.wgi_tv_num);
			holder.tvUser= (TextView) convertView.findViewById(R.id.wgi_tv_user);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BeanWxGroup group = _listGroup.get(position);
		holder.tvName.setText(group.getName());
		holder.tvUser.setText(group.getUserName());
		// num is a String, so this calls the text overload of setText rather than the resource-id
		// one.
		holder.tvNum.setText(group.getNum());
		return convertView;
	}
	
	private class ViewHolder{
		TextView tvName,tvNum,tvUser;
	}
}
