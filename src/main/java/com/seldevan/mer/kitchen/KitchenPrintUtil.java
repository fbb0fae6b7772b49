/*
 * Prints a delivery order to the kitchen printer as a dispatch ticket and/or to the label printer
 * as goods labels, depending on the bits set in printCont. printOrder first looks up each
 * requested printer through the init methods, which also count in _printerNum how many printers
 * must report back. If any printer is missing, it shows a dialog and runs printOrder again once a
 * printer is set. Otherwise each print method connects if needed and writes the formatted text,
 * and each outcome is posted as a Message to one Handler. That Handler collects failures and, when
 * the last printer reports, either offers a retry dialog or calls the success callback.
 */
package com.seldevan.mer.kitchen;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.widget.CustomProgressDialog;

/**
 * 厨房打印机打印工具
 */
final class KitchenPrintUtil implements PrintCont {

	/**
	 * 厨房打印格式化器
	 */
	private PrintFormat _formatKitchen;
	/**
	 * 标签打印格式化器
	 */
	private PrintFormat _formatLabel;

	private PrintUtil _printUtil;
	private Resources _resources;
	/**
	 * Separator placed between content names in dialog text; one trailing character is later
	 * dropped to remove the last separator.
	 */
	private String _stopSign;
	/**
	 * Printers are looked up once and kept for later calls; only a null lookup leaves a field
	 * unset, so the next call looks it up again.
	 */
	private Printer _printerKitchen;
	private Printer _printerLabel;
	/**
	 * Number of printers still expected to report a result: reset to 0 by printOrder, raised once
	 * per requested content by the init methods, and lowered by the handler after each message.
	 */
	private int _printerNum;

	private KitchenPrintUtil(Context mContext) {
		_printUtil = PrintUtil.getInstance(mContext);
		_resources = mContext.getResources();
		_stopSign = _resources.getString(R.string.stop_sign);
	}

	private static KitchenPrintUtil instance;

	/**
	 * @param mContext
	 * @return
	 */
	static KitchenPrintUtil getInstance(Context mContext) {
		// Singleton: the first Context supplies the PrintUtil, Resources and stop sign; contexts
		// passed on later calls are not used here.
		if (instance == null) {
			instance = new KitchenPrintUtil(mContext);
		}

		return instance;
	}

	// ******************************************************************************
	// 接口功能 : 回调
	// ******************************************************************************
	interface CallbackPrintSuc {

		/**
		 * 打印成功
		 * 
		 * @param bean
		 */
		public void printSuc(BeanDispatchGoods bean, int printCont);
	}

	/**
	 * Tag put in arg2 to tell whether a result came from the connect step (1) or the write step
	 * (2).
	 */
	private final int ARG2_CONN = 1;
	private final int ARG2_WRITE = ARG2_CONN + 1;

	/**
	 * 打印接单小票和商品标签 <br/>
	 * 
	 * @param mContext
	 *            上下文
	 * @param bean
	 *            外卖订单{@link BeanDispatchGoods}
	 * @param printCont
	 *            内容分类，按位组合（8:配送单，16:商品标签）
	 */
	void printOrder(Context mContext, final BeanDispatchGoods bean,
			int printCont, final CallbackPrintSuc callback) {
		// Counting restarts from zero because a retry re-enters printOrder.
		_printerNum = 0;

		final StringBuilder sbContLack = new StringBuilder();
		final String stopSign = _stopSign;// 多个内容间隔符

		// Each requested bit is initialised even after an earlier failure, so the lack dialog
		// lists every missing printer; failed lookups still add to _printerNum.
		if (MyUtils.and(printCont, BIT_DISPATCH)) {
			if (initKitchenFail(mContext)) {
				sbContLack.append(
						_resources.getString(R.string.print_cont_dispatch))
						.append(stopSign);
			}
		}

		if (MyUtils.and(printCont, BIT_GOODS_LABEL)) {
			if (initLabelFail(mContext)) {
				sbContLack.append(
						_resources.getString(R.string.print_cont_goods_label))
						.append(stopSign);
			}
		}

		if (sbContLack.length() > 0) {
			// Drops the final character, the separator appended after the last name.
			sbContLack.deleteCharAt(sbContLack.length() - 1);

			_printUtil.showDialogPrinterLack(mContext, sbContLack,
					new ActPrinter.EventPrinter() {

						@Override
						public void updatePrinter() {

							// Once the user sets up a printer, the whole order is retried from the
							// start, including printer lookup.
							printOrder(mContext, bean, printCont, callback);
						}

						@Override
						public boolean unregisteAfterUpdate() {
							return true;
						}
					});
		} else {
			final CustomProgressDialog dialogProgress = new CustomProgressDialog(
					mContext);
			dialogProgress.setMessage(R.string.d_printer_processing).show();

			// The no-argument Handler is tied to the Looper of the thread calling printOrder, so
			// results from the connect and write callbacks are handled there one at a time;
			// msgCont lives in this handler, so it is fresh for each printOrder call.
			final Handler mHandler = new Handler() {

				/**
				 * 格式化弹框提示内容
				 */
				StringBuilder msgCont = new StringBuilder();

				@Override
				public void handleMessage(Message msg) {

					// 打印失败
					if (msg.what == 0) {

						// 过滤出异常的打印机
						switch (msg.arg1) {

						// A failure message carries the content bit in arg1, which picks the name
						// added to the error text.
						case BIT_DISPATCH:
							msgCont.append(_resources
									.getString(R.string.print_cont_dispatch));
							break;

						case BIT_GOODS_LABEL:
							msgCont.append(_resources
									.getString(R.string.print_cont_goods_label));
							break;

						default:
							break;
						}

						msgCont.append(_stopSign);
					}

					// 最后一台打印机打印结束
					if (_printerNum == 1) {

						// This block runs for the last expected message: with both bits set
						// _printerNum starts at 2, the first message lowers it to 1, and the
						// second ends the job.
						if (dialogProgress != null) {
							dialogProgress.dismiss();
						}

						// 存在打印连接异常
						if (msgCont.length() > 0) {
							msgCont.deleteCharAt(msgCont.length() - 1);

							_printUtil.showDialogPrinterConnError(mContext,
									msgCont, new ActPrinter.EventPrinter() {

										@Override
										public void updatePrinter() {

											printOrder(mContext, bean,
													printCont, callback);
										}

										@Override
										public boolean unregisteAfterUpdate() {
											return true;
										}
									});
							// Returns before the decrement, leaving _printerNum at 1; printOrder
							// resets it on retry.
							return;
						} else {
							// Success is reported only when no printer failed to connect or write.
							callback.printSuc(bean, printCont);
						}
					}

					_printerNum--;

				}
			};

			// Print jobs start only after the Handler exists, because their callbacks post to it.
			if (MyUtils.and(printCont, BIT_DISPATCH)) {
				printKitchen(mContext, bean, mHandler);
			}

			if (MyUtils.and(printCont, BIT_GOODS_LABEL)) {
				printLabel(mContext, bean, mHandler);
			}
		}
	}

