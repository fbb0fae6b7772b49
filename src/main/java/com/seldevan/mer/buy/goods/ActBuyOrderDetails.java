/*
 * Shows order details on top of BaseActOrderDetailsOnline and, when a cancel succeeds and the
 * print-content setting has BIT_ORDER_SHOP set, tries to print a cancel receipt. needPrinted is
 * read once in onCreate; cancelPending marks a receipt that is still owed and is cleared only when
 * the print handler gets message 1. A retry can come from an EVENT_PRINT event on the EventBus or
 * from the EventPrinter given to the missing-printer and connection-error dialogs, and both call
 * printReceiptCancel again. onCreate registers the event listener and the USB receiver, and
 * onDestroy removes both.
 */
package com.seldevan.mer.buy.goods;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.mer.order.BaseActOrderDetailsOnline;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyEvent;
import com.vellerix.mer.widget.CustomProgressDialog;

import java.util.List;

import net.duohuo.dhroid.eventbus.Event;
import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.eventbus.OnEventListener;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 送货-订单详情
 */
public final class ActBuyOrderDetails extends BaseActOrderDetailsOnline{
	@Inject
	private EventBus eventBus;
	@Inject(name = "shop")
	private ShopBean _shop;
	private boolean needPrinted;
	private boolean cancelPending;

	@InjectView(id = R.id.od_tv_user_edit, click = "onClickCallBack")
	private TextView _tvUserEdit;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per activity, so a later change to AppContext.printCont is not seen by this
		// screen.
		needPrinted = MyUtils.and(AppContext.printCont, PrintCont.BIT_ORDER_SHOP);
		// A printer info update retries a pending cancel receipt. The listener is removed in
		// onDestroy with the same "EP" key.
		eventBus.registerListener(MyEvent.EVENT_PRINT, "", mOnEventListenerPrint);
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg(){
			@Override
			public void suc(Object rs) {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		eventBus.unregisterListener(MyEvent.EVENT_PRINT, mOnEventListenerPrint);
		UsbUtil.getIns().unregisterReceiver(this);
	}

	/**
	 * 事件:打印机信息更新
	 */
	private OnEventListener mOnEventListenerPrint = new OnEventListener() {
		public Boolean doInUI(Event event) {
			// Acts only while a cancel receipt is still owed, so print events that arrive at other
			// times are ignored.
			if (cancelPending) {
				printReceiptCancel();
			}
			return true;
		}
	};
	public void drawDetails(List<BeanOrderBaseWithGoods.ItemGoods> goodsList) {
		super.drawDetails();
	}
	@Override
	protected char setTermSn() {
		return 'B';
	}

	@Override
	protected void handleCancelSuc() {
		log("handleCancelSuc-needPrinted = " + needPrinted);
		if(needPrinted){
			// Set before printing so that if the printer is missing or fails, a later print event
			// or printer update still retries.
			cancelPending = true;
			printReceiptCancel();			
		}
	}

	@Override
	protected void setStatus(int statusEnd) {
		
	}

	private void sendToKitchen(){
		toast("功能暂未开通，请先采用重新给后厨下单的方式");
	}
	
	private void printReceiptCancel() {
		final PrintUtil printUtil = PrintUtil.getInstance(ActBuyOrderDetails.this);
		// The 8 is passed to getPrinterNew as it stands; a null result leads to the
		// missing-printer dialog instead of a print.
		final Printer printer = printUtil.getPrinterNew(ActBuyOrderDetails.this, 8);
		if (printer == null) {
			printUtil.showDialogPrinterLack(ActBuyOrderDetails.this, getResources().getString(R.string.print_cont_dispatch),
					getEventPrinter());
		} else {
			final CustomProgressDialog dialogProgress = new CustomProgressDialog(this);
			dialogProgress.setMessage(R.string.d_printer_processing).show();
			// Binds to the calling thread's looper, so connection callbacks reach the dialog and
			// toast on that thread; message 1 means success, and any other value shows the
			// connection-error dialog.
			final Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					dialogProgress.dismiss();
					if (msg.what == 1) {
						cancelPending = false;
						Toast.makeText(ActBuyOrderDetails.this, R.string.print_suc, Toast.LENGTH_SHORT).show();
					} else {
						printUtil.showDialogPrinterConnError(ActBuyOrderDetails.this, getResources().getString(
								R.string.print_cont_dispatch), getEventPrinter());
					}
				}
			};
			// Connects first if needed; a failed connect sends 0, so the user sees the
			// connection-error dialog.
			if(printer.isConn()){
				print(printer, mHandler);
			}else{
				printer.conn(new CallbackConn() {
					public void suc() {
						print(printer, mHandler);
					}

					public void fail() {
						mHandler.sendEmptyMessage(0);
					}
				});
			}
		}
	}

	/**
	 * Each dialog gets a fresh EventPrinter whose update reruns printReceiptCancel, so the whole
	 * path of lookup, connect and print starts over.
	 */
	private ActPrinter.EventPrinter getEventPrinter() {
		return new ActPrinter.EventPrinter() {

			@Override
			public void updatePrinter() {
				printReceiptCancel();
			}

			@Override
			public boolean unregisteAfterUpdate() {
				return true;
			}
		};
	}

	private void print(final Printer printer, final Handler mHandler) {
		log("print");
		// Builds the receipt format with this screen's terminal code 'B'.
		FormatReceiptShop printFormat = new FormatReceiptShop(printer, setTermSn());
	}
	
}
