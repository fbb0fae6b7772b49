package com.seldevan.supply.ck;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RadioGroup;

import com.seldevan.common.util.CallbackBbg;
import com.vellerix.mer.R;

/**
 * The kitchen's main screen, started by intent: once LogicCk has loaded the shop's goods, meals
 * and lines, a row of tabs shows the orders, goods, course and options tabs.
 */
public final class MainActCk extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ck_main_act);
		LogicCk.getIns().init(new CallbackBbg() {
			@Override
			public void suc(Object rs) {
				RadioGroup rg = (RadioGroup) findViewById(R.id.cma_rg);
				rg.setOnCheckedChangeListener(MainActCk.this);
				rg.check(R.id.cma_rb_order);
			}
		});
	}

	/** A tab's page is made afresh each time it is picked, so it shows what the screens it opened changed. */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Fragment fg = checkedId == R.id.cma_rb_goods ? new GoodsFg() : checkedId == R.id.cma_rb_course ? new CkFgCourse()
				: checkedId == R.id.cma_rb_opt ? new CkFgOpt() : new OrderFg();
		getSupportFragmentManager().beginTransaction().replace(R.id.cma_fl, fg).commit();
	}
}
