/*
 * Prints an order's receipt, dispatch and goods-label content on the configured printers, and
 * later a cancel slip listing what was already printed. printOrder first checks that a printer
 * exists for each requested content, then starts one job per content; every job ends by posting
 * one message to a Handler, which counts down _printerNum and, on the last message, closes the
 * progress dialog and reports failures. writer keeps _mapOrder (order id → order type → printed
 * content bits) and DBOrderPrint in step, so automatic prints are not repeated. Login reloads that
 * map; logout drops the stall logic and kitchen printer.
 */
package com.seldevan.mer.order;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.shop.stall.BeanStall;
import com.seldevan.mer.shop.stall.LogicStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceCloud;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OrderPrintUtil implements PrintCont {
	/**
	 * Put in Message.arg2 to mark whether a failure came from connecting or from writing.
	 */
	private final int ARG2_CONN = 1;
	private final int ARG2_WRITE = 2;

	/**
	 * Message.what codes; only WHAT_CONN_FAIL makes the handler add the content's name to the
	 * error text.
	 */
	private final int WHAT_CONN_FAIL = 0;
	private final int WHAT_WRITE_SUC = 1;

	private static OrderPrintUtil instance;

	/**
	 * Lazily builds a single shared instance, so only the Context from the first call is captured
	 * by the listeners registered in the constructor.
	 */
	static OrderPrintUtil getIns(Context mContext) {
		if (instance == null)
			instance = new OrderPrintUtil(mContext);
		return instance;
	}

	private ShopBean _shop;
	private LogicStall _logicStall;

	private PrintUtil _printUtil;
	private Resources _resources;
	private DBOrderPrint _dbOrderPrint;

	/**
	 * Jobs still expected to report in the current printOrder run; each init*Fail call adds one,
	 * and each handler message takes one away.
	 */
	private int _printerNum;
// key orderid+orderType+cont
	private Map<Long, Map<Integer, Set<Integer>>> _mapOrder;

	/**
	 * _mapOrder starts empty and is then replaced by the stored records in initWithShopInfo; a
	 * printer-settings update rebuilds the printers through initPrinter.
	 */
	private OrderPrintUtil(final Context mContext) {
		_shop = ShopBean.getIns();
		_mapOrder = new HashMap<>();

		_printUtil = PrintUtil.getInstance(mContext);
		_resources = mContext.getResources();
		_stopSign = _resources.getString(R.string.stop_sign);

		_dbOrderPrint = DBOrderPrint.getIns(mContext);
		initWithShopInfo(mContext);

		ActPrinter.registeEvent(new ActPrinter.EventPrinter() {
			@Override
			public void updatePrinter() {
				OrderPrintUtil.this.initPrinter(mContext) ;
			}

			@Override
			public boolean unregisteAfterUpdate() {
				return false;
			}
		});

		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			@Override
			public void login() {
				initWithShopInfo(mContext);
			}
		});
		ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {
			@Override
			public void loginOut() {
				_logicStall = null;
				_printerKitchen = null;
			}
		});
	}
	/**
	 * 初始化打印机
	 */
	public void initPrinter(Context mContext){
		// The init methods bump _printerNum as a side effect, so the count is saved and restored
		// to keep a refresh from breaking the countdown of a print still in progress.
		int printerNum = _printerNum;
		_printerReceipt = null;
		_printerKitchen = null;
		_printerLabel = null;
		initReceiptFail(mContext);
		initKitchenFail(mContext);
		initLabelFail(mContext);
		_printerNum = printerNum;
	}
	/**
	 * Only store mode gets stall logic; a non-null _logicStall is what sends dispatch printing to
	 * the per-stall layout in printOrder.
	 */
	private void initWithShopInfo(Context mContext) {
		_mapOrder = _dbOrderPrint.getAll();
		if (_shop.getMode() == ShopMode.MODE_STORE){
			_logicStall = LogicStall.getIns();
			_logicStall.getListStall();
		}
	}

	void printOrder(final Context mContext, final BeanOrder order, final int printCont,
					final DialogProgressBbg dPrinting, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		// The && short-circuits below call an init method only for requested bits, so after these
		// checks _printerNum equals the number of requested contents, e.g. receipt plus label
		// gives 2.
		_printerNum = 0;
		final StringBuilder sbContLack = new StringBuilder();
		final String stopSign = _stopSign;

		if (MyUtils.and(printCont, BIT_RECEIPT) && initReceiptFail(mContext))
			sbContLack.append(_resources.getString(R.string.print_cont_receipt_abbr)).append(stopSign);
		if (MyUtils.and(printCont, BIT_DISPATCH) && initKitchenFail(mContext))
			sbContLack.append(_resources.getString(R.string.print_cont_dispatch)).append(stopSign);
		if (MyUtils.and(printCont, BIT_GOODS_LABEL) && initLabelFail(mContext))
			sbContLack.append(_resources.getString(R.string.print_cont_goods_label)).append(stopSign);

		// If any requested content has no printer, nothing is printed; the dialog's retry callback
		// reruns the whole printOrder with the same arguments.
		if (sbContLack.length() > 0) {
			// Removes the trailing stop sign left by the last appended name.
			sbContLack.deleteCharAt(sbContLack.length() - 1);
			_printUtil.showDialogPrinterLack(mContext, sbContLack, new ActPrinter.EventPrinter() {
				@Override
				public boolean unregisteAfterUpdate() {
					return true;
				}

				@Override
				public void updatePrinter() {
					printOrder(mContext, order, printCont, dPrinting, onSetStatusCallback);
				}
			});

			return;
		}

		if (mContext instanceof Activity) {
			//根activity才有loading
			if (((Activity) mContext).isTaskRoot() && dPrinting != null) {
				try {
					dPrinting.show();//显示打印进度
				} catch (Exception exception) {
					MyUtils.addBugInfo(getClass(), 14, "class=" + mContext + "-exception=" + exception.getMessage());
				}
			}
		}

		// Each printOrder call gets its own handler, so msgCont gathers only this run's failures.
		final Handler mHandler = new Handler() {
			StringBuilder msgCont = new StringBuilder();

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == WHAT_CONN_FAIL) {
					switch (msg.arg1) {
					case BIT_RECEIPT:
						msgCont.append(_resources.getString(R.string.print_cont_receipt_abbr));
						break;
					case BIT_DISPATCH:
						msgCont.append(_resources.getString(R.string.print_cont_dispatch));
						break;
					case BIT_GOODS_LABEL:
						msgCont.append(_resources.getString(R.string.print_cont_goods_label));
						break;
					}
					msgCont.append(_stopSign);
				}

				// With receipt and dispatch requested, _printerNum is 2: the first message lowers
				// it to 1, and the second, seeing 1 < 2, closes the dialog and shows any failures,
				// with a retry that reruns printOrder.
				if (_printerNum < 2) {
					if (dPrinting!=null) {
						dPrinting.dismiss();
					}

					if (msgCont.length() > 0) {
						msgCont.deleteCharAt(msgCont.length() - 1);
						_printUtil.showDialogPrinterConnError(mContext, msgCont, new ActPrinter.EventPrinter() {
							@Override
							public boolean unregisteAfterUpdate() {
								return true;
							}

							@Override
							public void updatePrinter() {
								printOrder(mContext, order, printCont, dPrinting, onSetStatusCallback);
							}
						});
						return;
					}
				}
				--_printerNum;
			}
		};

		if (MyUtils.and(printCont, BIT_RECEIPT)) {
			printReceipt(mContext, order, mHandler, onSetStatusCallback);
		}
		if (MyUtils.and(printCont, BIT_DISPATCH)) {
			// Without stall logic, only the shop whose id equals this literal gets a kitchen
			// print; for every other shop a success message is posted anyway, so the countdown
			// still reaches its end.
			if (_logicStall == null){
				if (_shop.getId() == 1047) {
					printKitchenShop(mContext, order, mHandler, onSetStatusCallback);
				} else {
					sendMsgPrintSuc(BIT_DISPATCH, mHandler);
				}
			}else{
				//有门店
				printKitchenStore(mContext, order, mHandler, onSetStatusCallback);
			}


		}
		if (MyUtils.and(printCont, BIT_GOODS_LABEL)) {
			printLabel(mContext, order, mHandler, onSetStatusCallback);
		}
	}

	/**
	 * 初始化小票打印机配置
	 */
	private boolean initReceiptFail(Context mContext) {
		// Counts the job even when no printer is found; returns true only when no receipt printer
		// is configured, and builds the format once per printer instance.
		++_printerNum;

		if (_printerReceipt == null) {
			_printerReceipt = _printUtil.getPrinterNew(mContext, BIT_RECEIPT);

			if (_printerReceipt == null)
				return true;

			_formatReceipt = PrintFormat.getInstance(_printerReceipt);
				_formatReceipt.initReceiptNet(_resources,_printerReceipt);
		}

		return false;
	}

	/**
	 * 初始化厨打打印机配置
	 */
	private boolean initKitchenFail(Context mContext) {
		++_printerNum;

		if (_printerKitchen == null) {
			_printerKitchen = _printUtil.getPrinterNew(mContext, BIT_DISPATCH);

			if (_printerKitchen == null)
				return true;

			_formatKitchen = PrintFormat.getInstance(_printerKitchen);
			_formatKitchen.initKitchen(_shop.getMode() == ShopMode.MODE_STORE,_resources);
		}

		return false;
	}

	/**
	 * 初始化标签打印机配置
	 */
	private boolean initLabelFail(Context mContext) {
		++_printerNum;

		if (_printerLabel == null) {
			_printerLabel = _printUtil.getPrinterNew(mContext, BIT_GOODS_LABEL);

			if (_printerLabel == null)
				return true;

			_formatLabel = PrintFormat.getInstance(_printerLabel);
			_formatLabel.initLabel();
		}

		return false;
	}

	private PrintFormat _formatReceipt;
	private Printer _printerReceipt;

	private void printReceipt(final Context mContext, final BeanOrder order,
							  final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		// An order-detail screen with a device of type -3 hands the order to DeviceCloud, which
		// skips writer, so that print is not recorded in _mapOrder or the database.
		if (mContext instanceof ActOrderDetail && _printerReceipt.getDevice().getType() == -3) {
			((DeviceCloud) _printerReceipt.getDevice()).print(mContext, order, new CallbackConn() {
				@Override
				public void suc() {
					Message msg = Message.obtain();
					msg.what = WHAT_WRITE_SUC;
					msg.arg1 = BIT_RECEIPT;
					msg.arg2 = ARG2_WRITE;
					mHandler.sendMessage(msg);
				}

				@Override
				public void fail() {
					Message msg = Message.obtain();
					msg.what = WHAT_CONN_FAIL;
					msg.arg1 = BIT_RECEIPT;
					msg.arg2 = ARG2_WRITE;
					mHandler.sendMessage(msg);
				}
			});
		} else {

			// The text is formatted before connecting, so a delayed connection still prints this
			// order as it was when the call was made.
			final String data = _formatReceipt.formatOrder(order);

			if (_printerReceipt.isConn()) {
				writer(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
			} else {
				_printerReceipt.conn(new CallbackConn() {
					@Override
					public void suc() {
						writer(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
					}

					@Override
					public void fail() {
						connFail(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
					}
				});
			}
		}
	}

	private PrintFormat _formatKitchen;
	private Printer _printerKitchen;

	private void printKitchenShop(final Context mContext, final BeanOrder order, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		final String data = _formatKitchen.formatKitchenShop(order);

		if (_printerKitchen.isConn()) {
			writer(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
		} else {
			_printerKitchen.conn(new CallbackConn() {
				@Override
				public void suc() {
					writer(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
				}

				@Override
				public void fail() {
					connFail(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
				}
			});
		}
	}

	/**
	 * Groups each goods line under the stall returned for its stall id, so the kitchen slip can
	 * show each stall's items together.
	 */
	private void printKitchenStore(final Context mContext, final BeanOrder order, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		BeanOrderGoods[] listGoods = order.getListGoods();
		Map<BeanStall, List<CharSequence>> map = new HashMap<>();
		for (BeanOrderGoods goods : listGoods) {
			long stallId = goods.getStallId();
			BeanStall stall = _logicStall.getStall(stallId);
			List<CharSequence> item = map.get(stall);
			if (item == null) {
				item = new ArrayList<>();
				map.put(stall, item);
			}
			item.add(_formatKitchen.getItemStallKitchen(goods));
		}

		// When stalls are missing, they are requested first and the slip is printed from the
		// handler callback, using the grouping built above.
		if (_logicStall.hasStallLack()) {
			_logicStall.rqGetStallLack(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					printKitchenStore(mContext, order, map, mHandler,onSetStatusCallback);
				}
			});
		} else {
			printKitchenStore(mContext, order, map, mHandler, onSetStatusCallback);
		}
	}

	private void printKitchenStore(final Context mContext, final BeanOrder order,
								   final Map<BeanStall, List<CharSequence>> mapPrintData, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		final String data = _formatKitchen.concatStallKitchen(order, mapPrintData);

		if (_printerKitchen.isConn()) {
			writer(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
		} else {
			_printerKitchen.conn(new CallbackConn() {
				@Override
				public void suc() {
					writer(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
				}

				@Override
				public void fail() {
					connFail(mContext, _printerKitchen, data, BIT_DISPATCH, order, mHandler, onSetStatusCallback);
				}
			});
		}
	} 
	
	/**
	 * Reports only the failed content; the message's arg2 marks it as a connection failure.
	 */
	private void connFail(Context mContext, Printer printer, String dataForPrint, int cont, BeanOrder order,
			Handler mHandler, NetUtil.OnSetStatusCallback onSetStatusCallback) {
		Message msg = Message.obtain();
		msg.what = WHAT_CONN_FAIL;
		msg.arg1 = cont;
		msg.arg2 = ARG2_CONN;
		mHandler.sendMessage(msg);
	}

	private PrintFormat _formatLabel;
	private Printer _printerLabel;

	private void printLabel(final Context mContext, final BeanOrder order, final Handler mHandler
			, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		final String data = _formatLabel.formatLabel(order);

		if (_printerLabel.isConn()) {
			writer(mContext, _printerLabel, data , BIT_GOODS_LABEL, order, mHandler , onSetStatusCallback);
		} else {
			_printerLabel.conn(new CallbackConn() {
				@Override
				public void suc() {
					writer(mContext, _printerLabel, data, BIT_GOODS_LABEL, order, mHandler, onSetStatusCallback);
				}

				@Override
				public void fail() {
					connFail(mContext, _printerLabel, data, BIT_GOODS_LABEL, order, mHandler, onSetStatusCallback);
				}
			});
		}
	}

	private void writer(Context mContext, Printer printer, String data, int cont, BeanOrder order,
						Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback) {
		// Records are keyed by order id and the shop's current order type, so the same order under
		// another type is tracked on its own.
		final Integer orderType = _shop.getOrderType();

		Map<Integer, Set<Integer>> mapType = _mapOrder.get(order.getId());
		if (mapType == null) {
			mapType = new HashMap<>();
			_mapOrder.put(order.getId(), mapType);
		}
		Set<Integer> setCont = mapType.get(orderType);

		boolean unPrinted = true;

		// The content is marked before the write finishes; a failed first write removes the mark
		// again in fail().
		if (setCont == null) {
			setCont = new HashSet<>();
			mapType.put(orderType, setCont);
			setCont.add(cont);
		} else {
			// Content already printed is skipped, with a success message, everywhere except
			// ActOrderDetail, where it is printed again and counted with updateNum instead of
			// insert.
			if (setCont.contains(cont)) {
				if (!(mContext instanceof ActOrderDetail)) {
					sendMsgPrintSuc(cont, mHandler);
					return;
				}
				unPrinted = false;
			} else {
				setCont.add(cont);
			}
		}

		final Set<Integer> setContFinal = setCont;
		final boolean unPrintedFinal = unPrinted;

		printer.write(new BbgWriter(data) {
			@Override
			public void suc() {
				if (unPrintedFinal) {
					_dbOrderPrint.insert(order.getId(), orderType, cont);
				} else {
					_dbOrderPrint.updateNum(order.getId(), orderType, cont);
				}

				sendMsgPrintSuc(cont, mHandler);

				// 打印成功后更新订单状态
				if (order.getStatus() <= 6) {
					// After a successful print, only orders with a status code of at most 6 are
					// asked to move to shop-accepted.
					NetUtil.getIns(mContext).rqSetStatus(order, OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT, onSetStatusCallback);
				}
			}

			@Override
			public void fail() {
				Message msg = Message.obtain();
				msg.what = WHAT_CONN_FAIL;
				msg.arg1 = cont;
				msg.arg2 = ARG2_WRITE;
				mHandler.sendMessage(msg);
				// A first print is unmarked so the next attempt prints this content instead of treating it as done.
				if (unPrintedFinal)
					setContFinal.remove(cont);
			}
		});
	}

	/**
	 * Also used for skipped or not-needed prints, so each requested content sends exactly one
	 * message to the handler.
	 */
	private void sendMsgPrintSuc(int cont, Handler mHandler) {
		Message msg = Message.obtain();
		msg.what = WHAT_WRITE_SUC;
		msg.arg1 = cont;
		msg.arg2 = ARG2_WRITE;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Stored in the same printed-content set as the content bits, to record that the cancel slip
	 * has been printed.
	 */
	private final int CONT_CANCEL = 0;
	private String _stopSign;
	
	/**
	 * Prints only for orders with recorded content under the current order type and no cancel slip
	 * yet, so each order gets at most one cancel slip per order type.
	 */
	public void printCancel(final Context mContext, final BeanOrder order) {
		final Integer orderType = _shop.getOrderType();
		Map<Integer, Set<Integer>> mapType = _mapOrder.get(order.getId());
		if (mapType == null)
			return;
		final Set<Integer> setCont = mapType.get(orderType);
		if (setCont == null || setCont.isEmpty() || setCont.contains(CONT_CANCEL))
			return;
		
		StringBuilder sbCont = new StringBuilder(_resources.getString(R.string.od_print_canel_alert));
		
		for (Integer cont : setCont) {
			switch (cont) {
			case BIT_RECEIPT:
				sbCont.append(_resources.getString(R.string.print_cont_receipt_new)).append(_stopSign);
				break;
			case BIT_DISPATCH:
				sbCont.append(_resources.getString(R.string.print_cont_dispatch)).append(_stopSign);
				break;
			case BIT_GOODS_LABEL:
				sbCont.append(_resources.getString(R.string.print_cont_goods_label)).append(_stopSign);
				break;
			}
		}

		// Turns the trailing stop sign into a line break, e.g. "…receipt, dispatch," becomes
		// "…receipt, dispatch" and a newline.
		sbCont.replace(sbCont.length() - 1, sbCont.length(), "\n");
		printCancel(mContext, order, sbCont, setCont);
	}
	
	private void printCancel(final Context mContext, final BeanOrder order
			, final StringBuilder contPrinted, final Set<Integer> setCont) {
		// A cancel slip needs only the receipt printer; without one, a dialog offers a retry that
		// repeats this call with the same text.
		if (initReceiptFail(mContext)) {
			_printUtil.showDialogPrinterLack(mContext, _resources.getString(R.string.print_cont_receipt_new), new ActPrinter.EventPrinter() {
				@Override
				public boolean unregisteAfterUpdate() {
					return true;
				}

				@Override
				public void updatePrinter() {
					printCancel(mContext, order, contPrinted, setCont);
				}
			});
			return;
		}
		
		final byte data[] = _formatReceipt.rsBytes(_formatReceipt.formatCancel(order, contPrinted));
		
		if (_printerReceipt.isConn()) {
			_printerReceipt.write(new BbgWriter(data) {
				@Override
				public void suc() {
					// The cancel marker is added only after a successful write, so a failed write
					// lets a later call try again.
					setCont.add(CONT_CANCEL);
					_dbOrderPrint.insert(order.getId(), _shop.getOrderType(), CONT_CANCEL);
				}
			});
		} else {
			_printerReceipt.conn(new CallbackConn() {
				@Override
				public void suc() {
					_printerReceipt.write(new BbgWriter(data) {
						@Override
						public void suc() {
							setCont.add(CONT_CANCEL);
							_dbOrderPrint.insert(order.getId(), _shop.getOrderType(), CONT_CANCEL);
						}
					});
				}
				
				// A failed connection does nothing, leaves no marker and shows no dialog.
				@Override
				public void fail() {}
			}); 
		}
	}
}
