/*
 * Holds an editable begin and end instant, each shown as a date label and a time label, and hands
 * the pair to a listener when one of two query buttons is pressed. Both instants start as the
 * first and last millisecond of today. The date and time pickers change only their own fields of
 * the shared Calendar. A query fires only when begin is strictly before end; otherwise a toast is
 * shown. Results can be cached against an exact begin/end pair through the save and get methods.
 */
package com.vellerix.mer.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
 * 时间区间查询小部件
 * 
 */
@SuppressLint("SimpleDateFormat")
public final class WdQueryLoc extends RelativeLayout {

	/**是否已查询过*/
	private boolean isQueried = false;
	
	private TextView tvBeginDate;
	private TextView tvBeginTime;
	private TextView tvEndDate;
	private TextView tvEndTime;
	private TextView btQueryLoc;
	private TextView btQueryAll;
	private Context _context;

	/**
	 * Both Calendars are mutated in place by the pickers and setters; getTimeBegin and getTimeEnd
	 * read them at call time.
	 */
	private Calendar _calendarBegin;
	private Calendar _calendarEnd;
	private SimpleDateFormat _sdfDate = new SimpleDateFormat("yy-MM-dd");
	private SimpleDateFormat _sdfTime = new SimpleDateFormat("HH:mm");

	public WdQueryLoc(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		View v = LayoutInflater.from(context).inflate(R.layout.wd_query_loc, this, true);
		tvBeginDate = (TextView) v.findViewById(R.id.wq_et_begin_date);
		tvBeginTime = (TextView) v.findViewById(R.id.wq_et_begin_time);
		tvEndDate = (TextView) v.findViewById(R.id.wq_et_end_date);
		tvEndTime = (TextView) v.findViewById(R.id.wq_et_end_time);
		btQueryLoc = (TextView) v.findViewById(R.id.wq_bt_query_loc);
		btQueryAll = (TextView) v.findViewById(R.id.wq_bt_query_all);
		tvBeginDate.setOnClickListener(mOnClickListener);
		tvBeginTime.setOnClickListener(mOnClickListener);
		tvEndDate.setOnClickListener(mOnClickListener);
		tvEndTime.setOnClickListener(mOnClickListener);
		// Runs after the views are found, because it writes the date labels.
		initDate();
	}

	/**
	 * 查询本地
	 */
	public void queryLocDef() {
		// Has no query effect until setOnQueryListener has attached a click handler to this
		// button.
		btQueryLoc.callOnClick();
	}

