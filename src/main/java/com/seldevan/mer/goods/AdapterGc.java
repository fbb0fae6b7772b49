/*
 * Supplies the rows of one category's goods list, each with a picture, a name, a stock widget, an
 * optional off-shelf label and a check box whose state comes from the activity's checked ids. Rows
 * are reused through a ViewHolder kept as the view's tag, so each getView call rewrites every
 * shown value from the BeanGc at that position. A found flag on the bean gives a one-time
 * highlight: the first getView that sees it also clears it, so later redraws use the plain
 * background.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.pic.AsynImageLoader;
import com.vellerix.mer.R;

import java.util.List;

// 当前菜单:分类商品
final class AdapterGc extends BaseAdapter {
	/**
	 * Holds one row's child views so a reused row skips the findViewById lookups.
	 */
	private final class ViewHolder {
		CheckBox cb; // 是否选择状态
		ImageView iv; // 图片
		TextView tvName;
		WgStockShow wss;
		TextView tvOffline; // 下架
	}

	private ActGoodsChild _activity;
	private AsynImageLoader _imageLoader = AsynImageLoader.getIns(); // 异步加载图片
	private LayoutInflater _inflater;
	private List<BeanGc> _listGc;
	private final boolean _showOffline; // 是否显示下架
	/**
	 * Either View.VISIBLE or View.GONE, fixed at construction and applied only when a row is first
	 * inflated, because reused rows already carry it.
	 */
	private final int _visibilityCheckBox;

	// 分类商品
	AdapterGc(ActGoodsChild activy, List<BeanGc> listGc,
			boolean show, boolean showOffline) {
		_activity = activy;
		_inflater = LayoutInflater.from(_activity);
		_listGc = listGc;
		_visibilityCheckBox = show ? View.VISIBLE : View.GONE;
		_showOffline = showOffline;
	}

	@Override
	public int getCount() {
		return _listGc.size();
	}

	@Override
	public Object getItem(int paramInt) {
		return _listGc.get(paramInt);
	}

	@Override
	public long getItemId(int paramInt) {
		return paramInt;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.goods_item_child, null);

			holder = new ViewHolder();
			holder.cb = (CheckBox) convertView.findViewById(R.id.igc_cb);
			holder.iv = (ImageView) convertView.findViewById(R.id.igc_im);
			holder.tvName = (TextView) convertView.findViewById(R.id.igc_tv_name);
			holder.wss = (WgStockShow) convertView.findViewById(R.id.igc_wss);
			holder.tvOffline = (TextView) convertView.findViewById(R.id.igc_tv_offline);

			// Set once per inflated row and never changed afterwards, so every row shows the same
			// check box visibility.
			holder.cb.setVisibility(_visibilityCheckBox);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		BeanGc gcDO = _listGc.get(position);

		_imageLoader.showImgSmallGoods(holder.iv, gcDO.getPic()); // 图片
		holder.tvName.setText(gcDO.getName()); // 名字
		holder.wss.setStock(gcDO.getStock());

		// When _showOffline is false the label is never touched, so it keeps the layout's
		// visibility; when true, status 0 hides it and any other status, e.g. 1, shows it.
		if (_showOffline) // 是否显示下架
			if (gcDO.getStatus() == 0)
				holder.tvOffline.setVisibility(View.GONE);
			else
				holder.tvOffline.setVisibility(View.VISIBLE);

		// Recomputed on every bind because a reused row may still show the previous entry's tick.
		holder.cb.setChecked(gcDO.isChecked(_activity.getIdsChecked())); // 是否选中

		// 查找到的商品高亮显示一次
		if (gcDO.isFound()) {
			convertView.setBackgroundResource(R.drawable.bg_lv_selected);
			// Cleared right after use, so the highlight lasts only until this row is drawn again.
			gcDO.setFound(false);
		} else // 是否选中
			convertView.setBackgroundResource(R.drawable.bg_lv_unselected);

		return convertView;
	}
}
