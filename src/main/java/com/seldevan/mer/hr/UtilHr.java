/*
 * Helpers for the worker screens: turning a job spinner position into a job code, with one option
 * layout for wholesaler shops and another for all others, and finding the manager in a worker
 * list.
 */
package com.seldevan.mer.hr;

import android.widget.Spinner;

import com.seldevan.cons.ShopType;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

final class UtilHr {
	static int getJob(final Spinner spJob) {
		// A position outside the listed cases, such as -1 with nothing selected, leaves the result
		// at JOB_WORKER.
		int rs = ShopJob.JOB_WORKER;
		if (ShopBean.getIns().getType() != ShopType.TYPE_WHOLESALER) {
			switch (spJob.getSelectedItemPosition()) {
			case 0:
				rs = ShopJob.SHOP_JOB_MANAGE;
				break;
			case 1:
				rs = ShopJob.JOB_WORKER;
				break;
			case 2:
				rs = ShopJob.SHOP_JOB_COUR;
				break;
			case 3:
				rs = ShopJob.SHOP_JOB_BUYER;
				break;
			case 4:
				rs = ShopJob.SHOP_JOB_COUR_DISPATCH;
				break;
			case 5:
				rs = ShopJob.SHOP_JOB_SAMPLE;
				break;
			}
		} else {
			switch (spJob.getSelectedItemPosition()) {
			case 0:
				rs = ShopJob.SHOP_JOB_MANAGE;
				break;
			case 1:
				rs = ShopJob.JOB_SALE;
				break;
			case 2:
				rs = ShopJob.SHOP_JOB_COUR;
				break;
			case 3:
				rs = ShopJob.SHOP_JOB_STOCK;
				break;
			case 4:
				rs = ShopJob.JOB_WORKER;
				break;
			}
		}

		return rs;
	}

	/**
	 * Returns the index of the first worker whose job is SHOP_JOB_MANAGE, or -1 when the list is
	 * empty or has no manager.
	 */
	static int getPostManager(final List<BeanWorker> list) {
		for (int i = 0; i < list.size(); i++) {
			final BeanWorker worker = list.get(i);
			if (worker.getJob() == ShopJob.SHOP_JOB_MANAGE) {
				return i;

			}
		}
		return -1;
	}
}
