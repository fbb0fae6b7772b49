/*
 * Holds one member parsed from JSON, with counts, balance, contact and times. The member's cards
 * are not parsed here and are attached later through setListCard.
 */
package com.seldevan.mer.shop.card;

import com.seldevan.common.util.BbgJSONUtil;

import java.util.List;

import org.json.JSONObject;

public class BeanItemMember {

    private Long uid, timeEnd;
    private int num, total, balance;
    private String name, tel;

    /**
     * Primitive, and defaulted to 0 when missing, unlike timeEnd, which stays nullable.
     */
    private long timeLast;

    /**
     * Null until setListCard. isCardInited tests only for null, so an empty list still counts as
     * loaded.
     */
    private List<BeanItemCard> listCard;

    BeanItemMember(JSONObject jo) {
        uid = BbgJSONUtil.getLong(jo, "uid");
        num = BbgJSONUtil.getInt(jo, "num", 0);
        total = BbgJSONUtil.getInt(jo, "total", 0);
        balance = BbgJSONUtil.getInt(jo, "balance", 0);
        name = BbgJSONUtil.getString(jo, "name");
        tel = BbgJSONUtil.getString(jo, "tel");
        timeLast = BbgJSONUtil.getLong(jo, "timeLast", 0L);
        timeEnd = BbgJSONUtil.getLong(jo, "timeEnd");
    }

    Long getUid() {
        return uid;
    }

    int getNum() {
        return num;
    }

    int getTotal() {
        return total;
    }

    int getBalance() {
        return balance;
    }

    String getName() {
        return name;
    }

    String getTel() {
        return tel;
    }

    long getTimeLast() {
        return timeLast;
    }

    final Long getTimeEnd() {
        return timeEnd;
    }

    List<BeanItemCard> getListCard() {
        return listCard;
    }

    void setListCard(List<BeanItemCard> listCard) {
        this.listCard = listCard;
    }

    boolean isCardInited() {
        return listCard != null;
    }

}
