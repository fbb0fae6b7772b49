/*
 * Shows and edits the shop's list of freight plans inside a LinearLayout, with the `ShopBean`
 * singleton as the shared source of shop id, tags and the plan list. The constructor binds two
 * option checkboxes to shop tag flags. If the shop's plans are not loaded yet, it fetches them
 * before building the list; otherwise it builds the list at once. When the shop reports `isCap`, a
 * footer row opens an add dialog and a long press opens an options dialog to edit, delete or make
 * a plan the default. Each change is posted to a server endpoint, and the local list and adapter
 * change only when the response's "ok" equals 1.
 */
package com.seldevan.mer.shop.cour;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.cons.CourMethod;
import com.seldevan.cons.ShopTag2;
import com.seldevan.mer.shop.zone.ActShopZone;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.utils.NetUtil;
import com.vellerix.mer.widget.WdMoneyInput;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private view meant to be created in code; it inflates its own layout into itself, so it
 * needs no XML attributes.
 */
final class ViewFreight extends LinearLayout {

	private ShopBean mShop = ShopBean.getIns();

	private CheckBox _cbFreightMulti;
	private CheckBox _cbAsCour;
	private ListView _lvFreight;
	/**
	 * When false, the next change of the multi-plan checkbox sends no tag request and only sets
	 * this flag back to true.
	 */
	private boolean _canChangeOpt = true;

	/**
	 * Rows of the list view in the same order as this list, so list positions from clicks and
	 * dialogs index straight into it.
	 */
	private List<BeanFreight> _listFreight;
	private AdapterFreight _adapterFreight;

	private Context _context;

	@SuppressLint("HandlerLeak")
	ViewFreight(Context context) {
		super(context);
		_context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.cour_v_freight, this, true);
		_cbFreightMulti = (CheckBox) view.findViewById(R.id.asc_cb);
		_cbAsCour = (CheckBox) view.findViewById(R.id.asc_cb_as_cour);
		_lvFreight = (ListView) view.findViewById(R.id.asc_lv_freight);

