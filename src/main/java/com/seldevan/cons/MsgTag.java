package com.seldevan.cons;

/**
 * <b>Application:</b>    MsgTag.java <br>
 */
public interface MsgTag {

    // 信息渠道（0店铺极速退款）：1微信精灵（微信精灵消息，以就餐时间为主）；2
    int TAG_WX_MSG = 1;
}
