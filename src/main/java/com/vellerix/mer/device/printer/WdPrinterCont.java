/*
 * Binds one print-content item, an int flag, to a Printer, inside a row that has a checkbox, a
 * printer view and optional extra controls. init must run first: it stores the owning ActPrinter
 * and the flag, pre-checks the box if AppContext.printCont holds the flag, then installs the check
 * listener. Checking with no bound printer hands this row to ActPrinter.addPrinter; checking with
 * a bound printer adds the content back to that printer and to PrintUtil. Unchecking hides the
 * printer view and extras and removes the content from both. Content 1 gets a receipt-format radio
 * and content 8 gets a multi checkbox.
 */
package com.vellerix.mer.device.printer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;

public final class WdPrinterCont extends LinearLayout implements PrintCont {

	private View vParent;
	private CheckBox cbCont, cbMulti;
	private TextView tvHint;
	private WdPrinter wp;
	private View vReceiptFormat;
	private RadioButton rbReceiptBig;
	private ActPrinter _actPrinter;
	/**
	 * The int flag this row stands for; it is tested against AppContext.printCont and passed to
	 * Printer.addCont/delCont and PrintUtil.
	 */
	private int _cont;// 打印的内容
	/**
	 * Null until setPrinter runs and again after unbindPrinter; the check handlers and addFail
	 * branch on it.
	 */
	private Printer _printer;

	public WdPrinterCont(Context context, AttributeSet attrs) {
		super(context, attrs);

		vParent = LayoutInflater.from(context).inflate(R.layout.printer_wd_cont, this, true);
		cbCont = (CheckBox) vParent.findViewById(R.id.pw_cb_cont);
		cbMulti = (CheckBox) vParent.findViewById(R.id.pw_cb_multi);
		tvHint = (TextView) vParent.findViewById(R.id.pw_tv_hint);
		wp = (WdPrinter) vParent.findViewById(R.id.pw_pw);
		vReceiptFormat = vParent.findViewById(R.id.pw_rg_receipt);

		// Attribute index 0 is the checkbox label and index 1 the optional hint; with no hint the
		// layout's own text stays. The TypedArray is recycled once both are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bbg);
		String text = a.getString(0);
		cbCont.setText(text);
		String hint = a.getString(1);
		if (hint != null) {
			tvHint.setText(hint);
		}
		a.recycle();
	}

	void init(ActPrinter actPrinter, int cont) {
		_actPrinter = actPrinter;
		_cont = cont;
		// The box is checked before the listener is attached, so restoring saved state does not
		// run cbContChecked or mark the activity as changed.
		if (MyUtils.and(AppContext.printCont, cont)) {// 检查打印的内容项AppContext.printCont中是否有本项
			cbCont.setChecked(true);
		}
		cbCont.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cbContChecked();
				} else {
					cbContUnchecked();
				}
			}
		});
	}

	/**
	 * Called only from cbContChecked once a printer is bound; any flag other than 1 or 8 shows
	 * nothing extra.
	 */
	private void showOtherForChecked() {
		switch (_cont) {
		case 1:
			showReceiptFormat(_printer);
			break;
		case 8:
			cbMulti.setVisibility(View.VISIBLE);
			// The listener is attached again on each check, replacing the previous one.
			cbMulti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the multi box only opens an alert whose positive button places a
					// call through MyUtils.dial; the box itself stays checked.
					if (isChecked) {
						new AlertDialog.Builder(_actPrinter).setTitle(R.string.dialog_alert)
								.setMessage("该功能尚未开通，如有需要，请与示例商城联系")
								.setNegativeButton(R.string.cancel, null)
								.setPositiveButton("联系示例商城", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										MyUtils.dial(_actPrinter, "10000000000");
									}

								}).create().show();
					}
				}
			});
			break;
		}
	}

	private void showReceiptFormat(final Printer printer) {
		// The radio is looked up only on the first call. Each call points its listener at the given
		// printer, then shows the panel and syncs the radio.
		if (rbReceiptBig == null) {
			rbReceiptBig = (RadioButton) vParent.findViewById(R.id.pwc_rb_receipt_big);
		}
		rbReceiptBig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				printer.setFormat(isChecked ? 1 : 0);
				_actPrinter.setHasChanged();
			}
		});
		vReceiptFormat.setVisibility(View.VISIBLE);
		// Set after the listener is attached, so if the radio's state changes here the listener
		// writes the same format back and calls setHasChanged.
		rbReceiptBig.setChecked(printer.getFormat() == 1);
	}

	void setPrinter(Printer printer, PrintUtil.CallbackDelPrinter callbackDelPrinter) {
		// When switching printers, the old printer drops this content before the new one gains it.
		// Each bind of content 1 shows the format panel for the new printer.
		if (_printer != null) { // 选择了其他打印机，则删除之前的
			_printer.delCont(_cont);
		}
		if (_cont == 1) {
			showReceiptFormat(printer);
		}
		// The content is recorded both on the Printer and in the PrintUtil instance;
		// cbContUnchecked removes it from both.
		printer.addCont(_cont);
		PrintUtil.getInstance(_actPrinter).addPrinter(printer, _cont);
		wp.setPrinter(printer, callbackDelPrinter);
		_printer = printer;
		wp.setVisibility(View.VISIBLE);
		// Rebind sends this row back through ActPrinter.addPrinter, the same path as checking with
		// no printer bound.
		wp.setOnClickListenerRebind(new OnClickListener() {
			public void onClick(View v) {
				_actPrinter.addPrinter(WdPrinterCont.this);
			}
		});
		wp.setOnClickListenerSet(new OnClickListener() {
			public void onClick(View v) {
				_actPrinter.setPrinter(WdPrinterCont.this);
			}
		});
	}

	private void cbContChecked() {
		if (_printer == null) {
			_actPrinter.addPrinter(this);
		} else {
			_printer.addCont(_cont);
			PrintUtil.getInstance(_actPrinter).addPrinter(_printer, _cont);
			// A checked row with a printer already bound skips the picker: the content is
			// re-added, the printer view shown, and the change flagged.
			wp.setVisibility(View.VISIBLE);
			_actPrinter.setHasChanged();
			showOtherForChecked();
		}
	}

	private void cbContUnchecked() {
		// Views are hidden even with no printer bound, so a failed first bind still leaves the row
		// collapsed.
		wp.setVisibility(View.GONE);
		cbMulti.setVisibility(View.GONE);
		vReceiptFormat.setVisibility(View.GONE);
		if (_printer != null) {
			_printer.delCont(_cont);
			PrintUtil.getInstance(_actPrinter).delCont(_cont);
			_actPrinter.setHasChanged();
		}
	}

	void unbindPrinter() {
		// Unchecking runs first, while _printer is still set, so cbContUnchecked can remove the
		// content from the old printer before the reference is cleared.
		cbCont.setChecked(false);
		_printer = null;
	}

	void addFail() {
		// When a printer is already bound, a failed bind leaves the box checked and the old
		// binding unchanged.
		if (_printer == null) { // 只有之前未绑定才uncheck
			cbCont.setChecked(false);
		}
	}

	int getCont() { return _cont; }

	Printer getPrinter() { return _printer; }

	boolean isChecked() {
		return cbCont.isChecked();
	}

	void setChecked(boolean checked) {
		cbCont.setChecked(checked);
	}

	CharSequence getText() {
		return cbCont.getText();
	}
}
