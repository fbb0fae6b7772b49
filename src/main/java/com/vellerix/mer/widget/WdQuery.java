/*
 * Time-range filter. Two Calendars hold the begin and end times, shown as date and time texts and
 * edited through picker dialogs. The query button appears only once a listener is set, and it
 * calls the listener only when begin is before end. Results can be cached per range in a map keyed
 * by both bounds, either for explicit millisecond values or for the current calendars.
 */
package com.vellerix.mer.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.vellerix.mer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 封装时间段筛选功能
 * */
@SuppressLint("SimpleDateFormat")
public final class WdQuery extends RelativeLayout {

	private TextView tvBeginDate;
	private TextView tvBeginTime;
	private TextView tvEndDate;
	private TextView tvEndTime;
	private TextView btQuery;

	/** true：已经进行过查询 */
	private boolean isQueried = false;

	/** 上下文对象 */
	private Context _context;

	/** 开始时间的日历对象 */
	private Calendar _calendarBegin;

	/** 结束时间的日历对象 */
	private Calendar _calendarEnd;

	/**
	 * Dates are shown as two-digit year-month-day and times as 24-hour hour:minute.
	 */
	private SimpleDateFormat _sdfDate = new SimpleDateFormat("yy-MM-dd");
	private SimpleDateFormat _sdfTime = new SimpleDateFormat("HH:mm");

	public WdQuery(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;

		View layout = LayoutInflater.from(context).inflate(R.layout.wd_query,
				this, true);

		tvBeginDate = (TextView) layout.findViewById(R.id.wq_et_begin_date);
		tvBeginTime = (TextView) layout.findViewById(R.id.wq_et_begin_time);
		tvEndDate = (TextView) layout.findViewById(R.id.wq_et_end_date);
		tvEndTime = (TextView) layout.findViewById(R.id.wq_et_end_time);
		btQuery = (TextView) layout.findViewById(R.id.wq_bt_query);

		tvBeginDate.setOnClickListener(mOnClickListener);
		tvBeginTime.setOnClickListener(mOnClickListener);

		tvEndDate.setOnClickListener(mOnClickListener);
		tvEndTime.setOnClickListener(mOnClickListener);

		initDate();
	}

	/**
	 * Begin is set to the start of today and end to its last millisecond. Only the date texts are
	 * filled here. The time texts keep their layout content until a time is picked or setTimeBegin
	 * or setTimeEnd is called.
	 */
	private void initDate() {
		_calendarBegin = Calendar.getInstance();
		_calendarEnd = Calendar.getInstance();

		_calendarBegin.set(Calendar.HOUR_OF_DAY, 0);
		_calendarBegin.set(Calendar.MINUTE, 0);
		_calendarBegin.set(Calendar.SECOND, 0);
		_calendarBegin.set(Calendar.MILLISECOND, 0);

		_calendarEnd.set(Calendar.HOUR_OF_DAY, 23);
		_calendarEnd.set(Calendar.MINUTE, 59);
		_calendarEnd.set(Calendar.SECOND, 59);
		_calendarEnd.set(Calendar.MILLISECOND, 999);

		tvBeginDate.setText(_sdfDate.format(_calendarBegin.getTime()));
		tvEndDate.setText(_sdfDate.format(_calendarEnd.getTime()));
	}

