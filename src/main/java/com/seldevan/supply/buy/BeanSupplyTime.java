/*
 * Holds one supply time slot parsed from JSON, made of a meal code, a cut-off time and a day
 * offset, and renders it as display text naming the day, the meal and the time before which it
 * applies. A same-day slot whose deadline has already passed is moved to the next day at
 * construction, so getTimeText then names tomorrow.
 */
package com.seldevan.supply.buy;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.ct.sample.Meal;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 供应时间.
 */
public final class BeanSupplyTime implements Meal {
    private long id, time;
    private byte day, meal;

    public BeanSupplyTime(JSONObject jo) {
        this.id = BbgJSONUtil.getLong(jo, "id", 0L);
        this.meal = (byte) BbgJSONUtil.getInt(jo, "meal", 0);
        this.time = BbgJSONUtil.getLong(jo, "time", 0L);
        this.day = (byte) BbgJSONUtil.getInt(jo, "day", 0);
        // MyUtils.getDeadline turns time into the deadline compared with now; only offset 0 is
        // moved, and only by one day.
        if (this.day == 0 && MyUtils.getDeadline(time) < System.currentTimeMillis())
            this.day++;
    }

    public final Long getId() {
        return id;
    }

    public final byte getMeal() {
        return meal;
    }

    public final long getTime() {
        return time;
    }

    /**
     * 0为今天，1为明天，以此类推
     */
    public final byte getDay() {
        return day;
    }

    public final StringBuilder getTimeText(Resources res) {
        StringBuilder sb = new StringBuilder();
        switch (day) {
            case 0:
                sb.append(res.getString(R.string.today));//今天
                break;
            case 1:
                sb.append(res.getString(R.string.tomorrow));//明天
                break;
            default:
                Calendar cld = Calendar.getInstance();
                // Offsets of 2 and above show a month-day date computed from now plus that many
                // day lengths; Calendar.MONTH counts from 0, hence the +1.
                cld.setTimeInMillis(cld.getTimeInMillis() + (day * AppContext.DAY_LENGTH));
                sb.append(cld.get(Calendar.MONTH) + 1)//
                    .append("-")//
                    .append(cld.get(Calendar.DAY_OF_MONTH));
        }
        // Codes 1, 2 and 4 pick breakfast, lunch and dinner; any other value, including 0, shows
        // the generic order label.
        switch (meal) {
            case 1:
                sb.append(res.getString(R.string.breakfast));//早餐
                break;
            case 2:
                sb.append(res.getString(R.string.lunch));//午餐
                break;
            case 4:
                sb.append(res.getString(R.string.dinner));//晚餐
                break;
            default:
                sb.append(res.getString(R.string.order));//订餐
        }
        sb.append(":")//
            .append(MyUtils.getFormatTime(time))//
            .append(res.getString(R.string.before));//前
        return sb;
    }
}