	/**
	 * 设置查询监听
	 */
	public void setOnQueryListener(final OnQueryListener onQqueryListener) {
		// A null listener leaves the buttons' visibility and handlers as they were.
		if (onQqueryListener != null) {
			btQueryLoc.setVisibility(VISIBLE);
			btQueryAll.setVisibility(VISIBLE);
			btQueryLoc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pressed button is marked active before validation, so it stays
					// highlighted even when the range is rejected.
					setBtBg(btQueryLoc, btQueryAll);
					// compareTo < 0 rejects equal instants as well; isQueried becomes true only
					// when the listener is actually called.
					if (_calendarBegin.compareTo(_calendarEnd)<0) {
						isQueried = true;
						onQqueryListener.queryLoc(getTimeBegin(), getTimeEnd());
					}else{
						Toast.makeText(_context, R.string.t_time_range_error, Toast.LENGTH_SHORT).show();
					}
				}
			});

			btQueryAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setBtBg(btQueryAll, btQueryLoc);
					if (_calendarBegin.compareTo(_calendarEnd)<0) {
						isQueried = true;
						onQqueryListener.queryAll(getTimeBegin(), getTimeEnd());
					}else{
						Toast.makeText(_context, R.string.t_time_range_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/** 默认开始时间为当天 00 00 00 000 结束时间为当天 23 59 59 999 */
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
		// Only the date labels are filled here; the time labels keep the layout's text until a
		// picker or setter writes them.
		tvBeginDate.setText(_sdfDate.format(_calendarBegin.getTime()));
		tvEndDate.setText(_sdfDate.format(_calendarEnd.getTime()));
	}
	
	/**
	 * Map key for cached results; equality needs both instants to match to the millisecond.
	 */
	private class BeanTimeRangeQuery{
		/** 开始时间，毫秒数 */
		long timeBegin;
		/** 结束时间，毫秒数 */
		long timeEnd;
		public BeanTimeRangeQuery(){
			 // Copies the current begin and end values, so later picker changes do not alter a key
			 // already stored.
			 timeBegin = getTimeBegin();
			 timeEnd = getTimeEnd();
		}	
		public BeanTimeRangeQuery(long timeBegin, long timeEnd){
			this.timeBegin = timeBegin;
			this.timeEnd = timeEnd;
		}
		@Override
		public int hashCode() {
			// Truncating timeBegin to int agrees with equals, since equal keys share timeBegin;
			// ranges with the same begin share a bucket.
			return (int) timeBegin;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof BeanTimeRangeQuery) {
				BeanTimeRangeQuery target = (BeanTimeRangeQuery) o;
				return target.timeBegin == timeBegin && target.timeEnd == timeEnd;
			}
			return false;
		}
	}
	
	private Map<BeanTimeRangeQuery, Object> mapRs = new HashMap<BeanTimeRangeQuery, Object>();
	
	public void saveQueryRs(long timeBegin, long timeEnd, Object rs){
		mapRs.put(new BeanTimeRangeQuery(timeBegin, timeEnd), rs);
	}
	public Object getQueryRs(long timeBegin, long timeEnd){
		return mapRs.get(new BeanTimeRangeQuery(timeBegin, timeEnd));
	}
	public void saveQueryRsCur(Object rs){
		// Keyed by the instants at call time; after the user edits either field, a get builds a
		// different key and returns null unless that range was saved.
		mapRs.put(new BeanTimeRangeQuery(), rs);
	}
	public Object getQueryRsCur(){
		return mapRs.get(new BeanTimeRangeQuery());
	}
	/**是否被查询过*/
	public boolean isQueried(){
		return isQueried;
	}

	/**
	 * 查询类型按钮回调
	 */
	public interface OnQueryListener {
		/**
		 * 在此回调中处理本地数据查询流水
		 */
		void queryLoc(long timeBegin, long timeEnd);

		/**
		 * 在此回调中处理联网查询流水
		 */
		void queryAll(long timeBegin, long timeEnd);
	}

	/**
	 * EditText 监听，包含Type（结束时间/开始时间）和类型（日期/时间）
	 * 
	 * <p>
	 * 根据type和类型弹出对应的对话框
	 * </p>
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked label's id selects which Calendar to edit and which picker to open.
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

	/**
	 * 日期选择
	 */
	private void showDialogDate(final Calendar calendar) {
		DatePickerDialog dialog = new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the date fields change; the clock fields stay, so an end left at its
				// default keeps 23:59:59.999.
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// Identity comparison works because callers pass one of the two field Calendars.
				if (calendar == _calendarBegin) {
					tvBeginDate.setText(_sdfDate.format(_calendarBegin.getTime()));
				} else {
					tvEndDate.setText(_sdfDate.format(_calendarEnd.getTime()));
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * 时间选择
	 */
	private void showDialogTime(final Calendar calendar) {
		TimePickerDialog dialog = new TimePickerDialog(_context, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Seconds and milliseconds are kept: setting the end to 18:30 after initDate gives
				// 18:30:59.999, while the begin keeps :00.000.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				if (calendar == _calendarBegin) {
					tvBeginTime.setText(_sdfTime.format(_calendarBegin.getTime()));
				} else {
					tvEndTime.setText(_sdfTime.format(_calendarEnd.getTime()));
				}
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
		dialog.show();
	}
	
	public void setGoneQuery(){
	}
	
	/**
	 * 设置起始时间
	 * 
	 * @param timeBeginMills 从1970年1月1日零时（GMT）算起到 开始时间 的毫秒数
	 */
	public void setTimeBegin(long timeBeginMills){
		// Replaces the whole instant, including seconds and milliseconds, and refreshes both
		// labels.
		_calendarBegin.setTimeInMillis(timeBeginMills);
		tvBeginDate.setText(_sdfDate.format(_calendarBegin.getTime()));
		tvBeginTime.setText(_sdfTime.format(_calendarBegin.getTime()));
	}
	
	/**
	 * 设置结束时间
	 * 
	 * @param timeEndMills 从1970年1月1日零时（GMT）算起到 结束时间 的毫秒数
	 */
	public void setTimeEnd(long timeEndMills){
		_calendarEnd.setTimeInMillis(timeEndMills);
		tvEndDate.setText(_sdfDate.format(_calendarEnd.getTime()));
		tvEndTime.setText(_sdfTime.format(_calendarEnd.getTime()));
	}
	
	/**
	 * @return 从1970年1月1日零时（GMT）算起到 开始时间 的毫秒数
	 */
	public long getTimeBegin(){
		return _calendarBegin.getTimeInMillis();
	}
	/**
	 * @return 从1970年1月1日零时（GMT）算起到 结束时间 的毫秒数
	 */
	public long getTimeEnd(){
		return _calendarEnd.getTimeInMillis();
	}
	
	private void setBtBg(TextView tvActive, TextView tvNormal) {
		// Activated state and text color together mark which query button was pressed last.
		tvActive.setActivated(true);
		tvActive.setTextColor(getResources().getColor(R.color.white));
		tvNormal.setActivated(false);
		tvNormal.setTextColor(getResources().getColor(R.color.blue_light));
	}
}
