/*
 * Binds the shared point-user list to rows that show the name, the point total and the phone
 * number split into two parts. The list is read live, so the owner can append rows and call
 * notifyDataSetChanged without handing over a new list.
 */
package com.seldevan.mer.shop.point;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

final class AdapterPointUser extends BaseAdapter {
	private LayoutInflater             _inflater;
	private List<BeanPointUser>        _listUser;

	AdapterPointUser(Context mContext, List<BeanPointUser> listUser) {
		this._inflater = LayoutInflater.from(mContext);
		// Keeps the caller's list itself, not a copy.
		this._listUser = listUser;
	}

	@Override
	public int getCount() {
		return _listUser.size();
	}

	@Override
	public Object getItem(int position) {
		return _listUser.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflating and looking up the views happens only for a new row; reused rows get their
		// holder back from the tag.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.point_item_user, null);
			holder = new ViewHolder();
			holder.tvName  = (TextView) convertView
					.findViewById(R.id.im_tv_name);
			holder.tvPoint = (TextView) convertView
					.findViewById(R.id.im_tv_point);
			holder.tvTel7  = (TextView) convertView
					.findViewById(R.id.im_tv_tel7);
			holder.tvTel4  = (TextView) convertView
					.findViewById(R.id.im_tv_tel4);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		BeanPointUser member = _listUser.get(position);

		holder.tvName.setText(member.getName());
		holder.tvPoint.setText(Integer.toString(member.getTotal()));

		String tel = member.getTel();
		if(tel == null) {
			holder.tvTel4.setText("");
			holder.tvTel7.setText("");
		} else {
			// The last four characters go to tvTel4 and the rest to tvTel7; for example, 123456789
			// shows 12345 and 6789. A value of four characters or fewer goes wholly into tvTel4,
			// and null clears both.
			if(tel.length() > 4) {
				holder.tvTel7.setText(tel.substring(0, tel.length()-4));
				holder.tvTel4.setText(tel.substring(tel.length() - 4));
			} else {
				holder.tvTel7.setText("");
				holder.tvTel4.setText(tel);
			}
		}

		return convertView;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvPoint;
		TextView tvTel7;
		TextView tvTel4;
	}
}
