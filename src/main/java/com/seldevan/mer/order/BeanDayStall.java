/*
 * Collects one day's stall orders into a success list and a cancelled list, each with its own
 * total and count, both kept in descending serial order. showSuc or showCancel copies one of them
 * into listCur, which callers read through getListCur. listCur stays empty until one of them is
 * called and does not follow later additions.
 */
package com.seldevan.mer.order;

import com.seldevan.cons.OrderStatusNew;

import java.util.ArrayList;
import java.util.List;

public final class BeanDayStall {
    private List<BeanOrder> listSuc = new ArrayList<>(), listCancel = new ArrayList<>();
    private int totalCancel, totalSuc;

    private long time;

    BeanDayStall(long time) {
        this.time = time;
    }

    void reset() {
        totalCancel = totalSuc = 0;

        listSuc.clear();
        listCancel.clear();
    }

    void addOrder(BeanOrder order) {
        // Every status other than cancelled counts as a success.
        if (order.getStatus() != OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
            totalSuc += order.getTotal();
            addOrderToList(order, listSuc);
        } else {
            totalCancel += order.getTotal();
            addOrderToList(order, listCancel);
        }
    }

    /**
     * Inserts before the first order with a smaller serial, so [9,5,2] plus 6 gives [9,6,5,2].
     */
    private void addOrderToList(BeanOrder order, List<BeanOrder> list) {
        if (list.isEmpty()) {
            list.add(order);
        } else {
            int sn = order.getSn();
            int i = 0;
            for (BeanOrder _bo : list) {
                if (_bo.getSn() < sn) {
                    list.add(i, order);
                    return;
                }
                i++;
            }
            list.add(order);
        }
    }

    long getTime() {
        return time;
    }

    int getTotalSuc() {
        return totalSuc;
    }

    int getNumSuc() {
        return listSuc.size();
    }

    int getTotalCancel() {
        return totalCancel;
    }

    int getNumCancel() {
        return listCancel.size();
    }

    /**
     * A single list reused across switches, so a caller holding it sees the new content after each
     * show call.
     */
    private List<BeanOrder> listCur = new ArrayList<>();

    void showCancel() {
        listCur.clear();
        listCur.addAll(listCancel);
    }

    void showSuc() {
        listCur.clear();
        listCur.addAll(listSuc);
    }

    List<BeanOrder> getListCur() {
        return listCur;
    }
}
