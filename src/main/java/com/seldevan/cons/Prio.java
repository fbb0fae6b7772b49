package com.seldevan.cons;

/**
 * <b>Application:</b>    Prio.java <br>
 * 优先级
 */
public interface Prio {
    // 1：按时配送（到货单需要完毕才通知下单人） ; 0：紧急配送； 2：VIP配送；
    // 5：大件（送货上楼）；6 班级配送；9 速递（送货取件）； 11 普通（或可以更多）
    short PRIO_URG = 0;
    short PRIO_TIME = 1; // 按时配送（到货单非自含，需要完毕才通知下单人）
    short PRIO_VIP1 = PRIO_TIME + 1; // buy_mer
    /**
     * Derived values are VIP1=2, INSHOP=5, VIP2=6, TAKEN=9 and NORMAL=11. Changing a base value
     * shifts every value derived from it.
     */
    short PRIO_INSHOP = PRIO_VIP1 + 3; // 大件（送货上楼）
    
    short PRIO_VIP2 = PRIO_INSHOP + 1; // VIP速递
    short PRIO_TAKEN = PRIO_INSHOP + 4; // 速递（送货取件）
    short PRIO_NORMAL = PRIO_URG + 11; // 普通配送（或可以更多）
}
