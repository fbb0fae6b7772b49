/*
 * Base for the fragments that ActBuy shows as selectable buy modes. Each one keeps its owning
 * ActBuy, the shared list of sibling modes, a scan-mode flag and a printer listener.
 * onActivityCreated registers the listener with ActPrinter and onDestroyView removes it; between
 * those calls, every printer update reruns the subclass's initPrinter. toString gives the mode's
 * localized name, and list adapters show that name for each mode.
 */
package com.seldevan.mer.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.printer.ActPrinter;

import java.util.List;

public abstract class FragmentBase extends Fragment implements MyUtils.IMode {

    private ActBuy _actBuy;
    protected List<FragmentBase> _listMode;
    /**
     * Set through setScanMode and read by package code through isScanMode; nothing in this class
     * acts on it.
     */
    private boolean _isScanMode;

    public FragmentBase(ActBuy actBuy, List<FragmentBase> listMode) {
        _actBuy = actBuy;
        _listMode = listMode;
    }

    /**
     * Modes are switched through the owning ActBuy, not by the fragment itself; the desk's inner
     * views switch through their FgDeskMain.
     */
    public void setModeIndex(int modeIndex) {
        _actBuy.setMode(modeIndex);
    }

    public final void setScanMode(boolean isScanMode) {
        _isScanMode = isScanMode;
    }

    final boolean isScanMode() {
        return _isScanMode;
    }

    protected abstract void scanSuc(CharSequence code);

    protected abstract int getMode();

    protected abstract void initData();

    protected abstract void initNumColumns();

    /**
     * 加载保存数据
     */
    protected abstract void resetFromSaveInfo(Bundle savedInfo);

    public List<FragmentBase> getListMode() {
        return _listMode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new listener is made each time the activity is created, so the listener unregistered
        // in onDestroyView is the one registered here.
        _eventPrinter = new ActPrinter.EventPrinter() {

            @Override
            public void updatePrinter() {
                initPrinter();
            }

            @Override
            public boolean unregisteAfterUpdate() {
                // Returning false keeps the listener registered after each update, until
                // onDestroyView removes it.
                return false;
            }
        };
        ActPrinter.registeEvent(_eventPrinter);
        // Runs once now so the printer is set up before any update event arrives.
        initPrinter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActPrinter.unregisteEvent(_eventPrinter);
    }

    @Override
    public String toString() {
        // Looks up the string resource id from getModeName through the ActBuy's resources.
        return _actBuy.getResources().getString(getModeName());
    }

    private ActPrinter.EventPrinter _eventPrinter;

    protected abstract void initPrinter();

    /**
     * Null until onActivityCreated has run.
     */
    protected ActPrinter.EventPrinter getEventPrinter() {
        return _eventPrinter;
    }
}
