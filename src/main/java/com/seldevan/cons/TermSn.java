/*
 * Single-character codes, digits and letters, compared by char value; for example, '1' is 49.
 */
package com.seldevan.cons;

public interface TermSn {
    public static final char BBG_SHOP='2';//购物ID号
    public static final char INSHOP='A';
    public static final char ONLINE='B';//在电商ID号

    public static final char BBG_ONLINE='1';
}
