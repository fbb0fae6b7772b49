/*
 * Binds the barcode field of the goods form: it fills the text box from the goods, lets the user
 * scan a code through ActGoodsScan, and on submit validates the text and sends it under the key
 * "code". The template's barcode() level drives each step: 0 hides and skips the field, 1 makes it
 * optional, and above 1 makes it required. init and notifyTemplChanged run inside the LogicBase
 * constructor, so the view fields set in init carry no initializers; adding one would reset them
 * after init.
 */
package com.seldevan.ct.store.goods1;

import android.Manifest;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.mer.goods.self.ActGoodsScan;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.Map;

import org.json.JSONObject;

final class LogicBarcode extends LogicBase<BeanGoods> {

	private EditText etBarcode;
	private String _barcode;
	private View v;

	LogicBarcode(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
		super(act, templ, goods, isSet);
	}

	@Override
	protected void init(final ActGoodsBase act, BeanGoods goods, boolean isSet) {

		v = act.findViewById(R.id.ga_v_barcode);
		etBarcode = (EditText) act.findViewById(R.id.ga_et_barcode);
		if (goods.getBarcode() != null) {
			etBarcode.setText(goods.getBarcode());
		}

		v.findViewById(R.id.ga_tv_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without camera permission a tap does nothing; the view id doubles as the request
				// code that onActivityResult matches.
				if (PermissionsBbg.hasPerm(act, Manifest.permission.CAMERA)) {
					act.startActivityForResult(new Intent(act, ActGoodsScan.class), R.id.ga_tv_scan);
				}
			}
		});
		etBarcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	boolean onActivityResult(int requestCode, Intent data) {
		boolean result = true;

		if (requestCode == R.id.ga_tv_scan) {
			Log.d("LogicBarcode", "onActivityResult-requestCode = " + requestCode + "-data=" + data.getCharSequenceExtra("A"));
			// The scanner's code is read from the extra "A" and replaces the box's text.
			setBarcode(data.getCharSequenceExtra("A"));
			// Moves focus to the next view below so the box is left after a scan.
			etBarcode.focusSearch(View.FOCUS_DOWN).requestFocus();
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig) {
		boolean result = false;

        // Returning true marks the input invalid. Example: barcode() 2 with an empty box toasts
        // and returns true; barcode() 1 with an empty box returns false and puts nothing.
        if (_templ.barcode() > 0) {
            _barcode = etBarcode.getText().toString().trim();
            if (_barcode.length() > 0) {
                // A non-empty code is sent only if MyUtils.isBarcodeGoods accepts it; otherwise
                // the user is told and nothing is put.
                if (!MyUtils.isBarcodeGoods(_barcode)) {
                    toast(R.string.barcode_t_error);
                    result = true;
                } else {
                    rqMap.put("code", _barcode);
                }
            } else {
                if (_templ.barcode() > 1) {
                    toast(R.string.barcode_t_error);
                    result = true;
                }
            }
        }

		return result;
	}

	@Override
	void rqSuc(BeanGoods gOrig, JSONObject j) {
		if (_templ.barcode() > 0) {
			// The trimmed text is stored even when empty, so an optional code that was cleared
			// also clears the goods' barcode.
			gOrig.setBarcode(etBarcode.getText().toString().trim());
		}
	}

	@Override
	void notifyTemplChanged(TemplBase templ) {
		v.setVisibility(templ.barcode() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	void reset() {
		etBarcode.setText("");
	}

	private void setBarcode(CharSequence barcode) {
		etBarcode.setText(barcode);
	}
}
