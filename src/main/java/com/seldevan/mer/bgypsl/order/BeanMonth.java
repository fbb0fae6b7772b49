/*
 * Holds one calendar month, with a zero-based month index as Calendar.MONTH uses, together with
 * the orders and money total loaded for it. It also orders months against each other.
 */
package com.seldevan.mer.bgypsl.order;

import java.util.List;

final class BeanMonth {
    private List<BeanOrder> listOrder;
    private int month;
    private int year;
    private int total;

    BeanMonth(int year, int month) {
        this.year = year;
        this.month = month;
    }

    private BeanMonth() {
    }

    /**
     * Steps back one month: month 0 of year Y becomes month 11 of year Y minus one, and any other
     * month just decrements.
     */
    BeanMonth getMonthNext() {
        BeanMonth rs = new BeanMonth();
        if (month > 0) {
            rs.month = month - 1;
            rs.year = year;
        } else {
            rs.year = year - 1;
            rs.month = 11;
        }
        return rs;
    }

    void set(List<BeanOrder> listOrder, int total) {
        this.listOrder = listOrder;
        this.total = total;
    }

    CharSequence getMonthText() {
        // Shows the month one-based without padding, so index 0 prints as the year followed by
        // "-1".
        return new StringBuilder().append(year).append("-").append(month + 1);
    }

    int getTotal() {
        return total;
    }

    List<BeanOrder> getListOrder() {
        return listOrder;
    }

    int getDateMonth() {
        // Packs year and month into one int, Y*100+M, so a larger value is a later month.
        return year * 100 + month;
    }

    int getYear() {
        return year;
    }

    int getMonth() {
        return month;
    }

    /**
     * @return 0：相等；1：目标月份早于本月；-1：目标月份晚于本月
     */
    int compare(int yearTarget, int monthTarget) {
        if (year == yearTarget) {
            if (monthTarget == month) {
                return 0;
            } else if (monthTarget > month) {
                return -1;
            } else {
                return 1;
            }
        } else if (yearTarget > year) {
            return -1;
        } else {
            return 1;
        }
    }
}
