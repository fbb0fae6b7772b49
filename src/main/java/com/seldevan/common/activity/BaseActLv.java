package com.seldevan.common.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.seldevan.common.R;
import com.seldevan.common.widget.WdTopBar;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * A screen that is a top bar over one list. Subclasses fill both in init().
 */
public abstract class BaseActLv extends BaseAct {
	@InjectView(id = R.id.bal_wtb)
	protected WdTopBar wtb;
	@InjectView(id = R.id.bal_lv)
	protected ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_lv);
		init();
	}

	/** Sets the title and the list's adapter, header, footer and listeners. */
	protected abstract void init();
}
