/*
 * Formats printer output for shop orders on top of FormatReceiptBase: online and in-shop receipts,
 * kitchen cancel slips and per-item kitchen tickets. Receipts reuse the base buffer _sbRs and cut
 * it back to _lengthBegin, so the text before that point is kept and only the order part is
 * rewritten. initReceipt() or initKitchen() must run first because they load the order-type
 * labels. initKitchen() also builds the _kitchen header that formatKitchenPaper copies. SN_PRE is
 * added after the base serial text and before the serial digits on kitchen tickets.
 */
package com.seldevan.mer.buy.goods;

import android.content.res.Resources;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.BeanCartGoods;
import com.seldevan.mer.buy.addr.BeanUserAddr;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatReceiptBase;
import com.vellerix.mer.device.printer.Printer;

import java.util.List;

final class FormatReceiptShop extends FormatReceiptBase {
    private final char SN_PRE;
    protected FormatReceiptShop(Printer printer, char snPre) {
        super(printer);
        SN_PRE = snPre;
    }

    @Override
    protected void initReceipt(Resources mResources) {
        super.initReceipt(mResources);
        initOrderTypeNew(mResources);
    }
    void initKitchen(Resources mResources){
        initOrderTypeNew(mResources);
        _kitchen = new StringBuilder(FONT_SIZE_MIDDLE).append(ALIGN_CENTER)
                .append(mResources.getString(R.string.print_cont_dispatch)).append("\n");
    }

    /**
     * Writes the total in middle font after padding of getWidth() minus 13 spaces, followed by the
     * total label and the money text.
     */
    protected void formatTotal(int totalCent) {
        CharSequence total = MyUtils.getMoneyWithLabel(totalCent);
        int payMethodSpace = getWidth() - 13;
        _sbRs.append(FONT_SIZE_MIDDLE).append(getSpace(payMethodSpace)).append(_sTotal).append(total).append("\n");
    }

    @Override
    protected StringBuilder getSn(Resources mResources) {
        return super.getSn(mResources).append(SN_PRE);
    }

    private void initOrderTypeNew(Resources mResources){
        _orderCour = mResources.getString(R.string.order_online);
        _orderInshop = mResources.getString(R.string.inshop);
        _orderTaken = mResources.getString(R.string.taken);
    }
    /**
     * Order-type labels stay null until initReceipt() or initKitchen() calls initOrderTypeNew.
     */
    private String _orderCour;
    private String _orderInshop;
    private String _orderTaken;


    byte[] formatOrder(BeanCartOnline bean) {
        StringBuilder sb = _sbRs;
        // Cutting back to _lengthBegin drops the previous order's text, so repeated calls do not
        // pile up.
        sb.delete(_lengthBegin, sb.length());
        BeanUserAddr addr = bean.getUserAddr();
        formatAddr(addr.getName(), addr.getTel(), addr.getAddr());
        formatSn(bean.getSn());
        formatOrderTime(bean.getOrderTime());
        formatRemark(bean.getRemark(), null);
        sb.append(getSeporator());
        sb.append(_goodsTitleLine);
        sb.append(getSeporator());
        formatTotal(bean.getTotal());
        sb.append(_bbg);
        return rsBytes(sb);
    }

    /**
     * The in-shop receipt leaves out the address and remark and adds lineSpace(0) after the goods
     * title line.
     */
    byte[] formatOrder(BeanCartInshop bean) {
        StringBuilder sb = _sbRs;
        sb.delete(_lengthBegin, sb.length());
        formatSn(bean.getSn());
        formatOrderTime(bean.getOrderTime());
        sb.append(getSeporator());
        sb.append(_goodsTitleLine);
        sb.append(lineSpace((byte) 0));
        sb.append(getSeporator());
        formatTotal(bean.getTotal());
        sb.append(_bbg);
        return rsBytes(sb);
    }
    /**
     * One line per item: the amount and name in middle font and the unit in normal font. The
     * slip's serial is the terminal serial followed by the order serial.
     */
    byte[] formatCancelKitchen(BeanOrderBaseWithGoods bean){
        StringBuilder cont = new StringBuilder();
        List<BeanOrderBaseWithGoods.ItemGoods> list = bean.getListGoods();
        for (int i = 0; i < list.size(); i++) {
            BeanOrderBaseWithGoods.ItemGoods goods = list.get(i);
            cont.append(FONT_SIZE_MIDDLE)
                    .append(goods.getAmount()).append(FONT_SIZE_NORMAL).append(goods.getUnit())
                    .append(FONT_SIZE_MIDDLE).append(goods.getName()).append("\n");
        }
        return formatCancel(new StringBuilder(bean.getTermSn()).append(bean.getSn()), cont);
    }

