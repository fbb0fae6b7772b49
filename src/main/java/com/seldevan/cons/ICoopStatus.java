package com.seldevan.cons;

/**
 * @ClassName ICoopStatus
 */
public interface ICoopStatus {

    // 合作状态：0待审核;1正常营业;2暂停接单;5离职;7拒绝;14拉黑;
    int COOP_STATUS_APPLY = 0; // 待审核
    int COOP_STATUS_NORMAL = 1; // 正常
    int COOP_STATUS_REST = 2; // 暂停接单
    
    /**
     * Values are not contiguous: 3, 4, 6 and 8 to 13 are unassigned.
     */
    int COOP_STATUS_DIMISSION = 5; // 离职
    int COOP_STATUS_DISAGREE = 7; // 拒绝
    int COOP_STATUS_BLACKlIST = 14; // 拉黑
}
