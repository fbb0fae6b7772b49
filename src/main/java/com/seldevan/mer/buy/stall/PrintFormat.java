/*
 * Builds the printer byte stream for a list of stall orders. For each order it prints the time in
 * tight line spacing, the name centred in bold and the total in large bold, followed by the logo
 * block that was loaded once from resources in the constructor.
 */
package com.seldevan.mer.buy.stall;

import android.content.res.Resources;

import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.Printer;

import java.util.List;

final class PrintFormat extends FormatBase {
    /**
     * This buffer is reused on every call, and its leading font codes are kept. _lengthStall is
     * initialised after it and marks where the order text begins.
     */
    private StringBuilder _sbStall = new StringBuilder(FONT_SIZE_NORMAL).append(FONT_BOLD_CANCEL);
    private int _lengthStall = _sbStall.length();
    private StringBuilder _bbg;

    protected PrintFormat(Printer printer, final Resources mResources) {
        super(printer);
        _bbg = getBBGLogo(mResources);
    }

    byte[] formatOrder(List<BeanOrderStall> listOrder) {
        StringBuilder sbStall = _sbStall;
        // Truncating back to _lengthStall drops the previous call's orders, so each result holds
        // only listOrder. An empty list yields just the prefix.
        sbStall.delete(
                _lengthStall,
                sbStall.length());

        for (BeanOrderStall order : listOrder) {
            sbStall.append(ALIGN_LEFT)
                    .append(lineSpace((byte) 12))
                    .append(MyUtils.getFormatDateWithSecond(order.getOrderTime()))
                    .append(lineSpace((byte) -1))
                    .append("\n")
                    .append(FONT_BOLD)
                    .append(FONT_SIZE_MIDDLE)
                    .append(ALIGN_CENTER)
                    .append(order.getName())
                    .append("\n")
                    .append(ALIGN_LEFT);
            sbStall.append(FONT_SIZE_BIG)
                    .append(FONT_BOLD)
                    .append(MyUtils.getMoneyWithLabel(order.getTotal()))
                    .append("\n")
                    .append(_bbg);
        }

        return rsBytes(sbStall);
    }
}
