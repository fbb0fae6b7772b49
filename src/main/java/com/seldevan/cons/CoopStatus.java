/*
 * Declares cooperation status codes; the values jump from SUSPEND 2 to END 16.
 */
package com.seldevan.cons;

/**
 * <b>Application:</b>    CoopStatus.java <br>
 */
public interface CoopStatus {

    // 合作状态：0申请;1正常;2暂停接收;16结束
    int APPLY = 0;
    int NORMAL = 1;
    int SUSPEND = 2;
    
    int END = 16;
}
