/*
 * Binds stalls to square name tiles whose background color shows whether each stall is checked.
 */
package com.seldevan.mer.buy.stall;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.R;

import java.util.List;

/**
 * 摊口列表适配器
 */
final class AdapterStall extends BaseAdapter {

	private LayoutInflater _inflater;
	private Resources _resources;

	private List<BeanStall> _listStall;

	AdapterStall(Context mContext, List<BeanStall> listStall) {
		_inflater = LayoutInflater.from(mContext);
		_resources = mContext.getResources();
		_listStall = listStall;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView tvName;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_stall, null);
			tvName = (TextView) convertView.findViewById(R.id.is_name);
			final TextView view = tvName;
			// On each global layout, the tile's height is set to its width and its text size to a
			// quarter of that width in pixels. For example, a width of 200 px gives a height of
			// 200 px and 50 px text. The listener stays registered.
			tvName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = view.getWidth();
					view.setHeight(width);
					view.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.25f);
				}
			});
			// The tag holds the TextView itself, not a holder object.
			convertView.setTag(tvName);
		} else {
			tvName = (TextView) convertView.getTag();
		}

		final BeanStall stall = _listStall.get(position);
		tvName.setText(stall.getName());
		// Checked stalls use app_style; all others use blue_light.
		int colorId = stall.isChecked() ? R.color.app_style : com.seldevan.common.R.color.blue_light;
		tvName.setBackgroundColor(_resources.getColor(colorId));
		return convertView;
	}

}
