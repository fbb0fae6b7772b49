/*
 * Two-list customer browser. After LogicCk has loaded the customers, the left list shows the
 * groups, and choosing one swaps the right list to that group's customers. The add link opens a
 * dialog with a fixed message.
 */
package com.seldevan.supply.ck;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterCata;

import java.util.List;

final class CustomViewCustomer extends LinearLayout{

	private LogicCk _logic = LogicCk.getIns();
	private List<CustomerFatherDO> _fathers;
	private AdapterCata<CustomerFatherDO> _adapterFather;
	private CustomerAdapter _adapterCustomer;
	
	public CustomViewCustomer(Context context) {
		super(context);
		// Attaching to this layout lets the findViewById calls in showCustomer find the inflated
		// lists.
		LayoutInflater.from(context).inflate(R.layout.v_two_list, this, true);
		_logic.initCustomers(new CallbackBbg() {
			@Override
			public void suc(Object jo) {
				// The lists and the add link are wired only once this load callback runs.
				showCustomer();
			}
		});
	}
	
	private void showCustomer(){
		final ListView lvLeft = (ListView) findViewById(R.id.vtl_lv_left);
		final TextView tvAddLeft = (TextView) findViewById(R.id.vtl_tv_add_left);
		final ListView lvRight = (ListView) findViewById(R.id.vtl_lv_right);
		
		tvAddLeft.setText(R.string.add_customer);
		tvAddLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogAddCustomer();
			}
		});
		
		_fathers = _logic.getCustomers();
		// With no groups, the customer adapter is given null in place of a list.
		_adapterCustomer = new CustomerAdapter(getContext(), _fathers.isEmpty() ? null : _fathers.get(0).getCustomers());
		lvRight.setAdapter(_adapterCustomer);
		_adapterFather = new AdapterCata<>(getContext(), _logic.getCustomers(), new AdapterCata.OnCataSelectedListener<CustomerFatherDO>() {
			@Override
			public void onItemSelected(CustomerFatherDO t, int posi) {
				_adapterCustomer.replaceCustomers(t.getCustomers());
			}
		});
		lvLeft.setAdapter(_adapterFather);
	}
	
	private void showDialogAddCustomer(){
		// Both buttons only close the dialog; no customer is added.
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.dialog_alert)
		.setMessage("即将开通")
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, null)
		.create()
		.show();
	}
}