		// Both boxes start from the shop's tag bits, before any listener is attached, so the
		// initial state sends no request.
		_cbAsCour.setChecked(mShop.hasTag2(ShopTag2.TAG_FREIGHT_AS_COUR));
		_cbFreightMulti.setChecked(mShop.hasTag2(ShopTag2.TAG_FREIGHT_MULTI));
		// Each user toggle of the multi-plan box sends its new checked state as the
		// TAG_FREIGHT_MULTI tag.
		_cbFreightMulti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (_canChangeOpt) {
					rqOptFunction();
				} else {
					_canChangeOpt = true;
				}
			}
		});

		// Uses a click listener, so the setChecked(false) revert below fires no handler and sends
		// no second request.
		_cbAsCour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_cbAsCour.isChecked()) {
					// Enabling the as-courier option is allowed only in third-party courier mode
					// with a courier set; otherwise the box is unchecked again and a toast
					// explains why.
					if (isAsCourValid()) {
						NetUtil.rqSetTag(0, ShopTag2.TAG_FREIGHT_AS_COUR, true);
					} else {
						_cbAsCour.setChecked(false);
						toast(R.string.amc_t_error_as_cour_checked);
					}
				} else {
					NetUtil.rqSetTag(0, ShopTag2.TAG_FREIGHT_AS_COUR, false);
				}

			}
		});


		if (mShop.isFreightUninited()) {// 配送方案未初始化
			// The handler runs initData for any message it receives, so the list is built once the
			// fetch calls back, whatever its outcome.
			NetUtil.getInstance().getFreight(_context, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					initData();
				}
			});
		} else {
			initData();
		}
	}



	/**
	 * True only when the courier mode is THIRD and a courier object exists.
	 */
	private boolean isAsCourValid() {
		return mShop.getCourMode() == CourMethod.THIRD && mShop.getCour() != null;
	}

	@SuppressLint("InflateParams")
	private void initData() {

		// Editing controls are added only for shops where isCap is true; other shops get a
		// read-only list.
		if (mShop.isCap()) {
			View footer = LayoutInflater.from(_context).inflate(R.layout.item_footer_bt, null);
			((TextView) footer.findViewById(R.id.ifb)).setText(R.string.sc_tv_add);
			_lvFreight.addFooterView(footer);
			footer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogSetName(null);
				}
			});

			_lvFreight.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showDialogOpt(position);
					return true;
				}
			});
		}

		// The adapter wraps the same list this view adds to and removes from, so
		// notifyDataSetChanged after each change redraws the rows.
		_listFreight = mShop.getListFreight();
		_adapterFreight = new AdapterFreight(_context, _listFreight);
		_lvFreight.setAdapter(_adapterFreight);
	}

	/**
	 * Negative button edits, positive button deletes, and a neutral "set default" button appears
	 * only for a plan that is not already the default.
	 */
	private void showDialogOpt(final int position) {
		final BeanFreight freight = _listFreight.get(position);
		AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
		dialog.setNegativeButton(R.string.sc_dt_opt_set, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogSetName(freight);
			}
		}).setPositiveButton(com.seldevan.common.R.string.del, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDialogDel(position);
			}
		});

		if (!freight.isDef()) {
			dialog.setNeutralButton(R.string.sc_dt_opt_def, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rqSetDef(freight);
				}
			});
		}
		dialog.create().show();
	}

	private void showDialogDel(final int position) {
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.sc_dm_del)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDel(position);
					}
				})
				.create()
				.show();
	}

	/**
	 * The index chosen in the dialog is reused after the server replies, to remove the row
	 * locally.
	 */
	private void rqDel(final int position) {
		BeanFreight freight = _listFreight.get(position);
		JSONObject params = new JSONObject();
		try {
			params.put("id", freight.getId());
			params.put("fk", mShop.getId());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		String url = MyProperUtil.getUrl(_context, "del_freight");
		new DhNet(url, MyUtils.packPostData(params)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A missing "ok" reads as 0 and is treated as a failure.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					toast(R.string.sc_t_del_suc);
					_listFreight.remove(position);
					_adapterFreight.notifyDataSetChanged();
				} else {
					// On failure the server's "data" object carries the addresses to list in the
					// dialog.
					showDialogAddrNoSfid(BbgJSONUtil.getJSONObject(response.jSON(), "data"),
							R.string.sc_dm_det_freight_failure);
				}
			}
		});
	}


	/**
	 * A null plan means "add new"; a non-null plan prefills the form and the confirm button
	 * updates that plan.
	 */
	@SuppressLint("InflateParams")
	private void showDialogSetName(final BeanFreight freight) {

		View v = LayoutInflater.from(_context).inflate(R.layout.dialog_freight, null);
		final EditText etName = (EditText) v.findViewById(R.id.df_et_name);
		final CheckBox cbMinFreight = (CheckBox) v.findViewById(R.id.df_cb_min_freight);
		final CheckBox cbFreight = (CheckBox) v.findViewById(R.id.df_cb_freight);
		final CheckBox cbFreeFreight = (CheckBox) v.findViewById(R.id.df_cb_free_freight);
		final CheckBox cbDelayTime = (CheckBox) v.findViewById(R.id.df_cb_delay_time);
		final WdMoneyInput wmiMinFreight = (WdMoneyInput) v.findViewById(R.id.df_wni_min_freight);
		final WdMoneyInput wmiFreight = (WdMoneyInput) v.findViewById(R.id.df_wni_freight);
		final WdMoneyInput wmiFreeFreight = (WdMoneyInput) v.findViewById(R.id.df_wni_free_freight);
		final View vDelayTime = v.findViewById(R.id.df_v_delay_time);
		final EditText etDelayTime = (EditText) v.findViewById(R.id.df_et_delay_time);

		// Prefill runs before the checkbox listeners are attached, so showMoneyInput must set
		// visibility itself instead of relying on the listener.
		final int titleId;
		if (freight != null) {
			etName.setText(freight.getName());
			showMoneyInput(freight.getMinPoint(), wmiMinFreight, cbMinFreight);
			showMoneyInput(freight.getFee(), wmiFreight, cbFreight);
			showMoneyInput(freight.getFreePoint(), wmiFreeFreight, cbFreeFreight);
			if (freight.getDelayTime() != null) {
				cbDelayTime.setChecked(true);
				etDelayTime.setVisibility(View.VISIBLE);
				etDelayTime.setText(freight.getDelayTime().toString());
			}
			titleId = R.string.sc_dt_opt_set;
		} else {
			// The first plan of an empty list gets a suggested name; later plans start with an
			// empty name field.
			if (_listFreight.isEmpty()) {
				etName.setText(R.string.sc_et_freight_name_first);
			}
			titleId = R.string.sc_tv_add;
		}
		// One listener serves all four boxes: it maps the box id to its input view, focuses the
		// input, and shows the view when checked or hides it when unchecked.
		CompoundButton.OnCheckedChangeListener _cbCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View vTmp;
				switch (buttonView.getId()) {
					case R.id.df_cb_min_freight:
						vTmp = wmiMinFreight;
						wmiMinFreight.requestFocusEt();
						break;
					case R.id.df_cb_freight:
						vTmp = wmiFreight;
						wmiFreight.requestFocusEt();
						break;
					case R.id.df_cb_free_freight:
						vTmp = wmiFreeFreight;
						wmiFreeFreight.requestFocusEt();
						break;
					case R.id.df_cb_delay_time:
						vTmp = vDelayTime;
						etDelayTime.requestFocus();
						break;
					default:
						vTmp = null;
						break;
				}
				vTmp.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		};
		cbMinFreight.setOnCheckedChangeListener(_cbCheckChangeListener);
		cbFreight.setOnCheckedChangeListener(_cbCheckChangeListener);
		cbFreeFreight.setOnCheckedChangeListener(_cbCheckChangeListener);
		cbDelayTime.setOnCheckedChangeListener(_cbCheckChangeListener);

		// The positive button gets no listener here and is rebound after show(), because getButton
		// returns the buttons only once the dialog is shown. Replacing the button's own click
		// listener also stops the automatic dismiss, so a rejected empty name keeps the dialog
		// open.
		final AlertDialog dialog = new AlertDialog.Builder(_context)
				.setTitle(titleId)
				.setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null).create();
		dialog.show();

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name = etName.getText().toString().trim();
				if (name.length() == 0) {
					toast(R.string.sc_t_name_null);
					return;
				}

				// The delay stays null when its box is unchecked or its field is empty, and null
				// is sent as "not set".
				Integer delayTime = null;
				if (cbDelayTime.isChecked()) {
					String tmpDelayTime = etDelayTime.getText().toString();
					if (!"".equals(tmpDelayTime)) {
						delayTime = Integer.valueOf(tmpDelayTime);
					}
				}
				if (freight != null) {
					rqSetFreight(freight, name
							, getFreightValue(cbMinFreight, wmiMinFreight)
							, getFreightValue(cbFreight, wmiFreight)
							, getFreightValue(cbFreeFreight, wmiFreeFreight)
							, delayTime
					);
				} else {
					rqAddFreight(name
							, getFreightValue(cbMinFreight, wmiMinFreight)
							, getFreightValue(cbFreight, wmiFreight)
							, getFreightValue(cbFreeFreight, wmiFreeFreight)
							, delayTime
					);
				}
				// Dismisses as soon as the request is sent; the list updates later, and only if
				// the server reports success.
				dialog.dismiss();
			}
		});
	}

	/**
	 * An unchecked box gives null for that field, whatever the input holds; a checked box gives
	 * the input's integer value.
	 */
	private Integer getFreightValue(CheckBox cb, WdMoneyInput wmi) {
		return cb.isChecked() ? wmi.getTextIntValue() : null;
	}

	/**
	 * Only a non-null value checks the box and shows the input; a null value leaves both in their
	 * layout state.
	 */
	private void showMoneyInput(Integer value, WdMoneyInput wmi, CheckBox cb) {
		if (value != null) {
			wmi.setVisibility(View.VISIBLE);
			wmi.setText(value);
			cb.setChecked(true);
		}
	}

	/**
	 * The fields are wrapped under a "shop" key. On success, the server's "data" is the new plan
	 * id.
	 */
	private void rqAddFreight(final String name, final Integer minFreight,
	                          final Integer freight, final Integer freeFreight, final Integer delayTime) {
		Map<String, Object> map = getRqFreight(name, minFreight, freight, freeFreight, delayTime);
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("shop", map);

		String url = MyProperUtil.getUrl(_context, "add_freight");
		new DhNet(url, MyUtils.packPostData(rqMap)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					// The default flag is computed before the add, so the first plan added to an
					// empty list becomes the default. For example, an empty list gives true; a
					// list of two gives false.
					_listFreight.add(new BeanFreight(
							BbgJSONUtil.getLong(response.jSON(), "data")
							, name
							, minFreight
							, freight
							, freeFreight
							, delayTime
							, _listFreight.isEmpty()
					));
					_adapterFreight.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Sends the plan's id and its current default flag, so editing never changes which plan is the
	 * default. On success the existing bean is updated in place.
	 */
	private void rqSetFreight(final BeanFreight beanFreight, final String name, final Integer minFreight,
	                          final Integer freight, final Integer freeFreight, final Integer delayTime) {
		Map<String, Object> map = getRqFreight(name, minFreight, freight, freeFreight, delayTime);
		map.put("id", beanFreight.getId());
		map.put("def", beanFreight.isDef());
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("shop", map);

		String url = MyProperUtil.getUrl(_context, "set_freight");
		new DhNet(url, MyUtils.packPostData(rqMap)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					beanFreight.set(name, minFreight, freight, freeFreight, delayTime);
					_adapterFreight.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Maps the form fields to the server's key names: the minimum-order value goes to "minPoint",
	 * the fee to "fee" and the free-shipping threshold to "freePoint". Null values stay in the map
	 * as unset fields.
	 */
	private Map<String, Object> getRqFreight(final String name, final Integer minFreight,
	                                         final Integer freight, final Integer freeFreight, final Integer delayTime) {
		Map<String, Object> map = new HashMap<>();
		map.put("fk", mShop.getId());
		map.put("fee", freight);
		map.put("minPoint", minFreight);
		map.put("freePoint", freeFreight);
		map.put("delayTime", delayTime);
		map.put("name", name);
		return map;
	}

	/**
	 * On success, clears the default flag on every plan and then sets it on the chosen one, so
	 * locally only this plan is marked default.
	 */
	private void rqSetDef(final BeanFreight freight) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", freight.getId());
		map.put("fk", mShop.getId());

		String url = MyProperUtil.getUrl(_context, "set_freight_def");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					for (BeanFreight tmp : _listFreight) {
						tmp.setDef(false);
					}
					freight.setDef(true);
					_adapterFreight.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Sends the box's state as read when called, which is already the new state inside the change
	 * listener.
	 */
	private void rqOptFunction() {
		NetUtil.rqSetTag(0
				, ShopTag2.TAG_FREIGHT_MULTI
				, _cbFreightMulti.isChecked());
	}


	// 司机关联地址未设置配送方案
	private void showDialogAddrNoSfid(JSONObject jo, int msgId) {
		// The message is the resource text followed by one line per address; confirming opens
		// ActShopZone.
		final StringBuilder sbMsg = new StringBuilder(_context.getString(msgId));
		sbMsg.append(getAddr(jo));
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(sbMsg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_context.startActivity(new Intent(_context, ActShopZone.class));
					}
				}).create().show();
	}

	/**
	 * Flattens up to three levels of nested "addrList" arrays into one line per deepest entry
	 * found. Each line joins the "addr" of every level on its path. A level without a child list
	 * ends its own line, and a null or empty top array gives an empty result. For example, A with
	 * children B and (C with child D) gives the lines "AB" and "ACD".
	 */
	private StringBuilder getAddr(JSONObject jo) {
		StringBuilder sbMsg = new StringBuilder();
		JSONArray array0 = BbgJSONUtil.getJSONArray(jo, "addrList");
		for (int i = 0; array0 != null && i < array0.length(); i++) {
			JSONObject jo0 = BbgJSONUtil.getJSONObjectAt(array0, i);
			String addr0 = BbgJSONUtil.getString(jo0, "addr");
			JSONArray array1 = BbgJSONUtil.getJSONArray(jo0, "addrList");
			if (array1 != null && array1.length() > 0) {
				for (int j = 0; j < array1.length(); j++) {
					JSONObject jo1 = BbgJSONUtil.getJSONObjectAt(array1, j);
					String addr1 = BbgJSONUtil.getString(jo1, "addr");
					JSONArray array2 = BbgJSONUtil.getJSONArray(jo1, "addrList");
					if (array2 != null && array2.length() > 0) {
						for (int k = 0; k < array2.length(); k++) {
							JSONObject jo2 = BbgJSONUtil.getJSONObjectAt(array2, k);
							String addr2 = BbgJSONUtil.getString(jo2, "addr");
							sbMsg.append(addr0).append(addr1).append(addr2).append("\n");
						}
					} else {
						sbMsg.append(addr0).append(addr1).append("\n");
					}
				}
			} else {
				sbMsg.append(addr0).append("\n");
			}
		}
		return sbMsg;
	}

	/**
	 * Short toast of a string resource, used for validation and success messages.
	 */
	private void toast(int resId) {
		Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
	}

}
