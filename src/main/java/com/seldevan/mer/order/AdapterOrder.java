/*
 * Binds a list of orders to rows that show the serial number, customer, last phone digits,
 * address, times, remark and a nested goods list. Tapping a row or any of its goods opens the
 * order detail screen, and a long press calls the customer. When built with the new flag, each row
 * also gets an action button. Pending orders can be accepted through NetUtil, whose callbacks post
 * to a Handler that closes the progress dialog and then either moves the order out of this list or
 * shows a retry or failure dialog. Other orders get a button that deletes their message on the
 * server and moves them into an accepted or cancelled handled list. The dialog and handler exist
 * only after initAsNew, which the constructor runs only in that mode.
 */
package com.seldevan.mer.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.PayMethod;
import com.seldevan.cons.PayStatus;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class AdapterOrder extends BaseAdapter implements AdapterOrderItemGoods.IAdapterOrderHasGoods {

	/**
	 * The caller's list is kept by reference, so accept and delete results remove orders from that
	 * same list, and getCount reads its current size.
	 */
	private List<BeanOrder> mData;
	private Context _context;
	private Fragment _fg;
	private LayoutInflater _inflater;
	/**
	 * Fixed at construction; it decides whether rows get the action button and whether the
	 * progress dialog and result handler are built.
	 */
	private boolean _isNew;

	AdapterOrder(Fragment fg, List<BeanOrder> data, boolean isNew) {
		mData = data;
		_fg = fg;
		_context = fg.getContext();
		_inflater = LayoutInflater.from(_context);
		// The assignment inside the condition stores the flag and runs initAsNew only when it is
		// true, so the dialog and handler exist before any row can bind an accept button.
		if (_isNew = isNew)
			initAsNew();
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
		final BeanOrder bean = mData.get(position);
		final ViewHolder holder;
		// A fresh view caches its child lookups in a ViewHolder tag. Recycled views come from this
		// same adapter, so they already hold an action button exactly when _isNew is set.
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.order_item, null);
			holder.tvSn = (TextView) v.findViewById(R.id.iol_tv_sn);
			holder.tvName = (TextView) v.findViewById(R.id.id_order_item_tv_client_name);
			holder.tvTel4 = (TextView) v.findViewById(R.id.id_order_item_tv_client_phone_4);
			holder.tvAddr = (TextView) v.findViewById(R.id.id_order_item_tv_order_addr);
			holder.tvTime = (TextView) v.findViewById(R.id.id_order_item_tv_date);
			holder.tvStatus = (TextView) v.findViewById(R.id.id_order_item_tv_status);
			holder.tvOrderType = (TextView) v.findViewById(R.id.oi_tv_type);
			holder.tvCourTime = (TextView) v.findViewById(R.id.oi_tv_cour_time);
			holder.tvPayStatus = (TextView) v.findViewById(R.id.oi_tv_total);

			v.findViewById(R.id.oi_v_goods).setVisibility(View.VISIBLE);
			holder.lvGoods = (ListView) v.findViewById(R.id.oi_lv_goods);

			holder.tvRemark = (TextView) v.findViewById(R.id.iol_tv_remark);

			// The action button is looked up only in new mode; otherwise tvOpt stays null and the
			// code below never touches it.
			if (_isNew) {
				holder.tvOpt = (TextView) v.findViewById(R.id.oi_tv_opt);
				holder.tvOpt.setVisibility(View.VISIBLE);
			}
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();

		holder.tvSn.setText(Integer.toString(bean.getSn()));

		holder.tvOrderType.setText(bean.getResIdOrderType());

		if (!MyUtils.isEmpty(bean.getTimeExpe())) {
			holder.tvCourTime.setVisibility(View.VISIBLE);
			holder.tvCourTime.setText(bean.getTimeExpe());
		} else
			holder.tvCourTime.setVisibility(View.GONE);

		holder.tvTime.setText(MyUtils.getFormatDateNoYearSingleLine(bean.getOrderTime()));
		if (bean.getName() != null) {
			holder.tvName.setText(bean.getName());
			holder.tvName.setVisibility(View.VISIBLE);
		} else
			holder.tvName.setVisibility(View.GONE);

		// Only the last four digits are shown: a tel of 13812345678 gives 5678, and a tel of four
		// or fewer characters is shown whole.
		final String phoneNum = bean.getTel();
		if (phoneNum != null) {
			if (phoneNum.length() > 4) {
				holder.tvTel4.setText(phoneNum.substring(phoneNum.length() - 4));
			} else {
				holder.tvTel4.setText(phoneNum);
			}
		} else
			holder.tvTel4.setText("");
		if (bean.getAddr() != null) {
			holder.tvAddr.setText(bean.getAddr());
			holder.tvAddr.setVisibility(View.VISIBLE);
		} else
			holder.tvAddr.setVisibility(View.GONE);

		// The payment field gets a label only for orders paid offline; all others get empty text,
		// so a recycled row does not keep an earlier label.
		if (bean.getPayMethod() == PayMethod.PAYMETHOD_OFFLINE && bean.getPayStatus() == PayStatus.PAY_STATUAS_PAID)
			holder.tvPayStatus.setText(R.string.pay_method_offline);
		else {
			holder.tvPayStatus.setText("");
		}

		// A new goods adapter is built on every bind, with this adapter as its
		// IAdapterOrderHasGoods callback so that clicks in the goods list reach gotoDetail.
		holder.lvGoods.setAdapter(new AdapterOrderItemGoods(this, _inflater, bean));
		// Listeners are set again on every bind because a recycled view would otherwise still
		// point at the order it showed before.
		holder.lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				gotoDetail(bean);
			}
		});
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoDetail(bean);
			}
		});

		// Long presses pass the position, so call reads the phone number from mData at press time
		// rather than from the bound bean.
		holder.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				call(position);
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

		if (_isNew) {
			// New or seen orders hide the status text and offer accept. Any other status shows its
			// text and offers a button that deletes the order's message.
			if (bean.getStatus() == OrderStatusNew.ORDER_STATUS_SAW || bean.getStatus() == OrderStatusNew.ORDER_STATUS_NEW) {
				holder.tvStatus.setVisibility(View.GONE);
				holder.tvOpt.setText(R.string.order_opt_accept);
				holder.tvOpt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						rqSetStatus(bean, position);
					}
				});
			} else {
				holder.tvStatus.setVisibility(View.VISIBLE);
				holder.tvStatus.setText(bean.getStatusResId());
				holder.tvOpt.setText(R.string.known);
				holder.tvOpt.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						rqDelMsg(bean);
					}
				});
			}
		} else
			holder.tvStatus.setText(bean.getStatusResId());

		return v;
	}

	@Override
	public void gotoDetail(BeanOrder order) {
		// The order travels through a static setter on ActOrderDetail rather than through the
		// intent, so it has to be set before the activity starts.
		ActOrderDetail.setOrderCur(order);
		_fg.startActivity(new Intent(_context, ActOrderDetail.class));
	}

	void call(int position) {
		MyUtils.call(_context, mData.get(position).getTel());
	}

	private class ViewHolder {
		TextView tvSn;
		TextView tvName;
		TextView tvTel4;
		TextView tvStatus;
		TextView tvOrderType;

		TextView tvAddr;
		TextView tvTime;
		TextView tvCourTime;
		TextView tvPayStatus;
		TextView tvRemark;

		ListView lvGoods;
		TextView tvOpt;
	}

	private DialogProgressBbg _dialogSetStatus;
	private Handler _handlerSetStatus;

	/**
	 * Builds the progress dialog and the handler that turns request callbacks into UI work; a
	 * Handler made with no arguments binds to the looper of the thread running the constructor.
	 */
	@SuppressLint("HandlerLeak")
	private void initAsNew() {
		_isNew = true;

		_dialogSetStatus = new DialogProgressBbg(_context, R.string.requesting, false);

		// Every result closes the progress dialog first. what is 0 on success, 1 when there is no
		// network, 2 on failure with the order and the server message in obj. arg1 always carries
		// the row position.
		_handlerSetStatus = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				_dialogSetStatus.dismiss();
				switch (msg.what) {
				case 0:// suc
					// The order goes to the accepted handled list only if it was still in this
					// list, so a repeated success for the same order cannot add it twice.
					if (mData.size() > 0) {
						BeanOrder order = (BeanOrder) msg.obj;
						if (mData.remove(order))
							LogicHandled.getInsAccept().addOrder(order);
						notifyDataSetChanged();
					}
					break;
				case 1:// no net
					showDialogNoNet((BeanOrder) msg.obj, msg.arg1);
					break;
				case 2:
					// The payload is the two-element array built in onFail: the order, then the
					// server message.
					final Object[] fail = (Object[]) msg.obj;
					showDialogOnFailSetStatus((BeanOrder) fail[0], fail[1].toString());
					break;
				}
			}
		};
	}

	/**
	 * Shows the progress dialog, then asks the server to set the order to
	 * ORDER_STATUS_SHOP_ACCEPT. Each callback only posts a message, so dialog and list changes run
	 * on the handler's thread, and posi travels in arg1 so that a retry can reuse it.
	 */
	private void rqSetStatus(final BeanOrder orderBean, final int posi) {
		_dialogSetStatus.show();
		NetUtil.getIns(_context).rqSetStatus(orderBean, OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT, new NetUtil.OnSetStatusCallback() {

			@Override
			public void onSuc() {
				Message msg = Message.obtain();
				msg.arg1 = posi;
				msg.obj = orderBean;
				msg.what = 0;
				_handlerSetStatus.sendMessage(msg);
			}

			@Override
			public void onNoNet(String url, Map<String, Object> rqMap) {
				Message msg = Message.obtain();
				msg.arg1 = posi;
				msg.obj = orderBean;
				msg.what = 1;
				_handlerSetStatus.sendMessage(msg);
			}

			@Override
			public void onFail(BeanOrder orderBean, int code, CharSequence rsMsg) {
				Message msg = Message.obtain();
				msg.arg1 = posi;
				msg.obj = new Object[] { orderBean, rsMsg };
				msg.what = 2;
				_handlerSetStatus.sendMessage(msg);
			}
		});
	}

	/**
	 * Retry sends the same accept request again with the same order and position; cancel only
	 * closes the dialog and leaves the order in the list.
	 */
	private void showDialogNoNet(final BeanOrder orderBean, final int posi) {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(com.seldevan.common.R.string.t_no_net)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.d_again, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqSetStatus(orderBean, posi);
					}
				}).create().show();
	}

	/**
	 * Both buttons delete the order's message; the detail button opens the detail screen first.
	 */
	private void showDialogOnFailSetStatus(final BeanOrder order, CharSequence msg) {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(msg)
				.setNegativeButton(R.string.known, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDelMsg(order);
					}
				}).setPositiveButton(R.string.order_see_detail, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoDetail(order);
						rqDelMsg(order);
					}
				}).create().show();
	}

	/**
	 * Posts the message id and the editor uid to msg/del. On success the order leaves this list
	 * and joins the accepted handled list when its status is below 88, otherwise the cancelled
	 * one. On failure nothing changes, so the row stays and can be pressed again.
	 */
	@SuppressLint("HandlerLeak")
	private void rqDelMsg(final BeanOrder orderBean) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", orderBean.getMsgId());
		map.put("rqT", (byte) 1);
		map.put("editor", AppContext.uid);

		NetBbg.postBbgUi("msg/del", map, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONObject obj = (JSONObject) msg.obj;
					mData.remove(orderBean);
					Log.d("AdapterOrder", "rqDelMsg-status = " + orderBean.getStatus());
					if (orderBean.getStatus() < 88)
						LogicHandled.getInsAccept().addOrder(orderBean);
					else
						LogicHandled.getInsCancel().addOrder(orderBean);
					notifyDataSetChanged();
				}
			}
		});
	}

}
