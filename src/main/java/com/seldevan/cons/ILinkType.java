/*
 * Declares five distinct byte link-type codes; LINK_COUPONS uses 127, the largest value a byte can
 * hold.
 */
package com.seldevan.cons;

public interface ILinkType {

//    (此字段主要用于区分：url有可能为商铺/商品/排水管/优惠券等)
    byte LINK_SHOP = 0;
    byte LINK_BGYPSL = 1;
    
    byte LINK_GOODS = 71;
    byte LINK_SHOP_ORDER = 60;

    byte LINK_COUPONS = 127;
}
