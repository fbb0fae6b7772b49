/*
 * Shows a dialog for attaching pictures to an order, built only when the pick result carries at
 * least one path. The add and recheck buttons start ActPicCheck with request code 0. The host
 * activity must pass that result back to addPics, which appends or replaces pictures according to
 * _isReload. Confirm uploads the pictures to supply/addOrderPics and, on success, merges the
 * returned names into the order's pics, dismisses the dialog and calls the callback.
 */
package com.seldevan.ws.basic.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.pic.ActPicCheck;
import com.seldevan.common.pic.AdapterPicLocal;
import com.seldevan.common.pic.UtilPic;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class DialogAddPics {
	private GridView gvPicAdd;
	private TextView tvAddPic;
	private TextView tvRecheckPic;
	private TextView tvReset;
	private CallbackBbg _callback;
	private AdapterPicLocal _adapterPicLocal;
	private boolean _isReload;
	private Activity _activity;
	private ISupplier _supplier;

	DialogAddPics(Activity context, final WsBasicOrderDO orderDO, Intent data, ISupplier supplier,
			CallbackBbg callback) {
		final String[] pics = data.getStringArrayExtra(ActPicCheck.RS_PICS);
		// With an empty result no field is assigned and no dialog appears, so _adapterPicLocal
		// stays null.
		if (pics.length > 0) {
			_supplier = supplier;
			_activity = context;
			_adapterPicLocal = new AdapterPicLocal(context, pics, 5);
			_callback = callback;
			View v = LayoutInflater.from(context).inflate(
					R.layout.certificate_dg, null);
			gvPicAdd = (GridView) v.findViewById(R.id.cd_gv_pic);
			gvPicAdd.setAdapter(_adapterPicLocal);
			tvAddPic = (TextView) v.findViewById(R.id.cd_tv_add);
			tvRecheckPic = (TextView) v.findViewById(R.id.cd_tv_recheck);
			v.findViewById(R.id.cd_tv_add_pdf).setVisibility(View.GONE);
			tvReset = (TextView) v.findViewById(R.id.cd_tv_reset);
			tvReset.setVisibility(View.VISIBLE);
			tvAddPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// False makes the next addPics append to the current pictures.
					_isReload = false;
					gotoActPicSelect();
				}
			});
			tvRecheckPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// True makes the next addPics replace the whole picture set.
					_isReload = true;
					gotoActPicSelect();
				}
			});
			tvReset.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// After reset only the relabelled recheck button remains, and _isReload is
					// false, so the next pick fills the now-empty list.
					_adapterPicLocal.clear();
					tvRecheckPic.setVisibility(View.VISIBLE);
					tvRecheckPic.setText(R.string.ga_add_pic);
					tvAddPic.setVisibility(View.GONE);
					_isReload = false;
				}
			});

			Resources res = context.getResources();
			final AlertDialog dg = new AlertDialog.Builder(context)
					.setTitle(
							new StringBuilder(res.getString(R.string.add1))
									.append(res.getString(R.string.annex)))
					.setView(v).setPositiveButton(R.string.confirm, null)
					.setNegativeButton(R.string.cancel, null).create();
			dg.show();
			// The handler is attached after show() because AlertDialog creates its buttons only
			// then; replacing the listener keeps the dialog open when validation fails instead of
			// dismissing it.
			dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (noPicAndFiles())
								return;
							rqAddPics(dg, orderDO);
						}
					});
		}
	}

	void addPics(Intent data) {
		String[] pics = data.getStringArrayExtra(ActPicCheck.RS_PICS);
		Log.d("DialogAddPics", "addPics-93-pics=" + pics);
		// An empty result leaves the current pictures unchanged.
		if (pics.length > 0) {
			if (_isReload)
				_adapterPicLocal.setPics(pics);
			else
				_adapterPicLocal.addPics(pics);
		}
	}

	private void gotoActPicSelect() {
		_activity.startActivityForResult(new Intent(_activity,
				ActPicCheck.class), 0);
	}

	private boolean noPicAndFiles() {
		boolean t = false;
		// The null check covers a dialog whose constructor received no pictures.
		if (_adapterPicLocal == null || _adapterPicLocal.isEmpty()) {
			Toast.makeText(_activity, R.string.certificate_t_no_pic,
					Toast.LENGTH_SHORT).show();
			t = true;
		}
		return t;
	}

	private void rqAddPics(final AlertDialog dg, final WsBasicOrderDO orderDO) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The request carries the order id, the supplier type, the editing user's uid and the
		// order's existing pics string.
		map.put("id", orderDO.getId());
		map.put("st", _supplier.getType());
		map.put("editor", ShopBean.getIns().getUid());
		map.put("pics", orderDO.getPics());
		NetBbg.postBbgPics("supply/addOrderPics", map,
				_adapterPicLocal.getPics(), 400 << 10, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// A failed request does nothing, so the dialog stays open for another try.
						if (NetBbg.isSuc(msg)) {
							JSONObject jo = (JSONObject) msg.obj;
							String pics = BbgJSONUtil.getString(jo, "data");
							// If the order already had pictures, the local files are copied under
							// the returned names and those names are appended after a comma. For
							// example, "a.jpg" plus "b.jpg,c.jpg" gives "a.jpg,b.jpg,c.jpg".
							// Otherwise the returned string becomes the order's pics and no copy
							// is made.
							if (orderDO.getPics() != null) {
								String[] dirs = { "ce" };
								UtilPic.copyFilePub(_adapterPicLocal.getPics(),
										dirs, pics.split(","));
								orderDO.setPics(new StringBuilder(orderDO
										.getPics()).append(",").append(pics)
										.toString());
							} else
								orderDO.setPics(pics);
							// The dialog is dismissed before the callback runs, and the callback
							// receives the full response object.
							dg.dismiss();
							_callback.suc(jo);
						}
					}
				});
	}

}
