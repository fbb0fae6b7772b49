/*
 * Binds a team's orders to list rows and runs the actions a long press offers on one order. Each
 * row shows the order's address, the last four phone digits, name, order time, expected time and a
 * nested goods list. Marking an order delivered or cancelled moves it out of this list at once,
 * into the target list if one was given, and then posts the change to the server. A failed reply
 * puts it back unless the code is 927, and _handlerSetStatus then shows the outcome. printCour
 * builds receipt bytes, connects the printer if needed, writes them, and reports a successful
 * print to the server.
 */
package com.seldevan.mer.team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopMode;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.db.DBFactory;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;
import com.vellerix.mer.widget.RefreshListViewOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class AdapterOrderTeam extends BaseAdapter {

	private LayoutInflater _inflater;
	private List<BeanItemOrder> _listOrder;
	private Activity _activity;

	/**当前订单状态*/
	private int _statusCur;
	/**
	 * Printed on the receipt: passed to printOrderReceiptOne and to formatReceiptOne.
	 */
	private String _teamName;
	/**
	 * Decides, with the shop's stall flag, whether a long press opens the option menu or dials
	 * directly; the longer constructor always sets it true.
	 */
	private boolean _isNew;
	/**
	 * Orders marked delivered are put at index 0 of this list's _list.
	 */
	private RefreshListViewOrder<BeanItemOrder> _rlvCourFinish;
	private RefreshListViewOrder<BeanItemOrder> _rlvCancel;

	/**
	 * Shop singleton, read when an action runs for the stall flag, order type and mode.
	 */
	private ShopBean _shop = ShopBean.getIns();

	/**
	 * Receives failed status replies from rqSetStatus: what holds the server's code, arg1 the
	 * status from data.data, arg2 the requested status and obj the order.
	 */
	private Handler _handlerSetStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A 927 reply shows the already-delivered dialog only when arg1 is the delivered
			// status; any other arg1 with 927 shows nothing.
			case 927:
				if (msg.arg1 == OrderStatusNew.ORDER_STATUS_COUR_FINISH) {
					showDialogCourFinishAgain((BeanItemOrder) msg.obj);
				}

				break;

			default:
				// Any other code shows the failure toast, including 0 when the reply has no
				// "code".
				toast(R.string.t_set_order_status_fail);

				break;
			}
		}
	};

	/**
	 * This constructor leaves _statusCur at 0 and both target lists null. Moving an order with
	 * setStatus needs the longer constructor, which also takes the status the list shows.
	 */
	AdapterOrderTeam(Activity mContext, List<BeanItemOrder> listOrder, String teamName, boolean isNew) {
		_inflater = LayoutInflater.from(mContext);

		_listOrder = listOrder;
		_activity = mContext;
		_teamName = teamName;
		_isNew = isNew;
	}

	AdapterOrderTeam(Activity mContext, List<BeanItemOrder> listOrder, String teamName, int statusCur,
					 RefreshListViewOrder<BeanItemOrder> rlvCourFinish, RefreshListViewOrder<BeanItemOrder> rlvCancel) {
		// Delegates with isNew true, so every screen built this way gets the option menu unless
		// the shop is a stall.
		this(mContext, listOrder, teamName, true);

		_statusCur = statusCur;
		_rlvCourFinish = rlvCourFinish;
		_rlvCancel = rlvCancel;
	}

	@Override
	public int getCount() {
		return _listOrder.size();
	}

	@Override
	public Object getItem(int position) {
		return _listOrder.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder viewHolder;
		if (v == null) {
			viewHolder = new ViewHolder();
			// Inflated with no parent, so the row's root layout params are not applied from the
			// ListView.
			v = _inflater.inflate(R.layout.team_item_order, null);

			viewHolder.tvTel = (TextView) v.findViewById(R.id.iot_tv_tel);
			viewHolder.tvAddr = (TextView) v.findViewById(R.id.iot_tv_addr);
			viewHolder.tvName = (TextView) v.findViewById(R.id.iot_tv_name);
			viewHolder.tvTime = (TextView) v.findViewById(R.id.iot_tv_time);
			viewHolder.tvTimeExpe = (TextView) v.findViewById(R.id.iot_tv_time_expe);
			viewHolder.lvGoods = (ListView) v.findViewById(R.id.tio_lv_goods);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		// Every field is rebound on each call, because a recycled row still holds the previous
		// order's text.
		BeanItemOrder order = _listOrder.get(position);

		// For an 11-digit tel, substring(7) keeps the last four digits; Math.max keeps the start
		// at 0, so a 2-digit tel such as "12" is shown whole.
		StringBuilder sbTel = new StringBuilder();
		if (order.getAddr() != null) {
			viewHolder.tvAddr.setText(order.getAddr().toString());
		} else {
			viewHolder.tvAddr.setText("");
		}
		// 只显示电话号码后四位
		sbTel.append(order.getTel().substring(Math.max(0, order.getTel().length() - 4)));
		viewHolder.tvTel.setText(sbTel);
		viewHolder.tvName.setText(order.getName());
		// Order time is formatted without the year.
		viewHolder.tvTime.setText(MyUtils.getFormatDateNoYear(order.getOrderTime()));

		// A new goods adapter is built on every bind, so a recycled row's nested list always shows
		// this position's goods.
		AdapterOrderItemGoods adapter = new AdapterOrderItemGoods(this, _inflater, order.getGoodsList(), position);
		viewHolder.lvGoods.setAdapter(adapter);
		// Long-pressing any goods row opens the options of the whole order: it uses the order's
		// position and ignores posiGoods.
		viewHolder.lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int posiGoods, long id) {
				//对应整条listview的长按弹出选项
				showDialogOpt(position);
				return true;
			}
		});
		// A null expected time is written as empty so a recycled row does not keep the old value.
		viewHolder.tvTimeExpe.setText(order.getTimeExpe() != null ? order.getTimeExpe() : "");

		/**
		 * 对应listview每条长按弹出选项
		 */
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i("AdapterOrderTeam", "convertView.click-isNew = " + _isNew);
				showDialogOpt(position);
				return true;
			}
		});
		return v;
	}

	/**
	 * 新、完成订单，弹出不同的选项
	 */
	void showDialogOpt(int position) {
		// The menu is offered only on a new-order list at a non-stall shop; otherwise a long press
		// dials the order's phone.
		if (_isNew && !_shop.isStall()) {
			showDialogOptNew(position);
		} else {
			MyUtils.call(_activity, _listOrder.get(position).getTel());
		}
	}

	/**
	 * The `which` indices follow the item order of the order_team_new_opt array, so reordering
	 * that array changes what each case does.
	 */
	private void showDialogOptNew(final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(_activity);
		dialog.setItems(R.array.order_team_new_opt, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// 配送完成
					// Under the short constructor _rlvCourFinish is null, so the order only leaves
					// this list.
					setStatus(position, _rlvCourFinish, OrderStatusNew.ORDER_STATUS_COUR_FINISH);

					_activity.setResult(Activity.RESULT_OK);
					break;

				case 1:// 本地打印
					// Local printing goes through PrintUtilTeam, not through printCour in this
					// class.
					PrintUtilTeam.getIns(_activity).printOrderReceiptOne(_listOrder.get(position), _teamName);
					break;

				case 2:// 拨打电话
					MyUtils.call(_activity, _listOrder.get(position).getTel());
					break;

				case 3:// 取消订单
					showDialogCancelConfirm(position);
					break;

				default:
					break;
				}
			}
		}).create().show();
	}

	private void showDialogCancelConfirm(final int position) {
		// The negative button dials the customer instead of only dismissing; only the positive
		// button cancels.
		new AlertDialog.Builder(_activity).setTitle(R.string.dialog_alert).setMessage(R.string.at_dm_cancel)
				.setNegativeButton(R.string.dt_call, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyUtils.call(_activity, _listOrder.get(position).getTel());
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setStatus(position, _rlvCancel, OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
			}
		}).create().show();
	}

	/**
	 * 设置订单所属状态
	 */
	private void setStatus(int position, RefreshListViewOrder<BeanItemOrder> vTo, int statusEnd) {
		/*处理逻辑思路
		* 删除当前状态 界面状态
		* 修改所有 当前状态 显示
		* 接口修改订单状态*/
		BeanItemOrder order = _listOrder.remove(position);
		// The list is redrawn before the server answers; rqSetStatus undoes the move on failure.
		this.notifyDataSetChanged();
		// A screen without target lists (one room's orders) only drops the order from its own list.
		if (vTo != null) {
			// Index 0 puts the moved order at the top of the target list.
			vTo._list.add(0, order);
			vTo._adapter.notifyDataSetChanged();
		}

		_activity.setResult(Activity.RESULT_OK);

		// The original position goes along so a failed request can reinsert the order where it
		// was.
		rqSetStatus(position, vTo, order, statusEnd);
	}

	/**
	 * request server
	 */
	private void rqSetStatus(final int position, final RefreshListViewOrder<BeanItemOrder> vTo, final BeanItemOrder order, final int statusEnd) {

		// statusPre sends _statusCur, which stays 0 when the short constructor built this adapter.
		Map<String, Object> map = new HashMap<String, Object>();
		//pre-stage
		map.put("statusPre", _statusCur);
		//current-stage
		map.put("status", statusEnd);

		map.put("editor", AppContext.uid);
		map.put("rqType", _shop.getOrderType());
		map.put("id", order.getId());

		// The endpoint URL is looked up under the key "set_status".
		final String url = MyProperUtil.getUrl(_activity, "set_status");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_activity) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				// A reply with no "ok" reads as 0 and counts as failure; on success nothing more
				// is done, because the lists already show the move.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) != 1) {
					Message msg = Message.obtain();
					msg.obj = order;
					// arg1 is read from the nested object data.data and defaults to 0.
					msg.arg1 = BbgJSONUtil.getInt(BbgJSONUtil.getJSONObject(response.jSON(), "data"), "data", 0);
					msg.arg2 = statusEnd;
					msg.what = BbgJSONUtil.getInt(response.jSON(), "code", 0);
					// The status stayed, so the order goes back from the target list to its place here;
					// code 927 means the server holds it at another status already.
					if (msg.what != 927) {
						if (vTo != null) {
							vTo._list.remove(order);
							vTo._adapter.notifyDataSetChanged();
						}
						// Math.min keeps the index in range if the list shrank meanwhile: for
						// position 3 and a list now of size 2, the order goes in at 2, the end.
						_listOrder.add(Math.min(position, _listOrder.size()), order);
						notifyDataSetChanged();
					}
					// Sent for every failure, 927 included, so the handler decides between the
					// dialog and the toast.
					_handlerSetStatus.sendMessage(msg);
				}
			}
		});
	}

	private void showDialogCourFinishAgain(BeanItemOrder order) {
		StringBuilder sbMsg = new StringBuilder();
		// The dialog body is the order's name and phone separated by a tab.
		sbMsg.append(order.getName()).append("\t").append(order.getTel());
		new AlertDialog.Builder(_activity).setTitle(R.string.at_d_title_cour_finish_again).setMessage(sbMsg)
				.setPositiveButton(R.string.known, null).create().show();
	}

	/**
	 * Looks up the receipt printer; with none found the no-printer dialog is shown and nothing is
	 * formatted.
	 */
	private void printCour(final BeanItemOrder order) {
		final Printer printer = PrintUtil.getInstance(_activity).getPrinterNew(_activity, PrintCont.BIT_RECEIPT);
		if (printer == null) {
			showDialogNoPrint();
		} else {
			final PrintFormat format = PrintFormat.getInstance(printer);
			format.initReceiptNet(_activity.getResources(), printer);
			final byte[] data = format.formatReceiptOne(_teamName, order);
			// Empty formatted bytes end the attempt without any message.
			if (data.length == 0) {
				return;
			}
			// A connected printer is written at once; otherwise a progress dialog is shown while
			// conn runs.
			if (printer.isConn()) {
				print(printer, data, order);
			} else {
				final CustomProgressDialog dialog = new CustomProgressDialog(_activity);
				dialog.setMessage(R.string.asp_cpd_con);
				dialog.show();
				printer.conn(new CallbackConn() {

					// Created when this callback object is built, so the Handler is tied to the
					// Looper of the thread that called printCour and its dialogs run there.
					Handler mHandler = new Handler() {
						@Override
						public void handleMessage(android.os.Message msg) {
							// Every message closes the progress dialog; only what 0, sent by fail,
							// also offers the connection-failure dialog.
							dialog.dismiss();
							switch (msg.what) {
							case 0:
								showDialogPrintConnFail(printer, data, order);

								break;

							default:
								break;
							}
						}
					};

					@Override
					public void suc() {
						mHandler.sendEmptyMessage(1);

						print(printer, data, order);
					}

					@Override
					public void fail() {
						mHandler.sendEmptyMessage(0);
					}

				});
			}
		}
	}

	/**
	 * A successful write reports the print with rqPrintCour; a failed one posts to the handler,
	 * which offers retry, skip or printer settings.
	 */
	private void print(final Printer printer, final byte[] data, final BeanItemOrder order) {
		printer.write(new BbgWriter(data) {
			Handler mHandler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					showDialogPrintFail(printer, data, order);
				}
			};

			@Override
			public void suc() {
				rqPrintCour(order);
			}

			@Override
			public void fail() {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * The fields go into one JSON string under "data"; isSelf is true only when the shop mode is
	 * MODE_SELF.
	 */
	private void rqPrintCour(BeanItemOrder order) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", order.getId());
		map.put("editor", AppContext.uid);
		map.put("isSelf", _shop.getMode() == ShopMode.MODE_SELF);

		final String url = MyProperUtil.getUrl(_activity, "team_print_cour");
		final JSONObject jo = new JSONObject(map);
		final String sPamars = jo.toString();
		Map<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("data", sPamars);
		new DhNet(url, mapParams).doPost(new NetTask(_activity) {

			@Override
			public void doInUI(Response response, Integer transfer) {

			}

			// On a network error the URL and JSON payload are passed to the DBFactory net-request
			// store.
			@Override
			public void onErray(Response response) {
				super.onErray(response);
				DBFactory.getDBNetRequest(_activity).add(url, sPamars);
			}
		});

	}

	/**
	 * Both buttons only close the dialog.
	 */
	private void showDialogNoPrint() {
		new AlertDialog.Builder(_activity).setTitle(R.string.dialog_alert).setMessage(R.string.d_no_printer_receipt)
				.setNegativeButton(R.string.dbt_not_print, null).setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * "Check printer" opens the printer screen and prints the same bytes once the printer is
	 * updated.
	 */
	private void showDialogPrintConnFail(final Printer printer, final byte[] data, final BeanItemOrder order) {
		new AlertDialog.Builder(_activity).setTitle(R.string.dialog_alert).setMessage(R.string.ap_dm_conn_error)
				.setNegativeButton(R.string.dbt_not_print, null).setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter(printer, data, order);
			}
		}).create().show();
	}

	/**
	 * Offers printing the same bytes again, skipping, or opening the printer screen.
	 */
	private void showDialogPrintFail(final Printer printer, final byte[] data, final BeanItemOrder order) {
		new AlertDialog.Builder(_activity).setTitle(R.string.dialog_alert).setMessage(R.string.d_print_error)
				.setNegativeButton(R.string.dbt_print_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						print(printer, data, order);
					}
				}).setNeutralButton(R.string.dbt_not_print, null).setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter(printer, data, order);
			}
		}).create().show();
	}

	/**
	 * The listener returns true from unregisteAfterUpdate and prints with the same Printer object
	 * and bytes when updatePrinter is called.
	 */
	private void gotoPrinter(final Printer printer, final byte[] data, final BeanItemOrder order) {
		ActPrinter.registeEvent(new ActPrinter.EventPrinter() {

			@Override
			public void updatePrinter() {
				if (data != null) {
					print(printer, data, order);
				}
			}

			@Override
			public boolean unregisteAfterUpdate() {
				return true;
			}
		});
		_activity.startActivity(new Intent(_activity, ActPrinter.class));
	}

	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView tvTel, tvAddr, tvName, tvTime, tvTimeExpe;
		ListView lvGoods;

		ViewHolder() {
		}
	}

	/**
	 * All toasts here are short ones taking a string resource.
	 */
	private void toast(int resid) {
		Toast.makeText(_activity, resid, Toast.LENGTH_SHORT).show();
	}
}