	/** 设置查询监听器 */
	public void setOnQueryListener(final OnQueryListener onQqueryListener) {
		if (onQqueryListener != null) {

			btQuery.setVisibility(View.VISIBLE);
			btQuery.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The comparison is strict, so equal begin and end times are rejected with a
					// toast.
					if (_calendarBegin.compareTo(_calendarEnd) < 0) {
						// The flag is set before the listener runs, so isQueried is already true
						// inside the callback.
						isQueried = true;
						onQqueryListener.query(WdQuery.this.getTimeBegin(),
								WdQuery.this.getTimeEnd());
					} else {
						Toast.makeText(_context, R.string.t_time_range_error,
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	}

	/** 保存对应查询条件的查询结果
	 * 
	 * @param timeBegin
	 *            查询的时间点
	 * @param timeEnd
	 *            查询的时间点
	 * @param rs
	 *            查询结果
	 */
	public void saveQueryRs(long timeBegin, long timeEnd, Object rs) {
		mapRs.put(new BeanTimeRangeQuery(timeBegin, timeEnd), rs);
	}

	public Object getQueryRs(long timeBegin, long timeEnd) {
		return mapRs.get(new BeanTimeRangeQuery(timeBegin, timeEnd));
	}

	/** 保存当前查询条件的查询结果 */
	public void saveQueryRsCur(Object rs) {
		// The key is built from the calendars at call time. After the range changes, getQueryRsCur
		// looks up the new range and misses the old result.
		mapRs.put(new BeanTimeRangeQuery(), rs);
	}

	/** 获取当前查询条件的查询结果 */
	public Object getQueryRsCur() {
		return mapRs.get(new BeanTimeRangeQuery());
	}

	/** 是否进行过查询 */
	public boolean isQueried() {
		return isQueried;
	}

	public interface OnQueryListener {
		/**
		 * 实现查询功能
		 */
		void query(long timeBegin, long timeEnd);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves all four texts and chooses the calendar and picker by view id.
			switch (v.getId()) {
			case R.id.wq_et_begin_date:
				showDialogDate(_calendarBegin);
				break;

			case R.id.wq_et_begin_time:
				showDialogTime(_calendarBegin);
				break;

			case R.id.wq_et_end_date:
				showDialogDate(_calendarEnd);
				break;

			case R.id.wq_et_end_time:
				showDialogTime(_calendarEnd);
				break;

			default:
				break;
			}
		}
	};

	private void showDialogDate(final Calendar calendar) {
		DatePickerDialog dialog = new DatePickerDialog(_context,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only the date fields change, so the time of day already in the calendar
						// is kept.
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// An identity check on the calendar chooses which text to refresh.
						if (calendar == _calendarBegin) {
							tvBeginDate.setText(_sdfDate.format(_calendarBegin
									.getTime()));
						} else {
							tvEndDate.setText(_sdfDate.format(_calendarEnd
									.getTime()));
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void showDialogTime(final Calendar calendar) {
		// The last argument selects 24-hour mode, matching the HH:mm display.
		TimePickerDialog dialog = new TimePickerDialog(_context,
				TimePickerDialog.THEME_HOLO_LIGHT,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Seconds and milliseconds are not touched. The end calendar keeps 59.999
						// from initDate, so picking 18:30 gives 18:30:59.999, and begin keeps
						// 00.000.
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);

						if (calendar == _calendarBegin) {
							tvBeginTime.setText(_sdfTime.format(_calendarBegin
									.getTime()));
						} else {
							tvEndTime.setText(_sdfTime.format(_calendarEnd
									.getTime()));
						}
					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);

		dialog.show();
	}

	/**
	 * 设置开始时间
	 * 
	 * @param millis
	 *            单位毫秒
	 */
	public void setTimeBegin(long millis) {
		_calendarBegin.setTimeInMillis(millis);
		tvBeginDate.setText(_sdfDate.format(_calendarBegin.getTime()));
		tvBeginTime.setText(_sdfTime.format(_calendarBegin.getTime()));
	}

	/**
	 * 设置结束时间
	 * 
	 * @param millis
	 *            单位毫秒
	 */
	public void setTimeEnd(long millis) {
		_calendarEnd.setTimeInMillis(millis);
		tvEndDate.setText(_sdfDate.format(_calendarEnd.getTime()));
		tvEndTime.setText(_sdfTime.format(_calendarEnd.getTime()));
	}

	public long getTimeBegin() {
		return _calendarBegin.getTimeInMillis();
	}

	public long getTimeEnd() {
		return _calendarEnd.getTimeInMillis();
	}
	
	/** 日期范围查询对应结果存储结构 */
	private Map<BeanTimeRangeQuery, Object> mapRs = new HashMap<BeanTimeRangeQuery, Object>();

	/**
	 * This is a non-static inner class, so its no-argument constructor can read the outer
	 * calendars through getTimeBegin and getTimeEnd.
	 */
	private class BeanTimeRangeQuery {

		/** 单位毫秒 */
		long timeBegin;

		/** 单位毫秒 */
		long timeEnd;

		public BeanTimeRangeQuery() {
			this.timeBegin = getTimeBegin();
			this.timeEnd = getTimeEnd();
		}

		public BeanTimeRangeQuery(long timeBegin, long timeEnd) {
			this.timeBegin = timeBegin;
			this.timeEnd = timeEnd;
		}

		@Override
		public int hashCode() {
			// The hash is the begin time cut to an int. Equal keys share the same begin, so equal
			// keys always get equal hashes, as HashMap requires.
			return (int) timeBegin;
		}

		@Override
		public boolean equals(Object o) {
			boolean rs = false;
			if (o instanceof BeanTimeRangeQuery) {
				BeanTimeRangeQuery target = (BeanTimeRangeQuery) o;
				// Keys match only when both bounds are equal to the millisecond.
				rs = target.timeBegin == timeBegin && target.timeEnd == timeEnd;
			}
			return rs;
		}
	}
	
	/** 设置查询按钮不可见 */
	public void setGoneQuery(){
		btQuery.setVisibility(View.GONE);
	}
}
