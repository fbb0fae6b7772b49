/*
 * Shows one print log entry, with its text in the body and its formatted time as the top bar
 * title. The top bar's right action sends the same text to the printer looked up by the address
 * extra. A failed write shows a connection-error toast.
 */
package com.vellerix.mer.device.printer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.BbgWriter;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 
 * 打印日志详情Act
 * 
 */
public final class ActPrintLog extends BaseAct {
	/**
	 * Intent extra keys for the printer address, the log text and the time in milliseconds; a
	 * missing time falls back to 0.
	 */
	static final String INTENT_EXTRA_ADDR = "A";
	static final String INTENT_EXTRA_CONT = "B";
	static final String INTENT_EXTRA_TIME = "C";

	@InjectView(id = R.id.pal_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.pal_tv)
	private TextView tvLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_act_log);
		final String cont = getIntent().getStringExtra(INTENT_EXTRA_CONT);
		tvLog.setText(cont);
		wtb.setText(MyUtils.getFormatDate(getIntent().getLongExtra(INTENT_EXTRA_TIME, 0)));
		wtb.setTextRight(R.string.app_log_opt_print, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Printer printer = PrintUtil.getInstance(ActPrintLog.this).getPrinter(getIntent().getStringExtra(INTENT_EXTRA_ADDR));
				printer.write(new BbgWriter(cont) {
					// fail() only posts a message, so the toast runs on the main looper that this
					// handler was built on inside onClick.
					Handler mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							ActPrintLog.this.toast(R.string.dm_printer_conn_error);
						}
					};

					@Override
					public void suc() {
					}

					@Override
					public void fail() {
						mHandler.sendEmptyMessage(0);
					}
				});
			}
		});
	}
}
