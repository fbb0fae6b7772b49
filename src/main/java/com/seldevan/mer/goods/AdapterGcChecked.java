/*
 * Lists the chosen goods in a menu configuration, each row with a check box labelled by name, an
 * editable count, a stock widget and an off-shelf label. Counts live in the LongSparseArray the
 * constructor receives, keyed by goods id; the text watcher writes into it, so the caller holding
 * that array sees edits directly. A tick is not toggled here: the click is forwarded to the parent
 * list as an item click, and the checked state is then redrawn from the activity's checked ids.
 * getView unboxes the stored count for each id, so every entry shown needs a count in that array.
 */
package com.seldevan.mer.goods;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.vellerix.mer.R;

import java.util.List;

/** 当前菜单:菜单配置中,已选择的分类商品的列表 */
final class AdapterGcChecked extends BaseAdapter {
  private class ViewHolder {
    CheckBox cb; // 商品名字
    EditText etNum; // 已选商品的件数
    TextView tvOffline; // 是否下架
    WgStockShow wss; // 展示数量
    BeanGc gc; // the entry shown, which a tick or a typed count goes to
  }

  private ActGoodsChild _actChild;
  private LayoutInflater _inflater;
  private List<BeanGc> _listGc;
  /**
   * Shared with the caller, which owns it; this adapter only reads and overwrites entries.
   */
  private LongSparseArray<Integer> _gcNums; // 每种商品选中的件数

  /** 当前菜单:菜单配置中,已选择的分类商品的列表 */
  AdapterGcChecked(ActGoodsChild actChild, List<BeanGc> listGc,
      LongSparseArray<Integer> gcChosedNums) {
    _actChild = actChild;
    _inflater = LayoutInflater.from(_actChild);

    _listGc = listGc;
    _gcNums = gcChosedNums;
  }

  @Override
  public int getCount() {
    return _listGc.size();
  }

  @Override
  public Object getItem(int paramInt) {
    return _listGc.get(paramInt);
  }

  @Override
  public long getItemId(int paramInt) {
    return paramInt;
  }

  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      holder = new ViewHolder();

      convertView = _inflater.inflate(R.layout.goods_item_gc_checked, null);
      holder.cb = (CheckBox) convertView.findViewById(R.id.gigc_cb);
      holder.etNum = (EditText) convertView.findViewById(R.id.gigc_et_num);
      holder.tvOffline = (TextView) convertView.findViewById(R.id.gigc_tv_offline);
      holder.wss = (WgStockShow) convertView.findViewById(R.id.gigc_wss);

      convertView.setTag(holder);
      // The listeners are made once per inflated row and outlive any single binding, so they reach
      // the entry through this holder rather than a captured position.
      final ViewHolder h = holder;
      // The tick and the count are kept in the entry at once, so a row scrolled away or reused
      // for another entry loses neither.
      holder.cb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The position is looked up from the entry because the row may have been rebound since
          // the listener was made; indexOf gives -1 if the entry is no longer in the list.
          int posi = _listGc.indexOf(h.gc);
          ((AdapterView<?>) parent).performItemClick(v, posi, posi);
          // Redraws every row so each check box reflects whatever the item click left in the
          // activity's checked ids.
          notifyDataSetChanged();
        }
      });
      holder.etNum.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          String num = s.toString().trim();
          // A blank field stores 1, other text is parsed as an int, e.g. " 3 " stores 3.
          _gcNums.put(h.gc.getId(), num.length() > 0 ? Integer.parseInt(num) : 1);
        }
      });
    } else
      holder = (ViewHolder) convertView.getTag();

    BeanGc gc = _listGc.get(position);
    // Must come before the setText below, since setText fires the text watcher, which writes under
    // holder.gc's id; set afterwards, the count would be filed under the previous entry.
    holder.gc = gc;
    holder.cb.setText(gc.getName());
    holder.cb.setChecked(gc.isChecked(_actChild.getIdsChecked()));
    holder.etNum.setText(_gcNums.get(gc.getId()).toString());
    holder.wss.setStock(gc.getStock());
    // Status 0 hides the off-shelf label; any other status shows it.
    holder.tvOffline.setVisibility(gc.getStatus() == 0 ? View.GONE : View.VISIBLE);
    return convertView;
  }
}
