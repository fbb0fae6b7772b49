/*
 * Handles the goods barcode field. It fills the field from the goods, lets a camera scan in
 * ActGoodsScan fill it through onActivityResult, and packs it as "code". The template's barcode()
 * value controls it: 0 hides the section and skips it, 1 makes the code optional, and anything
 * above 1 makes it required.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 条形码
 *
 */
final class LogicBarcode extends LogicBase<BeanGoods> {
    private View barcodeView;
    private EditText etBarcode;
    /**
     * Last barcode that passed the checks in packRq.
     */
    private String _barcode;

    LogicBarcode(ActGoods act, TemplBase templ, BeanGoods goods, boolean isSet) {
        super(act, templ, goods, isSet);
    }

    @Override
    protected void init(ActGoodsBase act, BeanGoods goods, boolean isSet) {
        barcodeView = act.findViewById(R.id.ga_v_barcode);
        etBarcode = (EditText) act.findViewById(R.id.ga_et_barcode);
        if (goods.getBarcode() != null)
            etBarcode.setText(goods.getBarcode());

        barcodeView.findViewById(R.id.ga_tv_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan screen opens only when PermissionsBbg reports the camera permission.
                if (PermissionsBbg.hasPerm(act, "android.permission.CAMERA")) {
                    Intent it = new Intent(act, ActGoodsScan.class);
                    act.startActivityForResult(it, R.id.ga_tv_scan);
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
        // Request code is the scan view's id, as passed to startActivityForResult above.
        if (requestCode == R.id.ga_tv_scan) {
            Log.d("LogicBarcode", "onActivityResult-requestCode = " + requestCode + "-data=" + data.getCharSequenceExtra(ActGoodsScan.INTENT_BARCODE));
            setBarcode(data.getCharSequenceExtra(ActGoodsScan.INTENT_BARCODE));
            // Moves focus to the next view below the field once the scanned text is set.
            etBarcode.focusSearch(View.FOCUS_DOWN).requestFocus();
            return true;
        }
        return false;
    }

    @Override
    public boolean packRq(Map<String, Object> rqMap, BeanGoods goodsOrig, boolean isSet) {
        // Example: with barcode() == 2 a blank field shows the error toast and aborts with true;
        // with barcode() == 1 it is simply left out.
        if (_templ.barcode() > 0) {
            String barcode = etBarcode.getText().toString().trim();
            if (barcode.length() > 0) {
                // A non-blank code for which MyUtils.isBarcodeGoods returns true is rejected with
                // the same toast.
                if (MyUtils.isBarcodeGoods(barcode)) {
                    toast(R.string.barcode_t_error);
                    return true;
                }
                _barcode = barcode;
                rqMap.put("code", _barcode);
            } else if (_templ.barcode() > 1) {
                toast(R.string.barcode_t_error);
                return true;
            }
        }
        return false;
    }

    @Override
    void rqSuc(BeanGoods goods, JSONObject jo) {
        // After success the goods take the current trimmed text, read again from the field.
        if (_templ.barcode() > 0) {
            goods.setBarcode(etBarcode.getText().toString().trim());
        }
    }

    @Override
    void notifyTemplChanged(TemplBase templ) {
        barcodeView.setVisibility(templ.barcode() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    void reset() {
        etBarcode.setText("");
    }

    private void setBarcode(CharSequence barcode) {
        etBarcode.setText(barcode);
    }
}
