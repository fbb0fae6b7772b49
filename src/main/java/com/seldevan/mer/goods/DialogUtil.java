/*
 * Shows one shared dialog for adding goods to a stall, wrapping a WgTaxSet. The dialog, the
 * WgTaxSet and the success handler are built on the first call and kept in static fields. Later
 * calls only change the title and show the dialog again, so they keep the context and adapter from
 * that first call until resetDialogAddGoodsStore clears them.
 */
package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

final class DialogUtil {
	private static AlertDialog _dialogAddGoodsStore;
	private static WgTaxSet _wgTaxSet;
	private static WgTaxSet.HandlerRqSuc _handlerTax;

	static void showDialogAddGoodsStore(final ActGoodsStoreAdd mContext, final BeanGoods goods,
			final BeanStall stall, final boolean isNormalList, final AdapterGoodsStall adapterGoods) {
		if (_dialogAddGoodsStore != null) {
			_dialogAddGoodsStore.setTitle(goods.getName());
			_dialogAddGoodsStore.show();
		} else {
			_wgTaxSet = new WgTaxSet(mContext);
			_dialogAddGoodsStore = new AlertDialog.Builder(mContext).setTitle(goods.getName()).setView(_wgTaxSet)
					.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
			_dialogAddGoodsStore.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			});
			_dialogAddGoodsStore.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) mContext
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					View v = mContext.getWindow().peekDecorView();
					if (v != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			});
			_dialogAddGoodsStore.show();
			// The buttons exist only after show, so their listeners are set here. Setting them
			// directly replaces the default auto-dismiss, which is why cancel dismisses explicitly
			// and confirm leaves closing to the handler.
			_dialogAddGoodsStore.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_dialogAddGoodsStore.dismiss();
				}
			});
			_dialogAddGoodsStore.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_wgTaxSet.save();
				}
			});
			// Runs after a save: it closes the dialog and refreshes the adapter list.
			_handlerTax = new WgTaxSet.HandlerRqSuc() {
				public void rqSuc(boolean cChanged) {
					_dialogAddGoodsStore.dismiss();
					adapterGoods.notifyDataSetChanged();
				}
			};
		}
		// When MyUtils.and reports TAG_ATTR0 on the tag and no attribute prices are loaded yet,
		// the detail is fetched first. Binding then waits for that fetch to succeed.
		if (MyUtils.and(goods.getTag(), GoodsTag.TAG_ATTR0) && goods.getAps().isEmpty()) {
			NetUtilGoods.rqGetDetail(mContext, stall, goods, new NetUtilGoods.HandlerNetRqSuc() {
				public void rqSuc() {
					_wgTaxSet.bindDataForAdd(goods, stall, isNormalList, _handlerTax);
				}
			});
		} else
			_wgTaxSet.bindDataForAdd(goods, stall, isNormalList, _handlerTax);
	}

	/**
	 * Returns the current WgTaxSet, or null if there is none. When one exists, it also clears all
	 * three fields so the next show builds a new dialog.
	 */
	static WgTaxSet resetDialogAddGoodsStore() {
		WgTaxSet rs = _wgTaxSet;
		if (rs != null) {
			_dialogAddGoodsStore = null;
			_wgTaxSet = null;
			_handlerTax = null;
		}
		return rs;
	}
}
