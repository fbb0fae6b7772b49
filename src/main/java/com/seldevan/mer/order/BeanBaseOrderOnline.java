/*
 * Adds online-order fields to the base order: contact, address, expected time, fees, delivery
 * type, order type and title. It also maps the order type to a title string. setCourMethodAsTaken
 * turns a delivery order into a pick-up one by changing address, total, freight and status
 * together.
 */
package com.seldevan.mer.order;

import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

public abstract class BeanBaseOrderOnline extends BeanBaseOrder implements OrderTypeNew {
    protected String remark, name, tel, addr, timeExpe;
    protected int feePack, courType;
    /**
     * freight is boxed so that null means the order carries no freight, which the details screen
     * uses to skip the freight row.
     */
    protected Integer freight;
    protected byte type;
    protected String title;

    public String getName() {
        return name;
    }

    public String getTel() {
        return tel;
    }

    public String getAddr() {
        return addr;
    }

    public String getTimeExpe() {
        return timeExpe;
    }

    public int getResIdOrderType() {
        int idTitle;
        // Scan, dine-in and pick-up variants share titles. Every type not listed, courier types
        // among them, falls back to the courier title.
        switch (type) {
        case TYPE_CT_INSHOP_ON:
            idTitle = R.string.inshop;
            break;
        case TYPE_CT_INSHOP_SCAN:
            idTitle = R.string.inshop;
            break;
        case TYPE_CT_TAKEN_ON:
            idTitle = R.string.taken;
            break;
        case TYPE_CT_TAKEN_SCAN:
            idTitle = R.string.taken;
            break;
        case TYPE_PAY_SCAN:
            idTitle = R.string.pay_code_title;
            break;
        case TYPE_CT_INSHOP_OFF:
            idTitle = R.string.ct_tag_loc_single;
            break;
        case TYPE_CT_DESK_SINGLE:
            idTitle = R.string.ct_tag_loc_desk_single;
            break;
        default:
            idTitle = R.string.cour;
            break;
        }
        return idTitle;
    }

    public Integer getFreight() {
        return freight;
    }

    public int getFeePack() {
        return feePack;
    }

    public String getRemark() {
        return remark;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Freight is subtracted only when present and is then cleared, so a second call leaves the
     * total alone. For example, total 3000 with freight 500 becomes 2500 with freight null. Status
     * is then forced to shop-accepted.
     */
    final void setCourMethodAsTaken() {
        addr = MyUtils.getString(R.string.taken);
        if (freight != null) {
            total -= freight;
            freight = null;
        }
        status = ORDER_STATUS_SHOP_ACCEPT;
    }

    final int getCourType() {
        return courType;
    }

    final void setCourType(int courType) {
        this.courType = courType;
    }

    public final byte getType() {
        return type;
    }
}
