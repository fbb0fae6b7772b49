/*
 * Adapter for desk cells, each showing head count with its unit, the name, and an open marker
 * while the desk has a current order. With numAdd set to 1, one extra trailing position shows an
 * add cell instead of a desk; the public constructor passes 0. Views are reused through a
 * ViewHolder kept in the view tag, so each bind sets the visibility of both the add part and the
 * desk part.
 */
package com.seldevan.mer.buy.desk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/*****************************
 * Adapter：饭桌 */
public final class AdapterDesk extends BaseAdapter {

	private final LayoutInflater _inf;
	private final List<BeanDesk> _listDesk;
	private final String _unitHuman;
	/** 1 puts the add cell after the desks (the grid); the desk list has its own add button. */
	private final int _numAdd;

	public AdapterDesk(Context mContext, List<BeanDesk> listDesk) {
		this(mContext, listDesk, 0);
	}

	AdapterDesk(Context mContext, List<BeanDesk> listDesk, int numAdd) {
		_inf = LayoutInflater.from(mContext);
		_listDesk = listDesk;
		_numAdd = numAdd;
		// The unit text is read once and appended after every head count.
		_unitHuman = mContext.getResources().getString(R.string.unit_human);
	}

	@Override
	public int getCount() {
		// E.g. 5 desks and numAdd 1 give 6 positions, the last one being the add cell.
		return _listDesk.size() + _numAdd;
	}

	@Override
	public Object getItem(int position) {
		return _listDesk.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.desk_item, null);

			holder.vAdd = v.findViewById(R.id.bdi_tv_add);
			holder.vDesk = v.findViewById(R.id.bdi_v);
			holder.tvNum = (TextView) v.findViewById(R.id.bdi_tv_num);
			holder.tvName = (TextView) v.findViewById(R.id.bdi_tv_name);
			holder.tvMark = (TextView) v.findViewById(R.id.bdi_tv_mark);

			holder.tvOpen = (TextView) v.findViewById(R.id.di_tv_open);

			// Holder stored on the view so recycled views skip the findViewById lookups.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Positions past the end of the desk list are add cells.
		if (position < _listDesk.size()) {
			holder.vAdd.setVisibility(View.GONE);
			holder.vDesk.setVisibility(View.VISIBLE);

			BeanDesk desk = _listDesk.get(position);

			// Count followed by the unit text, e.g. 4 with the unit string.
			holder.tvNum.setText(desk.getNum() + _unitHuman);
			holder.tvName.setText(desk.getName());

			// The open marker follows isOpen, which is true while an order is attached to the
			// desk.
			holder.tvOpen.setVisibility(desk.isOpen() ? View.VISIBLE : View.GONE);
		} else {
			holder.vAdd.setVisibility(View.VISIBLE);
			holder.vDesk.setVisibility(View.GONE);
		}
		return v;
	}

	/*****************************
	 * 缓存 */
	private class ViewHolder {
		/** 添加 */
		View vAdd;
		/** 饭桌 */
		View vDesk;

		TextView tvNum;
		TextView tvName;
		TextView tvMark;
		TextView tvOpen;
	}

}
