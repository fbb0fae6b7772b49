/*
 * Lazily created singleton that holds buy-page state shared across the process: a list of modes
 * and the currently chosen one, used to run the set-mode dialog.
 */
package com.seldevan.mer.buy;

import android.content.Context;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 购物页面common逻辑。
 *
 */
final class LogicBuy {

    private static LogicBuy ins;

    private LogicBuy() {
    }

    static LogicBuy getIns() {
        if (ins == null) {
            ins = new LogicBuy();
        }
        return ins;
    }

    private List<MyUtils.IMode> _listMode = new ArrayList<>();

    private List<MyUtils.IMode> getListMode() {
        return _listMode;
    }

    private MyUtils.IMode _modeCur;

    void showDialogModeSet(Context mContext, MyUtils.OnModeSet onModeSet) {
        // The wrapper stores the picked mode as current before forwarding the index, so the next
        // call passes it as the current mode; mode is taken as an index into _listMode.
        MyUtils.showDialogSetMode(mContext, R.string.abuy_dt_set_mode, _listMode, _modeCur, new MyUtils.OnModeSet() {

            @Override
            public void onMode(int mode) {
                _modeCur = _listMode.get(mode);
                onModeSet.onMode(mode);
            }
        });
    }
}
