package com.seldevan.mer.canteen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.DialogProgressBbg;
import com.seldevan.cons.BugCode;
import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.seldevan.mer.buy.goods.DBOrder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.device.DeviceUsbBBg;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Prints the shop receipt, kitchen slip and label for a canteen order. Each part is a bit flag: 4
 * shop receipt, 8 kitchen/dispatch slip, 16 label, the same values passed to getPrinterNew.
 */
final class LogicPrintCanteen {
	private ActCanteen _actCanteen;
	private BeanOrderShop _order;
	private LogicInshopCanteen _logicCanteen;
	
	private CallbackWrite _callbackReceipt;
	private FormatReceiptShop _formatShop;
	private Printer _printerShop;

	private FormatLabel _formatLabel;
	private Printer _printerLabel;
	private CallbackWrite _callbackLabel;

	private FormatReceiptShop _formatKitchen;
	private Printer _printerKitchen;
	private CallbackWrite _callbackKitchen;
	
	private DialogProgressBbg _dialogPrint;
	/**
	 * _printContConfig is the configured parts masked to 4|8|16. _printContNeed collects the bits
	 * of printers built in initPrinter and loses the bits of printers that failed to connect.
	 */
	private int _printContNeed = 0,_printContConfig;
	
	/**
	 * Bits of parts still printing and of parts that failed in the current job; writer callbacks
	 * write them and handlers read them.
	 */
	private volatile int _printCont,_printFail;
	
	private StringBuilder _sbMsgDialog;
	private int _lengthMsgDialog;
	
	private DBOrder _dbOrder;
	private char _snPre;
	
	LogicPrintCanteen(ActCanteen act, LogicInshopCanteen logicCanteen,
			char snPre) {
		_actCanteen = act;
		_logicCanteen = logicCanteen;
		_dbOrder = _logicCanteen.getDbOrder();
		// Stays registered until unRegistEventPrinter is called.
		ActPrinter.registeEvent(_eventPrinter);
		this._snPre = snPre;
		// A setup failure is recorded and swallowed so the order screen still opens; printer
		// fields left null are skipped by the print paths.
		try {
			initPrinter();
		} catch (Exception e) {
			MyUtils.addBugInfo(getClass(), BugCode.CANTEEN_INIT_PRINT_ERROR, e.getMessage());
			e.printStackTrace();
		}
	}
	
	void onResume(ActCanteen actCanteen){
		// A new activity instance gets a fresh progress dialog attached to its window, shown again
		// if the old one was showing.
		if(_actCanteen != actCanteen){
			_actCanteen = actCanteen;
			if(_dialogPrint != null){
				boolean isShowing = _dialogPrint.isShowing();
				if(isShowing)
					_dialogPrint.dismiss();
				_dialogPrint = new DialogProgressBbg(actCanteen, R.string.dialog_initing,isShowing);
			}
		}
		// Cleared on each resume so every USB device is force-reconnected once, even when several
		// printers share it.
		devicesUsb.clear();
		connUsb(_printerShop);
		connUsb(_printerKitchen);
		connUsb(_printerLabel);
	}
	
	private void connUsb(Printer printer){
		if(printer != null){
			DeviceBase o = printer.getDevice();
			if(o instanceof DeviceUsbBBg){
				DeviceUsbBBg deviceUsbItem = (DeviceUsbBBg)o;
				if(!devicesUsb.contains(deviceUsbItem)){
					UsbUtil.getIns().reconnForce(_actCanteen, deviceUsbItem);
					devicesUsb.add(deviceUsbItem);
				}
			}
		}
	}
	
	void unRegistEventPrinter(){
		ActPrinter.unregisteEvent(_eventPrinter);
	}
	
	private ActPrinter.EventPrinter _eventPrinter = new ActPrinter.EventPrinter() {	
		// Called after the printer settings change; printers are rebuilt before the reprint call.
		@Override
		public void updatePrinter() {
			MyUtils.addBugInfo(getClass(), BugCode.CANTEEN_REINIT_PRINT, "43");
			// Read before initPrinter clears it: the parts whose printer failed to connect are
			// reprinted for the last order, when there is one.
			int errorPrinter = _order != null ? _errorPrinter : 0;
			initPrinter();
			print(errorPrinter&_printContConfig, _order);
		}

		@Override
		public boolean unregisteAfterUpdate() {
			return false;
		}
	};
	
