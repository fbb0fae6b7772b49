/*
 * Byte codes for a shop's status, consecutive from 0 for an application up to 4.
 */
package com.seldevan.cons;

public interface ShopStatus {
    public static final byte STATUS_APPLY=0;//申请
    public static final byte STATUS_NORMAL=1;
    public static final byte STATUS_REST=2;
    public static final byte STATUS_CLOSED=3;
    public static final byte STATUS_ILLEGAL=4;
}
