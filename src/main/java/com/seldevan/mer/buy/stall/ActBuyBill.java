/*
 * Shows a per-stall reconciliation bill for a chosen time range and prints it. The query widget
 * either reads rows from the local order database or asks the server. Both paths end in showTotal,
 * which refills the shared _listBill, refreshes the list and sums the totals. Printing reads the
 * same _listBill: the print button either prints at once or goes through initPrinter, which finds
 * a printer, connects it if needed and then calls print. Write or connect failures end in a dialog
 * that can open the printer settings screen.
 */
package com.seldevan.mer.buy.stall;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.UsbUtil;
import com.vellerix.mer.device.printer.ActPrinter;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.CustomProgressDialog;
import com.vellerix.mer.widget.WdQueryLoc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;

/**
 * 购买-对账单
 * 
 */
public final class ActBuyBill extends BaseAct {

	@InjectView(id = R.id.bab_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.bab_wdql)
	private WdQueryLoc wq;
	@InjectView(id = R.id.bab_v_total)
	private View vTotal;
	@InjectView(id = R.id.bab_tv_amount)
	private TextView tvAmount;
	/** 总金额 */
	@InjectView(id = R.id.bab_wm)
	private TextView wm;
	@InjectView(id = R.id.bab_lv)
	private ListView lvBill;

	/**
	 * _printer and _format are assigned together in initPrinter. print needs both non-null, which
	 * the button handler and initPrinter check before calling it.
	 */
	private Printer _printer;
	private Format _format;

