package com.seldevan.mer.goods;

import com.seldevan.common.activity.BaseAct;

/**
 * 商品收货
 */
public final class ActTakeStock extends BaseAct {
}
