/*
 * Single-bit alert mask; only bit 0 is defined, tested with AND.
 */
package com.seldevan.cons;

//位掩码
public interface TagLocalAlert {
    public static final int TAG_ALERT_GOODS_TEMPL=(1<<0);//商品模板
}