	void print(BeanOrderShop order) {
		print(_printContConfig,order);
	}
	
	/**
	 * For a changed order only the kitchen slip is printed, listing added, changed and removed
	 * goods. The order logic is reset at once, without waiting for the write result.
	 */
	void print(BeanOrderShop order,long time,List<BeanOrderBaseWithGoods.ItemGoods> listAdd,List<BeanOrderBaseWithGoods.ItemGoods> listSet,List<BeanOrderBaseWithGoods.ItemGoods> listDel){
		if (_printerKitchen != null) {
			_order = order;
			_callbackKitchen
					.setData(_formatKitchen.formatKitchenPaperSet(order,time,listAdd,listSet,listDel));
			_printerKitchen.write(_callbackKitchen);
		}
		printfinish();
	}

	/**
	 * printCont is a mask of parts to print. A mask of 0 resets the order logic immediately.
	 */
	private void print(int printCont, BeanOrderShop order) {
		printCont &= (_printerShop != null ? PrintCont.BIT_ORDER_SHOP : 0)
				| (_printerKitchen != null ? PrintCont.BIT_DISPATCH : (_printerLabel != null ? PrintCont.BIT_GOODS_LABEL : 0));
		_order = order;
		if (printCont == 0) {
			printfinish();
			return;
		}
		_printCont = printCont;

		updateDialogMsg();
		// If showing fails, a new dialog is built on the current activity and shown once more; a
		// second failure is only logged.
		try {
			_dialogPrint.show();
		} catch (Exception e) {
			e.printStackTrace();
			_dialogPrint = new DialogProgressBbg(_actCanteen,
					R.string.dialog_initing);
			_dialogPrint.setMessage(_sbMsgDialog);
			try {
				_dialogPrint.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Cleared before any write starts so the writer callbacks collect only this job's
		// failures.
		_printFail = 0;

		if (_printerShop !=null) {
			_callbackReceipt
					.setData(_formatShop.formatOrder(order));
			_printerShop.write(_callbackReceipt);
		}
		// A label is printed only when no kitchen printer is set up; otherwise the kitchen slip is
		// printed instead.
		if(_printerKitchen !=null){
			_callbackKitchen.setData(_formatKitchen
					.formatKitchenPaper(order));
			_printerKitchen.write(_callbackKitchen);
		}else if(_printerLabel != null){
			_callbackLabel.setData(_formatLabel
					.format(order));
			_printerLabel.write(_callbackLabel);
		}
	}

	/**
	 * Prints the shop receipt alone; _printCont 4 makes the dialog name only the receipt.
	 */
	void printOrderReceiveOnly(BeanOrderShop order) {
		if (_printerShop == null)
			return;
		_order = order;
		_printCont = PrintCont.BIT_ORDER_SHOP;

		updateDialogMsg();
		try {
			_dialogPrint.show();
		} catch (Exception e) {
			e.printStackTrace();
			_dialogPrint = new DialogProgressBbg(_actCanteen,
					R.string.dialog_initing);
			_dialogPrint.setMessage(_sbMsgDialog);
			try {
				_dialogPrint.show();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		_printFail = 0;

		if(_printerShop !=null){
			_callbackReceipt.setData(_formatShop.formatOrder(order));
			_printerShop.write(_callbackReceipt);
		}
	}
	
	private void printfinish(){
		_logicCanteen.reset();
	}
	
	/**
	 * Rewrites only the text after the fixed prefix of length _lengthMsgDialog, so repeated
	 * updates never stack. A mask of 4 names the receipt, 8 the dispatch slip, and any other mask,
	 * such as 12, names both joined by the stop sign.
	 */
	private void updateDialogMsg(){
		if(_printCont == 0){
			dismissDialog();
		}else{
			Resources mResouces = _actCanteen.getResources();
			switch(_printCont){
			case PrintCont.BIT_ORDER_SHOP:
				_sbMsgDialog.replace(_lengthMsgDialog, _sbMsgDialog.length(), mResouces.getString(R.string.print_cont_receipt_abbr));
				break;
			case PrintCont.BIT_DISPATCH:
				_sbMsgDialog.replace(_lengthMsgDialog, _sbMsgDialog.length(), mResouces.getString(R.string.print_cont_dispatch));
				break;
			default:
				_sbMsgDialog.replace(_lengthMsgDialog, _sbMsgDialog.length(), mResouces.getString(R.string.print_cont_receipt_abbr))
					.append(mResouces.getString(R.string.stop_sign))
					.append(mResouces.getString(R.string.print_cont_dispatch));
				break;
			}
			_dialogPrint.setMessage(_sbMsgDialog);
		}
	}

	private void showDialogPrintError(int cont) {
		Resources mResources = _actCanteen.getResources();
		StringBuilder sbMsg = new StringBuilder(
				mResources.getString(R.string.ab_dm_buy_suc_print_fail));
		if (cont == PrintCont.BIT_ORDER_SHOP)
			sbMsg.append(mResources.getString(R.string.print_cont_shop));
		else
			sbMsg.append(mResources.getString(R.string.print_cont_dispatch));

		sbMsg.append(mResources.getString(R.string.d_print_error));

		final AlertDialog dialog = new AlertDialog.Builder(_actCanteen)
				.setTitle(R.string.dialog_alert).setMessage(sbMsg)
				.setNegativeButton(R.string.dbt_not_print, null)
				.setNeutralButton(R.string.asp_d_set,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								_actCanteen.startActivity(new Intent(_actCanteen,ActPrinter.class));				
							}
						})
				.setPositiveButton(R.string.dbt_print_again,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		dialog.show();
	}

	private void showDialogPrintFail() {
		Resources mResources = _actCanteen.getResources();
		StringBuilder sbMsg = new StringBuilder();
		if (MyUtils.and(_printFail, PrintCont.BIT_ORDER_SHOP))
			sbMsg.append(mResources.getString(R.string.print_cont_receipt_abbr))
					.append(mResources.getString(R.string.stop_sign));
		if (MyUtils.and(_printFail, PrintCont.BIT_GOODS_LABEL))
			sbMsg.append(mResources.getString(R.string.print_cont_goods_label))
					.append(mResources.getString(R.string.stop_sign));
		// When the kitchen slip did not fail, the stop sign after the last name is replaced by
		// the error text.
		if (MyUtils.and(_printFail, PrintCont.BIT_DISPATCH))
			sbMsg.append(mResources.getString(R.string.print_cont_dispatch))
				.append(mResources.getString(R.string.d_print_error));
		else
			sbMsg.replace(sbMsg.length() - 1, sbMsg.length(),
					mResources.getString(R.string.d_print_error));

		final AlertDialog dialog = new AlertDialog.Builder(_actCanteen)
				.setTitle(R.string.dialog_alert).setMessage(sbMsg)
				.setNegativeButton(R.string.order_opt_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelOrder();
							}
						})
				.setNeutralButton(R.string.dbt_print_again,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Reprints only the parts that failed.
								print(_printFail, _order);
							}
						})
				.setPositiveButton(R.string.dbt_set_go,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Swaps the standing listener for a one-shot listener. After
								// settings close, it reprints the failed parts that are still
								// configured and then registers the standing listener again.
								unRegistEventPrinter();
								ActPrinter.registeEvent(new ActPrinter.EventPrinter() {
									
									@Override
									public void updatePrinter() {
										initPrinter();
										print(_printFail & AppContext.printCont, _order);	
										ActPrinter.registeEvent(_eventPrinter);
									}
									
									@Override
									public boolean unregisteAfterUpdate() {
										return true;
									}
								});
								_actCanteen.startActivity(new Intent(_actCanteen,ActPrinter.class));
							}
						}).create();
		dialog.show();
	}

	/**
	 * A cancel is carried out only when a kitchen printer exists.
	 */
	void cancelOrder(BeanOrderShop order) {
		if (_printerKitchen != null) {
			_order = order;
			cancelOrder();
		}
	}
	
	private void cancelOrder(){
		_dbOrder.cancelOrder(_actCanteen, _order,
				new CallbackBbg() {

					@Override
					public void suc(Object rs) {
						// A cancel slip goes to the kitchen only if a kitchen slip was printed for
						// this order before.
						if (_order.getPrintNumKitchen() > 0) {
							byte[] data = _formatKitchen
									.formatCancelKitchen(_order);
							_printerKitchen.write(new BbgWriter(data) {
								Handler mHandler = new Handler() {
									@Override
									public void handleMessage(
											Message msg) {
										showDialogNoticeKitchen();
									};
								};

								@Override
								public void suc() {
								}

								@Override
								public void fail() {
									// If the cancel slip fails, the goods are listed on screen
									// instead, so the kitchen can be told by hand.
									mHandler.sendEmptyMessage(0);
								}
							});
						}
					}
				});
	}
	
	/**
	 * Starts with getTermSn then getSn, followed by one line per item in the form
	 * "amount(unit)name".
	 */
	private void showDialogNoticeKitchen(){
		BeanOrderBaseWithGoods order = _order;
		Resources mResources = _actCanteen.getResources();
		StringBuilder sbMsg = new StringBuilder(
				mResources.getString(R.string.aod_tv_sn));
		sbMsg.append(order.getTermSn()).append(order.getSn()).append("\n");
		BeanOrderBaseWithGoods.ItemGoods itemGoods;
		for (Iterator<BeanOrderBaseWithGoods.ItemGoods> iterator = order.getListGoods().iterator(); iterator
				.hasNext();) {
			itemGoods = iterator.next();
			sbMsg.append(itemGoods.getAmount()).append("(")
					.append(itemGoods.getUnit()).append(")")
					.append(itemGoods.getName()).append("\n");
		}		
		new AlertDialog.Builder(_actCanteen).setTitle(R.string.abuy_dt_notice_kitchen)
			.setMessage(sbMsg)
			.setPositiveButton(R.string.noticed, null)
			.create().show();
	}

	private Set<DeviceUsbBBg> devicesUsb = new HashSet<DeviceUsbBBg>();
	/**	打印机错误标记*/
	private volatile int _errorPrinter = 0;
	private int _countPrinter = 0;
	
	/** 初始化打印机*/
	void initPrinter(){
		// 28 is 4|8|16; e.g. printCont 12 stays 12, and printCont 31 becomes 28.
		_printContConfig = (AppContext.printCont&28);
		_errorPrinter = 0;
		_printerShop = null;
		_printerKitchen = null;
		_printerLabel = null;
		
		PrintUtil printUtil = PrintUtil.getInstance(_actCanteen);
		int printCont = AppContext.printCont;
		
		// Prefix text and dialog are rebuilt on every init so they belong to the current activity.
		_sbMsgDialog = new StringBuilder(_actCanteen.getString(R.string.d_printer_cont_processing));
		_lengthMsgDialog = _sbMsgDialog.length();
		_dialogPrint = new DialogProgressBbg(_actCanteen, R.string.dialog_initing);
		
		// Bound to the calling thread's looper, so connection replies from any thread are handled
		// there one at a time.
		final Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// what 0 means the connection failed; arg1 carries the part bit.
				if(msg.what == 0){
					_errorPrinter |= msg.arg1;
				}
				
				// _countPrinter is the number of replies still expected; the reply that finds it
				// at 1 closes the dialog and reports failures. Example: shop and kitchen set up
				// gives 2, the first reply lowers it to 1, and the second finishes.
				if(_countPrinter == 1){
					dismissDialog();
					if(_errorPrinter > 0){
						showDialogConnError();
					}
				}else{
					_countPrinter--;
				}
				
			};
		};
		
		if(MyUtils.and(printCont,PrintCont.BIT_ORDER_SHOP)){
			_printerShop = printUtil.getPrinterNew(_actCanteen, PrintCont.BIT_ORDER_SHOP);
			_formatShop = new FormatReceiptShop(_printerShop,_snPre);
			_formatShop.initReceipt(_actCanteen.getResources());
			_callbackReceipt = new CallbackWrite(PrintCont.BIT_ORDER_SHOP);
			_printContNeed |= PrintCont.BIT_ORDER_SHOP;
		}
		
		if(MyUtils.and(printCont,PrintCont.BIT_DISPATCH)){
			_printerKitchen = printUtil.getPrinterNew(_actCanteen, PrintCont.BIT_DISPATCH);
			_formatKitchen = new FormatReceiptShop(_printerKitchen,_snPre);
			_formatKitchen.initKitchen(_actCanteen.getResources());
			_formatKitchen.initCancel(_actCanteen.getResources());
			_callbackKitchen = new CallbackWrite(PrintCont.BIT_DISPATCH);
			_printContNeed |= PrintCont.BIT_DISPATCH;
		}
		
		if(MyUtils.and(printCont,PrintCont.BIT_GOODS_LABEL)){
			_printerLabel = printUtil.getPrinterNew(_actCanteen,PrintCont.BIT_GOODS_LABEL);
			_formatLabel = new FormatLabel(_printerLabel);
			_callbackLabel = new CallbackWrite(PrintCont.BIT_GOODS_LABEL);
			_printContNeed |= PrintCont.BIT_GOODS_LABEL;
		}
		
		// Starts from the three possible printers; each one not set up is subtracted, leaving the
		// number of replies to wait for.
		_countPrinter = 3;
		
		if(_printerShop != null)
			conn(_printerShop,PrintCont.BIT_ORDER_SHOP,mHandler);
		else
			_countPrinter--;
		
		if(_printerKitchen != null) 
			conn(_printerKitchen,PrintCont.BIT_DISPATCH,mHandler);
		else
			_countPrinter--;
		
		if(_printerLabel != null)
			conn(_printerLabel,PrintCont.BIT_GOODS_LABEL,mHandler);
		else
			_countPrinter--;
	}
	
	private void dismissDialog(){
		try {
			_dialogPrint.dismiss();
		} catch (Exception e2) {
			e2.printStackTrace();
			MyUtils.addBugInfo(getClass(),BugCode.CANTEEN_DISMISS_DIALOG_PRINT,e2.getMessage());
		}
	}
	
	/**
	 * Sends what 1 on success and 0 on failure, always with the part bit in arg1.
	 */
	private void conn(Printer printer,final int cont,final Handler mHandler){
		printer.conn(new CallbackConn() {

			@Override
			public void suc() {
				Message msg = Message.obtain();
				msg.arg1 = cont;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}

			@Override
			public void fail() {
				Message msg = Message.obtain();
				msg.arg1 = cont;
				msg.what = 0;
				mHandler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Failed printers are set to null and their bits cleared from _printContNeed, so later jobs
	 * skip them.
	 */
	private void showDialogConnError(){
		StringBuilder sbMsg = new StringBuilder();
		Resources mResources = _actCanteen.getResources();
		
		if(MyUtils.and(_errorPrinter,PrintCont.BIT_ORDER_SHOP)){
			sbMsg.append(mResources.getString(R.string.print_cont_shop)).append(mResources.getString(R.string.stop_sign));
			_printerShop = null;
			_printContNeed &= (~PrintCont.BIT_ORDER_SHOP);
		}
		if(MyUtils.and(_errorPrinter,PrintCont.BIT_DISPATCH)){
			sbMsg.append(mResources.getString(R.string.print_cont_dispatch));
			_printerKitchen = null;
			_printContNeed &= (~PrintCont.BIT_DISPATCH);
		}
		if(MyUtils.and(_errorPrinter,PrintCont.BIT_GOODS_LABEL)){
			sbMsg.append(mResources.getString(R.string.print_cont_goods_label));
			_printerLabel = null;
			_printContNeed &= (~PrintCont.BIT_GOODS_LABEL);
		}else if(!MyUtils.and(_errorPrinter,PrintCont.BIT_DISPATCH)){
			sbMsg.deleteCharAt(sbMsg.length()-1);
		}
				
		PrintUtil.getInstance(_actCanteen)
			.showDialogPrinterConnError(_actCanteen, sbMsg,_eventPrinter);		
	}
	
	/**
	 * Writer for one part. cont is its bit, and the handler runs results on the thread that built
	 * the writer.
	 */
	private class CallbackWrite extends BbgWriter{
		final int cont;
		CallbackWrite(int cont){
			this.cont = cont;
		}
		
		Handler mHandlerWriter = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Clears this part from the pending mask and ORs msg.what (0 on success, the part
				// bit on failure) into the failure mask.
				_printCont &= (~cont);
				_printFail |= msg.what;
				
				updateDialogMsg();
				
				log("cont = "+cont+"--_printCont = "+_printCont+"--_printFail = "+_printFail);
				// Once no part is pending, the dialog closes and the job either finishes or offers
				// a retry of the failed parts.
				if(_printCont == 0){				
					dismissDialog();
					if(_printFail == 0)
						printfinish();
					else
						showDialogPrintFail();
				}
			};
		};
		
		@Override
		public void suc() {
			// The print count for this part is raised in memory and stored before the handler is
			// notified.
			_order.addPrintNum(cont);
			_dbOrder.updatePrintNum(_order, cont);
			mHandlerWriter.sendEmptyMessage(0);
		}

		@Override
		public void fail() {
			log("printFail-cont = "+cont);
			mHandlerWriter.sendEmptyMessage(cont);
		} 
	}
	
	private void log(String msg){
		Log.d("LogicPrintCanteen", msg);
	}
}
