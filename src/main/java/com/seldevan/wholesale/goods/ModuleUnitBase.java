/*
 * Base for unit modules that lets other modules watch the chosen unit; subclasses call
 * notifyUnitChanged, and each watcher added through addUnitWatcher is told in the order it was
 * added.
 */
package com.seldevan.wholesale.goods;

import com.seldevan.mer.goods.IGoods;

import java.util.ArrayList;
import java.util.List;

public abstract class ModuleUnitBase<T extends IGoods> extends LogicBase<T> {
	private List<UnitWatcher> watchers = new ArrayList<UnitWatcher>();

	public ModuleUnitBase(ActGoodsBase<? extends BeanGoodsBase> act, TemplBase templ, T goods, boolean isSet) {
		super(act, templ, goods, isSet);
	}

	protected void notifyUnitChanged(String unitNew) {
		for (UnitWatcher watcher : watchers) {
			watcher.notifyUnitChanged(unitNew);
		}
	}

	public abstract String getUnit();

	public interface UnitWatcher {
		void notifyUnitChanged(String unitNew);
	}

	public void addUnitWatcher(UnitWatcher watcher) {
		watchers.add(watcher);
	}
}
