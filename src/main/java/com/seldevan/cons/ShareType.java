/*
 * Byte codes for share types; the values 1, 2 and 4 are each a single bit.
 */
package com.seldevan.cons;

public interface ShareType {
    public static final byte SHARE_TYPE_WX_RELAY=1;//微信聊天窗口-转发
    public static final byte SHARE_TYPE_WX_GROUP=2;//微信聊天窗口-转发到群

    public static final byte SHARE_TYPE_WX_QRCODE=4;//微信二维码
}
