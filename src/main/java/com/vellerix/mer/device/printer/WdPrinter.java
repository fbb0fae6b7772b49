/*
 * A list row that shows one printer's name and connection status. It offers a reconnect button
 * while the printer is disconnected, and a long press on the name deletes the printer through
 * PrintUtil. After setPrinter, it listens for the device's connection changes, refreshes itself
 * through a Handler, and removes that listener when the view is detached. Clicks on rebind and
 * settings are handed to the owner through the two listener setters.
 */
package com.vellerix.mer.device.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.device.CallbackConn;
import com.vellerix.mer.device.DeviceBase;
import com.vellerix.mer.widget.CustomProgressDialog;

public final class WdPrinter extends LinearLayout {
	private Context mContext;
	private TextView tvName, tvStatus;
	private View vRebind, vSet, vConn, vPrinter, vOpt;
	private DeviceBase.OnConnChangedListener _onConnChangedListener;
	private Printer _printer;
	public WdPrinter(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		View v = LayoutInflater.from(context).inflate(R.layout.printer_wd, this, true);
		tvName = (TextView) v.findViewById(R.id.pw_tv_name); tvStatus = (TextView) v.findViewById(R.id.pw_tv_status);
		vOpt = v.findViewById(R.id.pw_v_opt);
		vRebind = v.findViewById(R.id.pw_tv_rebind); vSet = v.findViewById(R.id.pw_tv_set); vConn = v.findViewById(R.id.pw_tv_conn); vPrinter = v.findViewById(R.id.pw_v_printer);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Non-null only after updateStatus has run, and updateStatus also sets _printer.
		if (_onConnChangedListener != null) {
			_printer.getDevice().removeConnChangedListener(_onConnChangedListener);
		}
	}

	void setOnClickListenerRebind(OnClickListener onClickListener) {
		vRebind.setOnClickListener(onClickListener);
	}

	void setOnClickListenerSet(OnClickListener onClickListener) {
		vSet.setOnClickListener(onClickListener);
	}

	/**
	 * A long press on the name asks PrintUtil to confirm the delete; callbackDelPrinter runs once
	 * it succeeds.
	 */
	void setPrinter(final Printer printer, final PrintUtil.CallbackDelPrinter callbackDelPrinter) {
		vPrinter.setVisibility(VISIBLE);
		vOpt.setVisibility(VISIBLE);
		tvName.setText(printer.getName());
		tvName.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				PrintUtil.getInstance(mContext).delPrinter(mContext, printer, callbackDelPrinter);
				return true;
			}
		});
		updateStatus(printer);
	}

	/**
	 * Runs again on every connection change. Each call removes the previous listener from the
	 * previous printer's device before adding a new one, so there is one listener per row.
	 */
	void updateStatus(final Printer printer) {
		final Printer oldPrinter = _printer;
		_printer = printer;
		if (printer.isConn()) {
			tvStatus.setText(R.string.conn_status_suc);
			vConn.setVisibility(GONE);
		} else {
			tvStatus.setText(R.string.conn_status_error);
			vConn.setVisibility(VISIBLE);
			vConn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows progress while connecting. The result is posted to a Handler created
					// here on the click's thread, which dismisses the progress dialog and then
					// either marks the row connected or explains the failure.
					final CustomProgressDialog dialog = new CustomProgressDialog(mContext);
					dialog.setMessage(R.string.asp_cpd_con);
					dialog.show();
					final Handler mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							dialog.dismiss();
							if (msg.what == DeviceBase.WHAT_RS_SUC) {
								tvStatus.setText(R.string.conn_status_suc);
								vConn.setVisibility(GONE);
							} else {
								showDialogConnFail(printer);
							}
						}
					};
					printer.conn(new CallbackConn() {
						@Override
						public void suc() { mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_SUC); }
						@Override
						public void fail() { mHandler.sendEmptyMessage(DeviceBase.WHAT_RS_FAIL); }
					});
				}
			});
		}
		// On the first call no listener exists yet, so the null oldPrinter is never dereferenced.
		if (_onConnChangedListener != null) oldPrinter.getDevice().removeConnChangedListener(_onConnChangedListener);
		_onConnChangedListener = new DeviceBase.OnConnChangedListener() {
			final Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Uses the current _printer, not the printer captured when this listener was
					// built.
					updateStatus(_printer);
				}
			};
			@Override
			public void changed(boolean isConn) {
				// Posts a message instead of updating directly, so updateStatus runs on the thread
				// that created this Handler.
				mHandler.sendEmptyMessage(0);
			}
		};
		printer.getDevice().setOnConnChangedListener(_onConnChangedListener);
	}

	private void showDialogConnFail(Printer printer) {
		int msg;
		// Type -2 and any other type fall back to the generic error text.
		switch (printer.getType()) {
			case -3: msg = R.string.pw_dm_conn_fail_cloud; break;
			case -1: msg = R.string.pw_dm_conn_fail_bt; break;
			case 0: msg = R.string.pw_dm_conn_fail_wifi; break;
			default: msg = R.string.conn_status_error;
		}
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.conn_status_error).setMessage(msg)
			.setPositiveButton(R.string.known, null)
			.create().show();
	}

}
