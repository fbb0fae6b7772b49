/*
 * Declares byte organization-type codes with gaps between values; ORG_TYPE_DPM at -1 is the only
 * negative one.
 */
package com.seldevan.cons;

/**
 * @ClassName OrgType
 */
public interface OrgType {

    byte ORG_TYPE_OWNER = 0;
    byte ORG_TYPE_SHOP = 1;
    byte ORG_TYPE_MARKET = 2;
    byte ORG_TYPE_IMPA_BUYER = 4;
    byte ORG_TYPE_MALL = 10;
    byte ORG_TYPE_CHAIN = 15;
    byte ORG_TYPE_REPAIR = 30;
    byte ORG_TYPE_COUR = 20;
    byte ORG_TYPE_DPM = -1;
    
    /**
     * The values 64 to 67 form one consecutive block.
     */
    byte ORG_TYPE_BUY = 64; // 买手
    byte ORG_TYPE_FOOD_TOP = 65;
    byte ORG_TYPE_FOOD_MID = 66;
    byte ORG_TYPE_FOOD_BOTTOM = 67;
}
