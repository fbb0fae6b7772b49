/*
 * Declares int first-page codes 0 through 13, each value used once, with FIRST_PAGE_DEF at 0.
 */
package com.seldevan.cons;

/**
 * <b>Application:</b>    FirstPage.java <br>
 */
 // 以bit来进行标识，便于统计
public interface FirstPage {
    
    int FIRST_PAGE_DEF = 0;
    
    /**
     * The values rise by one, so OR-combining them is ambiguous: 1 | 2 equals FIRST_PAGE_SHOP_BUY
     * 3.
     */
    int FIRST_PAGE_SAMPLE = 1;
    int FIRST_PAGE_PURCHASE = 2;
    int FIRST_PAGE_SHOP_BUY = 3;
    int FIRST_PAGE_SHOP_COUR_DISPATCH = 4;
    int FIRST_PAGE_BIT_DISPATCH = 5;
    int FIRST_PAGE_BIT_DISPATCH_COUR = 6;
    int FIRST_PAGE_SALE = 7;
    int FIRST_PAGE_COMMON_CASHIER = 8;
    int FIRST_PAGE_PUPIL_CLAS = 9;
    int FIRST_PAGE_SHOP_PHONE = 10;
    int FIRST_PAGE_BIT_SHOP_BILL = 11;
    int FIRST_PAGE_PAY_CODE = 12;
    int FIRST_PAGE_STATISTICS = 13;
}
