/*
 * Lets the user spread an order's quantity over the production days of its goods and saves the
 * result. The constructor fetches the goods' day list and seeds the _nums table from the days
 * already stored on the order. It then opens a checkbox list; if the goods have no days, it offers
 * a jump to the goods screen instead. Checkbox clicks and the quantity prompt keep numChecked,
 * posiFirstChecked and numGoodsChecked in step with _nums, and the first checked day takes
 * whatever quantity the others leave. Confirming posts add, set and delete lists, and only on
 * success writes the new days and tag back into the order and calls the callback.
 */
package com.seldevan.ws.basic.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.seldevan.supply.basic.GoodsProdDayDO;
import com.seldevan.ws.basic.goods.ActSupplyBasicGoods;
import com.seldevan.ws.basic.goods.LogicGoodsWsBasic;
import com.seldevan.ws.basic.goods.SupplyGoodsDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DialogSetProdDay {
	private WsBasicOgDO _og;
	/**
	 * Total order quantity, copied once at construction; the checked days' quantities must sum to
	 * it.
	 */
	private short _numOg;
	private CallbackBbg _callback;
	private Context _context;
	/**
	 * Ids of the order's stored day records, indexed like the fetched day list; an entry stays 0
	 * for a day the order never had.
	 */
	private long[] ogdIds;
	/**
	 * Per fetched day: [0] is 1 when checked, [1] is the quantity now chosen, and [2] is the
	 * quantity already saved, used to decide between add, set and delete.
	 */
	private short[][] _nums;
	/**
	 * posiFirstChecked is the day holding the remainder (-1 if none); numChecked counts checked
	 * days; numGoodsChecked sums the quantities typed for every other checked day.
	 */
	private int posiFirstChecked = -1, numChecked, numGoodsChecked;
	private AdapterProdDay _adapter;

	DialogSetProdDay(final Context context, final WsBasicOgDO og,
			final ISupplier supplier, CallbackBbg callback) {
		_context = context;
		_og = og;
		_callback = callback;
		_numOg = og.getNum();

		final LogicGoodsWsBasic logicGoods = LogicGoodsWsBasic.getIns();
		logicGoods.rqGetProdDayList(og.getGid(), supplier, new CallbackBbg() {
			public void suc(Object rs) {
				final List<GoodsProdDayDO> prodDaysSystem = (List<GoodsProdDayDO>) rs;
				final int len = prodDaysSystem.size();
				if (len > 0) {
					List<GoodsProdDayDO> prodDaysOg = og.getProdDays();
					// Sized from the fetched list so adapter positions index straight into _nums
					// and ogdIds.
					_nums = new short[len][3];
					ogdIds = new long[len];
					if (prodDaysOg != null) {
						int j = 0, i, lenDaysOg;
						lenDaysOg = prodDaysOg.size();
						// numChecked starts at the number of stored days, even if one of them is
						// not found in the fetched list.
						for (numChecked = lenDaysOg; j < lenDaysOg; j++) {
							int dayOg = prodDaysOg.get(j).getProdDay();
							for (i = 0; i < len; i++) {
								if (prodDaysSystem.get(i).getProdDay() == dayOg) {
									_nums[i][0] = 1;
									_nums[i][1] = _nums[i][2] = prodDaysOg
											.get(j).getNum();
									ogdIds[i] = prodDaysOg.get(j).getId();
									// A single stored day becomes the remainder holder, so its
									// quantity stays out of numGoodsChecked; with several stored
									// days, each counts as an explicit quantity and no day holds
									// the remainder.
									if (lenDaysOg == 1)
										posiFirstChecked = i;
									else
										numGoodsChecked += _nums[i][2];
									break;
								}
							}
						}
					}
					// Reached only when the goods have at least one day, so the adapter and _nums
					// are never empty.
					showDialog(supplier, prodDaysSystem);
				} else
					new AlertDialog.Builder(context)
							.setTitle(R.string.dialog_alert)
							.setMessage(R.string.prod_day_order_dm_no_day)
							.setNegativeButton(R.string.cancel, null)
							.setPositiveButton(R.string.dbt_set_go,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											gotoAddNewProdDay(supplier);
										}
									}).create().show();
			}
		});
	}

	/**
	 * Builds the order's record for one checked day and queues a request entry only when its
	 * quantity changed. A saved quantity of 0 means a new record, which is queued under add, while
	 * any other saved quantity is queued under set with the record id.
	 */
	private void addRqMapItem(GoodsProdDayDO pre, short numNew, short numPre,
			long ogdid, List<Map<String, Object>> rqListAdd,
			List<Map<String, Object>> rqListSet,
			List<GoodsProdDayDO> listAdd, List<GoodsProdDayDO> listNew) {
		GoodsProdDayDO insOg = pre.getInsOg(ogdid, numNew);
		// Every checked day goes into listNew, changed or not, because listNew replaces the
		// order's whole day list on success.
		listNew.add(insOg);

		if (numNew != numPre) {
			Map<String, Object> mapItem = new HashMap<String, Object>(5);
			mapItem.put("num", numNew);
			mapItem.put("pdid", insOg.getId());
			mapItem.put("keepUnit", insOg.getKeepUnit());
			mapItem.put("keepLen", insOg.getKeepLen());
			mapItem.put("prodDay", insOg.getProdDay());
			if (numPre == 0) {
				rqListAdd.add(mapItem);
				// listAdd keeps the same order as rqListAdd, so the ids returned by the server can
				// be matched by position.
				listAdd.add(insOg);
			} else {
				mapItem.put("id", ogdid);
				rqListSet.add(mapItem);
			}
		}
	}

	private void gotoAddNewProdDay(final ISupplier supplier) {
		final LogicGoodsWsBasic logicGoods = LogicGoodsWsBasic.getIns();
		logicGoods.rqGetAllGoodsShop(_context, supplier, new CallbackBbg() {
			public void suc(Object rs) {
				// Looks the goods up only after the shop's goods list has been reloaded; if they
				// are missing, the user just gets an alert.
				SupplyGoodsDO goodsDO = logicGoods.getGoods(_og.getGid());
				if (goodsDO != null) {
					ActSupplyBasicGoods.setGoods(goodsDO, supplier);
					_context.startActivity(new Intent(_context,
							ActSupplyBasicGoods.class));
				} else
					new AlertDialog.Builder(_context)
							.setTitle(R.string.dialog_alert)
							.setMessage(R.string.prod_day_order_dm_no_goods)
							.setPositiveButton(R.string.known, null).create()
							.show();
			}
		});
	}

	private void showDialog(final ISupplier supplier,
			final List<GoodsProdDayDO> prodDays) {
		final ListView lv = new ListView(_context);
		_adapter = new AdapterProdDay(prodDays);
		lv.setAdapter(_adapter);
		lv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		final AlertDialog dg = new AlertDialog.Builder(_context)
				.setTitle(
						_context.getString(R.string.prod_day_order_set)
								.replace("?", _og.getName()))
				.setView(lv)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.prod_day_add, null)
				.setPositiveButton(R.string.confirm, null).create();
		// The buttons exist only after show(), and replacing their click listener keeps the dialog
		// open until the code dismisses it, for example when a request fails.
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						rqSetKeep(dg, supplier, lv, prodDays);
					}
				});
		dg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						gotoAddNewProdDay(supplier);
						dg.dismiss();
					}
				});
	}

	/**
	 * Turns the checked state into one request. A checked day with quantity 0 is the remainder day
	 * and is handled last; unchecked days that had a saved quantity are deleted. If nothing is
	 * checked and nothing was stored, the dialog just closes.
	 */
	private void rqSetKeep(final AlertDialog dg, final ISupplier supplier,
			final ListView lv, final List<GoodsProdDayDO> prodDays) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<Map<String, Object>> rqListAdd = null, rqListSet = null;
		List<Long> rqListDel;
		final List<GoodsProdDayDO> listPre = _og.getProdDays(), listNew;
		final List<GoodsProdDayDO> listAdd = new ArrayList<GoodsProdDayDO>();
		byte tag = _og.getTag();

		if (numChecked > 0) {
			// With days chosen, tag bit 0 is set and bit 6 cleared; the branch for removing every
			// day does the reverse.
			tag |= 1;
			tag &= ~(1 << 6);
			int i = 0, len, numAll = 0;
			listNew = new ArrayList<GoodsProdDayDO>();
			rqListAdd = new ArrayList<Map<String, Object>>();
			rqListSet = new ArrayList<Map<String, Object>>();
			rqListDel = new ArrayList<Long>();

			// A checked day with quantity 0 is the remainder holder; it is sent after the loop,
			// once the other quantities are known.
			int iUnsetNum = -1;
			short[][] nums = _nums;
			GoodsProdDayDO pre;
			for (len = nums.length; i < len; i++) {
				pre = prodDays.get(i);
				if (nums[i][0] > 0) {
					short num = nums[i][1];
					if (num == 0)
						iUnsetNum = i;
					else {
						// A lone checked day always carries the whole order quantity, whatever
						// value it had.
						if (numChecked == 1)
							nums[i][1] = _numOg;
						addRqMapItem(pre, nums[i][1], nums[i][2], ogdIds[i],
								rqListAdd, rqListSet, listAdd, listNew);
						// num is read before the lone-day override, so numAll holds only the
						// explicitly set quantities.
						numAll += num;
					}
				} else if (nums[i][2] > 0)
					rqListDel.add(ogdIds[i]);
			}
			if (iUnsetNum > -1) {
				int num = _numOg - numAll;
				// Example: an order of 10 with one day set to 3 gives the remainder day 10 - 3 =
				// 7.
				addRqMapItem(prodDays.get(iUnsetNum), (short) num,
						nums[iUnsetNum][2], ogdIds[iUnsetNum], rqListAdd,
						rqListSet, listAdd, listNew);
			}

			if (rqListAdd.size() > 0)
				map.put("add", rqListAdd);
			if (rqListSet.size() > 0)
				map.put("set", rqListSet);
			if (rqListDel.size() > 0)
				map.put("del", rqListDel);
		} else if (listPre != null) {
			listNew = null;
			tag |= (1 << 6);
			tag &= ~1;
			// Nothing is checked but the order has stored days, so every stored record id is sent
			// for deletion and the order's list becomes null.
			rqListDel = new ArrayList<Long>(listPre.size());
			for (int i = 0; i < listPre.size(); i++)
				rqListDel.add(listPre.get(i).getId());
			map.put("del", rqListDel);
		} else {
			dg.dismiss();
			return;
		}

		map.put("ogid", _og.getId());
		map.put("st", supplier.getType());
		map.put("editor", ShopBean.getIns().getUid());
		// The tag is sent only when it changed, and the local copy is updated once the request
		// succeeds.
		if (tag != _og.getTag()) {
			map.put("tag", tag);
		}
		final byte _tag = tag;
		final List<GoodsProdDayDO> _listNew = listNew;
		// On failure the handler does nothing, so the dialog and the order stay as they were and
		// the user can retry.
		NetBbg.postBbgUi("supply/setOgProdDay", map, new Handler() {
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					final JSONObject jo = (JSONObject) msg.obj;
					// The data array holds the new record ids in the order the add entries were
					// sent.
					JSONArray jaIdsAdd = BbgJSONUtil.getJSONArray(jo, "data");
					if (jaIdsAdd != null) {
						int i = 0, len = jaIdsAdd.length();
						for (; i < len; i++)
							try {
								listAdd.get(i).setId(jaIdsAdd.getLong(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
					_og.setTag(_tag);
					_og.setProdDays(_listNew);
					dg.dismiss();
					_callback.suc(jo);
				}
			}
		});
	}

	/**
	 * Asks for the quantity of a day checked while another is already checked; numChecked has
	 * already counted it. Cancel unchecks the box and undoes that count.
	 */
	private void showDialogNum(final CheckBox cb, final GoodsProdDayDO prodDay,
			final int posi) {
		View v = LayoutInflater.from(_context).inflate(
				R.layout.ws_basic_og_prod_day_item, null);
		final EditText etNum = (EditText) v.findViewById(R.id.wbopdi_et_num);
		((TextView) v.findViewById(R.id.wbopdi_tv_unit))
				.setText(_og.getUnit());
		final AlertDialog dg = new AlertDialog.Builder(_context).setTitle(
				MyUtils.getDayFull(prodDay.getProdDay())
						.insert(0, ", ").insert(0, _og.getName())).setView(v)
				.setPositiveButton(R.string.confirm, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								cb.setChecked(false);
								--numChecked;
							}
						}).create();
		dg.show();
		// -1 is DialogInterface.BUTTON_POSITIVE.
		dg.getButton(-1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sNum = etNum.getText().toString().trim();
				if (sNum.length() != 0) {
					short num;
					try {
						num = Short.parseShort(sNum);
					} catch (NumberFormatException e) {
						Toast.makeText(_context, R.string.prod_day_num_error,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// A quantity below 1 is ignored without a message, and the prompt stays open.
					if (num >= 1) {
						short numAll = (short) (numGoodsChecked + num);
						// Example: order 10, other days 4, new entry 3 gives numAll 7 and a
						// remainder of 3 for the first day; entering 7 instead would leave -1,
						// which is rejected.
						short numOgSubAll = (short) (_numOg - numAll);
						if (numOgSubAll < 0)
							Toast.makeText(_context, R.string.prod_day_num_error,
									Toast.LENGTH_SHORT).show();
						else {
							// If the typed quantities use the whole order, the remainder day would
							// get 0, so it is unchecked and drops out of numChecked.
							if (numAll == _numOg && posiFirstChecked > -1) {
								_nums[posiFirstChecked][0] = 0;
								posiFirstChecked = -1;
								--numChecked;
							}
							// Otherwise the remainder day is given whatever quantity is left.
							if (posiFirstChecked > -1)
								if (numOgSubAll > 0)
									_nums[posiFirstChecked][1] = numOgSubAll;
								else {
									_nums[posiFirstChecked][0] = 0;
									if (numChecked == 2)
										posiFirstChecked = posi;
									else
										posiFirstChecked = -1;
								}
							_nums[posi][0] = 1;
							_nums[posi][1] = num;
							numGoodsChecked = numAll;
							// The day left alone carries the whole quantity as the first checked day.
							if (numChecked == 1) {
								posiFirstChecked = posi;
								numGoodsChecked = 0;
							}
							dg.dismiss();

							_adapter.notifyDataSetChanged();
						}
					}
				}
			}
		});
	}

	/**
	 * Shows one checkbox per fetched day and applies clicks to the shared counters.
	 */
	private class AdapterProdDay extends BaseAdapter {
		LayoutInflater _inf;
		List<GoodsProdDayDO> _prodDays;

		AdapterProdDay(List<GoodsProdDayDO> prodDays) {
			_inf = LayoutInflater.from(_context);
			_prodDays = prodDays;
		}

		public int getCount() {
			return _prodDays.size();
		}

		public Object getItem(int position) {
			return _prodDays.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View v, ViewGroup parent) {
			// A new row is inflated on every call and the recycled view is ignored; the layout's
			// root is the CheckBox itself.
			v = _inf.inflate(R.layout.item_cb, null);
			final GoodsProdDayDO prodDay = _prodDays.get(position);
			final CheckBox cbProdDay = (CheckBox) v;
			cbProdDay.setText(MyUtils.getDayFull(prodDay.getProdDay()));
			if (_nums[position][0] > 0) {
				// Checked rows show their quantity and the order's unit after the day name.
				cbProdDay.append(new StringBuilder(", ").append(_nums[position][1])
						.append(_og.getUnit()));
				cbProdDay.setChecked(true);
			} else
				cbProdDay.setChecked(false);

			cbProdDay.setClickable(true);
			cbProdDay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A CheckBox has already toggled when onClick runs, so isChecked() is the new
					// state.
					if (cbProdDay.isChecked())
						if (++numChecked < 2) {
							posiFirstChecked = position;
							_nums[position][0] = 1;
							_nums[position][1] = _numOg;
							AdapterProdDay.this.notifyDataSetChanged();
						} else
							showDialogNum(cbProdDay, prodDay, position);
					else {
						--numChecked;
						_nums[position][0] = 0;
						// The remainder day's quantity was never in numGoodsChecked, so only other
						// days are subtracted; unchecking the remainder day leaves the other days'
						// quantities as they are.
						if (posiFirstChecked == position)
							posiFirstChecked = -1;
						else
							numGoodsChecked -= _nums[position][1];
						AdapterProdDay.this.notifyDataSetChanged();
					}
				}
			});
			return v;
		}
	}
}
