/*
 * Backs one list of time ranges for one type code. Every row shows a begin and an end time. When
 * the shop isCap, every row except the last can be edited, modified or deleted, and the last row
 * is a blank TimeRange used to add a new range. Tapping a time field opens a picker that writes
 * into that row's TimeRange. The set, delete and add actions post to the server, and on success
 * delete and add change the shared list and refresh the rows.
 */
package com.seldevan.mer.shop.time;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.sql.Time;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONObject;

final class AdapterTime extends BaseAdapter {
	private List<TimeRange> _listTime;
	private Context context;
	private String _type;
	private ShopBean mShop = ShopBean.getIns();

	AdapterTime(Context context, List<TimeRange> listTime, String type) {
		_listTime = listTime;
		this.context = context;
		_type = type;
	}

	@Override
	public int getCount() {
		return _listTime.size();
	}

	@Override
	public Object getItem(int position) {
		return _listTime.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call instead of reusing convertView, so the holder and
		// listeners built here belong to this row only.
		convertView = LayoutInflater.from(context).inflate(R.layout.item_open_time, null);
		final ViewHolder holder = new ViewHolder();
		holder.etBegin = (EditText) convertView.findViewById(R.id.ict_et_begin);
		holder.etEnd = (EditText) convertView.findViewById(R.id.ict_et_end);
		// When the shop is not isCap, the rows are read-only and get no listeners.
		if (mShop.isCap()) {
			final TimeRange beanCourTime = _listTime.get(position);
			MyOnClickListener lsn = new MyOnClickListener(holder, beanCourTime);
			holder.etBegin.setOnClickListener(lsn);
			holder.etEnd.setOnClickListener(lsn);
			holder.btSet = (TextView) convertView.findViewById(R.id.ict_set);
			holder.btDel = (TextView) convertView.findViewById(R.id.ict_del);
			holder.btSet.setVisibility(View.VISIBLE);
			// Every row but the last is an existing range. The last row is the blank entry
			// appended by ActShopTime and by a successful add.
			if (position < _listTime.size() - 1) {
				holder.etBegin.setText(MyUtils.getFormatTime(beanCourTime.getTimeBegin()));
				holder.etEnd.setText(MyUtils.getFormatTime(beanCourTime.getTimeEnd()));
				holder.btSet.setText(R.string.modify);
				holder.btDel.setVisibility(View.VISIBLE);
				holder.btSet.setOnClickListener(lsn);
				holder.btDel.setOnClickListener(lsn);
			} else {
				// The add row shows only hints. Its fields still get the picker listener (above),
				// so picking times fills the blank TimeRange that rqAddTime later sends.
				holder.etBegin.setHint(com.seldevan.common.R.string.time_begin);
				holder.etEnd.setHint(com.seldevan.common.R.string.time_end);
				holder.btSet.setText(R.string.add);
				holder.btSet.setOnClickListener(new OnAddClickListener(holder));
			}
		} else {
			TimeRange beanCourTime = _listTime.get(position);
			holder.etBegin.setText(MyUtils.getFormatTime(beanCourTime.getTimeBegin()));
			holder.etEnd.setText(MyUtils.getFormatTime(beanCourTime.getTimeEnd()));
		}
		return convertView;
	}

