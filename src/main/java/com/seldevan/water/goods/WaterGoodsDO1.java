/*
 * A standalone water goods item that extends BeanGoodsBase directly and parses price, original
 * price, status, label, put-in data and tickets from one JSON object, then builds the price text.
 * Unlike WaterGoodsDOBase it has no sn and no status setter, so its status is fixed after
 * construction. Mark, abbreviation and discount are not read from JSON and stay 0 or null until
 * their setters run. The unit is always the bucket string; setUnit and setTag do nothing.
 */
package com.seldevan.water.goods;

import android.content.res.Resources;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.BeanDiscount;
import com.seldevan.mer.goods.BeanGoodsBase;
import com.seldevan.mer.goods.WgPrice;
import com.seldevan.mer.goods.self.BeanGoodsPutin;
import com.seldevan.mer.goods.self.LogicDis;
import com.seldevan.mer.goods.self.LogicLabel;
import com.seldevan.mer.goods.self.LogicMarkAbbr;
import com.seldevan.mer.goods.self.ModulePutin;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WaterGoodsDO1 extends BeanGoodsBase implements WgPrice.IPrice, ModulePutin.IPutin, LogicLabel.ILabel,
    LogicMarkAbbr.IMarkAbbr, LogicDis.IDis {

    private int status;

    private BeanGoodsPutin putin;

    private String label;
    private int mark;
    private String abbr;

    /**
     * Leaves every field unset: tickets, putin and the price text are null, so getTickets and
     * getPriceText return null.
     */
    WaterGoodsDO1() {

    }

    WaterGoodsDO1(JSONObject jo) {
        super(jo);
        // The int values from getInt are boxed into the Integer fields; status falls back to 0
        // when missing.
        price=BbgJSONUtil.getInt(jo, "price");
        priceOrig= BbgJSONUtil.getInt(jo, "priceOrig");
        status= BbgJSONUtil.getInt(jo, "status", 0);
        label= BbgJSONUtil.getString(jo, "label");
        // The put-in object receives this item as a back reference while it is still being
        // constructed.
        putin = new BeanGoodsPutin(BbgJSONUtil.getJSONObject(jo, "putin"), this);

        JSONArray jaTicket = BbgJSONUtil.getJSONArray(jo, "tickets");
        int len = jaTicket.length();
        tickets = new ArrayList<WaterTicketDO>(len);
        for (int i = 0; i < len; i++) {
            tickets.add(new WaterTicketDO(BbgJSONUtil.getJSONObjectAt(jaTicket, i)));
        }

        // Called last, after price has been read, so the text uses the parsed value.
        updatePriceText();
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
        // 0 gives empty text; any other status shows the offline label.
        return status == 0 ? "" : res.getString(R.string.goods_status_offline);
    }

    @Override
    public CharSequence getStatusTextForSearch(Resources res) {
        // Search results show the same status text as the list.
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

    @Override
    public int getType() {
        return 0;
    }

    /***********************************
     * WgPrice
     ************************************/

    private Integer price;

    @Override
    public Integer getPrice() {
        return price;
    }

    @Override
    public void setPrice(Integer price) {
        this.price = price;
    }

    private Integer priceOrig;

    @Override
    public Integer getPriceOrig() {
        return priceOrig;
    }

    @Override
    public void setPriceOrig(Integer priceOrig) {
        this.priceOrig = priceOrig;
    }

    /**
     * Rebuilt only by updatePriceText, so after setPrice the text stays stale until that method is
     * called again.
     */
    private StringBuilder sbPrice;

    @Override
    public void updatePriceText() {
        // Format is the price with its money label, a slash, then the bucket unit string.
        sbPrice = new StringBuilder()
            .append(MyUtils.getMoneyWithLabel(price))
            .append("/")
            .append(MyUtils.getString(R.string.unit_bucket));
    }


    /***********************************
     * Status
     ************************************/
    @Override
    public int getStatus() {
        return status;
    }

    /***********************************
     * LogicLabel.ILabel
     ************************************/
    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final void setLabel(String label) {
        this.label = label;
    }


    /***********************************
     * LogicMarkAbbr.IMarkAbbr
     ************************************/
    @Override
    public final int getMark() {
        // Never read from JSON; 0 until setMark is called.
        return mark;
    }

    @Override
    public final void setMark(int mark) {
        this.mark = mark;
    }

    @Override
    public final String getAbbr() {
        return abbr;
    }

    @Override
    public final void setAbbr(String abbr) {
        this.abbr = abbr;
    }


    /***********************************
     * LogicDis.IDis
     ************************************/
    private BeanDiscount discount;

    @Override
    public BeanDiscount getDiscount() {
        return discount;
    }

    @Override
    public void setDiscount(BeanDiscount discount) {
        this.discount = discount;
    }



    /***********************************
     * IPutin
     ************************************/

    @Override
    public BeanGoodsPutin getPutin() {
        return putin;
    }

    @Override
    public final void setPutin(BeanGoodsPutin putin) {
        this.putin = putin;
    }


    /***********************************
     * Ticket
     ************************************/
    private List<WaterTicketDO> tickets;

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in this item.
     */
    public final List<WaterTicketDO> getTickets() {
        return tickets;
    }
}
