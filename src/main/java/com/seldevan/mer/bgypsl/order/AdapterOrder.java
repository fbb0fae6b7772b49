/*
 * Binds orders to rows showing serial number, time, customer name, split phone number, a nested
 * goods list and a remark. When constructed with a positive string resource, each row also shows
 * an action control labelled with it, and a progress dialog is created; tapping the control posts
 * a status change for that order. Long-pressing the row or any goods line calls the order's phone
 * through MyUtils.call. After a successful change to the send status, the order goes to
 * LogicHandled and leaves this list; failures show the server message in a toast.
 */
package com.seldevan.mer.bgypsl.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.ListViewBBG;
import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AdapterOrder extends BaseAdapter {

	private List<BeanOrder> mData;
	private Context _context;
	private LayoutInflater _inflater;
	/**
	 * String resource for the action label; a value of 0 or less hides the action and skips
	 * creating the dialog. rqSetStatus is reached only through that action, so the dialog exists
	 * whenever it runs.
	 */
	private int _resOpt;
	private CustomProgressDialog _dialogSetStatus;

	AdapterOrder(Context mContext, List<BeanOrder> data, int resOpt) {
		mData = data;
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
		_resOpt = resOpt;
		if (resOpt > 0)
			_dialogSetStatus = new CustomProgressDialog(mContext,
					R.string.requesting);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the order; callers that need the BeanOrder must
		// index mData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		// The order is fetched before view reuse so every listener set below captures this row's
		// order.
		final BeanOrder bean = mData.get(position);
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item, null);
			holder.tvSn = (TextView) v.findViewById(R.id.iol_tv_sn);
			holder.tvName = (TextView) v
					.findViewById(R.id.id_order_item_tv_client_name);
			holder.tvTel7 = (TextView) v
					.findViewById(R.id.id_order_item_tv_client_phone_7);
			holder.tvTel4 = (TextView) v
					.findViewById(R.id.id_order_item_tv_client_phone_4);
			holder.tvAddr = (TextView) v
					.findViewById(R.id.id_order_item_tv_order_addr);
			holder.tvTime = (TextView) v
					.findViewById(R.id.id_order_item_tv_date);
			v.findViewById(R.id.oi_v_goods).setVisibility(View.VISIBLE);
			holder.lvGoods = (ListViewBBG) v.findViewById(R.id.oi_lv_goods);
			holder.tvRemark = (TextView) v.findViewById(R.id.iol_tv_remark);
			if (_resOpt > 0) {
				holder.tvOpt = (TextView) v.findViewById(R.id.oi_tv_opt);
				holder.tvOpt.setVisibility(View.VISIBLE);
				holder.tvOpt.setText(_resOpt);
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// The listener is reset on each bind so a recycled row acts on its current order and
		// position.
		if (_resOpt > 0) {
			holder.tvOpt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rqSetStatus(bean, position);
				}
			});
		}

		holder.tvSn.setText(Integer.toString(bean.getSn()));
		holder.tvTime.setText(bean.getOrderTimeNoYear());

		if (bean.getName() != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else {
			holder.tvName.setVisibility(View.GONE);
		}
		// Both phone fields are cleared first so a recycled row keeps no old digits. For
		// "0123456789", tvTel7 gets "012345" and tvTel4 gets "6789". A number of four characters
		// or fewer goes entirely to tvTel4.
		final String phoneNum = bean.getTel();
		holder.tvTel7.setText("");
		holder.tvTel4.setText("");
		if (phoneNum != null) {
			if (phoneNum.length() > 4) {
				holder.tvTel7.setText(phoneNum.substring(0,
						phoneNum.length() - 4));
				holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
			} else {
				holder.tvTel4.setText(phoneNum);
			}
		}

		holder.lvGoods.setAdapter(new AdapterOrderItemGoods(_inflater, bean));
		holder.lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int posiGoods, long id) {
				gotoDetail(bean);
			}
		});
		// The row itself and each goods line both lead to gotoDetail, so a tap anywhere in the row
		// has the same effect.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoDetail(bean);
			}

		});

		holder.lvGoods
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int posiGoods, long id) {
						call(position);
						// Returning true marks the long press as handled, so no ordinary click
						// follows it.
						return true;
					}
				});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				call(position);
				return true;
			}
		});

		if (MyUtils.isEmpty(bean.getRemark())) {
			holder.tvRemark.setVisibility(View.GONE);
		} else {
			holder.tvRemark.setText(bean.getRemark());
			holder.tvRemark.setVisibility(View.VISIBLE);
		}
		return v;
	}

	private void gotoDetail(BeanOrder order) {
	}

	void call(int position) {
		MyUtils.call(_context, mData.get(position).getTel());
	}

	private void rqSetStatus(final BeanOrder orderBean, final int posi) {
		_dialogSetStatus.show();

		// A verified order moves to the send status, and any other status moves to got-goods.
		final int statusEnd = orderBean.getStatus() == BeanOrder.ORDER_STATUS_VERIFIED ? BeanOrder.ORDER_STATUS_SEND : BeanOrder.ORDER_STATUS_GOT_GOODS;

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				_dialogSetStatus.dismiss();
				if (NetBbg.isSuc(jo)) {
					// Only the send transition removes the row; posi is the index captured when
					// the row was bound. A got-goods change leaves the list as it is.
					if (statusEnd == BeanOrder.ORDER_STATUS_SEND) {
						LogicHandled.getIns().addOrder(orderBean);
						mData.remove(posi);
						notifyDataSetChanged();
					}
				} else {
					Toast.makeText(_context,
							BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public String urlPath() {
				return "order/set_status";
			}

			@Override
			public Map<String, Object> request() {
				final Map<String, Object> map = new HashMap<String, Object>();
				map.put("rqT", OrderTypeNew.TYPE_BGYPSL);
				map.put("id", orderBean.getId());
				map.put("statusPre", orderBean.getStatus());
				map.put("status", statusEnd);
				map.put("editor", AppContext.uid);
				return map;
			}
		});
	}

	private class ViewHolder {
		TextView tvSn;
		TextView tvName;
		TextView tvTel7;
		TextView tvTel4;
		TextView tvAddr;
		TextView tvTime;
		TextView tvRemark;
		ListViewBBG lvGoods;
		TextView tvOpt;
	}

}
