package com.vellerix.mer.device.printer;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.vellerix.mer.R;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 通用规则打印格式
 */
public abstract class FormatBase {
    public static final String CHARSET_PRINT = "GB18030";
    public static final int PRINT_HEIGHT_NO = -1;
    public static final int PRINT_HEIGHT_20 = 5;
    public static final int PRINT_HEIGHT_30 = 7;
    public static final int PRINT_HEIGHT_40 = 12;
    public static final int PRINT_WIDTH_30 = 18;
    public static final int PRINT_WIDTH_40 = 24;
    public static final int PRINT_WIDTH_57 = 32;
    public static final int PRINT_WIDTH_80 = 48;
    public static final String ALIGN_LEFT;
    public static final String ALIGN_CENTER;
    public static final String ALIGN_RIGHT;
    public static final String FONT_SIZE_NORMAL;
    public static final String FONT_SIZE_MIDDLE;
    public static final String FONT_SIZE_BIG;
    // font bold
    public static String FONT_BOLD = getFontBoldCmd((byte) 1);
    public static String FONT_BOLD_CANCEL = getFontBoldCmd((byte) 0);

    static {
        ALIGN_LEFT = getAlignCmd((byte) 0);
        ALIGN_CENTER = getAlignCmd((byte) 1);
        ALIGN_RIGHT = getAlignCmd((byte) 2);

        FONT_SIZE_NORMAL = getFontSizeCmd((byte) 0);
        FONT_SIZE_MIDDLE = getFontSizeCmd((byte) 1);
        FONT_SIZE_BIG = getFontSizeCmd((byte) 17);
    }

    /**
     * 默认行间距
     */
    protected static final String LINE_SPACE_NARMAL = lineSpace((byte) -1);
    /**
     * 行间距为0
     */
    final String LINE_SPACE_NO = lineSpace((byte) 0);
    private String seporator;
    private int _width;
    private int _height;
    private String _align;
    private boolean _isCut;


    protected FormatBase(Printer printer) {
        if (printer != null) {
            init(printer);
            printer.setOnParamsChangedListener(new Printer.OnParamsChangedListener() {
                @Override
                public void notifyChanged() {
                    init(printer);
                }
            });
        }
    }

    /**
     * 对齐方式
     *
     * @param align
     * @return
     */
    private static String getAlignCmd(byte align) {
        byte[] cmd = new byte[3];
        cmd[0] = 27;
        cmd[1] = 97;
        cmd[2] = align;
        return new String(cmd);
    }

    /**
     * @param type 字号：
     *             <pre>
     *             <li> 0 默认
     *             <li> 1 2倍高度
     *             <li> 16 2倍宽度
     *             <li> 17 2倍高度 x 2倍宽度
     *             </pre>
     * @return
     */
    private static String getFontSizeCmd(byte type) {
        byte[] cmd = new byte[3];
        cmd[0] = 29;
        cmd[1] = 33;
        cmd[2] = type;
        return new String(cmd);
    }

    /**
     * 字体加粗
     *
     * @param font
     * @return
     */
    private static String getFontBoldCmd(byte font) {
        byte[] cmd = new byte[3];
        cmd[0] = 27;
        cmd[1] = 69;
        cmd[2] = font;
        return new String(cmd);
    }

    /**
     * 设置行间距，小于0时为默认行间距
     *
     * @param distance
     * @return
     */
    protected static String lineSpace(final byte distance) {
        String result = null;
        if (distance < 0) {
            byte[] code = {27, 50};
            result = new String(code);
        } else {
            byte[] code = {27, 51, distance};
            result = new String(code);
        }
        return result;
    }

    /**
     * 获取分隔符
     *
     * @return
     */
    public String getSeporator() {
        return seporator;
    }

    /**
     * 获取logo
     *
     * @return
     */
    protected StringBuilder getBBGLogo(Resources resources) {
        StringBuilder b = new StringBuilder()
                .append(FONT_BOLD_CANCEL)
                .append(FONT_SIZE_NORMAL)
                .append(ALIGN_CENTER)
                .append(resources.getString(R.string.print_bbg1))
                .append(FONT_BOLD)
                .append(resources.getString(R.string.print_bbg2))
                .append(FONT_BOLD_CANCEL)
                .append(resources.getString(R.string.print_bbg3))
                .append("");
        b.append(getCutPaperCmd());
        return b;
    }

