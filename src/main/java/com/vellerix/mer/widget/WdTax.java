/*
 * Edits four fee values: a base, a ratio, a minimum and a maximum. setTax copies an ITax into the
 * text fields and keeps a reference to it. saveTax later parses the fields back into that same
 * object, with amounts in fen and the ratio entered as a percent but stored as a fraction.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

/**
 * 费用设置小部件：基数、比例、最小值、最大值
 *
 */
public final class WdTax extends LinearLayout {

    /**
     * Set by setTax and written by saveTax, so setTax must be called first.
     */
    private ITax _tax;

    private EditText etBase;
    private EditText etRadio;
    private EditText etMin;
    private EditText etMax;

    public WdTax(Context context) {
        super(context);
        init(context);
    }

    public WdTax(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.wd_tax, this, true);
        etBase = (EditText) v.findViewById(R.id.tax_et_base);
        etRadio = (EditText) v.findViewById(R.id.tax_et_radio);
        etMin = (EditText) v.findViewById(R.id.tax_et_min);
        etMax = (EditText) v.findViewById(R.id.tax_et_max);
    }

    public void setTax(ITax tax) {
        _tax = tax;
        etBase.setText(MyUtils.getMoneyNum(tax.getTaxBase()));
        etMin.setText(MyUtils.getMoneyNum(tax.getTaxMin()));
        etMax.setText(MyUtils.getMoneyNum(tax.getTaxMax()));
        // Only the ratio is null-checked; a ratio of 0.2 is shown as 20.0.
        if (tax.getTaxRadio() != null) {
            etRadio.setText(Float.toString(tax.getTaxRadio() * 100));
        }
    }

    public void saveTax() {
        ITax tax = _tax;
        String taxBase = etBase.getText().toString().trim();
        // An empty field leaves that value in the ITax unchanged; non-numeric text makes
        // Float.valueOf throw NumberFormatException.
        if (taxBase.length()>0) {
            // Yuan text becomes fen, for example "12.5" becomes 1250. The result is rounded to the
            // nearest fen.
            tax.setTaxBase(Math.round(Float.valueOf(taxBase) * 100));
        }
        String taxRadio = etRadio.getText().toString().trim();
        if (taxRadio.length()>0) {
            // Converts percent text back to a fraction: 15 becomes 0.15.
            tax.setTaxRadio(Float.valueOf(taxRadio) / 100);
        }
        String taxMin = etMin.getText().toString().trim();
        if (taxMin.length()>0) {
            // The minimum and maximum use the same yuan-to-fen rounding as the base.
            tax.setTaxMin(Math.round(Float.valueOf(taxMin) * 100));
        }
        String taxMax = etMax.getText().toString().trim();
        if (taxMax.length()>0) {
            tax.setTaxMax(Math.round(Float.valueOf(taxMax) * 100));
        }
    }

    public interface ITax {
        /**
         * 返回基数
         *
         * @return 分，单位，不需要转换
         */
        Integer getTaxBase();

        /**
         * 设置基数
         *
         * @param taxBase 分，单位
         */
        void setTaxBase(Integer taxBase);

        /**
         * 返回比例值
         *
         * @return 0.2=20%
         */
        Float getTaxRadio();

        /**
         * 设置比例值
         *
         * @param taxRadio 0.2=20%
         */
        void setTaxRadio(Float taxRadio);

        /**
         * 返回最小值
         *
         * @return 分，单位，不需要转换
         */
        Integer getTaxMin();

        /**
         * 设置最小值
         *
         * @param taxMin 分，单位
         */
        void setTaxMin(Integer taxMin);

        /**
         * 返回最大值
         *
         * @return 分，单位，不需要转换
         */
        Integer getTaxMax();

        /**
         * 设置最大值
         *
         * @param taxMax 分，单位
         */
        void setTaxMax(Integer taxMax);
    }

}
