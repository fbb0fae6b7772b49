/*
 * Lists one month's orders, one row per BeanOrder, with lend time, name, phone number split in two
 * parts, an optional return time and a nested goods list. A long press on the row or on any goods
 * line dials the order's phone through MyUtils.call. Rows are recycled through a ViewHolder kept
 * in the view tag.
 */
package com.seldevan.mer.lend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.List;

final class AdapterOrder extends BaseAdapter {

	private List<BeanOrder> mData;
	private LayoutInflater _inflater;

	private Context _context;

	/******************** init ********************/
	AdapterOrder(Context mContext, List<BeanOrder> data) {
		mData = data;
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final ViewHolder vh;
		BeanOrder bean = mData.get(position);

		if (v == null) {
			vh = new ViewHolder();
			v = _inflater.inflate(R.layout.lend_order_item, null);

			/** 规格属性 **/
			vh.tvName = ((TextView) v.findViewById(R.id.loi_tv_name));
			vh.tvTel7 = ((TextView) v.findViewById(R.id.loi_tv_tel7));
			vh.tvTel4 = ((TextView) v.findViewById(R.id.loi_tv_tel4));
			vh.tvTimeReturn = ((TextView) v.findViewById(R.id.loi_tv_time_return));
			vh.tvTimeLend = ((TextView) v.findViewById(R.id.loi_tv_time_lend));
			vh.lvGoods = ((ListViewBBG) v.findViewById(R.id.loi_lv_goods));

			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		/** 规格属性 **/
		vh.tvTimeLend.setText(MyUtils.getFormatDateNoYear(bean.getTimeLend()));
		vh.tvName.setText(bean.getName());
		String phoneNum = bean.getTel();
		// Both parts are cleared first so that a recycled row never keeps the previous order's
		// number when tel is null.
		vh.tvTel7.setText("");
		vh.tvTel4.setText("");
		if (phoneNum != null) {
			int len = phoneNum.length();
			// The last four characters go to tvTel4 and the rest to tvTel7; for example
			// "12345678901" (length 11) gives "1234567" and "8901", while four or fewer characters
			// all go to tvTel4.
			if (len > 4) {
				vh.tvTel7.setText(phoneNum.substring(0, len - 4));
				vh.tvTel4.setText(phoneNum.substring(len - 4));
			} else {
				vh.tvTel4.setText(phoneNum);
			}
		}

		// 复用的条目也要按本条订单显示或隐藏归还时间
		v.findViewById(R.id.loi_tv_return).setVisibility(bean.getTimeReturn() == 0 ? View.GONE : View.VISIBLE);
		// Text is written only for a positive time; for 0 the label is hidden just above, so the
		// stale text of a recycled row is not seen.
		if (bean.getTimeReturn() > 0) {
			vh.tvTimeReturn.setText(MyUtils.getFormatDateNoYear(bean.getTimeReturn()));
		}

		// A fresh goods adapter is built on every bind. The nested list handles its own touches,
		// so it gets the same dial action as the row; both listeners return true to consume the
		// long press.
		vh.lvGoods.setAdapter(new AdapterOrderItemGoods(_inflater, bean));

		// dial 事件
		vh.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				call(position);
				return true;
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// final 属性从外部访问
				call(position);
				return true;
			}
		});

		return v;
	}

	/**
	 * The order is looked up by position when the press happens, so the number dialled is that of
	 * the order currently at that position in mData.
	 */
	private void call(int position) {
		MyUtils.call(_context, mData.get(position).getTel());
	}

	/**************************************************
	 *
	 * 子控件集合类
	 *
	 **************************************************/
	private class ViewHolder {

		ListViewBBG lvGoods;

		TextView tvName;
		TextView tvTel7;
		TextView tvTel4;
		TextView tvTimeReturn;
		TextView tvTimeLend;

	}

}