	private void rqSetTime(final TimeRange time) {
		// The isLegal check lets begin equal end but rejects a begin later than end, and nothing
		// is sent in that case.
		if (time.isLegal()) {
			Map<String, Object> map = getRqTimeData(time);
			// Adding "id" is what makes this an update of an existing range. rqAddTime sends the
			// same body without it.
			map.put("id", time.getId());
			NetBbg.postBbgUi("mer/set_time", map, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (NetBbg.isSuc(msg))
						toast(R.string.t_set_suc);
					else
						toast(com.seldevan.common.R.string.t_set_fail);
				}
			});
		} else
			toast(R.string.time_range_illegal);
	}

	/**
	 * Builds the shared request body: "fk" is the shop id, and "type" is this adapter's type code,
	 * so a range is saved under the tab it was edited in.
	 */
	private Map<String, Object> getRqTimeData(final TimeRange time) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", mShop.getId());
		map.put("timeBegin", time.getTimeBegin());
		map.put("timeEnd", time.getTimeEnd());
		map.put("type", _type);
		map.put("rqT", 1);
		return map;
	}

	private void rqDelTime(final TimeRange time) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", time.getId());
		map.put("fk", mShop.getId());
		map.put("rqT", 1);
		NetBbg.postBbgUi("mer/del_time", map, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					// TimeRange does not override equals, so this removes that exact object from
					// the shared list.
					_listTime.remove(time);
					notifyDataSetChanged();
					toast(R.string.t_del_suc);
				}
			}
		});
	}

	private class OnAddClickListener implements View.OnClickListener {
		private ViewHolder viewHolder;

		public OnAddClickListener(ViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			rqAddTime();
		}

		private boolean nullOfEt(EditText et) {
			return et.getText().toString().trim().equals("");
		}

		private void rqAddTime() {
			if (nullOfEt(viewHolder.etBegin) || nullOfEt(viewHolder.etEnd))
				toast(R.string.time_range_is_null);
			else {
				// The last element is the blank add-row range, whose times the picker has already
				// set.
				final TimeRange time = _listTime.get(_listTime.size() - 1);
				if (time.isLegal()) {
					Map<String, Object> map = getRqTimeData(time);
					NetBbg.postBbgUi("mer/add_time", map, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (NetBbg.isSuc(msg)) {
								// The server returns the new id under "data", which turns the
								// blank range into a stored one. A new blank range is then
								// appended, so the add row moves down; for example, a list of size
								// 3 becomes size 4.
								time.setId(JSONUtil.getLong((JSONObject) msg.obj, "data"));
								_listTime.add(new TimeRange());
								notifyDataSetChanged();
								toast(com.seldevan.common.R.string.t_add_suc);
							} else
								toast(com.seldevan.common.R.string.t_add_fail);
						}
					});
				} else
					toast(R.string.time_range_illegal);
			}
		}
	}

	private class ViewHolder {
		EditText etBegin;
		EditText etEnd;
		TextView btDel;
		TextView btSet;
	}

	private class MyOnClickListener implements View.OnClickListener {
		private TimeRange beanCourTime;
		private ViewHolder holder;

		public MyOnClickListener(ViewHolder holder, TimeRange beanCourTime) {
			this.beanCourTime = beanCourTime;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ict_et_begin:
				showDialog(holder, beanCourTime, false);
				break;
			case R.id.ict_et_end:
				showDialog(holder, beanCourTime, true);
				break;
			case R.id.ict_set:
				rqSetTime(beanCourTime);
				break;
			case R.id.ict_del:
				rqDelTime(beanCourTime);
				break;
			}
		}
	}

	/**
	 * The picker starts from the range's current millis. The Time object is changed by setHours
	 * and setMinutes, which work in the local time zone, and getTime reads the result back as
	 * millis for the TimeRange.
	 */
	private void showDialog(final ViewHolder holder, final TimeRange timeRange, final boolean isEnd) {
		final Time time;
		if (isEnd)
			time = new Time(timeRange.getTimeEnd());
		else
			time = new Time(timeRange.getTimeBegin());
		new TimePickerDialog(context, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				time.setHours(hourOfDay);
				time.setMinutes(minute);
				String tmp = MyUtils.getFormatTime(hourOfDay, minute).toString();
				if (isEnd) {
					holder.etEnd.setText(tmp);
					timeRange.setTimeEnd(time.getTime());
				} else {
					// setTimeBegin may adjust the stored value, so the text shown can come from
					// the picked hour and minute rather than from the stored millis.
					timeRange.setTimeBegin(time.getTime());
					holder.etBegin.setText(tmp);
				}
			}
		}, time.getHours(), time.getMinutes(), true).show();
	}

	private void toast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("unused")
	private void toast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
