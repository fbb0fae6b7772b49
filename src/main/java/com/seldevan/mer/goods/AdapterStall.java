/*
 * Binds a list of stall categories to rows showing each name, an offline marker for entries that
 * are not normal, and a bottom divider. Callers choose the highlighted row through
 * setSelectedPosition and read it back with getSelectedPosition. getView paints the selected row
 * with app-colour text on white and every other row with white text on brown. The cached last
 * index is refreshed in notifyDataSetChanged, so after changing the list callers should call that
 * before rows are redrawn.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.R;

import java.util.List;

/**
 * 商品类别
 */
public final class AdapterStall extends BaseAdapter {

	private Context context;

	private List<BeanStall> _listStall;
	private int ctApp, ctWhite;

	/**
	 * selectedItem of -1 matches no position, so no row is highlighted; posiLast drives divider
	 * hiding on the final row.
	 */
	private int selectedItem = -1, posiLast;// 当前选中项

	AdapterStall(Context context, List<BeanStall> listStall) {
		this._listStall = listStall;
		this.context = context;

		Resources r = context.getResources();
		ctApp = r.getColor(R.color.app_style);
		ctWhite = r.getColor(com.seldevan.common.R.color.white);
		// For an empty list this is -1, which no row position equals.
		posiLast = listStall.size() - 1;
	}

	@Override
	public int getCount() {
		return _listStall.size();
	}

	@Override
	public Object getItem(int position) {
		return _listStall.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed before super so rows rebound by the refresh see the new last index.
		posiLast = _listStall.size() - 1;
		super.notifyDataSetChanged();
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row, so one is inflated and its views are cached in
		// a ViewHolder tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.goods_item_cata, null);

			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.gicata_tv_name);
			holder.vline = convertView.findViewById(R.id.gicata_line_bottom);
			holder.vOffline = convertView.findViewById(R.id.gicata_tv_offline);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		BeanStall bstall = _listStall.get(position);

		holder.tv.setText(bstall.getName());

		// Both colours are set in each branch because a recycled row may still carry the other
		// row's styling.
		if (selectedItem != position) {
			holder.tv.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		} else {
			holder.tv.setTextColor(ctApp);
			holder.tv.setBackgroundResource(com.seldevan.common.R.color.white);
		}
		holder.vOffline.setVisibility(bstall.isNormal() ? View.GONE : View.VISIBLE);

		// The divider is hidden on the last row, the selected row and the row just above it; with
		// selectedItem 3, rows 2 and 3 lose their lines, so the highlight has no line above or
		// below it.
		if (position == posiLast || position == selectedItem || position + 1 == selectedItem)
			holder.vline.setVisibility(View.GONE);
		else
			holder.vline.setVisibility(View.VISIBLE);

		return convertView;
	}

	/**
	 * Only stores the index; the list redraws after the caller notifies the adapter.
	 */
	void setSelectedPosition(int position) {
		selectedItem = position;
	}

	int getSelectedPosition() {
		return selectedItem;
	}

	private class ViewHolder {
		TextView tv;
		View vOffline, vline;
	}
}
