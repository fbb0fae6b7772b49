package com.seldevan.cons;

/**
 * @ClassName OrderStatusNew
 */
public interface OrderStatusNew {
    // 订单状态：0未支付 1待商户审核 2商户审核中 3商户已审核 4待商户接单 6商户已查看 9商铺已接单 12待取货

    byte ORDER_STATUS_UNPAID = 0; // 未支付
    byte ORDER_STATUS_UNVERIFY = 1; // 待商户审核
    byte ORDER_STATUS_VERIFYING = 2; // 商户审核中
    byte ORDER_STATUS_VERIFIED = 3; // 商户已审核

    byte ORDER_STATUS_NEW = 4; // 待商户接单
    byte ORDER_STATUS_SAW = 6; // 商户已查看
    byte ORDER_STATUS_SHOP_ACCEPT = 9; // 商铺已接单
    /**
     * MAKING and MAKED are declared int, unlike their byte neighbours. The values 11 and 12 still
     * fit in a byte.
     */
    int ORDER_STATUS_MAKING = 11;
    int ORDER_STATUS_MAKED = 12;
    byte ORDER_STATUS_SHOP_HAND_OUT = 14;
    byte ORDER_STATUS_SEND = 17; // 商铺已发货 钉钉表中叫：设置发货（客户取货码） -- 对店铺来说：设置发货

    byte ORDER_STATUS_COUR_ORDER = 19;
    byte ORDER_STATUS_COUR_GOODS = 21;
    byte ORDER_STATUS_COUR_ARRIVE = 60;
    byte ORDER_STATUS_GOT_GOODS_PRE = 69; // 提供给客户扫商家二维码的操作
    byte ORDER_STATUS_GOT_GOODS = 70; // 正常成功
    /**
     * COUR_FINISH is declared after GOT_GOODS but is smaller (65 vs 70). Declaration order does
     * not follow value order.
     */
    byte ORDER_STATUS_COUR_FINISH = 65; // 异常成功
    byte ORDER_STATUS_SENDER_CONFIRM = 72;
    byte ORDER_STATUS_REFUNDING = 90;
    byte ORDER_STATUS_CANCEL_SECCESS = 91; // 取消订单成功
    
    byte ORDER_STATUS_VERIFY_DISAGREE = 88; // 审核不通过（驳回）
    /**
     * This has the same value, 88, as ORDER_STATUS_VERIFY_DISAGREE. Comparisons treat the two
     * alike, and one switch cannot use both as case labels.
     */
    byte ORDER_STATUS_REJECT2 = 88;
    byte ORDER_STATUS_COUR_OUT_TIME = 30;
    byte ORDER_STATUS_PUT_RIGHT = 54; // 设置订单为正常成功
    byte ORDER_STATUS_FINISH = 85; // 异常成功（抛弃）

    byte ORDER_STATUS_DADA_CANCEL = 41; // 达达已取消
    byte ORDER_STATUS_DADA_GOODS_BACK = 37; // 达达无人接单（达达的配送单取消）
    byte ORDER_STATUS_DADA_GOODS_BACK_FINISH = 39; // 达达取消（达达的配送单完成） 
    byte ORDER_STATUS_ELE_ACCEPT = 33; // 饿了么无人接单（饿了么的配送单取消）
    byte ORDER_STATUS_ELE_DISPATCH = 35; // 饿了么发货
    /**
     * The courier station steps use odd values 43, 45, 47, 49. All byte statuses here stay at or
     * below 92, within the byte maximum of 127.
     */
    byte ORDER_STATUS_COUR_FIRST_STATION = 43;
    byte ORDER_STATUS_COUR_MIDDLE_WORKER = 45;
    byte ORDER_STATUS_COUR_LAST_STATION = 47;
    byte ORDER_STATUS_COUR_LAST_WORKER = 49;
    byte ORDER_STATUS_CANCEL_APPLY = 89; // 提交退款申请
    byte ORDER_STATUS_REBACK_STOCK = 92; // 退款后还原库存
    /* 异常的订单转状态 */
    byte ORDER_STATUS_RETURN = 24; // 转换为：异常退款
    byte ORDER_STATUS_RETURN_FINISHED = 27; // 取消订单异常完成，并还原库存

    byte ORDER_STATUS_STOCK_IN = 73; // 商品入库
    byte ORDER_STATUS_ERROR_ELE = 51; // 无法接收饿了么订单，系统维护中
    byte ORDER_STATUS_CHECK_BY_MANAGER = 76;

}
