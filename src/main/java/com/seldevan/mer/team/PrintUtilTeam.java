/*
 * Prints a single team order receipt on the receipt printer and reports it to the server once it
 * is written. printOrderReceiptOne formats the bytes, connects if needed and hands the bytes to
 * printOneReceipt, whose success callback posts the order id through rqPrintCour. A missing
 * printer, a failed connection and a failed write each open a dialog that offers a jump to the
 * printer screen. One shared instance is used, and its activity is swapped on each getIns call.
 */
package com.seldevan.mer.team;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.seldevan.cons.ShopMode;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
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

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class PrintUtilTeam {

	private ShopBean _shop;
	
	/**
	 * Used for dialogs, resources and URLs; getIns replaces it.
	 */
	private Activity _activity;
	private static PrintUtilTeam util;
	private PrintUtilTeam(Activity activity){
		_shop = ShopBean.getIns();
		_activity = activity;
	}
	
	/**
	 * The first call creates the instance; later calls keep the _shop taken at construction and
	 * replace only the activity.
	 */
	static PrintUtilTeam getIns(Activity activity){
		if(util == null){
			util = new PrintUtilTeam(activity);
		}else{
			util._activity = activity;
		}
		return util;
	}
	
	/**
	 * If the printer is already connected, it prints at once; otherwise a progress dialog shows
	 * while connecting.
	 */
	void printOrderReceiptOne(final BeanItemOrder order,String teamName){
		final Printer printer = PrintUtil.getInstance(_activity).getPrinterNew(_activity,PrintCont.BIT_RECEIPT);
		if(printer == null){
			showDialogNoPrint();
		}else{
			PrintFormat format = PrintFormat.getInstance(printer);
			format.initReceiptNet(_activity.getResources(), printer);
			final byte[] data = format.formatReceiptOne(teamName,order);

			if(printer.isConn()){
				printOneReceipt(printer, data,order);
			}else{
				final CustomProgressDialog dialog = new CustomProgressDialog(_activity);
				dialog.setMessage(R.string.asp_cpd_con);
				dialog.show();
				printer.conn(new CallbackConn(){
					// Created while the CallbackConn is built, so it is bound to the caller
					// thread's Looper. Both outcomes dismiss the dialog; what 0 also shows the
					// connection failure dialog.
					Handler mHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							dialog.dismiss();
							if(msg.what == 0){
								showDialogPrintConnFail();
							}
						}
					};
					@Override
					public void suc() {
						mHandler.sendEmptyMessage(1);
						// Printing starts straight from the callback, without waiting for the
						// queued dismissal.
						printOneReceipt(printer,data,order);
					}

					@Override
					public void fail() {
						mHandler.sendEmptyMessage(0);
					}
				});
			}
		}
	}
	
	private void showDialogNoPrint() {
		new AlertDialog.Builder(_activity)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.d_no_printer_receipt)
		.setNegativeButton(R.string.dbt_not_print, null)
		.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter();
			}
		}).create().show();
	}
	
	private void showDialogPrintConnFail(){
		new AlertDialog.Builder(_activity)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.ap_dm_conn_error)
		.setNegativeButton(R.string.dbt_not_print, null)
		.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter();
			}
		}).create().show();
	}

	/**
	 * Print again re-sends the same bytes through printOneReceipt without reformatting.
	 */
	private void showDialogPrintFail(final Printer printer, final byte[] data,final BeanItemOrder order){
		new AlertDialog.Builder(_activity)
		.setTitle(R.string.dialog_alert)
		.setMessage(R.string.d_print_error)
		.setNegativeButton(R.string.dbt_print_again, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				printOneReceipt(printer,data,order);
			}
		})
		.setNeutralButton(R.string.dbt_not_print, null)
		.setPositiveButton(R.string.d_check_printer, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoPrinter();
			}
		}).create().show();
	}
	

	private void gotoPrinter(){
		_activity.startActivity(new Intent(_activity,ActPrinter.class));
	}

	/**
	 * On success, the order id is reported. On failure, a message is posted so the dialog is built
	 * on the Looper of the thread that created the writer.
	 */
	private void printOneReceipt(final Printer printer, final byte[] data,final BeanItemOrder order){
		printer.write(new BbgWriter(data){
			Handler mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					showDialogPrintFail(printer, data, order);
				}
			};
			
			@Override
			public void suc() {
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("id", order.getId());
				rqPrintCour(map);
			}

			@Override
			public void fail() {
				mHandler.sendEmptyMessage(0);
			}});
	}
	
	// reports the printed order; on failure the request is stored for a later retry
	private void rqPrintCour(Map<String,Object> map){
		// The payload carries the editor uid and an isSelf flag; the whole map is JSON-encoded
		// into a single "data" parameter.
		map.put("editor", AppContext.uid);
		map.put("isSelf", _shop.getMode()==ShopMode.MODE_SELF);
		final String url = MyProperUtil.getUrl(_activity, "team_print_cour");
		final String sPamars = new JSONObject(map).toString();
		final Map<String,Object> mapParams = new HashMap<String,Object>();
		mapParams.put("data", sPamars);
		new DhNet(url,mapParams).doPost(new NetTask(_activity){

			// The success response is ignored.
			@Override
			public void doInUI(Response response, Integer transfer) {
			}
			
			@Override
			public void onErray(Response response) {
				super.onErray(response);
				DBFactory.getDBNetRequest(_activity).add(url, sPamars);
			}
		});
	}
}
