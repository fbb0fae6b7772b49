/*
 * List adapter that draws each notice as a row showing an offline marker, its content and a type
 * label. It stores the caller's list reference and makes no copy, so the screen's additions,
 * removals and bean edits appear once notifyDataSetChanged is called. Row views are reused through
 * a view holder kept in each view's tag.
 */
package com.seldevan.mer.shop.notice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/**
 * 公告列表适配器
 */
final class AdapterNotice extends BaseAdapter {
	private List<BeanNotice> _listNotice;
	private LayoutInflater _inflater;

	AdapterNotice(Context mContext, List<BeanNotice> listNotice) {
		this._listNotice = listNotice;
		_inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return _listNotice.size();
	}

	@Override
	public Object getItem(int position) {
		return _listNotice.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids do not follow a notice when the list is
		// reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		// A new row is inflated and its text views looked up only when no recycled view is given;
		// otherwise the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_notice, null);

			h = new ViewHolder();
			h.tvStatus = (TextView) convertView.findViewById(R.id.in_tv_status);
			h.tvName = (TextView) convertView.findViewById(R.id.in_tv_name);
			h.tvType = (TextView) convertView.findViewById(R.id.in_tv_type);

			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}

		BeanNotice bean = _listNotice.get(position);
		// The status label is visible only for notices that are not normal, meaning offline.
		h.tvStatus.setVisibility(bean.isNormal() ? View.GONE : View.VISIBLE);
		h.tvName.setText(bean.getName());
		// The label text comes from the bean's type resource id.
		h.tvType.setText(bean.getTypeResId());
		return convertView;
	}

	private class ViewHolder {
		TextView tvStatus, tvName, tvType;
	}

}
