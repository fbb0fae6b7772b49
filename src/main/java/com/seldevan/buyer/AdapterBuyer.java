/*
 * Shows a list of buyers as rows with a name and a phone number split into its leading part and
 * its last four characters. The list reference is stored as passed in, so the count and the rows
 * follow that list when the adapter is notified of changes.
 */
package com.seldevan.buyer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

public final class AdapterBuyer<T extends BeanBuyer> extends BaseAdapter {
	private LayoutInflater _inf;
	private List<T> _listBuyer;

	public AdapterBuyer(final Context mContext, final List<T> listBuyer) {
		_inf = LayoutInflater.from(mContext);
		_listBuyer = listBuyer;
	}

	@Override
	public int getCount() {
		return _listBuyer.size();
	}

	@Override
	public Object getItem(final int position) {
		return _listBuyer.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the row position, so ids do not stay with a buyer when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		ViewHolder holder;
		// A recycled row reuses the holder kept in its tag, so findViewById runs only for new
		// rows.
		if (view == null) {
			holder = new ViewHolder();
			view = _inf.inflate(R.layout.user_item, null);
			view.setTag(holder);

			holder.tvName = (TextView) view.findViewById(R.id.ui_tv_name);
			holder.tvTel7 = (TextView) view.findViewById(R.id.ui_tv_tel7);
			holder.tvTel4 = (TextView) view.findViewById(R.id.ui_tv_tel4);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final T buyer = _listBuyer.get(position);
		holder.tvName.setText( buyer.getName() );

		final String tel = buyer.getTel();
		// A non-empty tel shorter than 4 characters is shown whole in the last-four field.
		if (MyUtils.notEmpty(tel)) {
			// For "13812345678" (length 11), cut is 7, which gives "1381234" and "5678"; max keeps
			// cut from going negative.
			final int cut = Math.max(0, tel.length() - 4);
			holder.tvTel4.setText(tel.substring(cut));
			holder.tvTel7.setText(tel.substring(0, cut));
		} else {
			// Both fields are cleared so that a recycled row does not keep the previous buyer's
			// number.
			holder.tvTel4.setText("");
			holder.tvTel7.setText("");
		}
		return view;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvTel7, tvTel4;
	}
}
