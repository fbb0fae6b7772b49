/*
 * Base activity for order detail screens: it inflates order_act_detail, wires the cancel, urge and
 * modify buttons to onClick, and draws total, serial and time from the order a subclass passes to
 * setOrder. Cancel and urge each confirm in a dialog, then write a command string to the first
 * connected kitchen terminal. The terminal's replies reach _handlerOpt, which maps a cancel result
 * either to finishing the screen or to a status change through the subclass's setStatus.
 * Subclasses supply the terminal serial character, status updates and cancel-success handling.
 * setOrder must come before drawDetails, showBtDispatch or either dialog's confirm, since all of
 * them read _orderBean.
 */
package com.seldevan.mer.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActTerm;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.Term;
import com.vellerix.mer.device.TermCtrl;

import java.util.List;

public abstract class BaseActOrderDetails extends BaseAct implements OrderStatusNew,
		View.OnClickListener {
	protected Resources resources;
	public static final String EVENT_BUS_NAME_ORDER = "a";
	private char termSn;
	/**
	 * Remembers the terminal whose handler was pointed at this activity, so onDestroy can detach
	 * it.
	 */
	private Term _term;

	private BeanBaseOrder _orderBean;
	protected WdTopBar _wtb;
	protected TextView tvTotal, tvSn, tvTime;
	// 配送
	protected View vBtgDispatch;
	protected TextView btnDispatchCancel, btnDispatchUrg, btnDispatchModify;
	protected Integer position;
	protected ShopBean mShop = ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_act_detail);
		resources = getResources();
		// top
		_wtb = (WdTopBar) findViewById(R.id.od_wtb);
		tvTotal = (TextView) findViewById(R.id.aod_wm_total);
		tvSn = (TextView) findViewById(R.id.oad_tv_sn);
		tvTime = (TextView) findViewById(R.id.aod_tv_time);
		// dispatch
		vBtgDispatch = findViewById(R.id.oad_v_dispatch);
		btnDispatchCancel = (TextView) findViewById(R.id.oad_tv_dispatch_cancel);
		btnDispatchUrg = (TextView) findViewById(R.id.oad_tv_dispatch_urg);
		btnDispatchModify = (TextView) findViewById(R.id.oad_tv_dispatch_modify);

		btnDispatchCancel.setOnClickListener(this);
		btnDispatchUrg.setOnClickListener(this);
		btnDispatchModify.setOnClickListener(this);

		// This runs inside super.onCreate, so a subclass's setTermSn cannot rely on fields that
		// its own onCreate sets after calling super.
		termSn = setTermSn();

		// The dispatch bar stays visible only when AppContext.utils reports normal or prod.
		if (!(AppContext.utils.isNormal() || AppContext.utils.isProd())) {
			vBtgDispatch.setVisibility(View.GONE);
		}
	}

	protected void setOrder(BeanBaseOrder order) {
		_orderBean = order;
	}

	protected void drawDetails() {
		tvTotal.setText(MyUtils.getMoneyWithLabel(_orderBean.getTotal()));
		// The serial and time are appended to the label text already in the layout rather than
		// replacing it.
		tvSn.append(Integer.toString(_orderBean.getSn()));
		tvTime.append(MyUtils.getFormatDate(_orderBean.getOrderTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.od_tv_user_edit:
			log("点击了编辑");
			break;
		case R.id.oad_tv_dispatch_cancel: {
			log("点击了取消订单");
			optCancelOrder();
			break;
		}
		case R.id.oad_tv_dispatch_urg: {
			log("点击了催单");
			optUrgOrder();
			break;
		}
		// Only cancel and urge send anything; the edit and modify branches just log.
		case R.id.oad_tv_dispatch_modify: {
			log("点击了发货");
			break;
		}
		}
	}

	protected abstract void setStatus(int status);

	protected abstract char setTermSn();

	/**
	 * The title is the dm_cancel_order string with its "?" replaced by the order serial.
	 */
	private void optCancelOrder() {
		new AlertDialog.Builder(this)
				.setTitle(
						getString(R.string.dm_cancel_order).replace("?",
								Integer.toString(_orderBean.getSn())))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Term term = getTerm();
						if (term != null) {
							// command code, terminal sn, order id
							boolean tag = term.write(new StringBuilder(Character
									.toString('3')).append(termSn)
									.append(_orderBean.getId()).toString());
							// A failed write is treated like a missing terminal, and the user is
							// offered the connection screen.
							if (!tag) {
								showUnConnDialog();
							}
						} else {
							showUnConnDialog();
						}
					}
				}).create().show();
	}

	private void optUrgOrder() {
		new AlertDialog.Builder(this).setTitle(R.string.bod_d_urg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Term term = getTerm();
						if (term != null) {
							// command code, terminal sn, order id
							boolean tag = term.write(new StringBuilder(Character
									.toString('5')).append(termSn)
									.append(_orderBean.getId()).toString());
							if (!tag) {
								showUnConnDialog();
							}
						} else {
							showUnConnDialog();
						}
					}
				}).create().show();
	}

	/**
	 * Only the first kitchen terminal is tried; if it is not connected this returns null even when
	 * other terminals exist. Pointing the terminal's handler at _handlerOpt is what routes its
	 * replies to this screen.
	 */
	private Term getTerm() {
		List<Term> listKitchen = TermCtrl.getInstance(this).getListKitchen();
		if (listKitchen.size() > 0) {
			Term term = listKitchen.get(0);
			if (term.isConn()) {
				term.setHandler(_handlerOpt);
				_term = term;
				return term;
			}
		}
		return null;
	}

	/**
	 * The positive button opens ActTerm with INTENT_EXTRA_IS_CONN_TO_BUYER set to false.
	 */
	private void showUnConnDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.bod_d_unconn)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.abuy_d_conn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActOrderDetails.this, ActTerm.class);
						intent.putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, false);
						startActivity(intent);
					}
				}).create().show();
	}

	/**
	 * The cancel reply carries its result character in arg1, the urge reply is only logged, and
	 * every other code is ignored.
	 */
	private Handler _handlerOpt = new Handler() {
		public void handleMessage(Message msg) {
			log("msg.what = " + msg.what);
			switch (msg.what) {
			case 51:
				log("取消成功");
				handleCancel((char) msg.arg1);
				break;
			case 53:
				log("催单成功");
				break;
			default:
				break;
			}
		}

		// '1' and '4' both count as success; '2', '3' and '5' each show a message and set status
		// 11, 12 or 4 respectively; any other character is ignored.
		private void handleCancel(final char rs) {
			switch (rs) {
			case '1':
				cancelSuc();
				break;
			case '2':
				updateStatus(R.string.bod_t_cancel_error_making, 11);
				break;
			case '3':
				updateStatus(R.string.bod_t_cancel_error_finish, 12);
				break;
			case '4':
				cancelSuc();
				break;
			case '5':
				updateStatus(R.string.bod_t_cancel_error_unexist, 4);
				break;
			default:
				break;
			}
		}

		// RESULT_OK is set before finish so the calling screen receives it.
		private void cancelSuc() {
			toast(R.string.order_details_t_order_cancel_suc);
			handleCancelSuc();
			setResult(Activity.RESULT_OK);
			finish();
		}

		// The screen closes unless statusEnd equals ORDER_STATUS_NEW; in that case it stays open
		// and records a bug note with the order's serial and formatted time.
		private void updateStatus(int resId, int statusEnd) {
			toast(resId);
			setStatus(statusEnd);
			setResult(Activity.RESULT_OK);
			if (statusEnd != ORDER_STATUS_NEW)
				finish();
			else
				MyUtils.addBugInfo(getClass(), 6, "sn = " + _orderBean.getSn() + "-orderTime = "
						+ MyUtils.getFormatDate(_orderBean.getOrderTime()));
		}
	};

	protected abstract void handleCancelSuc();

	/**
	 * This can only show the bar, never hide it, and it can show it again even after onCreate hid
	 * it for a non-normal, non-prod build.
	 */
	protected void showBtDispatch() {
		if (_orderBean.getStatus() == ORDER_STATUS_SHOP_ACCEPT) {
			vBtgDispatch.setVisibility(View.VISIBLE);
		}
	}

	/** 弹出消息 */
	protected void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		// The terminal's reader posts every reply to its handler, so it gets one that drops them.
		if (_term != null) {
			_term.setHandler(new Handler());
			_term = null;
		}
		// Clears replies already queued on the handler so none reach this activity after it is
		// destroyed.
		_handlerOpt.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