	// ******************************************************************************
	// 内部功能 : 打印机初始化
	// ******************************************************************************

	/**
	 * 厨房打印机初始化
	 * 
	 * @param mContext
	 * @return 厨房打印机初始化是否失败，true为失败，false为成功
	 */
	private boolean initKitchenFail(Context mContext) {

		// Counted before the lookup, so a missing printer still adds to the count.
		_printerNum++;

		if (_printerKitchen == null) {
			_printerKitchen = _printUtil.getPrinterNew(mContext, BIT_DISPATCH);

			if (_printerKitchen == null) {
				return true;
			}
		}

		// The formatter is fetched by printer id and its kitchen buffer rebuilt on every call, so
		// each order starts from a fresh prefix.
		_formatKitchen = PrintFormat.getInstance(_printerKitchen);
		_formatKitchen.initKitchen(_resources);

		return false;
	}

	private boolean initLabelFail(Context mContext) {

		_printerNum++;

		if (_printerLabel == null) {
			_printerLabel = _printUtil.getPrinterNew(mContext, BIT_GOODS_LABEL);

			if (_printerLabel == null) {
				return true;
			}
		}

		_formatLabel = PrintFormat.getInstance(_printerLabel);
		_formatLabel.initLabel(_resources);

		return false;
	}

	// ******************************************************************************
	// 小票打印
	// ******************************************************************************

	private void printKitchen(final Context mContext,
			final BeanDispatchGoods bean, final Handler mHandler) {

		// Text is formatted before connecting, so the connect callback writes the same data.
		final String data = _formatKitchen.formatKitchen(bean);

		if (_printerKitchen.isConn()) {
			writer(mContext, _printerKitchen, data, BIT_DISPATCH, bean, mHandler);
		} else {
			// After a connect failure no write is tried; the failure is posted as a what 0 message
			// for this content.
			_printerKitchen.conn(new CallbackConn() {

				@Override
				public void suc() {
					writer(mContext, _printerKitchen, data, BIT_DISPATCH, bean, mHandler);
				}

				@Override
				public void fail() {
					connFail(mHandler, BIT_DISPATCH);
				}
			});
		}

	}

	private void connFail(final Handler mHandler, final int cont) {
		// Failure result: what 0 marks failure, arg1 holds the content bit, and arg2 marks the
		// connect stage.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = cont;
		msg.arg2 = ARG2_CONN;
		mHandler.sendMessage(msg);
	}

	/**
	 * 商品标签打印
	 * 
	 * @param mContext
	 * @param bean
	 * @param mHandler
	 */
	private void printLabel(final Context mContext,
			final BeanDispatchGoods bean, final Handler mHandler) {
		// Returns null when no order group has a label type; see formatGoodsLabal.
		final String data = _formatLabel.formatGoodsLabal(bean);

		if (_printerLabel.isConn()) {
			writer(mContext, _printerLabel, data, BIT_GOODS_LABEL, bean, mHandler);
		} else {
			_printerLabel.conn(new CallbackConn() {

				@Override
				public void suc() {
					writer(mContext, _printerLabel, data, BIT_GOODS_LABEL, bean, mHandler);
				}

				@Override
				public void fail() {
					connFail(mHandler, BIT_GOODS_LABEL);
				}
			});
		}

	}

	private void writer(final Context mContext, final Printer printer,
			final String data, final int cont, final BeanDispatchGoods bean,
			final Handler mHandler) {

		// Write success posts what 1 and failure posts what 0; both carry the content bit and the
		// write-stage tag.
		printer.write(new BbgWriter(data) {

			@Override
			public void suc() {
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = cont;
				msg.arg2 = ARG2_WRITE;
				mHandler.sendMessage(msg);
			}

			@Override
			public void fail() {
				Message msg = Message.obtain();
				msg.what = 0;
				msg.arg1 = cont;
				msg.arg2 = ARG2_WRITE;
				mHandler.sendMessage(msg);
			}

		});
	}

}
