package com.seldevan.mer.hr;

/**
 * Job codes held in BeanWorker job. Code 3 has no constant here.
 */
public interface ShopJob {
	// 0:老板, 1:管理, 2:店助/员工(兼营业员), 4:销售, 5:客服专员,
	// 6:客服调度, 7:采购, 8:仓库, 9:样品

	int JOB_OWNER = 0;
	int JOB_WORKER = 2;

	int SHOP_JOB_MANAGE = 1;// cap
	int JOB_SALE = 4;
	int SHOP_JOB_COUR = 5;
	int SHOP_JOB_COUR_DISPATCH = 6;
	int SHOP_JOB_BUYER = 7;
	int SHOP_JOB_STOCK = 8;
	int SHOP_JOB_SAMPLE = 9;

}
