package com.seldevan.mer.buy.goods;

import java.util.List;

import org.json.JSONObject;

/**商品数据库，包括购物车数据*/
interface DBBuyGoods {

	/**数据库保存的所有商品数据*/
	List<BeanBuyGoods> getGoodsList();

	/**从数据库中初始化一个BeanBuyGoods*/
	void initComp(BeanBuyGoods comp, final int posAmount);

	/**删除数据库中所有数据*/
	void deleteAllGoodsData();

	/**根据goods中数据，更新数据库*/
	void insertOrUpdate(final JSONObject goods);

}
