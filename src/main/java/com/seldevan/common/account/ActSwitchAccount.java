/*
 * Lists the stored accounts other than the one now logged in, labelled with their shop names. A
 * tap asks for confirmation, and confirming calls switchTo, which logs the current account out,
 * saves the picked one as the account to use, closes every screen and starts the login screen in a
 * new task.
 */
package com.seldevan.common.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.seldevan.common.R;
import com.seldevan.common.activity.AppManager;
import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgConfigCommon;
import com.seldevan.common.widget.WdTopBar;

import java.util.List;

/**
 * Switches to another account stored on this device: the account picked becomes the last one
 * logged in, the one now is left (its password stays stored), every screen closes and the login
 * screen logs the picked one in by itself.
 */
public final class ActSwitchAccount extends BaseAct {
	/**
	 * Each entry is { account, shop name }, in the order DBAccountList returns them.
	 */
	private List<String[]> _accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_act_lv);
		((WdTopBar) findViewById(R.id.cal_wtb)).setText(R.string.title_switch_account);
		final TextView tv = (TextView) findViewById(R.id.cal_tv);
		final GridView gv = (GridView) findViewById(R.id.cal_gv);
		gv.setNumColumns(1);

		final String accountCur = BbgConfigCommon.getIns().getAccount();
		_accounts = new DBAccountList(this).getAccounts();
		// Walks backwards so that a removal does not shift the entries still to be checked.
		for (int i = _accounts.size() - 1; i >= 0; i--) {
			if (_accounts.get(i)[0].equals(accountCur)) {
				_accounts.remove(i);
			}
		}
		// The message shows only when no other account is stored.
		if (_accounts.isEmpty()) {
			tv.setText(R.string.sa_t_none);
		} else {
			tv.setVisibility(View.GONE);
		}
		String[] items = new String[_accounts.size()];
		for (int i = 0; i < items.length; i++) {
			String[] a = _accounts.get(i);
			// Account and shop name are joined with two spaces, or the account is shown alone when
			// the name is null.
			items[i] = a[1] == null ? a[0] : new StringBuilder(a[0]).append("  ").append(a[1]).toString();
		}
		gv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogSwitch(_accounts.get(position)[0]);
			}
		});
	}

	private void showDialogSwitch(final String account) {
		new AlertDialog.Builder(this).setTitle(R.string.title_switch_account)
				.setMessage(getString(R.string.sa_dm_switch, account))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switchTo(account);
					}
				}).create().show();
	}

	private void switchTo(String account) {
		final BbgConfigCommon config = BbgConfigCommon.getIns();
		// Logs out before the picked account is saved, so the login screen reads the new account.
		config.getMainDO().loginOut();
		config.getSharedPref().saveAccount(account);
		AppManager.getAppManager().finishAllActivity();
		Intent it = new Intent(this, config.getActLogin());
		// All screens are finishing, so the login screen starts in a fresh task with the old task
		// cleared.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(it);
		finish();
	}
}
