package com.seldevan.mer.shop.vip;

import java.util.List;

/**
 * Holds the loaded level list for the process. levels stays null until setLevels is called.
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
