/*
 * Binds a list of orders to rows of the order_item layout, filling in serial, type, expected time,
 * client name, split phone number, address, remark and status, plus an embedded ListViewBBG of
 * goods. The goods list gets a fresh AdapterOrderItemGoods with this adapter as its callback. A
 * tap on the row or on a goods item ends in gotoDetail, and a long press on either dials the
 * order's phone through MyUtils.call. gotoDetail passes the order through ActOrderDetail's static
 * setter and then starts that activity.
 */
package com.seldevan.mer.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.widget.ListViewBBG;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterOrderStall extends BaseAdapter implements AdapterOrderItemGoods.IAdapterOrderHasGoods {
	/**
	 * The list is kept by reference and read live by getCount and getView.
	 */
	private List<BeanOrder> mData;
	private LayoutInflater _inflater;
	private Context _context;

	AdapterOrderStall(Context context, List<BeanOrder> list) {
		mData = list;
		_context = context;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the order bean.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int posi, View v, ViewGroup group) {
		final BeanOrder bean = mData.get(posi);
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item, null);

			holder.tvSn = (TextView) v.findViewById(R.id.iol_tv_sn);

			holder.tvName = (TextView) v.findViewById(R.id.id_order_item_tv_client_name);
			holder.tvTel7 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_7);
			holder.tvTel4 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_4);
			holder.tvAddr = (TextView) v.findViewById(R.id.id_order_item_tv_order_addr);
			holder.tvTime = (TextView) v.findViewById(R.id.id_order_item_tv_date);
			holder.tvStatus = (TextView) v.findViewById(R.id.id_order_item_tv_status);

			holder.tvOrderType = (TextView) v.findViewById(R.id.oi_tv_type);
			holder.tvCourTime = (TextView) v.findViewById(R.id.oi_tv_cour_time);

			// The goods area is made visible only at inflation and nothing later hides it, so
			// recycled rows keep it visible.
			v.findViewById(R.id.oi_v_goods).setVisibility(View.VISIBLE);
			holder.lvGoods = (ListViewBBG) v.findViewById(R.id.oi_lv_goods);

			holder.tvRemark = (TextView) v.findViewById(R.id.iol_tv_remark);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();

		}

		holder.tvSn.setText(Integer.toString(bean.getSn()));
		holder.tvOrderType.setText(bean.getResIdOrderType());
		// The expected-time view collapses when MyUtils.isEmpty reports the time as empty, so it
		// takes no space.
		if (!MyUtils.isEmpty(bean.getTimeExpe())) {
			holder.tvCourTime.setVisibility(View.VISIBLE);
			holder.tvCourTime.setText(bean.getTimeExpe());
		} else {
			holder.tvCourTime.setVisibility(View.GONE);
		}
		holder.tvTime.setText(MyUtils.getFormatDateNoYear(bean.getOrderTime()));
		// Only a null name hides the view; an empty name still leaves it visible.
		if (bean.getName() != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else {
			holder.tvName.setVisibility(View.GONE);
		}

		// The last four digits go to tvTel4 and the rest to tvTel7, e.g. "13812345678" shows as
		// "1381234" and "5678". Numbers of four or fewer characters go to tvTel4 only. A null
		// number clears both views.
		String phoneNum = bean.getTel();
		if (phoneNum != null) {
			if (phoneNum.length() > 4) {
				holder.tvTel7.setText(phoneNum.substring(0, phoneNum.length() - 4));
				holder.tvTel4.setText(phoneNum.substring((phoneNum.length() - 4)));
			} else {
				holder.tvTel7.setText("");
				holder.tvTel4.setText(phoneNum);
			}
		} else {
			holder.tvTel7.setText("");
			holder.tvTel4.setText("");
		}

		if (bean.getAddr() != null) {
			holder.tvAddr.setText(bean.getAddr());
			holder.tvAddr.setVisibility(View.VISIBLE);
		} else {
			holder.tvAddr.setVisibility(View.GONE);
		}

		// A new goods adapter is built on every bind, because the goods belong to whichever order
		// the recycled row now shows.
		holder.lvGoods.setAdapter(new AdapterOrderItemGoods(this, _inflater, bean));
		holder.lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				gotoDetail(bean);
			}
		});
		// The listeners are replaced on every bind so that each one captures this position's final
		// bean rather than the order the row showed before.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoDetail(bean);
			}
		});

		holder.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				MyUtils.call(_context, bean.getTel());
				return true;
			}
		});

		// Returning true consumes the long press, so no plain click fires after the call is
		// started.
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				MyUtils.call(_context, bean.getTel());
				return true;
			}
		});

		// The remark is hidden when empty and otherwise shown with its text.
		if (MyUtils.isEmpty(bean.getRemark())) {
			holder.tvRemark.setVisibility(View.GONE);
		} else {
			holder.tvRemark.setText(bean.getRemark());
			holder.tvRemark.setVisibility(View.VISIBLE);
		}

		holder.tvStatus.setText(bean.getStatusResId());

		return v;
	}

	private class ViewHolder {
		TextView tvSn;
		TextView tvName, tvTel7, tvTel4, tvAddr, tvTime, tvStatus;
		TextView tvOrderType, tvCourTime;
		ListViewBBG lvGoods;
		TextView tvRemark;
	}

	/**
	 * The order travels through ActOrderDetail.setOrderCur rather than the Intent, so it is set
	 * before the activity is started.
	 */
	@Override
	public void gotoDetail(BeanOrder orderData) {
		ActOrderDetail.setOrderCur(orderData);
		_context.startActivity(new Intent(_context, ActOrderDetail.class));
	}
}
