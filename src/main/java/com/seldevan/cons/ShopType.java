/*
 * Byte codes for shop types, one value per type. A first group runs from 0, meaning no capability,
 * through 15, with the central-kitchen code written as -9; a second group sits at 32 and 64 to 67.
 */
package com.seldevan.cons;

public interface ShopType {
    public static final byte TYPE_NO_CAP=0;//无能力
    public static final byte TYPE_CATER=1;//餐饮业
    public static final byte TYPE_RETAILER=2;//零售业
    public static final byte TYPE_FRESH=3;//生鲜供应：肉禽
    public static final byte TYPE_WATER=4;//生鲜供应：水产
    public static final byte TYPE_PUPIL=5;//供货方，集体派送
    public static final byte TYPE_VEGETABLE_HAS_PRICE=6;//蔬果－有价
    public static final byte TYPE_VEGETABLE_NO_PRICE=7;//蔬果－无价
    public static final byte TYPE_WHOLESALER=8;//批发商
    public static final byte TYPE_CENTRAL_KITCHEN=-9;//中央厨房
    public static final byte TYPE_CENTRAL_KITCHEN_CHAIN=10;//中央厨房连锁
    public static final byte TYPE_FACTORY=11;//工场
    public static final byte TYPE_WORKSHOP=12;//加工厂
    public static final byte TYPE_STORE_MAIN=13;//需工厂供货的主营中央厨房
    public static final byte TYPE_STORE_LOW=14;//仅代配门店的低端连锁中央厨房
    public static final byte TYPE_INNER_MAKER=15;//供内部门店的代工制冷车间

        /**
         * Starting this group at 32 keeps it clear of every value in the first group, whose
         * highest is 15.
         */
        public static final byte TYPE_AGENT_BUYER=32;//代购模式 大宗代购
        public static final byte TYPE_AGENT_WORK=64;//代加工 来料加工
        public static final byte TYPE_BGYPSL=65;//加油配套服务里的配送
        public static final byte TYPE_FILLING_STATION=66;//加油站类的店铺
        /**
         * 67 is within the byte range of -128 to 127, so the cast leaves the value unchanged.
         */
        public static final byte TYPE_LEND=(byte)67;//出租租赁
}
