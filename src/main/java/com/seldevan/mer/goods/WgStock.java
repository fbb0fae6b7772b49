/*
 * Compound stock editor that inflates its layout into itself and shows or hides sections from
 * three check boxes: pack, sold out and stock. initData loads a stored stock code and an optional
 * default, and the check-box listeners set in the constructor update the layout as those boxes
 * change. getStock reads the form back into the same codes: -2 pack, -1 sold out, the typed number
 * when stock is on, otherwise null.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

public final class WgStock extends LinearLayout {
  private View _vStockPack;
  private View _vStockSoldout;
  private View _vStock;
  private View _vStockDef;
  private CheckBox _cbPack;
  private CheckBox _cbSoldout;
  private CheckBox _cbStock;
  private EditText _etStock;
  private EditText _etStockDef;
  private TextView _tvUnit;
  private TextView _tvUnitDef;
  private TextView _tvInfinite;

  @SuppressLint("Recycle")
  public WgStock(Context context, AttributeSet attrs) {
    super(context, attrs);
    View view = LayoutInflater.from(context).inflate(R.layout.goods_v_stock, WgStock.this, true);
    _vStockPack = view.findViewById(R.id.gvs_v_stock1);
    _vStockSoldout = view.findViewById(R.id.gvs_v_stock2);
    _vStock = view.findViewById(R.id.gvs_v_stock3);
    _vStockDef = view.findViewById(R.id.gvs_v_stock_def);
    _cbPack = (CheckBox)view.findViewById(R.id.gvs_cb_pack);
    _cbSoldout = (CheckBox)view.findViewById(R.id.gvs_cb_soldout);
    _cbStock = (CheckBox)view.findViewById(R.id.gvs_cb_stock);
    _etStock = (EditText)view.findViewById(R.id.gvs_et_stock);
    _etStockDef = (EditText)view.findViewById(R.id.gvs_et_stock_def);
    _tvUnit = (TextView)view.findViewById(R.id.gvs_tv_stock_unit);
    _tvUnitDef = (TextView)view.findViewById(R.id.gvs_tv_stock_def_unit);
    _tvInfinite = (TextView)view.findViewById(R.id.gvs_tv_infinite);
    // Each listener fires on every checked-state change, including the setChecked calls in
    // initStock, so loading data also updates visibility.
    _cbSoldout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          _vStockSoldout.setVisibility(View.GONE);
        } else {
          _vStockSoldout.setVisibility(View.VISIBLE);
        }
      }
    });
    // The entry row and _tvInfinite show in turn: an unchecked stock box shows _tvInfinite in
    // place of the entry.
    _cbStock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          _vStock.setVisibility(View.VISIBLE);
          _tvInfinite.setVisibility(View.GONE);
        } else {
          _vStock.setVisibility(View.GONE);
          _tvInfinite.setVisibility(View.VISIBLE);
        }
      }
    });
    _cbPack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _vStockPack.setVisibility(isChecked ? View.GONE : View.VISIBLE);
      }
    });
  }

  // -2: pack, -1: sold out, otherwise the entered stock (null if none)
  public Integer getStock() {
    Integer res = null;
    // Pack wins over sold out, which wins over stock, so stock 0 loaded by initStock (both stock
    // and sold out checked) reads back as -1. Integer.valueOf throws NumberFormatException if the
    // text is not a decimal integer.
    if (_cbPack.isChecked()) {
      res = -2;
    } else if (_cbSoldout.isChecked()) {
      res = -1;
    } else if (_cbStock.isChecked()) {
      Editable cont = _etStock.getText();
      if (cont.length() > 0) {
        res = Integer.valueOf(cont.toString());
      }
    }
    return res;
  }
  public Integer getStockDef() {
    Editable cont = _etStockDef.getText();
    return cont.length() > 0 ? Integer.valueOf(cont.toString()) : null;
  }

  public void initData(Integer stock, Integer stockDef, boolean hasTagStockDef) {
    // initStockDef runs first so initStock can act on top of it: for stock -1 and default 3, the
    // default is copied into the stock entry and stock is checked, then sold out is checked, so
    // getStock still returns -1.
    initStockDef(stock, stockDef, hasTagStockDef);
    initStock(stock);
  }
  private void initStock(Integer stock) {
    // Null clears the entry and unchecks stock and sold out, leaving the pack box as it was.
    if (stock == null) {
      _etStock.setText("");
      _cbStock.setChecked(false);
      _cbSoldout.setChecked(false);
      return;
    }
    switch (stock) {
    // Returns early, so the other boxes keep their state; getStock still reports -2 because pack
    // is checked.
    case -2:
      _cbPack.setVisibility(View.VISIBLE);
      _cbPack.setChecked(true);
      return;
    case -1:
      _cbSoldout.setChecked(true);
      break;
    case 0:
      _tvInfinite.setVisibility(View.GONE);
      _cbStock.setChecked(true);
      _cbSoldout.setChecked(true);
      break;
    default:
      _tvInfinite.setVisibility(View.GONE);
      _etStock.setText(stock.toString());
      _cbStock.setChecked(true);
    }
  }
  private void initStockDef(Integer stock, Integer stockDef, boolean hasTagStockDef) {
    if (hasTagStockDef) {
      _vStockDef.setVisibility(View.VISIBLE);
      if (stockDef != null) {
        String sDef = stockDef.toString();
        _etStockDef.setText(sDef);
        // Only non-positive codes (pack, sold out, zero) take the default as the visible stock
        // entry.
        if (stock != null && stock <= 0) {
          _etStock.setText(sDef);
          _cbStock.setChecked(true);
        }
      }
    }
  }

  public void setUnit(String unit){
    _tvUnit.setText(unit);
    _tvUnitDef.setText(unit);
  }





}
