/*
 * Asks for a password in a dialog. Only when the trimmed entry equals the account's stored
 * password does it send the password to the caller's handler and close; an empty or wrong entry
 * shows a toast and keeps the dialog open.
 */
package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.DBAccount;

import net.duohuo.dhroid.ioc.InjectUtil;

/**
 * 	输入密码的对话框，如果密码正确，则通过handler发送该密码
 * @param mContext  上下文
 * @param mHandler  传递事件的handler
 */
public final class DialogPasswd {
	public DialogPasswd(final Context mContext, final Handler mHandler) {
		InjectUtil.inject(this);
		final EditText etPasswd = new EditText(mContext);
		etPasswd.setSingleLine(true);
		etPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(R.string.d_input_passwd) //
				.setView(etPasswd).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		// The confirm listener is replaced after show() because getButton returns the button only
		// once the dialog is shown, and a builder listener would close the dialog on every click.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String passwd = etPasswd.getText().toString().trim();
				if (passwd.equals("")) {
					Toast.makeText(mContext, R.string.t_passwd_null, Toast.LENGTH_SHORT).show();
				} else if (passwd.equals(DBAccount.getIns().getPasswd())) {
					// 密码正确
					// 推送刷新事件
					Message msg = Message.obtain();
					// The handler receives the password in obj, with what left at 0.
					msg.obj = passwd;
					mHandler.sendMessage(msg);
					dialog.dismiss();
				} else {
					// 密码错误
					etPasswd.setText("");
					Toast.makeText(mContext, R.string.t_passwd_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
