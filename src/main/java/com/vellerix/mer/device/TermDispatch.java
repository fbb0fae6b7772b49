/*
 * Represents a dispatch (kitchen) connection. It sends add-order and urge frames that a TermBuyer
 * on the other end decodes, and when a write fails it shows a dialog that leads to ActTerm. A
 * background thread reads incoming frames and passes each to _handler as a Message until a zero
 * first byte or an IOException ends the link.
 */
package com.vellerix.mer.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.seldevan.mer.buy.IDataToKitchen;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActTerm;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermDispatch extends Term {

	public TermDispatch(DeviceNet device, String sn) {
		super(device, sn);
	}

	@Override
	public int getRole() {
		return ROLE_KITCHEN;
	}

	@Override
	protected void startInfoReceiver(final Context context) {
		new Thread() {
			public void run() {
				byte[] buf = null;
				try {
					while (true) {
						buf = new byte[1024];
						// Same framing as TermBuyer: one read per frame into a zeroed 1024-byte
						// buffer, so an end-of-stream read leaves byte 0 at zero and stops the
						// loop.
						_device._inputStream.read(buf);
						if (buf[0] == (byte) 0) {
							Log.i("TermDispatch", "data[0] == (byte)0");
							break;
						}
						Log.i("TermDispatch", "-read");
						String str = new String(buf);
						Log.i("TermDispatch", "-data = " + str);

						Message msg = Message.obtain();
						// Byte 1 goes to what and the opcode byte to arg1; the order id is parsed
						// from byte 2 onward.
						msg.what = (int) buf[1];
						msg.arg1 = buf[0];
						msg.obj = parseOrderId(buf, 2);

						_handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				_device.close();
			}
		}.start();
	}

	/**
	 * 发送下单请求，附带终端编号、订单编号和下单时间。
	 * 
	 * @param context
	 * @param data
	 */
	public void sendToKitchen(final Context context, IDataToKitchen data) {
		try {

			JSONArray ja = new JSONArray();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("sn", data.getSn());
			jsonObject.put("time", data.getOrderTime());
			jsonObject.put("goods", ja);
			Log.i("TermDispatch", jsonObject.toString());
			// Frame is opcode '2', the terminal sn char, then JSON. This is the layout
			// TermBuyer.saveNewOrder reads. "goods" is sent empty here.
			boolean isWrite = write("" + TermBuyer.OPT_ADD_ORDER + data.getTermSn()
					+ jsonObject);
			if (!isWrite) {
				showUnConnDialog(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void urg(Context context, char sn, long orderId) {
		// The frame is '5', the sn char, then the id in decimal, e.g. sn 'A' and id 42 give
		// "5A42", which TermBuyer.sendNoticeToDispatch splits back into sn and id.
		boolean isWrite = write("" + TermBuyer.OPT_URG_ORDER + sn + orderId);
		if (!isWrite) {
			showUnConnDialog(context);
		}
	}

	public void sendToKitchen(Context context, char sn, String data) {
		boolean isWrite = write("" + TermBuyer.OPT_ADD_ORDER + sn + data);
		if (!isWrite) {
			showUnConnDialog(context);
		}
	}

	/**
	 * Shown when write returns false; Cancel only closes the dialog, and the connect button opens
	 * ActTerm.
	 */
	private void showUnConnDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.bod_d_unconn)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.abuy_d_conn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(context,
										ActTerm.class);
								intent.putExtra(ActTerm.INTENT_EXTRA_IS_CONN_TO_BUYER, false);
								context.startActivity(intent);
							}
						}).create().show();
	}

}
