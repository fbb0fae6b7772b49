/*
 * Shows one day and lets the user step back through records one day at a time, either as a packed
 * int day or as a millisecond span, depending on which public constructor supplied a listener.
 * Callers seed it with setDayCur or setDayForQueryNext plus setDayMin. The query button reports
 * the stored next day with isCustom false, and the other button opens a date picker whose choice
 * is reported with isCustom true. Both paths pass a lower-bound check that shows a no-more toast
 * instead of calling the listener.
 */
package com.vellerix.mer.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.Calendar;

/**
 * 按天查询小部件
 */
public final class WdQueryByDay extends LinearLayout {

	/** 没有屏幕控制，必须在构造器中传入OnQueryByDay监听以初始化 */
	private OnQueryByDay _onQueryByday;
	/** 没有屏幕控制，必须在构造器中传入OnQueryByTimeSpan监听以初始化 */
	private OnQueryByTimeSpan _onQueryByTimeSpan;

	/** 获取 日期 查询起点 */
	private int _dayQueryNext;
	/** 获取 日期 查询起点 */
	private long _timeQueryNextBegin;
	
	/** 最小的查询时间 */
	private int _dayMin;
	/** 最小的查询时间 */
	private long _timeBeginMin;

	private Calendar _cld = Calendar.getInstance();
	/** 日期 显示TextView */
	private TextView _tvDay;

