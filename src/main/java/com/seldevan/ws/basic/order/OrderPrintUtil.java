/*
 * Prints a shop order on the receipt and goods-label printers and reports the outcome through
 * dialogs. printOrder resolves each requested printer with initReceiptFail or initLabelFail and
 * offers a retry dialog when one is missing. Otherwise it sends each content through printReceipt
 * or printLabel to writer, which connects if needed, writes the formatted text and posts a result
 * message to a Handler created for that call. _printerNum counts the results still expected, so
 * the Handler closes the progress dialog and reports connection errors only on the last one.
 * _mapOrder records which contents were printed per order and order type; writer uses it to skip
 * repeats and printCancel uses it to build a cancel notice.
 */
package com.seldevan.ws.basic.order;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 处理订单打印
 *
 */
final class OrderPrintUtil implements PrintCont
{
	/**
	 * Created on the first getIns call, whose Context is kept by the printer-update listener;
	 * later contexts are not used for that listener.
	 */
	private static OrderPrintUtil instance;

	static OrderPrintUtil getIns(Context mContext)
	{
		if(instance == null)
			instance = new OrderPrintUtil(mContext);
		return instance;
	}

	private PrintUtil _printUtil;
	private Resources _resources;
	/**
	 * Separator appended after each content name in messages; code later removes it by deleting a
	 * single character.
	 */
	private String _stopSign;

	private PrintFormat _formatReceipt, _formatLabel;
	private Printer _printerReceipt, _printerLabel;

	private OrderPrintUtil(final Context mContext)
	{
		_shop = ShopBean.getIns();
		_mapOrder = new HashMap<>();
		_printUtil = PrintUtil.getInstance(mContext);
		_resources = mContext.getResources();
		_stopSign = _resources.getString(R.string.stop_sign);

		// unregisteAfterUpdate returns false, so the listener stays registered and every printer
		// settings change re-resolves both printers with the first Context.
		ActPrinter.registeEvent(new ActPrinter.EventPrinter()
		{
			@Override
			public boolean unregisteAfterUpdate()
			{
				return false;
			}

			@Override
			public void updatePrinter()
			{
				initPrinter(mContext);
			}
		});
	}

	/**
	 * Clearing the cached printers makes both init methods fetch them again; each init increments
	 * _printerNum, so the saved count is restored to leave an ongoing print count unchanged.
	 */
	void initPrinter(Context mContext)
	{
		int printerNum = _printerNum;
		_printerReceipt = null;
		_printerLabel = null;
		initReceiptFail(mContext);
		initLabelFail(mContext);
		_printerNum = printerNum;
	}

	/**
	 * Stored in the same sets as the content bits; its presence makes printCancel return early.
	 */
	private final int CONT_CANCEL = 0;// 订单取消时打印的内容
	/**
	 * Prints the contents selected by the printCont bit mask. If a requested printer is not
	 * configured, nothing is printed; a dialog lists the missing contents and, after the printer
	 * settings change, calls printOrder again with the same arguments.
	 */
	void printOrder(final Context mContext, final WsBasicOrderDO order, final int printCont, final DialogProgressBbg dPrinting, final NetUtil.OnSetStatusCallback onSetStatusCallback)
	{
		// Reset before the init calls, which add one per requested content; both bits set gives 2.
		_printerNum = 0;

		StringBuilder sbContLack = new StringBuilder();
		String stopSign = _stopSign;
		if(MyUtils.and(printCont, BIT_RECEIPT))
		{
			if(initReceiptFail(mContext))
				sbContLack.append(_resources.getString(R.string.print_cont_receipt_abbr)).append(stopSign);
		}
		if(MyUtils.and(printCont, BIT_GOODS_LABEL))
		{
			if(initLabelFail(mContext))
				sbContLack.append(_resources.getString(R.string.print_cont_goods_label)).append(stopSign);
		}

		if(sbContLack.length() > 0)
		{
			// Drops the trailing stop sign, which only works when the sign is one character.
			sbContLack.deleteCharAt(sbContLack.length() - 1);
			_printUtil.showDialogPrinterLack(mContext, sbContLack, new ActPrinter.EventPrinter()
			{
				@Override
				public boolean unregisteAfterUpdate()
				{
					return true;
				}

				@Override
				public void updatePrinter()
				{
					printOrder(mContext, order, printCont, dPrinting, onSetStatusCallback);
				}
			});
		}
		else
		{
			// The progress dialog is shown only for an Activity that is the root of its task; a
			// failure to show it is logged, not thrown.
			if (mContext instanceof Activity && ((Activity) mContext).isTaskRoot() && dPrinting != null)
			{
				try
				{
					dPrinting.show();
				}
				catch (Exception e)
				{
					MyUtils.addBugInfo(getClass(), 14, "class=" + mContext + "-exception=" + e.getMessage());
				}
			}

			// The no-argument Handler binds to the calling thread's Looper, so results are handled
			// on that thread; msgCont collects, across this call's messages, the names of contents
			// whose connect or write failed.
			Handler mHandler = new Handler()
			{
				StringBuilder msgCont = new StringBuilder();

				@Override
				public void handleMessage(Message msg)
				{
					if(msg.what == WHAT_CONN_FAIL)
					{
						switch (msg.arg1)
						{
							case BIT_RECEIPT:
								msgCont.append(_resources.getString(R.string.print_cont_receipt_abbr));
								break;
							case BIT_GOODS_LABEL:
								msgCont.append(_resources.getString(R.string.print_cont_goods_label));
								break;
						}
						msgCont.append(_stopSign);
					}

					// _printerNum still includes this message, so a value below 2 marks the last
					// expected result: with both contents the first message takes it from 2 to 1
					// and the second finishes; with one content the first finishes.
					if (_printerNum < 2)
					{
						if(dPrinting != null)
							dPrinting.dismiss();

						if (msgCont.length() > 0)
						{
							msgCont.deleteCharAt(msgCont.length() - 1);
							_printUtil.showDialogPrinterConnError(mContext, msgCont, new ActPrinter.EventPrinter()
							{
								@Override
								public boolean unregisteAfterUpdate()
								{
									return true;
								}

								@Override
								public void updatePrinter()
								{
									printOrder(mContext, order, printCont, dPrinting, onSetStatusCallback);
								}
							});
							// Returns without decrementing; the retry runs printOrder again, which
							// resets the counter.
							return;
						}
					}
					_printerNum--;
				}
			};

			// Receipt and label share one handler, so their result messages are counted together.
			if(MyUtils.and(printCont, BIT_RECEIPT))
				printReceipt(mContext, order, mHandler, onSetStatusCallback);

			if(MyUtils.and(printCont, BIT_GOODS_LABEL))
				printLabel(mContext, order, mHandler, onSetStatusCallback);
		}
	}

