/*
 * Byte codes for a shop's operating mode, consecutive from 0 to 4, one per mode.
 */
package com.seldevan.cons;

public interface ShopMode {
    public static final byte MODE_SELF=0;//独立
    public static final byte MODE_STORE=1;//门店
    public static final byte MODE_STALL=2;//摊位
    public static final byte MODE_FACTORY=3;//工场
    public static final byte MODE_DEALER=4;//经销商
}
