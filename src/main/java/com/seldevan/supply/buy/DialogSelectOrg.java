/*
 * Shows a list dialog and maps the tapped row's index back to one Callback call. Indexes below the
 * org count select that org, the next index asks to add, and any later one asks to delete. The
 * returned dialog is already showing.
 */
package com.seldevan.supply.buy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

/**
 * 选择往来单位（供货商、工厂）的列表对话框。
 * 列表为各单位名称，其后一行"新增"，有删除文字时再加一行"删除"。
 */
public final class DialogSelectOrg {

	public interface Callback {
		void onSelected(BeanSupplier org);

		void onAddNew();

		void onDelete();
	}

	private DialogSelectOrg() {
	}

	public static AlertDialog show(Context context, CharSequence title, CharSequence addText,
			List<BeanSupplier> orgs, Callback callback) {
		// A null deleteText leaves out the delete row.
		return show(context, title, addText, null, orgs, callback);
	}

	public static AlertDialog show(Context context, CharSequence title, CharSequence addText,
			CharSequence deleteText, final List<BeanSupplier> orgs, final Callback callback) {
		// A null list counts as empty, so the dialog then holds only the add row and, if given,
		// the delete row.
		final int size = orgs == null ? 0 : orgs.size();
		// One extra slot for the add row, two with a delete row: 3 orgs and a delete text give 5
		// rows, 0 to 2 orgs, 3 add, 4 delete.
		CharSequence[] items = new CharSequence[size + (deleteText == null ? 1 : 2)];
		for (int i = 0; i < size; i++)
			items[i] = orgs.get(i).getName();
		items[size] = addText;
		if (deleteText != null)
			items[size + 1] = deleteText;
		return new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// size is fixed when the dialog is built, while orgs.get reads the list
						// when the row is tapped.
						if (which < size)
							callback.onSelected(orgs.get(which));
						else if (which == size)
							callback.onAddNew();
						else
							callback.onDelete();
					}
				}).show();
	}
}