	/**
	 * Results still expected by the current printOrder handler; overlapping printOrder calls share
	 * this single field.
	 */
	private int _printerNum;

	/**
	 * arg2 tells whether a failure came from connecting or writing; the handler reads only what
	 * and arg1.
	 */
	private final int ARG2_CONN = 1;
	private final int ARG2_WRITE = 2;
	private final int WHAT_CONN_FAIL = 0;
	private final int WHAT_WRITE_SUC = 1;
	/**
	 * Order id → shop order type at print time → content values already printed; a set entry is
	 * removed only after a failed first write.
	 */
	private Map<Long, Map<Integer, Set<Integer>>> _mapOrder;
	private ShopBean _shop;

	/**
	 * Returns true when no receipt printer is configured. The printer and its format are created
	 * once and reused until initPrinter drops them; the counter rises even on failure.
	 */
	private boolean initReceiptFail(Context mContext)
	{
		_printerNum++;
		if(_printerReceipt == null)
		{
			_printerReceipt = _printUtil.getPrinterNew(mContext, BIT_RECEIPT);
			if(_printerReceipt == null)
				return true;
			_formatReceipt = PrintFormat.getInstance(_printerReceipt);
			_formatReceipt.initReceipt(_resources);
		}
		return false;
	}

	/**
	 * Same as initReceiptFail, but for the goods-label printer, using the label layout.
	 */
	private boolean initLabelFail(Context mContext)
	{
		_printerNum++;
		if(_printerLabel == null)
		{
			_printerLabel = _printUtil.getPrinterNew(mContext, BIT_GOODS_LABEL);
			if(_printerLabel == null)
				return true;
			_formatLabel = PrintFormat.getInstance(_printerLabel);
			_formatLabel.initLabel();
		}
		return false;
	}