    private void init(Printer printer) {
        _width = printer.getWidth();
        _height = printer.getHeight();
        _align = printer.getAlign();
        _isCut = printer.isCut();
        switch (_width) {
            case PRINT_WIDTH_57:
                seporator = getSeporator57().toString();
                break;
            case PRINT_WIDTH_80:
                seporator = getSeporator80().toString();
                break;
            default:
                seporator = "\n";
                break;
        }
    }

    /**
     * 获取57mm纸的分隔符
     *
     * @return
     */
    private StringBuilder getSeporator57() {
        StringBuilder b = new StringBuilder()
                .append(FONT_BOLD_CANCEL)
                .append(FONT_SIZE_NORMAL)
                .append(LINE_SPACE_NO)
                .append("--------------------------------\n");
        return b;
    }

    /**
     * 获取80mm纸的分隔符
     *
     * @return
     */
    private StringBuilder getSeporator80() {
        StringBuilder b = getSeporator57();
        b.replace(b.length() - 1, b.length(), "----------------\n");
        return b;
    }

    protected int getWidth() {
        return _width;
    }

    protected int getHeight() {
        return _height;
    }

    protected String getAlign() {
        return _align;
    }

    protected boolean isCut() {
        return _isCut;
    }

    protected String getSpaceCenter(final int total) {
        int count = total / 2;
        return getSpace(count);
    }

