package com.seldevan.ws.basic.goods;

import android.app.Activity;

import com.seldevan.wholesale.goods.BeanUnit;

import java.util.List;

/** 商品基础信息中，补充价格规则 实现类 要求的接口方法 */
interface IMemberPriceHost
{
	/** 如果是新增，则为null； 编辑，则指向该 商品 */
	public SupplyGoodsDO getGoodsSource();

	/** 设置的 标准单位 是否可销售 */
	public boolean isNormsUnitSaleable(String scStandardUnit);

	/**
	 * Activity that the price-rule implementation runs in, alongside the goods and units from the
	 * other methods.
	 */
	public Activity getMemberPriceActivity();

	/** 需要根据当前的情况更新：标准单位、交易单位，将其交易单位显示在前面 <ol>
	 * <li>规格标准单位 不更新</li>
	 * <li>没有交易单位，如果开启了“标准单位可销售”，需要添加标准单位，不然创建空的</li>
	 * </ol> */
	public List<BeanUnit> buildUnitsForMemberPrice();

}