	/**
	 * The text is formatted before connecting so the same data is written whether the printer was
	 * already connected or connects now.
	 */
	private void printReceipt(final Context mContext, final WsBasicOrderDO order, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback)
	{
		final String data = _formatReceipt.formatOrder(order);
		if(_printerReceipt.isConn())
			writer(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
		else
		{
			_printerReceipt.conn(new CallbackConn()
			{
				@Override
				public void suc()
				{
					writer(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
				}

				@Override
				public void fail()
				{
					connFail(mContext, _printerReceipt, data, BIT_RECEIPT, order, mHandler, onSetStatusCallback);
				}
			});
		}
	}

	/**
	 * Only posts the failure message; the printer, data, order and callback are not used here.
	 */
	private void connFail(Context mContext, Printer printer, String dataForPrint, int cont, WsBasicOrderDO order, Handler mHandler, NetUtil.OnSetStatusCallback onSetStatusCallback)
	{
		Message msg = Message.obtain();
		msg.what = WHAT_CONN_FAIL;
		msg.arg1 = cont;
		msg.arg2 = ARG2_CONN;
		mHandler.sendMessage(msg);
	}

	private void printLabel(final Context mContext, final WsBasicOrderDO order, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback)
	{

	}

	/**
	 * The first print of a content for this order and the current order type is recorded and
	 * written. A repeat is reported as success without printing, except from ActOrderDetail, where
	 * it prints again.
	 */
	private void writer(final Context mContext, Printer printer, String data, final int cont, final WsBasicOrderDO order, final Handler mHandler, final NetUtil.OnSetStatusCallback onSetStatusCallback)
	{
		Integer orderType = _shop.getOrderType();
		Map<Integer, Set<Integer>> mapType = _mapOrder.get(order.getId());

		if(mapType == null)
		{
			mapType = new HashMap<>();
			_mapOrder.put(order.getId(), mapType);
		}

		Set<Integer> setCont = mapType.get(orderType);
		boolean unPrinted = true;
		if(setCont == null)
		{
			setCont = new HashSet<>();
			mapType.put(orderType, setCont);

			// Recorded before the write result is known, so a call made while this write is
			// pending already counts it as printed.
			setCont.add(cont);
		}
		else if(setCont.contains(cont))
		{
			if(!(mContext instanceof ActOrderDetail))
			{
				sendMsgPrintSuc(cont, mHandler);
				return;
			}
			// A reprint: a failed write here must not remove the record left by the earlier print.
			unPrinted = false;
		}
		else setCont.add(cont);
		final Set<Integer> setContFinal = setCont;
		final boolean unPrintedFinal = unPrinted;

		printer.write(new BbgWriter(data)
		{
			@Override
			public void suc()
			{
				sendMsgPrintSuc(cont, mHandler);
				// After a successful print, an order at or below ORDER_STATUS_SAW is also moved to
				// ORDER_STATUS_SHOP_ACCEPT through NetUtil.
				if(order.getStatus() <= OrderStatusNew.ORDER_STATUS_SAW)
					NetUtil.getIns().rqSetStatus(mContext, ShopBean.getIns(), order, OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT, false, true, onSetStatusCallback);
			}

			@Override
			public void fail()
			{
				Message msg = Message.obtain();
				msg.what = WHAT_CONN_FAIL;
				msg.arg1 = cont;
				msg.arg2 = ARG2_WRITE;
				mHandler.sendMessage(msg);

				// Forgets a first print of this kind, so a later attempt is not treated as a duplicate.
				if(unPrintedFinal)
					setContFinal.remove(cont);
			}
		});
	}

	private void sendMsgPrintSuc(int cont, Handler mHandler)
	{
		Message msg = Message.obtain();
		msg.what = WHAT_WRITE_SUC;
		msg.arg1 = cont;
		msg.arg2 = ARG2_WRITE;
		mHandler.sendMessage(msg);
	}

	/**
	 * Builds a notice listing the contents already printed for this order under the current order
	 * type. Nothing happens when nothing was printed or CONT_CANCEL is already recorded.
	 */
	public void printCancel(Context mContext, WsBasicOrderDO order)
	{
		Integer orderType = _shop.getOrderType();
		Map<Integer, Set<Integer>> mapType = _mapOrder.get(order.getId());

		if(mapType == null)
			return;

		Set<Integer> setCont = mapType.get(orderType);
		if(setCont == null || setCont.isEmpty())
			return;

		if(setCont.contains(CONT_CANCEL))
			return;

		StringBuilder sbCont = new StringBuilder(_resources.getString(R.string.od_print_canel_alert));
		String stopSign = _stopSign;
		for(Integer cont : setCont)
		{
			switch (cont)
			{
				case BIT_RECEIPT:
					sbCont.append(_resources.getString(R.string.print_cont_receipt_new)).append(stopSign);
					break;
				case BIT_GOODS_LABEL:
					sbCont.append(_resources.getString(R.string.print_cont_goods_label)).append(stopSign);
					break;
				case BIT_DISPATCH:
					sbCont.append(_resources.getString(R.string.print_cont_dispatch)).append(stopSign);
					break;
			}
		}
		// Turns the trailing stop sign into a line break, so alert, receipt, sign, label, sign
		// ends with the label name and a newline.
		sbCont.replace(sbCont.length() - 1, sbCont.length(), "\n");
		printCancel(mContext, order, sbCont, setCont);
	}

	private void printCancel(Context mContext, WsBasicOrderDO order, StringBuilder contPrinted, Set<Integer> setCont)
	{
	}
}
