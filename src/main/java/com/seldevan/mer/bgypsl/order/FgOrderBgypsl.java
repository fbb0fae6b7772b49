/*
 * Fragment for the order screen: a top bar, tabs, and a pager with three list pages for new,
 * handled and finished orders. Each page's list is created here and handed to its singleton logic
 * class, which fills it. A USB receiver is registered once the activity exists and unregistered
 * when the view is destroyed, both with the context saved in onCreateView.
 */
package com.seldevan.mer.bgypsl.order;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterPagerView;
import com.vellerix.mer.device.UsbUtil;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.PullToRefreshListView;

public final class FgOrderBgypsl extends Fragment {
    @InjectView(id = R.id.bat_tab)
    private TabLayout mOrderTab;
    @InjectView(id = R.id.bat_vp)
    private ViewPager mViewPager;
    @InjectView(id = R.id.bat_wtb)
    private WdTopBar _wtb;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved so that register and unregister in later callbacks use the same context.
        mContext = getContext();
        return inflater.inflate(R.layout.base_act_tab, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the @InjectView fields; it must run before initView, which uses them.
        InjectUtil.inject(this);
        UsbUtil.getIns().registerReceiver(mContext, new CallbackBbg() {

            @Override
            public void suc(Object rs) {
            }
        });
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UsbUtil.getIns().unregisterReceiver(mContext);
    }

    private void initView() {
        _wtb.setGoneBack();
        _wtb.setText(R.string.order);

        //setup AdapterViewPager,contain PullToRefreshList
        PullToRefreshListView lvNew = new PullToRefreshListView(mContext, 1);
        // The new-orders logic also receives this fragment; the handled and finished logic take
        // only their list.
        LogicOrderNew.getIns(getActivity()).bindView(this, lvNew);
        ListView lvHandled = new ListView(mContext);
        ListView lvFinish = new ListView(mContext);
        LogicHandled.getIns().bindView(lvHandled);
        LogicFinal.getInsFinish().bindView(lvFinish);
        View[] viewList = {lvNew, lvHandled, lvFinish};
        AdapterPagerView mOrderPageViewAdapter = new AdapterPagerView(viewList, mContext.getResources().getStringArray(R.array.order_bgypsl));
        mOrderTab.setTabsFromPagerAdapter(mOrderPageViewAdapter);
        mViewPager.setAdapter(mOrderPageViewAdapter);
        mOrderTab.setTabGravity(TabLayout.GRAVITY_FILL);
        // Links tab selection and page swipes in both directions.
        mOrderTab.setupWithViewPager(mViewPager);
    }
}