	/**
	 * Rows currently shown. The adapter, print and the totals all read this one list, and
	 * showTotal replaces its contents in place rather than swapping the object.
	 */
	private List<BeanItemBill> _listBill = new ArrayList<BeanItemBill>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_act_bill);

		// When the USB receiver's callback reports success, the printer is looked up again. The
		// receiver is released in onDestroy.
		UsbUtil.getIns().registerReceiver(this, new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				initPrinter();
			}
		});

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UsbUtil.getIns().unregisterReceiver(this);
	}

	private void initView() {
		wtb.setText(R.string.bill_title);
		wtb.setTextRight(R.string.print, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three cases: an empty list gives a toast. A missing or disconnected printer goes
				// through initPrinter, which prints by itself once connected. Otherwise the bill
				// prints at once.
				if (_listBill.isEmpty()) {
					toast(R.string.buy_t_no_bill_print);
				} else if (_printer == null || !_printer.isConn()) {
					initPrinter();
				} else {
					print();
				}
			}
		});

		lvBill.setAdapter(_adapterBill);
		wq.setOnQueryListener(new WdQueryLoc.OnQueryListener() {
			@Override
			public void queryLoc(long timeBegin, long timeEnd) {
				// Local query: rows for the range come from the order database, with no server
				// request.
				showTotal(DBOrder.getInstance(ActBuyBill.this).getListBill(timeBegin, timeEnd));
			}

			@Override
			public void queryAll(long timeBegin, long timeEnd) {
				rqGetBillList(timeBegin, timeEnd);
			}
		});

		// Called last, after the adapter and listener are set, so the default local query can fill
		// the list.
		wq.queryLocDef();
	}

	/**
	 * Builds one printed block per stall row, each carrying the same begin and end times from the
	 * query widget. It joins the blocks and sends the bytes in a single write. A write failure
	 * posts to _handlerConnError, so the error dialog is shown through the main-thread handler.
	 */
	private void print() {
		String timeBegin = MyUtils.getFormatDate(wq.getTimeBegin());
		String timeEnd = MyUtils.getFormatDate(wq.getTimeEnd());

		StringBuilder sbBill = new StringBuilder();
		for (BeanItemBill bean : _listBill) {
			sbBill.append(_format.formatBill(timeBegin, timeEnd, bean.getName(), bean.getTotal(), bean.getAmount()));
		}
		_printer.write(new BbgWriter(_format.rsBytes(sbBill)) {
			@Override
			public void fail() {
				_handlerConnError.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * 请求获取账单列表</br>
	 * 成功显示在界面上
	 */
	private void rqGetBillList(final long timeBegin, final long timeEnd) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", ShopBean.getIns().getId());
		map.put("timeBegin", timeBegin);
		map.put("timeEnd", timeEnd);

		String url = MyProperUtil.getUrl(this, "get_bill_inshop");
		new DhNet(url, map).doGet(true, new NetTask(this) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A missing code field reads as 694, the same value accepted as success. Any other
				// code leaves the current list as it was.
				int code = BbgJSONUtil.getInt(response.jSON(), "code", 694);
				if (code == 694) {

					JSONArray jsonArray = BbgJSONUtil.getJSONArray(response.jSON(), "data");
					List<BeanItemBill> list = new ArrayList<BeanItemBill>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						list.add(new BeanItemBill(BbgJSONUtil.getJSONObjectAt(jsonArray, i)));
					}
					wq.saveQueryRsCur(list);
					showTotal(list);

				}
			}
		});
	}

	/**
	 * tw sums the money totals and ta the quantities, both as ints. For example, rows with total
	 * 1200 and amount 3 plus total 300 and amount 1 give ta = 4 and tw = 1500. The total bar is
	 * made visible here, once a result arrives.
	 */
	private void showTotal(List<BeanItemBill> list) {
		_listBill.clear();
		_listBill.addAll(list);
		_adapterBill.notifyDataSetChanged();

		int tw = 0;
		int ta = 0;
		for (BeanItemBill bean : _listBill) {
			tw += bean.getTotal();
			ta += bean.getAmount();
		}
		tvAmount.setText(Integer.toString(ta));
		wm.setText(MyUtils.getMoneyWithLabel(tw));
		vTotal.setVisibility(View.VISIBLE);
	}

	@SuppressLint("HandlerLeak")
	protected void initPrinter() {
		_printer = PrintUtil.getInstance(this).getPrinterNew(this, 4);
		if (_printer == null) {
			showDialogNoPrinter();
		} else {
			_format = new Format(_printer);
			if (_printer.isConn()) {
				print();
			} else {
				final CustomProgressDialog _dialogInit = new CustomProgressDialog(this, R.string.dialog_initing);
				_dialogInit.show();
				_printer.conn(new CallbackConn() {

					// mHandler is created along with the callback object. Message 1 only closes
					// the progress dialog, while 0 also opens the connection error dialog.
					Handler mHandler = new Handler() {
						public void handleMessage(Message msg) {
							_dialogInit.dismiss();
							if (msg.what == 0) {
								showDialogConnError();
							}
						}
					};

					@Override
					public void suc() {
						mHandler.sendEmptyMessage(1);
						// Printing starts right after the dismiss message is queued, without
						// waiting for it to be handled.
						print();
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
	 * Both dialogs offer to skip printing or to open ActPrinter. They differ only in their
	 * message.
	 */
	private void showDialogNoPrinter() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.bill_dm_no_printer).setNegativeButton(R.string.dbt_not_print, null).setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(ActBuyBill.this, ActPrinter.class));
			}
		}).create().show();
	}

	private void showDialogConnError() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.d_print_error).setNegativeButton(R.string.dbt_not_print, null).setPositiveButton(R.string.dbt_set_go, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(ActBuyBill.this, ActPrinter.class));
			}
		}).create().show();
	}

	/**
	 * Created while the activity object is built, so it posts to the main thread. print's
	 * write-failure callback uses it to show the error dialog.
	 */
	private Handler _handlerConnError = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showDialogConnError();
		}
	};

	/**
	 * Binds _listBill rows to buy_item_bill views, reusing inflated rows through a ViewHolder kept
	 * as the view tag.
	 */
	private BaseAdapter _adapterBill = new BaseAdapter() {

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ActBuyBill.this).inflate(R.layout.buy_item_bill, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.bib_tv_name);
				holder.tvNum = (TextView) convertView.findViewById(R.id.bib_tv_amount);
				holder.tvMoney = (TextView) convertView.findViewById(R.id.bib_wm);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BeanItemBill bean = _listBill.get(position);
			holder.tvName.setText(bean.getName());
			holder.tvNum.setText(Integer.toString(bean.getAmount()));
			holder.tvMoney.setText(MyUtils.getMoneyWithLabel(bean.getTotal()));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return _listBill.get(position);
		}

		@Override
		public int getCount() {
			return _listBill.size();
		}

		private class ViewHolder {
			TextView tvName;
			TextView tvNum;
			TextView tvMoney;
		}
	};

	private class Format extends FormatBase {

		protected Format(Printer printer) {
			super(printer);
		}

		/**
		 * Lays out one bill: title, stall name, begin and end times, quantity and money total,
		 * each on its own line. Four extra line feeds follow before the next bill, and the text is
		 * passed through packRs.
		 */
		String formatBill(String timeBegin, String timeEnd, String name, long total, int num) {
			StringBuilder sb = new StringBuilder(FONT_SIZE_MIDDLE);
			sb.append(ALIGN_LEFT)
			.append("对账单").append("\n")
			.append(name).append("\n")
			.append("起始时间：").append(timeBegin).append("\n")
			.append("终止时间：").append(timeEnd).append("\n")
			.append("数量：").append(num).append("\n")
			.append("总金额：").append(MyUtils.getMoneyWithLabel(total)).append("\n")
			.append("\n\n\n\n");

			return packRs(sb);
		}

	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActBuyBill", msg);
	}

}
