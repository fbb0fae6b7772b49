package com.seldevan.mer.goods;

/**
 * getCont in BeanGoodsStore handles these; other values print as no tax.
 */
interface ConstTaxType {
	int TAX_TYPE_NO = 0;

	int TAX_TYPE_RAISE = 1; // 额外费用
	int TAX_TYPE_PURCHASE = 2; // 进货价格

	int TAX_TYPE_FIXED = 3; // 固定费用
	int TAX_TYPE_RADIO = 4;// 比例费用
}
