/*
 * Shows a modal dialog for typing or scanning a goods barcode and hands a validated code to a
 * Callback. show builds an input field plus a scan button and records the field in the static
 * _etActive. The scan button starts ActGoodsScan for a result, and the host activity must forward
 * its onActivityResult here so the scanned code lands in that field. The confirm button closes the
 * dialog only when the trimmed text is non-empty and passes MyUtils.isBarcodeGoods; otherwise it
 * shows a toast and the dialog stays open.
 */
package com.seldevan.ws.basic.goods;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.R;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.mer.goods.self.ActGoodsScan;
import com.vellerix.mer.app.MyUtils;

/** 商品条码 */
public final class DialogPatchBarcode {
	/** 补录条码时，对于已有条码的回调 */
	public interface Callback {
		/** 确定，得到一个有效的条码 */
		void onConfirm(String barcode);

		/** 点击了取消按钮 */
		void onNegative();
	}
//------------------------------//
	/** 点击了修改条码，弹出条形码 */
	private static EditText _etActive;

	/**
	 * 对于已经有商品条码，选择修改，弹出条形码库
	 * 
	 * @param act
	 * @param barcode
	 *            原有的条码，无/空表不显示；若有则做为初始值
	 * @param callback
	 */
	public static void show(final Activity act, CharSequence title, final String barcode,
			CharSequence textNegative, final Callback callback) {
		// With no activity, nothing is shown and no callback runs.
		if (act == null) {
			return;
		}
		LinearLayout ll = new LinearLayout(act);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		int padding = act.getResources().getDimensionPixelSize(R.dimen.mlr);
		ll.setPadding(padding, padding, padding, padding);
		// ll添加EditText条码和ImageView扫描
		final EditText et = new EditText(act);
		et.setHint(com.vellerix.mer.R.string.barcode_hint);
		et.setInputType(InputType.TYPE_CLASS_NUMBER);
		et.setMaxLines(1);
		// Zero width with weight 1 lets the field take all the space left beside the scan button.
		et.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
				1));
		// A null or empty barcode leaves the field blank so the hint shows; otherwise the cursor
		// goes to the end of the given code.
		if (barcode != null && barcode.length() > 0) {
			et.setText(barcode);
			et.setSelection(et.getText().length());
		}
		ll.addView(et);

		TextView tv = new TextView(act);
		tv.setText(com.vellerix.mer.R.string.barcode_scan_by_camera);
		tv.setBackgroundResource(R.drawable.bt_blue);
		tv.setTextColor(0xFFFFFFFF);
		tv.setTextSize(15);
		tv.setPadding(padding * 2, padding / 2, padding * 2, padding / 2);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = padding;
		tv.setLayoutParams(lp);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { // 弹出条形扫描库
				DialogPatchBarcode.startScan(act);
			}
		});
		ll.addView(tv);
		// ll添加完毕
		_etActive = et;
		// The positive button gets a null listener here and its real one in onShow. A listener set
		// directly on the button view replaces the dialog's auto-dismiss, which lets invalid input
		// keep the dialog open.
		final AlertDialog d = new AlertDialog.Builder(act).setTitle(title).setView(ll)
				.setNegativeButton(textNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onNegative();
						}
					}
				}).setPositiveButton(com.vellerix.mer.R.string.confirm, null).create();
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				// Clears the static field only if it still points to this dialog's field, so a
				// newer dialog that already replaced it keeps its target. Closing with the back
				// key reaches only this listener, so neither callback runs.
				if (_etActive == et) {
					_etActive = null;
				}
			}
		});
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override public void onShow(DialogInterface dialog) {
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String s = et.getText().toString().trim();
						if (s.length() == 0) {
							Toast.makeText(act, com.vellerix.mer.R.string.cer_goods_t_barcode_empty,
									Toast.LENGTH_SHORT).show();
						} else if (!MyUtils.isBarcodeGoods(s)) {
							Toast.makeText(act, com.vellerix.mer.R.string.barcode_t_error, Toast.LENGTH_SHORT)
									.show();
						} else {
							d.dismiss();
							if (callback != null) {
								callback.onConfirm(s);
							}
						}
					}
				});
			}
		});
		d.show();
	}

	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		// The request code is the ga_tv_scan resource id that startScan uses. Any other code, a
		// failed result, missing data, no open dialog or a missing barcode extra leaves ret false,
		// so the caller can handle the result itself.
		if (resultCode == Activity.RESULT_OK && requestCode == com.vellerix.mer.R.id.ga_tv_scan) {
			if (data != null && _etActive != null) {
				CharSequence code = data.getCharSequenceExtra(ActGoodsScan.INTENT_BARCODE);
				if (code != null) {
					_etActive.setText(code);
					_etActive.setSelection(_etActive.getText().length());
					ret = true;
				}
			}
		}
		return ret;
	}

	/** 启动扫描；无相机权限时等授权后再启动 */
	private static void startScan(final Activity  act) {
		// Without camera permission a watcher is registered, and the scan starts from granted once
		// permission is given.
		if(PermissionsBbg.hasPerm(act, Manifest.permission.CAMERA)) {
			act.startActivityForResult(new Intent(act, ActGoodsScan.class), com.vellerix.mer.R.id.ga_tv_scan);
		} else {
			PermissionsBbg.addWatcherPermission(Manifest.permission.CAMERA, new PermissionsBbg.WatcherPermission() {
				@Override public int refused() {
					return 0;
				}
				@Override public void granted() {
					act.startActivityForResult(new Intent(act, ActGoodsScan.class), com.vellerix.mer.R.id.ga_tv_scan);
				}
			});
		}
	}
	/**
	 * The class holds only static members and is not meant to be instantiated.
	 */
	private DialogPatchBarcode() {
	}
}
