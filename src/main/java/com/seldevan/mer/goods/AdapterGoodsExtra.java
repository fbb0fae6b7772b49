/*
 * Binds extra goods beans to rows showing a picture, name, price with unit, an optional
 * struck-through original price, a status text and a checkbox that mirrors each bean's checked
 * flag. Rows are recycled through a ViewHolder stored as the view's tag, so every field is set
 * again on each bind.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.mer.buy.goods.WdPrice;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterGoodsExtra extends BaseAdapter {

	private List<BeanGe> geList;
	private LayoutInflater _layoutInflater;
	private AsynImageLoader mImageLoader = AsynImageLoader.getIns();

	AdapterGoodsExtra(Context mContext, List<BeanGe> geList) {
		_layoutInflater = LayoutInflater.from(mContext);
		this.geList = geList;
	}

	@Override
	public int getCount() {

		return this.geList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.geList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		 // Only a newly inflated row looks up its child views; a recycled row reuses the holder
		 // from its tag.
		 if (convertView == null) {
	            convertView = _layoutInflater.inflate(R.layout.goods_item_extra, null);
	            viewHolder = new ViewHolder();
	            viewHolder.iv = (ImageView) convertView.findViewById(R.id.ige_im);
	            viewHolder.tvName = (TextView) convertView.findViewById(R.id.ige_tv_name);
	            viewHolder.wp = (WdPrice) convertView.findViewById(R.id.gie_wp);
	            viewHolder.tvPriceOrig = (TextView) convertView.findViewById(R.id.ige_tv_price_orig);
	            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.ige_tv_status);
	            viewHolder.cb = (CheckBox) convertView.findViewById(R.id.ige_cb);

	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
		BeanGe geDO = geList.get(position);
		mImageLoader.showImgSmallGoods(viewHolder.iv, geDO.getPic());
		viewHolder.tvName.setText(geDO.getName());
		viewHolder.wp.setPrice(geDO.getPrice());
		viewHolder.wp.setUnit(geDO.getUnit());
		Integer priceOrig = geDO.getPriceOrig();
		// Both branches set visibility because a recycled row may still show the previous bean's
		// original price.
		if (priceOrig != null) {
			viewHolder.tvPriceOrig.setVisibility(View.VISIBLE);
			// setFlags replaces all the paint's flags with the strike-through flag rather than
			// adding it.
			viewHolder.tvPriceOrig.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			viewHolder.tvPriceOrig.setText(MyUtils.getMoneyWithLabel(priceOrig));
		} else {
			viewHolder.tvPriceOrig.setVisibility(View.GONE);
		}
		viewHolder.tvStatus.setText(geDO.getStatusResid());
		// The checkbox only reflects the bean; nothing here writes a tap back to it.
		viewHolder.cb.setChecked(geDO.isChecked());
		return convertView;
	}
	private class ViewHolder {
        private ImageView iv;
        private TextView tvName;
        private WdPrice wp;
        private TextView tvPriceOrig;
        private TextView tvStatus;
        private CheckBox cb;
	}
}
