/*
 * Works on the list LogicCk.getTimes() returns and shows it through a plain ArrayAdapter. Each
 * dialog confirmation posts to the server through NetBbg, and the list changes only when the
 * response succeeds; showTimes then recomputes each deadline and redraws the rows. OrderFg opens
 * this screen for a result and picks its meal again on RESULT_OK.
 */
package com.seldevan.supply.ck;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.ct.sample.Meal;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 餐设置: the shop's meals, each a meal, its delivery time and whether it is delivered the next
 * day. The top bar's icon adds one, a tap changes one, a long press deletes one; each change is
 * made in LogicCk's meals and sets RESULT_OK.
 */
public final class TimeAct extends BaseAct {

	@InjectView(id = R.id.cta_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.cta_lv)
	private ListView lv;

	/**
	 * Read once when the activity is built; every add, replace and remove below goes to this list.
	 */
	private final List<TimeDO> _times = LogicCk.getIns().getTimes();
	private ArrayAdapter<TimeDO> _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ck_time_act);

		// The order tab put yesterday's copy of the latest meal first; it picks its meal again
		// from the meals as they are left here.
		LogicCk logic = LogicCk.getIns();
		// OrderFg stores a non-negative index only after inserting the copy, so this test tells
		// whether the copy is there. Setting -1 makes OrderFg build the copy again.
		if (logic.getItime() >= 0) {
			_times.remove(0);
			logic.setItime(-1);
		}
		wtb.setOnClickListenerRightIv(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogTime(null);
			}
		});
		// The adapter is backed by _times, so notifyDataSetChanged shows the edits made to the
		// list.
		_adapter = new ArrayAdapter<TimeDO>(this, android.R.layout.simple_list_item_1, _times);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogTime(_times.get(position));
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogDel(_times.get(position));
				// Returning true consumes the long press, so the item click does not also open the
				// edit dialog.
				return true;
			}
		});
		showTimes();
	}

	/** Each row shows its meal's day, name and time, which TimeDO works out in initDeadline. */
	private void showTimes() {
		for (TimeDO time : _times) {
			time.initDeadline();
		}
		_adapter.notifyDataSetChanged();
	}

	/** The meal, time and day of a new meal (time null) or of the one changed. */
	private void showDialogTime(final TimeDO time) {
		final View v = getLayoutInflater().inflate(R.layout.ck_time_dialog, null);
		final RadioGroup rg = (RadioGroup) v.findViewById(R.id.ctd_rg);
		final TimePicker tp = (TimePicker) v.findViewById(R.id.ctd_tp);
		final CheckBox cbDay = (CheckBox) v.findViewById(R.id.ctd_cb_day);
		tp.setIs24HourView(true);
		// A new meal keeps the layout's default radio, time and checkbox. An edited one loads its
		// meal, the hour and minute of its time, and day 1 as checked.
		if (time != null) {
			// Any meal other than breakfast or dinner checks lunch.
			rg.check(time.getMeal() == Meal.BREAKFAST ? R.id.ctd_rb_breakfast
					: time.getMeal() == Meal.DINNER ? R.id.ctd_rb_dinner : R.id.ctd_rb_lunch);
			Calendar cld = Calendar.getInstance();
			cld.setTimeInMillis(time.getTime());
			tp.setCurrentHour(cld.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cld.get(Calendar.MINUTE));
			cbDay.setChecked(time.getDay() == 1);
		}
		new AlertDialog.Builder(this).setTitle(time == null ? R.string.ck_time_add : R.string.ck_time_set).setView(v)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int checked = rg.getCheckedRadioButtonId();
						// Only the hour and minute come from the picker; the date is today, and
						// seconds and milliseconds are zeroed. Picking 07:30 sends today at
						// 07:30:00.000 in milliseconds.
						Calendar cld = Calendar.getInstance();
						cld.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
						cld.set(Calendar.MINUTE, tp.getCurrentMinute());
						cld.set(Calendar.SECOND, 0);
						cld.set(Calendar.MILLISECOND, 0);
						Map<String, Object> rqMap = new HashMap<String, Object>();
						// Any other radio id sends LUNCH, including -1 when no radio is checked.
						rqMap.put("meal", checked == R.id.ctd_rb_breakfast ? Meal.BREAKFAST
								: checked == R.id.ctd_rb_dinner ? Meal.DINNER : Meal.LUNCH);
						rqMap.put("time", cld.getTimeInMillis());
						rqMap.put("day", cbDay.isChecked() ? 1 : 0);
						rqSave(time, rqMap);
					}
				}).create().show();
	}

	private void showDialogDel(final TimeDO time) {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(time)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.del, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDel(time);
					}
				}).create().show();
	}

	/** ck/addTime for a new meal (time null), ck/setTime for a changed one. */
	private void rqSave(final TimeDO time, final Map<String, Object> rqMap) {
		// A new meal is tied to the current shop by fk; an existing one is addressed by its id.
		if (time == null) {
			rqMap.put("fk", ShopBean.getIns().getId());
		} else {
			rqMap.put("id", time.getId());
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject res) {
				if (NetBbg.isSuc(res)) {
					// The new TimeDO is built from the values sent, not from the response. Only a
					// new meal's id comes from the response's data, and it is 0 when absent.
					JSONObject jo = new JSONObject(rqMap);
					if (time == null) {
						try {
							jo.put("id", BbgJSONUtil.getLong(res, "data", 0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						_times.add(new TimeDO(jo));
					} else {
						// indexOf finds the old object, so the replacement keeps that row's place
						// in the list.
						_times.set(_times.indexOf(time), new TimeDO(jo));
					}
					// This lets OrderFg's onActivityResult rebuild its meal choice after this
					// screen closes.
					setResult(RESULT_OK);
					showTimes();
				}
			}

			@Override
			public String urlPath() {
				return time == null ? "ck/addTime" : "ck/setTime";
			}

			@Override
			public Map<String, Object> request() {
				return rqMap;
			}
		});
	}

	private void rqDel(final TimeDO time) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject res) {
				if (NetBbg.isSuc(res)) {
					// The row is removed only after the server confirms; a failed request leaves
					// it in place.
					_times.remove(time);
					setResult(RESULT_OK);
					showTimes();
				}
			}

			@Override
			public String urlPath() {
				return "ck/delTime";
			}

			@Override
			public Map<String, Object> request() {
				// Built when the request is sent, carrying only the meal's id.
				Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("id", time.getId());
				return rqMap;
			}
		});
	}
}
