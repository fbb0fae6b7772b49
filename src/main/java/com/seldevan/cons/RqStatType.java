package com.seldevan.cons;

/**
 * 统计类型请求（0 全部，1 已收货）；实现者：WdSupplyStatType。
 */
public interface RqStatType {
}
