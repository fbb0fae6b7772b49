/*
 * Tabbed purchase screen built on BaseActTab. It supplies the title, the tab labels from
 * R.array.purchase and three pages in order: supplier list, goods, records. initData opens the
 * goods page. When the shop's first page is the purchase screen, the back button is hidden and the
 * left top-bar text opens ActMain instead.
 */
package com.seldevan.purchase;

import android.content.Intent;
import android.view.View;

import com.seldevan.common.activity.BaseActTab;
import com.seldevan.cons.FirstPage;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;

/**
 * 进货
 */
public final class ActPurchase extends BaseActTab {

    @Override
    protected String getTitleText() {
        return getString(R.string.purchase_title);
    }

    @Override
    protected String[] getArrayTabs() {
        return getResources().getStringArray(R.array.purchase);
    }

    @Override
    protected View[] initViewList() {
        return new View[]{new ViewSupplier(this), new ViewGoods(this), new ViewRecord(this)};
    }

    @Override
    protected void initData() {
        // Index 1 is ViewGoods, the second entry returned by initViewList.
        getViewPager().setCurrentItem(1);
        if (ShopBean.getIns().getFirstPage() == FirstPage.FIRST_PAGE_PURCHASE) {
            getWtb().setGoneBack();
            getWtb().setTextLeft(R.string.main, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ActPurchase.this, ActMain.class));
                }
            });
        }
    }
}
