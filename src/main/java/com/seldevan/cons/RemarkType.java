package com.seldevan.cons;

/**
*
 * 备注标签
*/
public interface RemarkType {
    // 自含、注释、超长要取走
    int REMARK_TYPE_SELF = 1; // 自含
    /**
     * These tags are single bits 1, 2 and 4, so several can be OR-ed into one mask.
     */
    int REMARK_TYPE_GOODS = REMARK_TYPE_SELF << 1; // 注释
    int REMARK_TYPE_TIME_EXPE = REMARK_TYPE_GOODS << 1; // 超长要取走
}
