/*
 * Verifies a coupon from a string passed in the launching intent and lets the merchant use it. The
 * activity sends a GET to mer/getCouponsVerify. On success it shows a dialog with the shop name
 * and remaining money, and on failure it shows the server's msg. Confirming the dialog posts the
 * coupon id to mer/useCoupons. Only a successful use shows a notice, and acknowledging that notice
 * closes the activity.
 */
package com.seldevan.mer.promo.coupons;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ActCouponsVerify extends BaseActLv {
	@Override
	protected void init() {
		wtb.setText(R.string.coupons_verify);
		// Without the "A" extra no request is made, so the screen shows only its title.
		String cont = getIntent().getStringExtra("A");
		if (cont != null) {
			rqGetVerify(cont);
		}
	}

	private void rqGetVerify(final String cont) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				// cont is URI-encoded because it goes into the query string; wid carries the
				// current user id.
				return new StringBuilder("mer/getCouponsVerify")
						.append("?cont=").append(Uri.encode(cont)).append("&wid=").append(
								AppContext.uid);
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					showDialogVerify(BbgJSONUtil.getJSONObject(jo, "data"));
				} else {
					showDialogError(BbgJSONUtil.getString(jo, "msg"));
				}
			}
		});
	}

	/**
	 * The JSON object is kept in the button listener so that rqUse can read its id after the user
	 * confirms.
	 */
	private void showDialogVerify(final JSONObject jo) {
		View v = LayoutInflater.from(this).inflate(
				R.layout.coupons_dialog_verify, null);
		((TextView) v.findViewById(R.id.cdv_tv_money)).setText(MyUtils
				.getMoneyWithLabel(BbgJSONUtil.getInt(jo, "remainder")));
		new AlertDialog.Builder(this).setTitle(
				BbgJSONUtil.getString(jo, "sName")).setView(v).setNegativeButton(
				R.string.cancel, null).setPositiveButton(
				R.string.coupons_dbp_use_confirm,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqUse(jo);
					}
				}).create().show();
	}

	private void showDialogError(String errMsg) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(errMsg).setPositiveButton(R.string.known, null)
				.create().show();
	}

	private void rqUse(final JSONObject jo) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "mer/useCoupons";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rsMap = new HashMap<String, Object>();
				// The server takes an array of ids even though only one coupon is sent; a missing
				// id becomes 0.
				rsMap.put("ids", new long[] { BbgJSONUtil.getLong(jo, "id", 0) });
				rsMap.put("sid", ShopBean.getIns().getId());
				rsMap.put("editor", AppContext.uid);
				return rsMap;
			}

			@Override
			public void response(JSONObject jo) {
				// When the response is not a success, no dialog is shown and the verify screen
				// stays as it is.
				if (NetBbg.isSuc(jo)) {
					showDialogUseSuc();
				}
			}
		});
	}

	private void showDialogUseSuc() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert)
				.setMessage(R.string.coupons_dm_use_suc).setPositiveButton(
						R.string.known, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The activity closes only after the user acknowledges the success
								// notice.
								finish();
							}
						}).create().show();
	}
}
