package com.seldevan.mer.shop.vip;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

/**
 * Holds the loaded level list for the process. levels is null until setLevels is called, and again
 * after a logout.
 */
final class LogicVip {

	private static LogicVip ins;

	private List<BeanVipLevel> levels;

	List<BeanVipLevel> getLevels() {
		return levels;
	}

	void setLevels(List<BeanVipLevel> levels) {
		this.levels = levels;
	}

	private LogicVip() {
		// The levels belong to the shop logged in; the next login loads its own.
		ShopBean.getIns().addLoginOutWatcher(new MainDOBase.LoginOutWatcher() {

			@Override
			public void loginOut() {
				levels = null;
			}
		});
	}

	/**
	 * Created on the first call, and every later call returns the same object.
	 */
	static LogicVip getIns() {
		if (ins == null) {
			ins = new LogicVip();
		}

		return ins;
	}

}