    /**
     * Same layout as the order version, but each amount comes from the goods' cart entry.
     */
    byte[] formatCancelKitchen(BeanCartBase bean) {
        StringBuilder cont = new StringBuilder();
        List<BeanGoods> list = bean.getListGoods();
        for (int i = 0; i < list.size(); i++) {
            BeanGoods goods = list.get(i);
            cont.append(FONT_SIZE_MIDDLE)
                    .append(goods.getCart().getAmount()).append(FONT_SIZE_NORMAL).append(goods.getUnit())
                    .append(FONT_SIZE_MIDDLE).append(goods.getName()).append("\n");
        }
        return formatCancel(new StringBuilder(bean.getTermSn()).append(bean.getSn()), cont);
    }


    /**
     * Built by initKitchen(), which must run before formatKitchenPaper copies it.
     */
    private StringBuilder _kitchen;//厨房打印

     /**
      * Produces one ticket per goods item, each ending with a cut command, so every item prints on
      * its own slip.
      */
     String formatKitchenPaper(BeanCartBase bean) {
        StringBuilder result = new StringBuilder();
        String sn = Integer.toString(bean.getSn());
        StringBuilder sbItem = new StringBuilder(_kitchen).append(ALIGN_LEFT).append(FONT_SIZE_NORMAL);
        // Only the last three digits print big and bold. For example, serial 12345 gives "12" in
        // normal size, then SN_PRE, then "345" large.
        if (sn.length() > 3) {
            sbItem.append(sn.substring(0, sn.length() - 3));
            sn = sn.substring(sn.length() - 3);
        }
        sbItem.append(SN_PRE).append(FONT_SIZE_BIG).append(FONT_BOLD).append(sn).append(FONT_SIZE_MIDDLE)
                .append(FONT_BOLD_CANCEL).append(" ");
        // Marks the end of the shared header; each item cuts sbItem back to this length before
        // adding its own lines.
        final int lengthItem = sbItem.length();
        List<BeanGoods> list = bean.getListGoods();
        for (int i = 0; i < list.size(); i++) {
            BeanGoods bs = list.get(i);
            BeanCartGoods goodsCart = bs.getCart();
            List<BeanCartComp> comps = goodsCart.getComps();

            sbItem = sbItem.delete(lengthItem, sbItem.length());
            StringBuilder sbUnit = new StringBuilder();
            sbUnit.append(FONT_BOLD_CANCEL).append(FONT_SIZE_NORMAL).append(bs.getUnit());
            // With exactly one comp, the order-type label goes on the header line and the comp
            // name follows the goods name. With any other count, each comp gets its own line with
            // its amount and the unit, and no order-type label is printed.
            if (comps.size() == 1) {
                BeanCartComp comp = comps.get(0);
                sbItem.append(getOrderTypeNew(comp.getOrderType(), bean)).append("\n");
                sbItem.append(FONT_BOLD).append(FONT_SIZE_BIG)
                        .append(goodsCart.getAmount()).append(sbUnit)
                        .append(FONT_BOLD).append(FONT_SIZE_BIG).append(bs.getName()).append(FONT_SIZE_MIDDLE).append(" ").append(comp.getName()).append("\n");
            } else {
                sbItem.append(FONT_BOLD).append(FONT_SIZE_BIG)
                        .append(goodsCart.getAmount()).append(sbUnit)
                        .append(FONT_BOLD).append(FONT_SIZE_BIG).append(bs.getName()).append("\n");
                sbItem.append(FONT_SIZE_MIDDLE).append(FONT_BOLD_CANCEL);
                for (int j = 0; j < comps.size(); j++) {
                    BeanCartComp comp = comps.get(j);
                    sbItem.append(FONT_BOLD).append(FONT_SIZE_MIDDLE).append(comp.getAmount()).append(sbUnit)
                            .append(FONT_SIZE_MIDDLE).append(FONT_BOLD).append(comp.getName()).append("\n");
                }
            }

            sbItem.append(getCutPaperCmd());
            result.append(sbItem);
        }
        return packRs(result);
    }
    /**
     * The in-shop and taken types map straight to their labels. For any other type, courier mode
     * 66 gives the in-shop label, 69 gives the taken label, and any other mode falls through to
     * the online label.
     */
    private String getOrderTypeNew(int type,BeanCartBase bean){
        switch (type){
            case OrderTypeNew.TYPE_CT_INSHOP_ON:
                return _orderInshop;
            case OrderTypeNew.TYPE_CT_TAKEN_ON:
                return _orderTaken;
            default:
                // other order types are online orders; the courier mode decides the label
                switch (((BeanCartOnline)bean).getCourMode()){
                    case 66:
                        return _orderInshop;
                    case 69:
                        return _orderTaken;
                }
        }
        return _orderCour;
    }
}
