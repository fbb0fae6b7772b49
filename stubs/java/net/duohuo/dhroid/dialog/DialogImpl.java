// Stand-in for the dhroid library's default dialog service (net.duohuo.dhroid.dialog.DialogImpl).
package net.duohuo.dhroid.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows the platform's progress dialog.
 */
public class DialogImpl implements IDialog {
	@Override
	public Dialog showProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg == null ? "Loading…" : msg);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
