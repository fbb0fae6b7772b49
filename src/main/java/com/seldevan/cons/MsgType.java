package com.seldevan.cons;

/**
 * 消息类型（0 为文字，32 为电话，否则为图片）；实现者：反馈与反馈消息。
 */
public interface MsgType {
}