	/**
	 * 查询 日期
	 */
	private WdQueryByDay(Context context) {
		// Private, so every instance comes through a public constructor, which assigns one of the
		// two listeners right after this body runs.
		super(context);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.wd_query_by_day, this);
		_tvDay = (TextView) v.findViewById(R.id.wqbd_tv_day);
		v.findViewById(R.id.wqbd_tv_query).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The packed-day listener takes priority; if neither listener is set, a click does
				// nothing.
				if (_onQueryByday != null) {
					queryByDay(_dayQueryNext, false);
				} else if (_onQueryByTimeSpan != null) {
					queryByTimeSpan(_timeQueryNextBegin, false);
				}
			}
		});
		v.findViewById(R.id.wqbd_tv_other).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the query button, this falls to the time-span picker whenever the
				// packed-day listener is null.
				if (_onQueryByday != null) {
					showDialogDay();
				} else {
					showDialogTime();
				}
			}
		});
	}

	/**
	 * 查询 日期
	 */
	public WdQueryByDay(Context context, OnQueryByDay listener) {
		this(context);
		_onQueryByday = listener;
	}

	/**
	 * 查询 日期
	 */
	public WdQueryByDay(Context context, OnQueryByTimeSpan listener) {
		this(context);
		_onQueryByTimeSpan = listener;
	}

	/**
	 * 显示日期选择对话框
	 * 
	 * <p>
	 * 查询类型为{@link #_dayQueryNext}，每选择一个新的日期就执行{@link #queryByDay}
	 * </p>
	 */
	private void showDialogDay() {
		// Unpacks the format (year-2000)*10000 + month*100 + date, where month is Calendar's
		// zero-based index; for 230215 this gives year 2023, month index 2 and date 15.
		int year = _dayQueryNext / 10000 + 2000;
		int day = _dayQueryNext % 10000;
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Repacks the picked date in the same format, keeping the picker's zero-based
				// month.
				queryByDay((year - 2000) * 10000 + monthOfYear * 100 + dayOfMonth, true);
			}
		}, year, day / 100, day % 100).show();
	}

	/**
	 * 查询某天的流水
	 * 
	 * @param dayQuery
	 *            日期
	 */
	private void queryByDay(int dayQuery, boolean isCustom) {
		// Strictly greater, so a day equal to _dayMin is refused too; _dayMin is 0 until setDayMin
		// is called.
		if (dayQuery > _dayMin) {
			_onQueryByday.query(dayQuery, isCustom);
		} else {
			Toast.makeText(getContext(), R.string.load_no_more, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 查询某天的流水
	 * 
	 * @param timeBegin
	 *            日期
	 */
	private void queryByTimeSpan(long timeBegin, boolean isCustom) {
		if (timeBegin > _timeBeginMin) {
			// The end is the last millisecond of the 24-hour span, e.g. begin 0 gives end
			// 86399999.
			_onQueryByTimeSpan.query(timeBegin, timeBegin + 86400000 - 1, isCustom);
		} else {
			Toast.makeText(getContext(), R.string.load_no_more, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 显示日期选择对话框
	 * 
	 * <p>
	 * 查询类型为{@link #_timeQueryNextBegin}，每选择一个新的日期就执行{@link #queryByTimeSpan}
	 * </p>
	 */
	private void showDialogTime() {
		final Calendar cld = Calendar.getInstance();
		// Seeding from the stored begin keeps its time of day, because set() below replaces only
		// year, month and date.
		cld.setTimeInMillis(_timeQueryNextBegin);
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cld.set(year, monthOfYear, dayOfMonth);
				queryByTimeSpan(cld.getTimeInMillis(), true);
			}
		}, cld.get(Calendar.YEAR), cld.get(Calendar.MONTH), cld.get(Calendar.DATE)).show();
	}

	/**
	 * 设置当前普通查询日期
	 * 
	 * @param dayCur
	 *            当前 日期
	 */
	public void setDayCur(int dayCur) {
		int year = dayCur / 10000 + 2000;
		int day = dayCur % 10000;
		_cld.set(year, day / 100, day % 100);
		// Steps back 24 hours so the next query is the day before dayCur. For 230301, set reads
		// month index 3 and date 1; one day earlier is index 2, date 31, so the label shows
		// 2023-3-31 and _dayQueryNext becomes 230231.
		_cld.setTimeInMillis(_cld.getTimeInMillis() - 86400000);
		year = _cld.get(Calendar.YEAR);
		int month = _cld.get(Calendar.MONTH);
		int date = _cld.get(Calendar.DAY_OF_MONTH);
		_tvDay.setText(year + "-" + (month + 1) + "-" + date);
		_dayQueryNext = (year - 2000) * 10000 + month * 100 + date;
	}
	
	/**
	 * 设置最小查询日期
	 * 
	 * @param dayMin
	 *            最小 日期
	 */
	public void setDayMin(int dayMin){
		_dayMin = dayMin;
	}
	
	/**
	 * 设置查询从某天开始
	 * 
	 * <p>
	 * 一般用于按时间段查询
	 * </p>
	 * 
	 * @param timeBeginQueryNextBegin
	 *            日期时间戳
	 */
	public void setDayForQueryNext(long timeBeginQueryNextBegin) {
		_tvDay.setText(MyUtils.getFormatDateNoTime(timeBeginQueryNextBegin));
		_timeQueryNextBegin = timeBeginQueryNextBegin;
	}

	/**
	 * 按日期查询流水
	 * 
	 * <p>
	 * 在{@link #query}中处理查询流水业务逻辑
	 * </p>
	 * 
	 */
	public interface OnQueryByDay {
		/**
		 * 查询流水
		 * 
		 * @param dayQuery
		 *            查询 日期
		 * @param isCustom
		 *            true为指定日期查询，false为从上一次查询位置开始查询
		 */
		void query(int dayQuery, boolean isCustom);
	}
	
	/**
	 * 按时间段查询流水
	 * 
	 * <p>
	 * 复用控件，方法的参数代表起止时间
	 * </p>
	 * 
	 */
	public interface OnQueryByTimeSpan {
		/**
		 * 查询流水
		 * 
		 * @param timeBegin
		 *            查询日期起点
		 * @param timeEnd
		 *            查询日期终点
		 * @param isCustom
		 *            true为指定日期查询，false为从上一次查询位置开始查询
		 */
		void query(long timeBegin, long timeEnd, boolean isCustom);
	}
}
