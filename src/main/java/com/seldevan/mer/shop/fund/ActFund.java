/*
 * Screen that only sets the fund_act layout when created; the switcher field is tagged for
 * injection by its view id in that layout.
 */
package com.seldevan.mer.shop.fund;

import android.os.Bundle;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.WdSwitcher;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 备用金 Act 
 */
public final class ActFund extends BaseAct{
	@InjectView(id=R.id.fa_ws)
	private WdSwitcher ws;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fund_act);
    }
}
