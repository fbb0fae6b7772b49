/*
 * Courier screen built on the shared tab activity. The tab titles come from the tab_cour array and
 * pair by position with the views returned here: the freight view first, then the courier view.
 */
package com.seldevan.mer.shop.cour;

import android.view.View;

import com.seldevan.common.activity.BaseActTab;
import com.vellerix.mer.R;

public final class ActCour extends BaseActTab {

    @Override
    protected String getTitleText() {
        return getString(R.string.title_shop_courier);
    }

    @Override
    protected String[] getArrayTabs() {
        return getResources().getStringArray(R.array.tab_cour);
    }

    @Override
    protected View[] initViewList() {
        return new View[] { new ViewFreight(this), new ViewCour(this) };
    }

    @Override
    protected void initData() {
    }
}
