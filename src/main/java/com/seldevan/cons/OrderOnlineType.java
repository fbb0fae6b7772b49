/*
 * Declares two int order-online type codes: TYPE_USER 0 and TYPE_SHOP_ONLINE 1.
 */
package com.seldevan.cons;

/**
 * @ClassName OrderOnlineType
 */
public interface OrderOnlineType {
    int TYPE_USER = 0;
    int TYPE_SHOP_ONLINE = 1;
}
