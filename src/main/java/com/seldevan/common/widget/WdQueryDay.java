package com.seldevan.common.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.R;

import org.json.JSONArray;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Query by a range of days. A day is packed as year * 10000 + zero-based month * 100 + day of
 * month (20240214 is 14 March 2024), as MyUtils.getDay packs it. Both ends start at today; the
 * query button hands the range to the listener. The result of each range can be kept here, so a
 * range asked again is shown without a new request.
 */
public final class WdQueryDay extends LinearLayout {

	/** A kept result's key: the first and last day of the range. */
	public static final class BeanTimeRangeQuery {
		final int dayBegin;
		final int dayEnd;

		public BeanTimeRangeQuery(int dayBegin, int dayEnd) {
			this.dayBegin = dayBegin;
			this.dayEnd = dayEnd;
		}

		@Override
		public int hashCode() {
			return dayBegin * 31 + dayEnd;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof BeanTimeRangeQuery)) {
				return false;
			}
			BeanTimeRangeQuery t = (BeanTimeRangeQuery) o;
			return t.dayBegin == dayBegin && t.dayEnd == dayEnd;
		}
	}

	/** A range's statistics: [number, first order id, last order id, total]. */
	public static class BeanStatRs extends com.vellerix.mer.bean.BeanStatRs {
		public BeanStatRs(JSONArray ja) {
			super(ja);
		}
	}

	public interface OnQueryListener {
		void query(int dayBegin, int dayEnd);
	}

	private final TextView _tvBegin;
	private final TextView _tvEnd;
	private final View _btQuery;
	private int _dayBegin;
	private int _dayEnd;
	private OnQueryListener _listener;
	private Map<BeanTimeRangeQuery, Object> _mapRs = new HashMap<BeanTimeRangeQuery, Object>();

	public WdQueryDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.wd_query_day, this, true);
		_tvBegin = (TextView) v.findViewById(R.id.wqd_tv_begin);
		_tvEnd = (TextView) v.findViewById(R.id.wqd_tv_end);
		_btQuery = v.findViewById(R.id.wqd_bt_query);
		_dayBegin = _dayEnd = getDay(Calendar.getInstance());
		showDays();
		_tvBegin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogDay(true);
			}
		});
		_tvEnd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogDay(false);
			}
		});
		_btQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exeQuery();
			}
		});
	}

	private static int getDay(Calendar cld) {
		return cld.get(Calendar.YEAR) * 10000 + cld.get(Calendar.MONTH) * 100 + cld.get(Calendar.DAY_OF_MONTH);
	}

	private static String format(int day) {
		int md = day % 10000;
		return new StringBuilder().append(day / 10000).append('-').append(md / 100 + 1).append('-').append(md % 100).toString();
	}

	private void showDays() {
		_tvBegin.setText(format(_dayBegin));
		_tvEnd.setText(format(_dayEnd));
	}

	private void showDialogDay(final boolean isBegin) {
		int day = isBegin ? _dayBegin : _dayEnd;
		int md = day % 10000;
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				int d = year * 10000 + monthOfYear * 100 + dayOfMonth;
				if (isBegin) {
					_dayBegin = d;
				} else {
					_dayEnd = d;
				}
				showDays();
			}
		}, day / 10000, md / 100, md % 100).show();
	}

	public void setOnQueryListener(OnQueryListener listener) {
		_listener = listener;
	}

	/** Asks the listener for the range shown; a range whose first day is after its last is refused. */
	public void exeQuery() {
		if (_dayBegin > _dayEnd) {
			Toast.makeText(getContext(), R.string.t_time_range_error, Toast.LENGTH_SHORT).show();
		} else if (_listener != null) {
			_listener.query(_dayBegin, _dayEnd);
		}
	}

	public Object getQueryRs(int dayBegin, int dayEnd) {
		return _mapRs.get(new BeanTimeRangeQuery(dayBegin, dayEnd));
	}

	/** Keeps a result for the range shown. */
	public void saveQueryRs(Object rs) {
		saveQueryRsCur(rs);
	}

	/** Keeps a result for the range shown. */
	public void saveQueryRsCur(Object rs) {
		_mapRs.put(new BeanTimeRangeQuery(_dayBegin, _dayEnd), rs);
	}

	/** All kept results, to be put back later with replaceAllRs. */
	public Map<BeanTimeRangeQuery, Object> getAllRs() {
		return _mapRs;
	}

	public void replaceAllRs(Map<BeanTimeRangeQuery, Object> mapRs) {
		_mapRs = mapRs != null ? mapRs : new HashMap<BeanTimeRangeQuery, Object>();
	}
}
