/*
 * Lets the user enter a new signed quantity for one supply order line and sends the difference to
 * the server. dialogChangeSignNum shows a numeric input dialog and turns the entry into a change
 * relative to the line's current quantity. It hands that change to rqSetNumChangedSign, which
 * posts it to "supply/changeOgNumSign" with the shop's uid and udid. On success the line object
 * and the callback are updated. On code 730 an alert shows the quantity the other party signed,
 * and its positive button reopens the input dialog, so the two methods can loop until the user
 * gives up. Any other failure shows the server's message.
 */
package com.seldevan.supply;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SupplyOrderDialogHelper {
	
	public static void dialogChangeSignNum(final Context mContext, final SupplyOgDO ogDO, final byte st, final CallbackBbg callback) {
		final long idOg = ogDO.getId();
		// A line without a positive id cannot be addressed on the server, so no dialog is offered.
		if (idOg <= 0) {
			Toast.makeText(mContext, R.string.dm_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditText et = new EditText(mContext);
		et.setHint(R.string.order_opt_change_sign_num);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		new AlertDialog.Builder(mContext)
				.setTitle(new StringBuilder(ogDO.getName()).append("(").append(ogDO.getUnitRaw()).append(")"))
				.setView(et)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A blank entry just closes the dialog and sends nothing.
						String num = et.getText().toString().trim();
						if (num.length() == 0) {
							return;
						}
						// Both sides are in hundredths. For example, a current num of 5 gives 500,
						// so an entry that getIntMoney turns into 750 gives a numChanged of 250.
						int numChanged = MyUtils.getIntMoney(num).intValue() - ogDO.getNum() * 100;
						rqSetNumChangedSign(mContext, ogDO, numChanged, st, callback);
					}
				}).show();
	}
	
	public static void rqSetNumChangedSign(final Context mContext, final SupplyOgDO ogDO, final int numChanged, final byte st, final CallbackBbg callback) {
		if (ogDO.getId() <= 0) {
			Toast.makeText(mContext, R.string.dm_exception, Toast.LENGTH_SHORT).show();
			return;
		}
		final ShopBean shop = ShopBean.getIns();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", ogDO.getId());
		map.put("numChanged", numChanged);
		map.put("st", st);
		map.put("editor", shop.getUid());
		map.put("udid", shop.getUdid());
		NetBbg.postBbgUi("supply/changeOgNumSign", map, true, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject jo = (JSONObject)msg.obj;
				if (NetBbg.isSuc(jo)) {
					// The local line is only updated after the server accepts the change.
					ogDO.setNumChangedSign((short)numChanged);
					if (callback != null) {
						callback.suc(null);
					}
				} else {
					// 730: the other party signed a different quantity
					if (BbgJSONUtil.getInt(jo, "code", 0) == 730) {
						jo = BbgJSONUtil.getJSONObject(jo, "data");
						// Dropping this shop's own uid leaves only the other signers' entries in
						// the data object.
						jo.remove(Long.toString(shop.getUid()));
						Iterator<String> itrUids = jo.keys();
						String msgUnsame = mContext.getString(R.string.buy_lib_dm_goods_num_unsame);
						// Only the first remaining key is used. If none is left, the message keeps
						// its "?" placeholder.
						if (itrUids.hasNext()) {
							String uidOther = itrUids.next();
							// The other party's signed quantity is rebuilt as the base quantity in
							// hundredths plus their change. For example, 500 + (-100) gives 400.
							msgUnsame = msgUnsame.replace("?", MyUtils.getMoneyNum(ogDO.getNum() * 100 + BbgJSONUtil.getInt(jo, uidOther, 0)));
						}
						new AlertDialog.Builder(mContext)
								.setTitle(R.string.dialog_alert)
								.setMessage(msgUnsame)
								.setNegativeButton(R.string.buy_lib_dbt_goods_num_unsame_nav, null)
								.setPositiveButton(R.string.buy_lib_dbt_goods_num_unsame_pos, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Reopening the input lets the user enter a new quantity,
										// which starts another request.
										dialogChangeSignNum(mContext, ogDO, st, callback);
									}
								}).create().show();
						return;
					}
					Toast.makeText(mContext, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
