/*
 * Holds one delivery meal: its meal code, delivery time, day flag and server id, plus a deadline
 * and a day label that initDeadline derives. Implementing CharSequence lets it be passed wherever
 * text is taken, such as the meal choice dialog and the top bar.
 */
package com.seldevan.supply.ck;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.ct.sample.Meal;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 收货时间：用餐信息
 * 
 */
final class TimeDO implements Meal, CharSequence {
  /** 餐 */
  private byte meal;
  /** 配送时间 */
  private long time;
  /**
   * Copied into dayDeadline when the deadline has not passed; TimeAct sends 1 or 0.
   */
  private byte day;
  /** 餐截止时间 */
  private long deadline;
  /** 截止时间相对今天的天数 */
  private byte dayDeadline;
  private long id;

  @SuppressWarnings("unused")
  private TimeDO() {

  }

  /**
   * Missing keys give 0; meal and day are cast down to byte.
   */
  TimeDO(JSONObject jo) {
    id = BbgJSONUtil.getLong(jo, "id", 0l);
    meal = (byte) BbgJSONUtil.getInt(jo, "meal", 0);
    time = BbgJSONUtil.getLong(jo, "time", 0l);
    day = (byte) BbgJSONUtil.getInt(jo, "day", 0);
  }

  final Long getId() {
    return id;
  }

  final byte getMeal() {
    return meal;
  }

  final long getTime() {
    return time;
  }

  final byte getDay() {
    return day;
  }

  /**
   * Must run before getDeadline, getDayOrder or the text methods, which read the fields it sets. A
   * deadline already past moves one day on and gets label 1: a deadline one hour past becomes the
   * same time tomorrow.
   */
  final long initDeadline() {
    deadline = MyUtils.getDeadline(time);
    if (deadline < System.currentTimeMillis()) {
      dayDeadline = 1;
      deadline += AppContext.DAY_LENGTH;
    } else {
      dayDeadline = day;
    }
    return deadline;
  }

  final long getDeadline() {
    return deadline;
  }

  final int getDayOrder() {
    Calendar cld = Calendar.getInstance();
    cld.setTimeInMillis(deadline);
    return MyUtils.getDay(cld);
  }

  /**
   * Only meal, deadline and day label are set, each moved one day back; id, time and day stay 0.
   */
  TimeDO getYesterday() {
    TimeDO yesterday = new TimeDO();
    yesterday.meal = meal;
    yesterday.dayDeadline = (byte) (dayDeadline - 1);
    yesterday.deadline = deadline - AppContext.DAY_LENGTH;
    return yesterday;
  }

  @Override
  public int length() {
    return 0;
  }

  @Override
  public char charAt(int index) {
    return '\0';
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return "";
  }

  String getMealTextNoTime() {
    Calendar cld = Calendar.getInstance();
    cld.setTimeInMillis(deadline);
    StringBuilder sb = new StringBuilder();
    // Labels -1, 0 and 1 give yesterday, today and tomorrow. Any other value shows the deadline's
    // month-day, with Calendar's zero-based month raised by one, for example 3-5.
    switch (dayDeadline) {
    case -1:
      sb.append(MyUtils.getString(R.string.yest));
      break;
    case 0:
      sb.append(MyUtils.getString(R.string.today));
      break;
    case 1:
      sb.append(MyUtils.getString(R.string.tomorrow));
      break;
    default:
      sb.append(cld.get(Calendar.MONTH) + 1).append("-")
          .append(cld.get(Calendar.DAY_OF_MONTH));
      break;
    }
    // Codes 1, 2 and 4 add breakfast, lunch or dinner; any other code adds nothing.
    switch (meal) {
    case 1:
      sb.append(MyUtils.getString(R.string.breakfast));
      break;
    case 2:
      sb.append(MyUtils.getString(R.string.lunch));
      break;
    case 4:
      sb.append(MyUtils.getString(R.string.dinner));
      break;
    }
    return sb.toString();
  }

  @Override
  public String toString() {

    return new StringBuilder(getMealTextNoTime()).append(":")
        .append(MyUtils.getFormatTime(deadline)).toString();
  }
}
