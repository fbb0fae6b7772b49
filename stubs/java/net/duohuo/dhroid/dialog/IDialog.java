// Stand-in for the dhroid library's dialog service (net.duohuo.dhroid.dialog.IDialog): the one call DhNet makes.
package net.duohuo.dhroid.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialogs the library shows; the application binds its implementation in the IocContainer.
 */
public interface IDialog {
	/** Shows a progress dialog with msg (a default text when null) and returns it. */
	Dialog showProgressDialog(Context context, String msg);
}
