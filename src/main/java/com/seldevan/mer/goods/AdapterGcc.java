/*
 * Draws the category list, marking one position as selected with the app-style text color on white
 * and the others with white text on brown. A new row is inflated on every getView call, with no
 * view reuse, so each row is built fresh from its BeanGcc and the current selected position.
 * setPosiChecked only stores the index; the new selection shows once the list redraws its rows.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/** 当前菜单:分类菜单 */
@SuppressLint("ViewHolder")
final class AdapterGcc extends BaseAdapter {

  private int _colerTextChecked;
  private int _colorTextUnchecked; // 菜单分类字体颜色
  private LayoutInflater _inflater;
  private List<BeanGcc> listGcc;
  /**
   * Index of the selected row; it starts at 0, so the first category is selected until
   * setPosiChecked is called.
   */
  private int _posiChecked;
  /**
   * Taken from the list size at construction and not updated, so later size changes leave it
   * pointing at the old last index; an empty list gives -1, which no row matches.
   */
  private int _posiLast;

  /** 当前菜单:分类菜单 */
  AdapterGcc(ActGoodsChild actGoodsChild,
      List<BeanGcc> listGc) {
    _inflater = LayoutInflater.from(actGoodsChild);
    this.listGcc = listGc;
    Resources res = actGoodsChild.getResources();
    _colerTextChecked = res.getColor(R.color.app_style); // 菜单分类字体颜色
    _colorTextUnchecked = res.getColor(com.seldevan.common.R.color.white); // 菜单分类字体颜色
    _posiLast = listGc.size() - 1;
  }

  @Override
  public int getCount() {
    return listGcc.size();
  }

  @Override
  public Object getItem(int paramInt) {
    return listGcc.get(paramInt);
  }

  @Override
  public long getItemId(int postiton) {
    return postiton;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup paramViewGroup) {
    BeanGcc gccDO = listGcc.get(position);
    // convertView is ignored, so each call builds a new view.
    View view = _inflater.inflate(R.layout.goods_item_cata, null);

    View vAll = view.findViewById(R.id.gicata_v);
    view.findViewById(R.id.gicata_line);
    View vLineBottom = view.findViewById(R.id.gicata_line_bottom);
    TextView tvName = (TextView) view.findViewById(R.id.gicata_tv_name);

    tvName.setText(gccDO.getName()); // 名称
    boolean isChecked = position == _posiChecked; // 是否已经选中
    if (isChecked) {
      tvName.setTextColor(_colerTextChecked);
      vAll.setBackgroundResource(com.seldevan.common.R.color.white);
    } else {
      vAll.setBackgroundResource(R.color.brown1);
      tvName.setTextColor(_colorTextUnchecked); // 设置字体颜色
    }
    // 分割线
    if (position == _posiLast) // 是否是最后一条
      vLineBottom.setVisibility(View.GONE);
    else
      // 显示
      vLineBottom.setVisibility(View.VISIBLE);
    return view;
  }

  void setPosiChecked(int posiChecked) {
    _posiChecked = posiChecked;
  }
}
