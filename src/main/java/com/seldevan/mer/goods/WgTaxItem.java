/*
 * Tax editor row for one goods item. bindData attaches a Tax object, fills the price fields and
 * calls setTaxType, which maps a type position to a ConstTaxType value and switches the inputs and
 * labels shown. saveData validates the input, then writes the tax result into both the bound Tax
 * and a JSONObject. bindData must run before setTaxType or saveData, since both read dataBind.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class WgTaxItem extends LinearLayout implements ConstTaxType {
  /**
   * Set by the last setTaxType call; saveData branches on it and writes it as taxType.
   */
  private int _taxType;
  private View vBuy;
  private View vTax;
  private View vLabelMoney;
  private View vLabelRadio;
  private TextView tvTax;
  private EditText etTax;
  private EditText etBuy;
  private TextView tvPriceStall;
  private TextView tvUnit;
  private Tax dataBind;

  public WgTaxItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    View v = LayoutInflater.from(context).inflate(R.layout.goods_v_tax_item, WgTaxItem.this, true);
    vBuy = v.findViewById(R.id.dgat_v_buy);
    vTax = v.findViewById(R.id.dgat_v_tax);
    vLabelMoney = v.findViewById(R.id.dgat_tv_label_money);
    vLabelRadio = v.findViewById(R.id.dgat_tv_label_radio);
    tvTax = (TextView)v.findViewById(R.id.dgat_tv_tax);
    etTax = (EditText)v.findViewById(R.id.dgat_et_tax);
    etBuy = (EditText)v.findViewById(R.id.dgat_et_buy);
    // 商家售价
    tvPriceStall = (TextView)v.findViewById(R.id.dgat_wm);
    // 计量单位
    tvUnit = (TextView)v.findViewById(R.id.dgat_tv_unit);
  }

  void bindData(Tax data, String unit, int posiSpTaxType) {
    dataBind = data;
    etBuy.setText(MyUtils.getMoneyNum(data.getPrice()));
    setTaxType(posiSpTaxType);
    tvPriceStall.setText(MyUtils.getMoneyWithLabel(data.getPriceStall()));
    if (unit != null) {
      tvUnit.setText(new StringBuilder("/").append(unit));
    } else {
      tvUnit.setText("");
    }
  }
  void setTaxType(int posiSpTax) {
    // Positions: 0 no tax, 1 raise, 2 purchase/sell difference, 4 percentage; any other value
    // falls through to fixed price.
    if (posiSpTax == 0) {
      _taxType = TAX_TYPE_NO;
      vBuy.setVisibility(View.GONE);
      vTax.setVisibility(View.GONE);
    } else {
      vTax.setVisibility(View.VISIBLE);
      if (posiSpTax == 2) {// 进销差
        _taxType = TAX_TYPE_PURCHASE;
        vBuy.setVisibility(View.VISIBLE);
        vLabelMoney.setVisibility(View.VISIBLE);
        vLabelRadio.setVisibility(View.GONE);
        tvTax.setText(R.string.tax_type_purchase_sell);
        if (dataBind.getTax() != null) {
          // Here the tax field holds the sell price and the buy field shows price minus tax; for
          // price 1000 and tax 200 the buy field shows 800 formatted.
          etTax.setText(MyUtils.getMoneyNum(dataBind.getPrice()));
          etBuy.setText(MyUtils.getMoneyNum(dataBind.getPrice() - dataBind.getTax()));
        }
      } else {
        vBuy.setVisibility(View.GONE);
        if (posiSpTax == 4) {// 差百分比
          _taxType = TAX_TYPE_RADIO;
          vLabelMoney.setVisibility(View.GONE);
          vLabelRadio.setVisibility(View.VISIBLE);
          tvTax.setText(R.string.tax_radio);
          if (dataBind.getTax() != null) {
            // Percentage tax is stored scaled by 10, so a stored 125 is shown from 12.5.
            etTax.setText(MyUtils.parse(dataBind.getTax() / 10.0F));
          }
        } else { // 加税或固定价格
          vLabelMoney.setVisibility(View.VISIBLE);
          vLabelRadio.setVisibility(View.GONE);
          etTax.setText(MyUtils.getMoneyNum(dataBind.getTax()));
          if (posiSpTax == 1) {// 加税
            _taxType = TAX_TYPE_RAISE;
            tvTax.setText(R.string.tax_type_raise_tax);
          } else {// 固定价
            _taxType = TAX_TYPE_FIXED;
            tvTax.setText(R.string.tax_type_fixed_tax);
          }
        }
      }
    }
  }
  // returns true if the input is invalid
  boolean saveData(JSONObject jo) throws JSONException {
    if (_taxType == TAX_TYPE_NO) {// 不含税
      dataBind.setTax(null);
    } else {
      // Every rejection returns before dataBind or jo is changed.
      Editable tmpTax = etTax.getText();
      if (tmpTax.length() < 1) {
        toast(R.string.aga_t_add_goods_error);
        return true;
      } else {
        Integer tax;
        if (_taxType == TAX_TYPE_RADIO) {
          String sTax = tmpTax.toString();
          int dotIndex = sTax.indexOf(".");
          // At most one digit after the dot: "12.5" gives 4 - 2 = 2 and passes, "12.34" gives 5 -
          // 2 = 3 and is rejected.
          if (dotIndex > -1 && sTax.length() - dotIndex > 2) {
            toast(R.string.agsa_t_radio_error);
            return true;
          }
          // Scaled by 10 to match setTaxType, e.g. 12.5 becomes 125, and anything above 1000 is
          // rejected. Float.parseFloat throws NumberFormatException on text it cannot parse.
          tax = Math.round(Float.parseFloat(tmpTax.toString()) * 10);
          if (tax > 1000){
              toast(R.string.agsa_t_radio_error_100);
              return true;
          }
        } else {
          tax = MyUtils.getIntMoney(tmpTax.toString());
          if (_taxType == TAX_TYPE_PURCHASE) {// 如果是进销差
            Editable tmpParchase = etBuy.getText();
            if (tmpParchase.length() < 1) {
              toast(R.string.aga_t_add_goods_buy_null);
              return true;
            } else {
              Integer priceParchase = MyUtils.getIntMoney(tmpParchase.toString());
              // The tax field is the sell price here, stored as price and sent as "price"; the
              // saved tax is sell minus buy, e.g. 1000 - 800 = 200.
              dataBind.setPrice(tax);
              jo.put("price", tax);
              tax = tax - priceParchase;
            }
          } else if (_taxType == TAX_TYPE_FIXED) {
            // A fixed tax may not exceed the merchant price from getPriceStall.
            if (tax > dataBind.getPriceStall()) {
              toast(R.string.agsa_t_fixed_error);
              return true;
            }
          } else {// 加税
            // Raise adds the tax on top of the merchant price to form the bound price.
            dataBind.setPrice(dataBind.getPriceStall() + tax);
          }
        }
        dataBind.setTax(tax);
        jo.put("tax", tax);
      }
    }
    // Written on every accepted path, including no tax, where no "tax" key is put.
    jo.put("taxType", _taxType);
    return false;
  }

  private void toast(int resId) {
    Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
  }


  /**
   * Data bound to the row: the merchant price is a plain int, while price and tax may be null.
   */
  interface Tax {
    Integer getTax();

    void setTax(Integer tax);

    int getPriceStall();

    Integer getPrice();

    void setPrice(Integer price);
  }

}
