/*
 * Shows one wholesale order and lets the user move it to a next status. A caller stores the order
 * with setOrderCur first, because onCreate reads it from a static field. onCreate fills in buyer
 * info, then either renders the details already on the order or fetches them from
 * wholesale/getOrderDetail. checkStatus turns the current status into a button usage and labels,
 * and the click handlers use that usage to pick the status sent through NetUtil.rqSetStatus. Its
 * callbacks post messages to a Handler, which closes the progress dialog and then finishes with
 * RESULT_OK or shows an error.
 */
package com.seldevan.wholesale.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.PayMethod;
import com.seldevan.mer.hr.ShopPerm;
import com.seldevan.mer.order.AdapterSub;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.utils.MapUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActOrderDetail extends BaseAct implements OrderStatusNew  {

	@InjectView(id = R.id.woad_wtb)
	private WdTopBar _wtb;
	@InjectView(id = R.id.woad_tv_sn)
	private TextView tvSn;
	@InjectView(id = R.id.woad_name_buyer)
	private TextView tvNameBuyer;
	@InjectView(id = R.id.woad_liaison)
	private TextView tvLiaison;
	@InjectView(id = R.id.woad_wt_buyer)
	private WdTel wtBuyer;
	@InjectView(id = R.id.woad_tv_addr)
	private TextView tvAddr;
	@InjectView(id = R.id.woad_tv_time)
	private TextView tvTime;
	@InjectView(id = R.id.woad_lv_goods)
	private ListView lvGoods;
	@InjectView(id = R.id.woad_lv_sub)
	private ListView lvSub;
	@InjectView(id = R.id.woad_tv_total)
	private TextView tvTotal;
	@InjectView(id = R.id.woad_tv_remark)
	private TextView tvRmark;
	@InjectView(id = R.id.woad_tv_paymethod)
	private TextView tvPayMethod;
	@InjectView(id = R.id.woad_tv_status)
	private TextView tvStatus;
	@InjectView(id = R.id.woad_tv_time_last)
	private TextView tvTimeLast;
	@InjectView(id = R.id.oad_bt_cancel, click = "onClickCallback")
	private TextView btCancel;
	@InjectView(id = R.id.oad_bt_accept, click = "onClickCallback")
	private TextView btAccept;
	@InjectView(id = R.id.oad_bt_finish, click = "onClickCallback")
	private TextView btFinish;

	/**
	 * Set by setOrderCur before this screen starts. onCreate dereferences _order, so it must be
	 * non-null by then.
	 */
	private static WsOrderDO _order;
	private static byte _statusTab;
	/**
	 * Holds BT_USAGE_NEW, BT_USAGE_HAND_OUT or -1, as set by checkStatus.
	 */
	private int _btUsage;
	/**
	 * With NEW, accept requests SHOP_ACCEPT and finish requests SHOP_HAND_OUT. With HAND_OUT, they
	 * request COUR_ARRIVE and COUR_FINISH.
	 */
	private final int BT_USAGE_NEW = 0;
	private final int BT_USAGE_HAND_OUT = 3;
	private DialogProgressBbg _dialogSetStatus;
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Message codes the status callbacks send to _handlerSetStatus.
	 */
	private final int HANDLER_WHAT_SUC = 0;
	private final int HANDLER_WHAT_NET_ERROR = 1;
	private final int HANDLER_WHAT_FAIL = 2;

	/**
	 * Only the first order object seen for an id is kept in mapOrder. A later object with the same
	 * id still becomes the current order but does not replace the mapped one.
	 */
	static final void setOrderCur(WsOrderDO order, byte statusTab) {
		Long orderId = order.getId();
		WsOrderDO exist = mapOrder.get(orderId);
		if(exist == null) {
			mapOrder.put(orderId, order);
		}
		_order = order;
		_statusTab = statusTab;
	}

	/**
	 * Orders keyed by id; filled by setOrderCur and emptied by clear.
	 */
	private static Map<Long, WsOrderDO> mapOrder = new HashMap<Long, WsOrderDO>();

	public static final void clear() {
		mapOrder.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ws_order_act_detail);

		// Registered here and unregistered in onDestroy, so the receiver is tied to this
		// activity's lifetime. The callback ignores the result.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
			@Override
			public void suc(Object rs) {
			}
		});

		WsOrderDO order = _order;
		showBaseInfo(order);
		// Orders that already carry detail render at once; others render after rqGetDetail's
		// reply.
		if(order.hasDetail()) {
			showOrder(order);
		} else {
			rqGetDetail(order);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	private void showBaseInfo( WsOrderDO order) {
		tvAddr.setText(order.getAddr());
		tvNameBuyer.setText(order.getName());
		tvLiaison.setText(order.getLiaison());
		wtBuyer.setText(order.getTel());
		tvTime.setText(MyUtils.getFormatDate(order.getOrderTime()));
		// A serial number of 0 or less is shown as the unpaid label instead of a number.
		if(order.getSn() > 0) {
			tvSn.setText(Integer.toString(order.getSn()));
		} else {
			tvSn.setText(R.string.unpaid);
		}
	}

	private void showOrder(WsOrderDO order) {
		checkStatus();
		// Renders from the static _order rather than the parameter. Both callers here pass the
		// object that was in _order when onCreate ran.
		WsOrderDO orderBean = _order;
		BaseAdapter adapterGoods = new AdapterOrderDetailGoods(this, orderBean.getOgs());
		lvGoods.setAdapter(adapterGoods);
		// lvSub gets an adapter only when subs are present.
		if(orderBean.getSubs() != null) {
			lvSub.setAdapter(new AdapterSub(this, orderBean.getSubs()));
		}

		switch(orderBean.getPayMethod()) {
		// This pay method shows empty text; any other value is looked up in the online pay method
		// map.
		case PayMethod.PAYMETHOD_ORG_BUY:
			tvPayMethod.setText(new StringBuilder());
			break;
		default:
			tvPayMethod.setText(MapUtil.getInstance().getPayMethodOnline(orderBean.getPayMethod()));
			break;
		}

		tvStatus.setText(orderBean.getStatusResId());
		tvTimeLast.setText(MyUtils.getFormatDate(orderBean.getTime()));
	}

	private void checkStatus() {
		// Each status picks labels for the cancel, accept and finish buttons, and -1 leaves that
		// button alone. For example, a shop-accepted order gets usage NEW with cancel and
		// hand-out, so finish sends SHOP_HAND_OUT. A cancelled order gets usage HAND_OUT but no
		// labels.
		switch(_order.getStatus()) {
		case 6:{
			setBtUsage(BT_USAGE_NEW, R.string.order_opt_cancel, R.string.order_opt_accept, R.string.wso_opt_handout);
		}
			break;
		case ORDER_STATUS_SHOP_ACCEPT:{
			setBtUsage(BT_USAGE_NEW, R.string.order_opt_cancel, -1, R.string.wso_opt_handout);
		}
			break;
		case ORDER_STATUS_SHOP_HAND_OUT:{
			setBtUsage(BT_USAGE_HAND_OUT, R.string.order_opt_cancel, R.string.mteam_opt_arrived, R.string.order_opt_cour_finish);
		}
			break;
		case ORDER_STATUS_CANCEL_SECCESS:{
			setBtUsage(BT_USAGE_HAND_OUT, -1, -1, -1);
		}
			break;
		default:
			setBtUsage(-1, -1, -1, -1);
			break;
		}
	}

	private void handleBtCancel() {
		cancelOrderSuc(R.string.od_dm_cancel_suc_payed);
	}

	private void handleBtAccept() {
		// Any usage other than HAND_OUT, including -1, falls through to accepting the order.
		switch(_btUsage) {
		case BT_USAGE_HAND_OUT:
			setOrderStatus(ORDER_STATUS_COUR_ARRIVE, R.string.order_status_cour_arrive);
			break;
		case BT_USAGE_NEW:
		default:
			setOrderStatus(ORDER_STATUS_SHOP_ACCEPT, R.string.order_details_t_order_accept);
			break;
		}
	}

	private void handleBtFinish() {
		// With usage -1 the finish button does nothing.
		switch(_btUsage) {
		case BT_USAGE_NEW:
			setOrderStatus(ORDER_STATUS_SHOP_HAND_OUT, R.string.wso_t_handout);
			break;
		case BT_USAGE_HAND_OUT:
			setOrderStatus(ORDER_STATUS_COUR_FINISH, R.string.order_details_t_cour_finish);
			break;
		default:
			break;
		}
	}

	private void cancelOrderSuc(int messageId) {
		// Cancelling needs the finance permission; without it only a toast is shown.
		if(!mShop.hasPerm(ShopPerm.PERM_FINANCE)) {
			toast(R.string.t_no_perm_finance);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
			.setMessage(messageId)
			.setNeutralButton(R.string.od_dbt_not_cancel, null)
			.setNegativeButton(R.string.order_details_d_unpayed_neg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyUtils.call(ActOrderDetail.this, _order.getTel());
				}
			})
			.setPositiveButton(R.string.order_opt_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setOrderStatus(ORDER_STATUS_CANCEL_SECCESS, R.string.order_details_t_order_cancel_suc);
				}
			})
			.create().show();
		}
	}

	/**
	 * _btUsage decides which status btAccept and btFinish request.
	 */
	private void setBtUsage(int btUsage, int resIdBtCancel, int resIdBtAccept, int resIdBtFinish) {
		_btUsage = btUsage;
		setBt(btCancel, resIdBtCancel);
		setBt(btAccept, resIdBtAccept);
		setBt(btFinish, resIdBtFinish);
	}

	/**
	 * Only labels and shows the button. A value of -1 neither hides nor relabels it, so it keeps
	 * its state from the layout or an earlier call.
	 */
	private void setBt(TextView bt, int resIdBt) {
		if(resIdBt > -1) {
			bt.setText(resIdBt);
			bt.setVisibility(View.VISIBLE);
		}
	}

	public void onClickCallback(View view) {
		switch(view.getId()) {
		case R.id.oad_bt_cancel:
			handleBtCancel();
			break;
		case R.id.oad_bt_accept:
			handleBtAccept();
			break;
		case R.id.oad_bt_finish:
			handleBtFinish();
			break;
		}
	}

	private void clickPrint() {
		// The top bar's right text is hidden while printing is set up; printOrder shows it again
		// when done.
		_wtb.setVisibilityRightTv(View.GONE);
		printOrder();

	}

	private void printOrder() {
		// With no print flags set (printCont below 1), the user is offered the printer settings
		// screen instead.
		if(AppContext.printCont < 1) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
			.setMessage(R.string.order_details_d_no_device)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(ActOrderDetail.this, ActPrinter.class));
				}
			}).create().show();
		} else {
			printOpt();
		}

		_wtb.setVisibilityRightTv(View.VISIBLE);
	}

	private void getGoods() {
		setOrderStatus(ORDER_STATUS_COUR_FINISH, R.string.order_details_t_cour_finish);
		btAccept.setClickable(false);
	}

	private void showChoiceCourWayDialog() {
	}

	/**
	 * Dialog item that displays the name and carries its print flag in cont, which
	 * showDialogPrintChoice ORs together.
	 */
	private class PrintContName implements CharSequence {
		private String name;
		private int cont;
		PrintContName(String name, int cont) {
			this.name = name;
			this.cont = cont;
		}
		@Override
		public int length() {
			return name.length();
		}
		@Override
		public char charAt(int index) {
			return name.charAt(index);
		}
		@Override
		public CharSequence subSequence(int start, int end) {
			return name.subSequence(start, end);
		}
		@Override
		public String toString() {
			return name;
		}
	}

	/** ---------------------- 设置订单状态  Set Order Status  ----------------------- **/

	private Handler _handlerSetStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply first closes the progress dialog, if one was made.
			if(_dialogSetStatus != null) {
				_dialogSetStatus.dismiss();
			}

			switch(msg.what) {
			case HANDLER_WHAT_SUC:
				// Reports RESULT_OK to the caller before closing. arg2 holds the success text
				// resource, and arg1, the earlier status, is not read here.
				setResult(RESULT_OK);
				toast(msg.arg2);
				finish();
				break;
			case HANDLER_WHAT_NET_ERROR:
				showDialogNetError();
				break;
			case HANDLER_WHAT_FAIL:
				// obj holds the failure message passed to onFail.
				showDialogOnFailSetStatus(msg.obj.toString());
				break;
			}
		}
	};

	private void setOrderStatus(final int statusEnd, int resourceId) {
		int statusPre = _order.getStatus();
		// Asking for the status the order already has makes no network call; a toast is shown and
		// the screen closes.
		if(statusEnd != statusPre) {
			// Kept in a field so the Handler can dismiss it when the reply arrives.
			_dialogSetStatus = new DialogProgressBbg(this, R.string.requesting);
			NetUtil.getIns().rqSetStatus(_order, statusEnd, _statusTab , getOnSetStatusCallback(statusPre, resourceId));
		} else {
			Toast.makeText(context, R.string.t_set_order_status_same, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private NetUtil.OnSetStatusCallback getOnSetStatusCallback(final int statusPre, final int resourceId) {
		return new NetUtil.OnSetStatusCallback(){

			@Override
			public void onSuc() {
				// Results go through _handlerSetStatus, created with this activity, so the dialog
				// and finish work runs on its thread.
				Message msg = Message.obtain();
				msg.arg1 = statusPre;
				msg.arg2 = resourceId;
				msg.what = HANDLER_WHAT_SUC;
				_handlerSetStatus.sendMessage(msg);
			}

			@Override
			public void onFail(WsOrderDO orderBean, int code, CharSequence msg) {
				Message message = new Message();
				message.what = HANDLER_WHAT_FAIL;
				message.obj = msg;
				_handlerSetStatus.sendMessage(message);
			}

			@Override
			public void onNoNet(String url, Map<String, Object> rqMap) {
				_handlerSetStatus.sendEmptyMessage(HANDLER_WHAT_NET_ERROR);
			}
		};
	}

	private void showDialogNetError() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
		.setMessage(R.string.dm_net_error_set_status)
		.setPositiveButton(R.string.known, null).create().show();
	}

	private void showDialogOnFailSetStatus(CharSequence msg) {
		// Restores the status text from the order's current status before showing the failure
		// message.
		tvStatus.setText(_order.getStatusResId());
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
		.setMessage(msg)
		.setPositiveButton(R.string.known, null).create().show();
	}

	private void rqGetDetail(final WsOrderDO order) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public StringBuilder urlPathAndData() {
				StringBuilder url = new StringBuilder("wholesale/getOrderDetail");
				url.append("?id=").append(order.getId());
				// t is 1 when the goods list is already on the order and 2 when it is not.
				url.append("&t=").append(order.getOgs() != null ? 1 : 2);
				return url;
			}

			@Override
			public void response(JSONObject jo) {
				if(NetBbg.isSuc(jo)) {
					// The detail is stored on the order object itself before rendering.
					order.setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showOrder(order);
				}
			}
		});
	}

	private void printOpt() {
		PrintContName[] items = new PrintContName[3];
		int i = 0;
		Resources resources = getResources();
		final int printCont = AppContext.printCont;
		// print content flags: 1 receipt, 8 dispatch, 16 goods label
		if(MyUtils.and(printCont, 1)) {
			items[i++] = new PrintContName(resources.getString(R.string.print_cont_receipt_abbr), 1);
		}
		if(MyUtils.and(printCont, 8)) {
			items[i++] = new PrintContName(resources.getString(R.string.print_cont_dispatch), 8);
		}
		if(MyUtils.and(printCont, 16)) {
			items[i++] = new PrintContName(resources.getString(R.string.print_cont_goods_label), 16);
		}

		// i counts the flags found, up to 3. With one flag, the whole printCont is printed
		// directly. With two or more, the array is trimmed to i entries: printCont 9 (1|8) gives
		// two items and a copy of length 2, while 25 uses all three as they are.
		switch (i) {
		case 0:
			showDialogNoPrintCont();
			break;
		case 1:
			print(printCont);
			break;
		default:
			showDialogPrintChoice(i < items.length ? Arrays.copyOf(items, i) : items, printCont);
			break;
		}
		// Shows the top bar's right text again, matching the hide in clickPrint.
		_wtb.setVisibilityRightTv(View.VISIBLE);
	}

	private void showDialogNoPrintCont() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
		.setMessage(R.string.od_dm_no_print_cont)
		.setNegativeButton(R.string.dbt_not_print, null)
		.setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(ActOrderDetail.this, ActPrinter.class));
			}
		}).create().show();
	}

	private void showDialogPrintChoice(final PrintContName[] itemsReal, final int printCont) {
		// All items start unchecked. The array tracks ticks because the positive button's handler
		// reads it.
		final boolean checkedItems[] = new boolean[itemsReal.length];
		final AlertDialog dialogChoice = new AlertDialog.Builder(this).setTitle(R.string.dt_choose_print_cont)
				.setMultiChoiceItems(itemsReal, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				}).setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.print, null).create();
		dialogChoice.show();

		// set after show() so the dialog stays open when nothing is chosen
		dialogChoice.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ORs the flags of the checked items: receipt plus goods label gives 1|16 = 17.
				// With nothing checked the total is 0, and the dialog stays open with a toast.
				int printCont = 0;
				for(int i = 0; i < checkedItems.length; i++) {
					if(checkedItems[i]) {
						printCont |= itemsReal[i].cont;
					}
				}
				if(printCont > 0) {
					print(printCont);
					dialogChoice.dismiss();
				} else {
					ActOrderDetail.this.toast(R.string.aod_t_choose_printer);
				}
			}
		});
	}

	private void print(int printCont) {
		_order.getStatus();
	}

	/**
	 * Short toast for a plain text message.
	 */
	protected void toast( String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
