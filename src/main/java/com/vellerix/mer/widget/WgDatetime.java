/*
 * Shows one Calendar as a date text and a time text, and edits that Calendar through picker
 * dialogs. Tapping the date opens a DatePickerDialog and tapping the time opens a
 * TimePickerDialog. Each picker starts from the calendar's current fields, writes the picked
 * fields back into the same object, and refreshes only its own text. initDate must run before any
 * tap, setTimeBegin or getTime, because _calendar is null until then.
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

import com.vellerix.mer.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public final class WgDatetime extends RelativeLayout {

	private Context _context;
	private Calendar _calendar;
	/**
	 * Uses the default locale and time zone, and "yy" prints a two-digit year.
	 */
	private SimpleDateFormat _sdfDate = new SimpleDateFormat("yy-MM-dd");
	private SimpleDateFormat _sdfTime = new SimpleDateFormat("HH:mm");
	
	private TextView tvDate;
	private TextView tvTime;
	
	public WgDatetime(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		
		View v = LayoutInflater.from(context).inflate(R.layout.wg_datetime, this, true);
		tvDate = (TextView) v.findViewById(R.id.wdt_tv_date);
		tvTime = (TextView) v.findViewById(R.id.wdt_tv_time);
		OnClickListener mOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both views; any id other than the date view opens the time
				// picker.
				if (v.getId() == R.id.wdt_tv_date) {
					showDialogDate(_calendar);
				} else {
					showDialogTime(_calendar);
				}
			}
		};
		tvDate.setOnClickListener(mOnClickListener);
		tvTime.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Keeps the current date from Calendar.getInstance and overwrites only the time of day. For
	 * example, initDate(9, 0, 0, 0) gives today at 09:00:00.000. Each call installs a new Calendar
	 * object.
	 */
	public void initDate(int hour, int minite, int second, int millisecond) {
    	Calendar calendar = Calendar.getInstance();
    	_calendar = calendar;
    	calendar.set(Calendar.HOUR_OF_DAY, hour);
    	calendar.set(Calendar.MINUTE, minite);
    	calendar.set(Calendar.SECOND, second);
    	calendar.set(Calendar.MILLISECOND, millisecond);
		tvDate.setText(_sdfDate.format(calendar.getTime()));
		tvTime.setText(_sdfTime.format(calendar.getTime()));
	}
	

    private void showDialogDate(final Calendar calendar) {
    	DatePickerDialog datePicDlg = new DatePickerDialog(_context, new DatePickerDialog.OnDateSetListener() {
    		@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    			calendar.set(Calendar.YEAR, year);
    			// DatePicker's month is 0-based, matching Calendar.MONTH, so it is stored
    			// unchanged.
    			calendar.set(Calendar.MONTH, monthOfYear);
    			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    			tvDate.setText(_sdfDate.format(_calendar.getTime()));
    		}
    	}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    	datePicDlg.show();
    }
    
    private void showDialogTime(final Calendar calendar) {
    	// The final true selects the 24-hour mode. Seconds and milliseconds are left as they were.
    	TimePickerDialog mTimePicker = new TimePickerDialog(_context, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    			calendar.set(Calendar.MINUTE, minute);
    			tvTime.setText(_sdfTime.format(_calendar.getTime()));
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
    	mTimePicker.show();
    }
    
    public void setTimeBegin(long timeBegin) {
    	// Replaces the whole instant, seconds included, and refreshes both texts.
    	_calendar.setTimeInMillis(timeBegin);
    	tvDate.setText(_sdfDate.format(_calendar.getTime()));
    	tvTime.setText(_sdfTime.format(_calendar.getTime()));
    }
    
    /**
     * Milliseconds since the epoch, in the calendar's time zone.
     */
    public long getTime() {
    	return _calendar.getTimeInMillis();
    }
	
}
