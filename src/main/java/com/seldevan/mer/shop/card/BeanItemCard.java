/*
 * Holds one card parsed from a JSON object and exposes it through the title widget's ITitle
 * interface. Counts and balances default to 0 when absent. The id, the rule id and the times are
 * boxed so they can be null. The owner details and the status are read only when the JSON carries
 * a title.
 */
package com.seldevan.mer.shop.card;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.widget.WdTitle;

import org.json.JSONObject;

class BeanItemCard implements WdTitle.ITitle {

    private Long id, crid, timeBegin, timeEnd;
    private String name, tel, addr, title;
    private int sn, total, balance;
    private Integer status;

    BeanItemCard(JSONObject jo) {
        id = BbgJSONUtil.getLong(jo, "id");
        sn = BbgJSONUtil.getInt(jo, "sn", 0);
        crid = BbgJSONUtil.getLong(jo, "crid");
        total = BbgJSONUtil.getInt(jo, "total", 0);
        balance = BbgJSONUtil.getInt(jo, "balance", 0);
        timeBegin = BbgJSONUtil.getLong(jo, "timeBegin");
        timeEnd = BbgJSONUtil.getLong(jo, "timeEnd");
        title = BbgJSONUtil.getString(jo, "title");
        // Without a title, name, tel, addr and status stay null, so getUser and getStatus return
        // null.
        if(title != null){
            name = BbgJSONUtil.getString(jo, "name");
            tel = BbgJSONUtil.getString(jo, "tel");
            addr = BbgJSONUtil.getString(jo, "addr");
            status = BbgJSONUtil.getInt(jo, "status");
        }
    }

    @Override
    public Long getId() {
        return id;
    }

    int getSn() {
        return sn;
    }

    Long getCrid() {
        return crid;
    }

    int getTotal() {
        return total;
    }

    int getBalance() {
        return balance;
    }

    Long getTimeBegin() {
        return timeBegin;
    }

    Long getTimeEnd() {
        return timeEnd;
    }

    /**
     * A card with no end time never expires.
     */
    boolean isPermanent() {
        return timeEnd == null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public CharSequence getUser() {
        // Without a name the user line is null, even if a phone or an address exists.
        if(name != null){
            StringBuilder sb = new StringBuilder();
            // Joins name and whichever of phone and address are present with single spaces.
            sb.append(name);
            if(tel != null) sb.append(" ").append(tel);
            if(addr != null) sb.append(" ").append(addr);
            return sb;
        }
        return null;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    @Override
    public String getTel() {
        return tel;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getType() {
        return 1;
    }
}
