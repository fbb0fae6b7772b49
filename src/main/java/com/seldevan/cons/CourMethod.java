package com.seldevan.cons;

/**
 * @ClassName CourMethod
 */
public interface CourMethod {

    // 配送方式
    byte SELF = 1; // 自己配送（自有司机）
    /**
     * Each method is a separate bit (1, 2, 4, 8), so methods can be OR-ed into one byte mask.
     */
    byte THIRD = SELF << 1; // 自己通知第三方接单
    byte ELE = THIRD << 1;  // 饿了么
    byte DADA = ELE << 1;  // 达达
}
