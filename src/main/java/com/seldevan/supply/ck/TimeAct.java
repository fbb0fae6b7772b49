package com.seldevan.supply.ck;

import com.seldevan.common.activity.BaseAct;

/**
 * 餐设置
 * 
 */
public final class TimeAct extends BaseAct {
}
