/*
 * Turns a shop order into label-printer command bytes, printing one label for each unit of each
 * component of each goods item. The constructor chooses the font size, label size, line width
 * budget and text metrics from the printer width. format walks the goods; formatGoods repeats each
 * component's bytes by its amount. formatComp wraps "sn-name comp" into at most four lines, and
 * getPrintCmd draws them into a bitmap, packs it to one bit per pixel with toMono, and wraps it in
 * SIZE, GAP, CLS, BITMAP and PRINT commands. formatGoods hands its possibly grown buffer back
 * through the outBytes field.
 */
package com.seldevan.mer.canteen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.seldevan.mer.buy.goods.BeanOrderBaseWithGoods;
import com.seldevan.mer.buy.goods.BeanOrderShop;
import com.vellerix.mer.device.printer.FormatBase;
import com.vellerix.mer.device.printer.Printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public final class FormatLabel extends FormatBase {
    /**
     * Set false when the printer width matches neither handled case.
     */
    private boolean isSizeRight;

    @SuppressWarnings("FieldCanBeLocal")
    private final int DOTS_PER_MM = 8;

    private Paint paint = new Paint();

    /**
     * labelW is the bitmap width in dots; widthMm and heightMm go into the SIZE command; iwMax is
     * the line budget counted by appendToTexts (two units for chars above 127); textH is the line
     * height in pixels.
     */
    private int widthMm, labelW;
    private int heightMm, iwMax, textH;

    private int xBmpBegin, yBpmBegin, yBegin;

    /**
     * Carries the buffer from formatGoods back to format, because formatGoods may swap in a larger
     * array.
     */
    private byte[] outBytes;

    protected FormatLabel(Printer printer) {
        super(printer);
        isSizeRight = true;

        Paint p = paint = new Paint();
        // Text is drawn white on a black canvas, so after toMono the text pixels become 0 bits and
        // the background becomes 1 bits.
        p.setColor(Color.WHITE);
        p.setTypeface(Typeface.DEFAULT);
        p.setAntiAlias(false);
        p.setFilterBitmap(false);

        Paint.FontMetrics fm = null;
        switch (printer.getWidth()) {
            case 18:
                p.setTextSize(35);
                labelW = mmToDots(30);
                widthMm = 30; heightMm = 20; iwMax = 13;
                fm = p.getFontMetrics();
                // ascent is negative, so descent - ascent is the full glyph height.
                textH = (int) Math.ceil(fm.descent - fm.ascent);

                yBpmBegin = 2; xBmpBegin = 0;
                break;
            case 24:
                p.setTextSize(48);
                labelW = mmToDots(40);
                widthMm = 40; heightMm = 30; iwMax = 13;
                fm = p.getFontMetrics();
                textH = (int) Math.ceil(fm.descent - fm.ascent) + 3;

                yBpmBegin = 3; xBmpBegin = 2;
                break;
            default:
                // Other widths leave the sizes, offsets and budget at 0.
                fm = p.getFontMetrics(); isSizeRight = false;
                break;
        }

        // Baseline of the first line, where ascent is negative: with yBpmBegin 2 and an ascent of
        // -30 it would be 32.
        yBegin = Math.round(yBpmBegin - fm.ascent);
        Log.d("PrinterTSPL", "fm.descent = " + fm.descent + "--fm.ascent = " + fm.ascent);
    }

    @SuppressWarnings("SameParameterValue")
    private int mmToDots(int milimeters) {
        return milimeters * DOTS_PER_MM;
    }

    public byte[] format(BeanOrderShop orderb) {
        int sn = orderb.getSn();
        List<BeanOrderBaseWithGoods.ItemGoods> listGoods = orderb.getListGoods();

        // index is the last byte written, so -1 means the buffer is empty.
        byte[] returnBytes = new byte[65536];
        int index = -1;
        BeanOrderBaseWithGoods.ItemGoods ig;
        for (int i = 0, len = listGoods.size(); i < len; ++i) {
            ig = listGoods.get(i);
            index = formatGoods(sn, ig, returnBytes, index);
            // Picks up the array formatGoods may have reallocated.
            returnBytes = outBytes;
        }
        outBytes = null;

        Log.e("FormatLabel", "index = " + index);
        // Length is index + 1; an order with no components gives an empty array.
        return Arrays.copyOf(returnBytes, ++index);
    }

    private int formatGoods(int orderSn, BeanOrderBaseWithGoods.ItemGoods ig, byte[] returnBytes, int index) {
        String goodsName = ig.getName();

        List<BeanOrderBaseWithGoods.ItemComp> comps = ig.getListComp();
        BeanOrderBaseWithGoods.ItemComp item_comp;
        for (int i = 0, len = comps.size(); i < len; ++i) {
            item_comp = comps.get(i);

            byte[] bs = formatComp(orderSn, goodsName, item_comp);
            // The same label bytes are appended once per unit of the component.
            for (int j = 0; j < item_comp.getAmount(); ++j) {
                if (index + 1 + bs.length > returnBytes.length) {
                    // Grows to the needed size or to double the length, whichever is larger:
                    // length 65536, index 65000 and 1000 new bytes give 131072.
                    returnBytes = Arrays.copyOf(returnBytes, Math.max(index + 1 + bs.length, returnBytes.length * 2));
                }
                for (byte b : bs) {
                    returnBytes[++index] = b;
                }
            }
        }
        outBytes = returnBytes;
        return index;
    }

    private byte[] formatComp(int sn, String goodsName, BeanOrderBaseWithGoods.ItemComp item_comp) {
        StringBuilder sb = new StringBuilder(sn + "-");

        // iArr[0] is the width used on the current line and iArr[1] the number of finished lines
        // in strArr, which holds at most four.
        int[] iArr = new int[2];
        iArr[0] = sb.length();
        String[] strArr = new String[4];

        appendToTexts(sb, strArr, goodsName, iArr);
        // The separating space is added only while the line has room.
        if (iArr[0] < iwMax) {
            ++iArr[0]; sb.append(" ");
        }

        appendToTexts(sb, strArr, item_comp.getCompNoOrderTypeNew().toString(), iArr);
        // Flushes the last partial line if it fits and a slot is free; copyOf then trims the array
        // to the lines filled.
        if (iArr[0] <= iwMax && iArr[1] < strArr.length) strArr[iArr[1]++] = sb.toString();

        return getPrintCmd(Arrays.copyOf(strArr, iArr[1]));
    }

    /**
     * Adds chars one by one while the width stays within iwMax, or else moves the line into arrStr
     * and starts a new one with that char, dropping a space at the break; once all slots are full
     * the rest is dropped. With iwMax 13 and "12-" (width 3), wide chars reach 5, 7, 9, 11 and 13,
     * and the sixth wraps to a new line of width 2.
     */
    private void appendToTexts(StringBuilder sb, String[] arrStr, String str, int[] iArr) {
        char c;
        int iwMax = this.iwMax;
        int index = iArr[0];

        char[] charArray = str.toCharArray();
        for (int j = 0, len = charArray.length; j < len; ++j) {
            c = charArray[j];

            if (c > 127 || c < 0) {
                index += 2;
            } else {
                ++index;
            }

            if (index <= iwMax) {
                sb.append(c);
            } else if (iArr[1] != arrStr.length) {
                arrStr[iArr[1]++] = sb.toString();

                sb.delete(0, sb.length());
                if (c != ' ') {
                    sb.append(c);
                    index = (c > 127 || c < 0) ? 2 : 1;
                } else {
                    index = 0;
                }
            } else {
                return;
            }
        }

        iArr[0] = index;
    }

    private byte[] getPrintCmd(String[] labelTexts) {
        // Top offset plus one textH per line.
        int bmpH = yBpmBegin + textH * labelTexts.length;

        Bitmap b = Bitmap.createBitmap(labelW, bmpH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.BLACK);
        Log.d("PrinterTSPL", "bmpH = " + bmpH + "--textH = "  + textH + "--yBegin=" + yBegin + "--labelW =" + labelW);

        int xpt = xBmpBegin;
        for (int i = 0, len = labelTexts.length; i < len; ++i) {
            canvas.drawText(labelTexts[i], xpt, yBegin + textH * i, paint);
        }

        byte[] bitmapData = toMono(b); b.recycle();

        int bmpX = 0;
        int bmpY = 0;
        // Bytes per bitmap row: 240 / 8 = 30 or 320 / 8 = 40.
        int bmpWByte = labelW / 8;

        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        try {
            writeAscii(buff, "SIZE " + widthMm + " mm," + heightMm + " mm\r\n");
            writeAscii(buff, "GAP 2 mm,0\r\n");
            writeAscii(buff, "CLS\r\n");
            // The raw bitmap bytes follow this header directly.
            writeAscii(buff, "BITMAP " + bmpX + "," + bmpY + "," + bmpWByte + "," + bmpH + ",0,");
            buff.write(bitmapData);
            writeAscii(buff, "\r\nPRINT 1,1\r\n");

            return buff.toByteArray();
        } catch (IOException e) {
            // An IOException yields an empty command for this label.
            return new byte[0];
        }
    }

    /**
     * Receive bitmap picture data in ARGB_8888 format.
     * Returns image data in 1-bit format, 1 - dark pixel, 0 - light pixel
     */
    private byte[] toMono(Bitmap argb) {

        int w = argb.getWidth();
        int h = argb.getHeight();
        // labelW is a multiple of 8 here, so no pixels are dropped from a row.
        int bitmapWByte = w / 8;
        byte[] bitmapData = new byte[bitmapWByte * h];

        int[] pixels = new int[w * h];
        argb.getPixels(pixels, 0, w, 0, 0, w, h);

        int index = 0;
        for (int yl = 0; yl < h; yl++) {
            for (int xb = 0; xb < bitmapWByte; xb++) {
                int val = 0;
                for (int p = 0; p < 8; p++) {
                    int clr = pixels[yl * w + xb * 8 + p];
                    // The plain average of R, G and B decides dark or light.
                    int v = (((clr >> 16) & 0xFF) + ((clr >> 8) & 0xFF)
                            + (clr & 0xFF)) / 3;

                    // Pixel p of each group of 8 sets bit 7 - p, leftmost first: p = 0 adds 128
                    // and p = 7 adds 1.
                    if(v < 128) val += 128 >> p;
                }
                bitmapData[index++] = (byte)val;
            }
        }

        return bitmapData;
    }

    private void writeAscii(ByteArrayOutputStream os, String str)
            throws UnsupportedEncodingException {
        // Commands are sent as US-ASCII bytes.
        byte[] cmd = str.getBytes("US-ASCII");
        os.write(cmd, 0, cmd.length);
    }

}
