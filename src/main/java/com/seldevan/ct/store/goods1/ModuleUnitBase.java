/*
 * Base for goods logic that has a unit: subclasses report the unit through getUnit and call
 * notifyUnitChanged, which passes the new unit to each added UnitWatcher in the order they were
 * added.
 */
package com.seldevan.ct.store.goods1;

import java.util.ArrayList;
import java.util.List;

public abstract class ModuleUnitBase<T extends IGoods> extends LogicBase<T> {
    public abstract String getUnit();

    public ModuleUnitBase(ActGoodsBase<? extends BeanGoodsBase> act, TemplBase templ, T goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    public interface UnitWatcher {
        void notifyUnitChanged(String unitNew);
    }

    protected void notifyUnitChanged(String unitNew) {
        for (UnitWatcher watcher : watchers) {
            watcher.notifyUnitChanged(unitNew);
        }
    }

    private List<UnitWatcher> watchers = new ArrayList<>();

    public void addUnitWatcher(UnitWatcher watcher) {
        watchers.add(watcher);
    }
}
