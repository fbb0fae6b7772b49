/*
 * Adds a list of unit watchers on top of the goods logic base. Subclasses report their current
 * unit through getUnit and call notifyUnitChanged when it changes, which passes the new unit to
 * every watcher registered with addUnitWatcher.
 */
package com.seldevan.mer.goods.self;

import com.seldevan.mer.goods.BeanGoodsBase;
import com.seldevan.mer.goods.IGoods;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ModuleUnitBase<T extends IGoods> extends LogicBase<T> {
	public interface UnitWatcher {
		void notifyUnitChanged(String unitNew);
	}
	
	private List<UnitWatcher> watchers = new ArrayList<UnitWatcher>();

	public ModuleUnitBase(ActGoodsBase<? extends BeanGoodsBase> act, TemplBase templ, T goods, boolean isSet) {
		super(act, templ, goods, isSet);
	}

	/**
	 * Watchers are called in the order they were added, and one added twice is called twice;
	 * adding a watcher from inside a callback makes the iterator throw
	 * ConcurrentModificationException.
	 */
	protected void notifyUnitChanged(String unitNew) {
		Iterator<UnitWatcher> itr = watchers.iterator();
		while (itr.hasNext()) {
			itr.next().notifyUnitChanged(unitNew);
		}
	}

	public void addUnitWatcher(UnitWatcher watcher) {
		watchers.add(watcher);
	}
	
	public abstract String getUnit();
}