    /**
     * 二维码命令
     *
     * @param text
     * @return the command as bytes, to be joined to rsBytes of the text around it: a length byte
     * over 127 would not come through the text's GB18030 encoding
     */
    byte[] getQrCodeCmd(String text) {
        byte[] data = text.getBytes();
        int store_len = data.length + 3;
        byte store_pL = (byte) (store_len % 256);
        byte store_pH = (byte) (store_len / 256);

        // 模型、模块大小、纠错等级、存储数据、打印
        byte[] modelQR = {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32};
        byte[] sizeQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08};
        byte[] errorQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31};
        byte[] storeQR = {0x1d, 0x28, 0x6b, store_pL, store_pH, 0x31, 0x50, 0x30};
        byte[] printQR = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};

        byte[] bBCmd = byteMerger(modelQR, sizeQR);
        bBCmd = byteMerger(bBCmd, errorQR);
        bBCmd = byteMerger(bBCmd, storeQR);
        bBCmd = byteMerger(bBCmd, data);
        bBCmd = byteMerger(bBCmd, printQR);
        return bBCmd;
    }

    /**
     * 条码指令，较长的连续数字段按两位一组压缩
     *
     * @param text
     * @return
     */
    String getBarcodeCmd(String text) {
        String btEncode = "";
        if (text.length() < 18) {
            btEncode += text;
        } else {
            char temp;
            int start = 0;
            int end;
            int pairtmp = 0;
            boolean isStart;
            for (int i = 0; i < text.length(); i++) {
                temp = text.charAt(i);
                if (temp < '0' || temp > '9' || i == text.length() - 1) {
                    end = i;
                    if ((end - start) >= 10) {
                        if (start == 0) {
                            btEncode += "";
                        }
                        btEncode += "";
                        isStart = true;
                        for (int j = start; j < end; j++) {
                            if (isStart) {
                                pairtmp = (char) ((text.charAt(j) - '0') * 10);
                                isStart = false;
                            } else {
                                pairtmp += (text.charAt(j) - '0');
                                btEncode += (char) pairtmp;
                                isStart = true;
                            }
                        }
                        btEncode += "";
                        if (!isStart) {
                            start = i - 1;
                        } else {
                            start = i;
                        }
                    }
                    for (int j = start; j <= i; j++) {
                        btEncode += text.charAt(j);
                    }
                    start = i + 1;
                }
            }
        }
        // 可打印位置
        byte[] byteHRIPosition = {};
        // 条码种类+码长度
        byte[] barCodeType = new byte[]{0x1D, 0x6B, 0x49, (byte) btEncode.length()};
        byte[] endByte = {0x0a, 0x00};
        byte[] bBCmd = byteMerger(byteHRIPosition, new byte[]{});
        bBCmd = byteMerger(bBCmd, new byte[]{});
        bBCmd = byteMerger(bBCmd, barCodeType);
        bBCmd = byteMerger(bBCmd, btEncode.getBytes());
        bBCmd = byteMerger(bBCmd, endByte);
        return new String(bBCmd);
    }

    /**
     * 切纸
     *
     * @return
     */
    final public String getCutPaperCmd() {
        return _isCut ? new String(new byte[]{0x1d, 0x56, 0x42, 0x00}) : "";
    }

    /**
     * 下划线指令
     *
     * @return
     */
    String lineCmd(boolean isBigLine) {
        byte far[] = {27, 45, 0};
        if (isBigLine)
            far[2] = 2;
        return new String(far);
    }

    /**
     * 打印并进纸
     *
     * @param paramByte
     * @return
     */
    byte[] setCompensation(byte paramByte) {
        byte[] data = {0x1B, 0x4A, 0x00};
        data[2] = paramByte;
        return data;
    }

    /**
     * 打开钱箱
     *
     * @return
     */
    String getOpenDrawerCmd() {
        byte[] data = {};
        return new String(data);
    }

    /**
     * 按打印编码转换字符串
     *
     * @param str
     * @return
     */
    byte[] stringToBytes(String str) {
        byte[] res = null;
        try {
            byte[] strBytes = str.getBytes(CHARSET_PRINT);
            byte[] converted = new String(strBytes, CHARSET_PRINT).getBytes(CHARSET_PRINT);
            res = converted;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    // 合并字节数组
    byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    protected String getSpace(int lenght) {
        if (lenght >= 1) {
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < lenght; i++) {
                buff.append(' ');
            }
            return buff.toString();
        }
        return "";
    }

    private void appendSpace(StringBuilder sbRs, int lenght) {
        if (lenght >= 1) {
            for (int i = 0; i < lenght; i++) {
                sbRs.append(' ');
            }
        }
    }

    private void appendDot(StringBuilder sbRs, int lenght) {
        if (lenght >= 1) {
            for (int i = 0; i < lenght; i++) {
                sbRs.append('.');
            }
        }
    }

    protected String getSubstring(String orignal, int charCount) throws UnsupportedEncodingException {
        if (orignal == null || "".equals(orignal))
            return orignal;
        orignal = new String(orignal.getBytes(CHARSET_PRINT), CHARSET_PRINT);
        if (charCount > 0) {
            int orignalLength = orignal.getBytes(CHARSET_PRINT).length;
            if (charCount >= orignalLength)
                charCount = orignalLength;
            char c;
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < charCount; i++) {
                if (orignal.length() > i) {
                    c = orignal.charAt(i);
                    if (isChineseChar(c)) {
                        if (i >= --charCount)
                            break;
                        buff.append(c);
                    } else {
                        buff.append(c);
                    }
                } else {
                    break;
                }
            }
            return buff.toString();
        }
        return orignal;
    }

    /**
     * 获取字符长度
     *
     * @param s
     * @return
     */
    protected int getLength(final CharSequence s) {
        int rs = 0;
        char c;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            if (isChineseChar(c))
                rs = rs + 2;
            else
                rs++;
        }
        return rs;
    }

    /**
     * 是否是中文（多字节）字符
     *
     * @param c
     * @return
     */
    protected boolean isChineseChar(final char c) {
        int length = 1;
        try {
            length = String.valueOf(c).getBytes(CHARSET_PRINT).length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return length > 1 ? true : false;
    }

    /**
     * 判断是否是emoji表情
     *
     * @param c
     * @return false 是表情，true 不是
     */
    boolean notEmo(String c) {
        boolean b = true;
        try {
            if (c.getBytes(CHARSET_PRINT).length >= 3) {
                b = false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return b;
    }

    protected String subStringByByteLenght(String content, int maxLenght) {
        char arrChar[] = content.toCharArray();
        char bufChar;
        int j = 0;
        for (int i = 0, lenght = arrChar.length; i < maxLenght && j < lenght; j++) {
            bufChar = arrChar[j];
            i += isChineseChar(bufChar) ? 2 : 1;
        }
        return new String(Arrays.copyOf(arrChar, j));
    }

    /**
     * 位图转为24点图像指令，15行，每行24点高
     * @return
     */
    byte[] draw2PxPoint(Bitmap bit) {
        int index = 0;
        byte[] cmd = new byte[16290];
        for (int j = 0; j < 15; j++) {
            cmd[index++] = 0x1B;    //setBitImg
            cmd[index++] = 0x2A;    // set img
            cmd[index++] = 0x21;    // set img 24-dot
            cmd[index++] = 0x68;    // wh
            cmd[index++] = 0x01;
            for (int i = 0; i < 360; i++) {
                for (int m = 0; m < 3; m++) {
                    for (int n = 0; n < 8; n++) {
                        byte b = px2Byte(i, j * 24 + m * 8 + n, bit);
                        cmd[index] += cmd[index] + b;
                    }
                    index++;
                }
            }

            cmd[index++] = 0x0A;
        }
        return cmd;
    }

    /**
     * 获取指定位置的像素点并转化为二进制
     *
     * @param x
     * @param y
     * @param bit
     * @return
     */
    byte px2Byte(int x, int y, Bitmap bit) {
        byte b;
        int pixel = bit.getPixel(x, y);
        int red = (pixel & 0x00ff0000) >> 16; // 取高两位
        int green = (pixel & 0x0000ff00) >> 8; // 取中两位
        int blue = pixel & 0x000000ff; // 取低两位
        int gray = RGB2Gray(red, green, blue);
        if (gray < 128) {
            b = 1;
        } else {
            b = 0;
        }
        return b;
    }

    /**
     * 图片灰度的转化
     */
    int RGB2Gray(int r, int g, int b) {
        int gray = (int) (0.29900 * r + 0.58700 * g + 0.11400 * b); // 灰度转化公式

        return gray;
    }


    protected String packRs(StringBuilder sb) {
        return sb.toString();
    }

    protected String packLineBig(StringBuilder sbRs, final String content, final int widthLabel) {
        int width = widthLabel / 2;
        String rs = "";
        sbRs.append(FONT_SIZE_BIG);
        try {
            int length = content.getBytes(CHARSET_PRINT).length;
            if (length > width) {
                String sFirstLine = getSubstring(content, width);
                sbRs.append(sFirstLine);
                rs = content.substring(sFirstLine.length()).trim();
            } else {
                sbRs.append(content);
                // 不足宽度时补空格
                appendSpace(sbRs, width - length);
            }
            sbRs.append("\n");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rs;
    }


    protected String packLineNormal(StringBuilder sbRs, final String content, final int widthLabel) {
        String s = content.replace(' ', '.');
        String rs = "";
        try {
            int length = s.getBytes(CHARSET_PRINT).length;
            if (length > widthLabel) {
                String sFirstLine = getSubstring(s, widthLabel);
                sbRs.append(sFirstLine);
                rs = s.substring(sFirstLine.length()).trim();
            } else {
                sbRs.append(s);
                // 不足宽度时补点
                appendDot(sbRs, widthLabel - length);
            }
            sbRs.append("\n");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rs;
    }

    protected StringBuilder getFootH20() {
        return new StringBuilder()
                .append(lineSpace((byte) 0))
                .append("\n")
                .append(LINE_SPACE_NARMAL);
    }

    protected StringBuilder getFootH30() {
        return new StringBuilder()
                .append(lineSpace((byte) 0))
                .append("\n")
                .append(LINE_SPACE_NARMAL);
    }

    protected StringBuilder getFootH40() {
        return new StringBuilder()
                .append(lineSpace((byte) 22))
                .append(FONT_SIZE_NORMAL)
                .append("\n");
    }

    public byte[] rsBytes(CharSequence sb) {
        byte[] b = null;
        try {
            b = sb.toString().getBytes(CHARSET_PRINT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            b = new byte[0];
        }
        return b;
    }
}
