/*
 * Lazily created singleton with no state or behavior beyond its single instance.
 */
package com.seldevan.mer.buy;

/**
 * 外卖&线下台卖菜品信息页面common逻辑
 *
 */
public final class LogicGoodsBuy {

    private static LogicGoodsBuy ins;

    private LogicGoodsBuy() {
    }

    public static LogicGoodsBuy getIns() {
        if (ins == null) {
            ins = new LogicGoodsBuy();
        }
        return ins;
    }
}
