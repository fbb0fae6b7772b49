/*
 * Dialog form for entering a new supplier's name, category, address, contact and phone. Its
 * positive button requires a non-empty name and category and a phone that passes
 * MyUtils.isPhonenum, then, when no existing supplier was passed in, posts the form to the server.
 * On success it appends a new BeanSeller with its category to LogicPurchase's seller list, hands
 * the response data to the callback, and closes the dialog.
 */
package com.seldevan.ct.store.supplier;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class DialogSupplier {

	public DialogSupplier(final Context ctx, final BeanSeller supplier,
			final CallbackBbg cb) {
		View v = LayoutInflater.from(ctx).inflate(
				R.layout.purchase_supplier_dg, null);

		final EditText etName = (EditText) v.findViewById(R.id.psd_et_name);
		final EditText etCata = (EditText) v.findViewById(R.id.psd_et_cata);
		final EditText etAddr = (EditText) v.findViewById(R.id.psd_et_addr);
		final EditText etLiaison = (EditText) v
				.findViewById(R.id.psd_et_liaison);
		final EditText etTel = (EditText) v.findViewById(R.id.psd_et_tel);

		// The positive button gets a null listener here and a real one after show, so a click that
		// fails validation does not close the dialog.
		final AlertDialog dg = new AlertDialog.Builder(ctx).setView(v)
				.setPositiveButton(R.string.dbt_add_confirm, null)
				.setNegativeButton(R.string.cancel, null).create();
		if (supplier == null)// 添加供货商
			dg.setTitle(R.string.supplier_add);
		// show must come before getButton, which only returns the button once the dialog has been
		// created.
		dg.show();

		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = etName.getText().toString().trim();
						if (name.length() == 0)
							MyUtils.showToastNull(ctx, R.string.supplier_name);
						else {
							String cata = etCata.getText().toString().trim();
							if (cata.length() == 0)
								MyUtils.showToastNull(ctx,
										R.string.supplier_ctg);
							else {
								// Unlike the other fields, the phone is not trimmed before
								// checking.
								String tel = etTel.getText().toString();
								if (MyUtils.isPhonenum(ctx, tel))
									if (supplier == null)
										rqAddSeller(dg, name, tel, cata,
												etLiaison.getText().toString()
														.trim(), etAddr
														.getText().toString()
														.trim(), cb);
							}
						}
					}
				});
	}

	private void rqAddSeller(final AlertDialog dg, final String name,
			final String tel, final String cata, final String liaison,
			final String addr, final CallbackBbg cb) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONObject joo = BbgJSONUtil.getJSONObject(jo, "data");
					// The category takes the cataId returned by the server, or 0 if absent,
					// together with the name typed in the form.
					CataDO cataDO = new CataDO(BbgJSONUtil.getLong(joo,
							"cataId", 0L), cata);
					// Appends to the shared cached list, which must already be loaded; the
					// caller's callback then refreshes the list view that reads the same list.
					LogicPurchase.getIns().getSellers().add(
							new BeanSeller(BbgJSONUtil.getLong(joo, "id"),
									name, cataDO, addr, tel, liaison));
					cb.suc(joo);
					dg.dismiss();
				}
			}

			@Override
			public String urlPath() {
				return "ingredient/addSupplier";
			}

			@Override
			public Map<String, Object> request() {
				// Six entries are sent, including the current shop's id as fk.
				Map<String, Object> map = new HashMap<>(7);
				map.put("name", name);
				map.put("tel", tel);
				map.put("cata", cata);
				map.put("liaison", liaison);
				map.put("addr", addr);
				map.put("fk", ShopBean.getIns().getId());
				return map;
			}
		});
	}
}
