/*
 * A water goods item built from one server JSON object, adding its ticket list to the fields
 * WaterGoodsDOBase parses. The unit text is always the bucket string, and setUnit and setTag
 * ignore their input. The base constructor calls updatePriceText before this class's constructor
 * body runs, so sbPrice is already filled when construction ends.
 */
package com.seldevan.water.goods;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WaterGoodsDO extends WaterGoodsDOBase {
    private List<WaterTicketDO> tickets;

    /**
     * Starts with an empty ticket list; the price text stays null until updatePriceText is called.
     */
    WaterGoodsDO() {
        tickets = new ArrayList<WaterTicketDO>();
    }

    WaterGoodsDO(JSONObject jo, int sn) {
        super(jo, sn);
        JSONArray jaTicket = BbgJSONUtil.getJSONArray(jo, "tickets");
        int len = jaTicket.length();
        tickets = new ArrayList<WaterTicketDO>(len);
        for (int i = 0; i < len; i++) {
            tickets.add(new WaterTicketDO(BbgJSONUtil.getJSONObjectAt(jaTicket, i)));
        }
    }

    @Override
    public String getUnit() {
        return MyUtils.getString(R.string.unit_bucket);
    }

    @Override
    public void setUnit(String unit) {

    }

    @Override
    public CharSequence getPriceText() {
        return sbPrice;
    }

    @Override
    public CharSequence getStatusText(Resources res) {
        // Status 0 gives empty text; any other value shows the offline label.
        return getStatus() == 0 ? "" : res.getString(R.string.goods_status_offline);
    }

    @Override
    public CharSequence getStatusTextForSearch(Resources res) {
        return getStatusText(res);
    }

    @Override
    public CharSequence getCataName() {
        return "";
    }

    @Override
    public int getTag() {
        return 0;
    }

    @Override
    public void setTag(int tag) {

    }

    @Override
    public boolean hasDetail() {
        return true;
    }

    /**
     * Kept without an initializer: the base constructor assigns it through updatePriceText, and an
     * initializer would reset it to null afterwards.
     */
    private StringBuilder sbPrice;

    @Override
    public void updatePriceText() {
        sbPrice = new StringBuilder()
                .append(MyUtils.getMoneyWithLabel(getPrice()))
                .append("/")
                .append(MyUtils.getString(R.string.unit_bucket));
    }

    @Override
    public int getType() {
        return 0;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in this item.
     */
    public final List<WaterTicketDO> getTickets() {
        return tickets;
    }
}
