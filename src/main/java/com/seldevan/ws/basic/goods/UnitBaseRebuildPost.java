/*
 * Deferred rebuild posted by UnitBaseCheckedListener. When it runs, it rechecks the rebuilding
 * flag and skips if a rebuild is under way; otherwise it runs the current rebuildAllRef[0].
 */
package com.seldevan.ws.basic.goods;

class UnitBaseRebuildPost implements Runnable {
    final UnitBaseCheckedListener rebuildAll;
    final boolean[] rebuilding;
    final Runnable[] rebuildAllRef;

    UnitBaseRebuildPost(UnitBaseCheckedListener rebuildAll, boolean[] rebuilding, Runnable[] rebuildAllRef) {
        this.rebuildAll = rebuildAll;
        this.rebuilding = rebuilding;
        this.rebuildAllRef = rebuildAllRef;
    }

    @Override
    public void run() {
        if (!this.rebuilding[0]) {
            this.rebuildAllRef[0].run();
        }

    }
}
