/*
 * Lists goods for a stall screen and marks each as either in the shop or not. Goods outside the
 * shop show their own price and a "+" button. Goods inside show the shop's selling price, the
 * category, the store's cont text and a "-" button. "+" opens the add-to-shop dialog for the
 * current stall, "-" hands the goods to LogicGoods.delGoods, and a row tap opens ActGoodsStore.
 * setStall must be called to pick the stall, since the stall field starts out null.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/**
 * 店内的商品适配器
 */
final class AdapterGoodsStall extends BaseAdapter {

	private ActGoodsStoreAdd _actGoods;
	private AsynImageLoader imageLoader = AsynImageLoader.getIns();
	private List<BeanGoods> items;
	private LayoutInflater mInflater;
	private boolean _isNormalList;// 是否在普通商品的列表中
	private BeanStall _stall;
	/**
	 * Stays -1 until a stall position is given; it is forwarded to ActGoodsStore on row taps.
	 */
	private int _posiStall = -1;

	AdapterGoodsStall(ActGoodsStoreAdd mContext, List<BeanGoods> goodsData, boolean isNormalList, int posiStall) {
		_actGoods = mContext;
		items = goodsData;
		mInflater = LayoutInflater.from(mContext);
		_isNormalList = isNormalList;
		_posiStall = posiStall;
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final BeanGoods goodsBean = items.get(position);
		// A new row is inflated on every call, ignoring convertView, so the holder only groups the
		// views locally.
		View view = mInflater.inflate(R.layout.goods_item, null);
		ViewHolder holder = new ViewHolder();
		holder.ivGoodsImage = ((ImageView) view.findViewById(R.id.gi_iv_image));
		holder.tvGoodsName = ((TextView) view.findViewById(R.id.gi_tv_name));
		holder.tvGoodsPrice = ((TextView) view.findViewById(R.id.gi_tv_price));
		holder.tvStatus = ((TextView) view.findViewById(R.id.gi_tv_status));
		holder.tvTax = ((TextView) view.findViewById(R.id.gi_tv_tax));
		holder.tvCata = ((TextView) view.findViewById(R.id.gi_tv_cata));
		holder.tvOpt = (TextView) view.findViewById(R.id.gi_bt_opt);
		holder.vOpt = view.findViewById(R.id.gi_v_opt);
		holder.tvOpt.setVisibility(View.VISIBLE);
		view.setTag(holder);
		holder.vOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The goods is read from the list again at tap time, so it reflects the list as it
				// is then.
				BeanGoods goods = items.get(position);
				BeanGoodsStore store = goods.getStore();
				if (store == null) {// 加入店内
					DialogUtil.showDialogAddGoodsStore(_actGoods, goods, _stall, _isNormalList, AdapterGoodsStall.this);
				} else {// 下架
					LogicGoods.getIns().delGoods(_actGoods, goods);
				}
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_actGoods, ActGoodsStore.class);
				// The normal-list flag is sent only for goods not yet in the shop.
				if (goodsBean.getStore() == null) {
					intent.putExtra(MainFgGoods.INTENT_EXTRA_IS_NORMAL_LIST, _isNormalList);
				}

				// The goods reaches the activity through a static setter before it starts, not
				// through the intent.
				ActGoodsStore.setGoodsSet(goodsBean);
				intent.putExtra(ActGoodsStore.INTENT_EXTRA_POSI_STALL, _posiStall);
				_actGoods.startActivityForResult(intent, 0);
			}
		});
		imageLoader.showImgSmallGoods(holder.ivGoodsImage, goodsBean.getPic());
		holder.tvGoodsName.setText(goodsBean.getName());
		showStatus(holder.tvStatus, goodsBean);
		showPriceAndTax(holder, goodsBean);
		if (goodsBean.getStore() == null) {
			holder.tvCata.setVisibility(View.GONE);
			holder.tvOpt.setText("+");
			// Goods outside the shop never show tax text; for in-shop goods showPriceAndTax sets
			// it.
			holder.tvTax.setText("");
		} else {
			holder.tvCata.setVisibility(View.VISIBLE);
			holder.tvCata.setText(goodsBean.getCataName());
			holder.tvOpt.setText("-");
		}

		return view;
	}

	private void showStatus(TextView tvStatus, BeanGoods goods) {

		BeanGoodsStore store = goods.getStore();
		if (store != null) {
			int status = goods.getStatus();
			// The tests run in the order 2, 1, 8, 16 and the first that passes picks the text, so
			// when both the 2 and 1 tests pass only the offline text is shown.
			if (MyUtils.and(status, 2)) {
				tvStatus.setText(R.string.goods_status_offline);
			} else if (MyUtils.and(status, 1)) {
				tvStatus.setText(R.string.goods_status_offline_c);
			} else if (MyUtils.and(status, 8)) {
				tvStatus.setText(R.string.goods_status_offline_stall_goods);
			} else if (MyUtils.and(status, 16)) {
				tvStatus.setText(R.string.goods_status_offline_stall_cata);
			} else {
				tvStatus.setText("");
			}

		} else {
			tvStatus.setText("");
		}
	}

	private void showPriceAndTax(ViewHolder holder, BeanGoods goodsBean) {

		BeanGoodsStore goodsStore = goodsBean.getStore();
		if (goodsStore == null) {// 未加入店内，显示原价
			showPrice(holder, goodsBean.getPrice(), goodsBean.getUnit());
		} else {// 已加入店内，显示店内售价
			showPrice(holder, goodsStore.getPriceSell(), goodsBean.getUnit());
			holder.tvTax.setText(goodsStore.getCont());
		}
	}

	/**
	 * With a unit, the text is the money label, a slash and the unit; an empty unit leaves only
	 * the money label.
	 */
	private void showPrice(ViewHolder holder, int price, String unit) {
		if (MyUtils.notEmpty(unit)) {
			holder.tvGoodsPrice.setText(new StringBuilder(MyUtils.getMoneyWithLabel(price)).append("/").append(unit));
		} else {
			holder.tvGoodsPrice.setText(MyUtils.getMoneyWithLabel(price));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static final int TYPE_SHOW_TAX = 1;
	static final int TYPE_SHOW_OPT_STALL = 2;

	/**
	 * posiStall must be a valid index into LogicStall's stall list; the stall found there is what
	 * the add dialog receives.
	 */
	void setStall(int posiStall) {
		_posiStall = posiStall;
		_stall = LogicStall.getIns().getListStall().get(posiStall);
	}

	private class ViewHolder {
		ImageView ivGoodsImage;
		TextView tvCata, tvGoodsName, tvGoodsPrice;
		TextView tvTax, tvOpt, tvStatus;
		View vOpt;
	}

}
