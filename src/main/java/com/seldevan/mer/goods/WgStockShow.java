/*
 * Read-only stock display that inflates its layout into itself; setStock chooses between a numeric
 * stock row and a sold-out label.
 */
package com.seldevan.mer.goods;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellerix.mer.R;

public final class WgStockShow extends LinearLayout {
  private View _vSoldout;
  private View _vStock;
  private TextView _tvStock;


  public WgStockShow(Context context, AttributeSet attrs) {
    super(context, attrs);
    View view = LayoutInflater.from(context).inflate(R.layout.goods_v_stock_show, this, true);
    _vSoldout = view.findViewById(R.id.gvss_tv_soldout);
    _vStock = view.findViewById(R.id.gvss_v_stock);
    _tvStock = (TextView)view.findViewById(R.id.gvss_tv_stock);
  }

  public void setStock(Integer stock) {
    if (stock == null) {
      _vStock.setVisibility(View.GONE);
      _vSoldout.setVisibility(View.GONE);
    } else if (stock > 0) {
      _vStock.setVisibility(View.VISIBLE);
      _vSoldout.setVisibility(View.GONE);
      _tvStock.setText(stock.toString());
    } else {
      _vStock.setVisibility(View.GONE);
      _vSoldout.setVisibility(View.VISIBLE);
    }

  }





}
