/*
 * List adapter for the goods on one shelf: each row shows name, stock text and location detail,
 * with a right and an error radio button. Tapping right calls setRight(true). Tapping error opens
 * a dialog where the user sets a new stock, sold out, deletion or a new location through
 * WgShelves. The dialog writes the result into the ShelvesGoodsDO as an operation code (4 delete,
 * 8 stock, 0x10 location, combined by OR) and a change text, which ActShelvesGoods later turns
 * into its commit request.
 */
package com.seldevan.mer.goods.shelves;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdaShelvesGoods extends BaseAdapter {
    private List<ShelvesGoodsDO> _goodses;
    private LayoutInflater _inf;
    private Context _context;
    /**
     * Warehouse position of the shown shelf; WgShelves starts from it, and the confirm step
     * compares it with the chosen warehouse to detect a move.
     */
    private final int _posiWareHouse;
    private ShelvesDO _shelvesDO;

    AdaShelvesGoods(Context mContext, int posiWareHouse, ShelvesDO shelvesDO) {
        _context = mContext;
        _goodses = shelvesDO.getGoodses();
        _inf = LayoutInflater.from(mContext);
        _posiWareHouse = posiWareHouse;
        _shelvesDO = shelvesDO;
    }

    @Override
    public int getCount() {
        return _goodses.size();
    }

    @Override
    public Object getItem(int position) {
        return _goodses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            holder = new ViewHolder();
            v = _inf.inflate(R.layout.goods_shelves_item_goods, null);
            v.setTag(holder);
            holder.tvName = (TextView) v.findViewById(R.id.gsig_tv_name);
            holder.tvDetail = (TextView) v.findViewById(R.id.gsig_tv_detail);
            holder.tvStock = (TextView) v.findViewById(R.id.gsig_tv_stock);
            holder.tvSetCont = (TextView) v.findViewById(R.id.gsig_tv_set);
            holder.rbRight = (RadioButton) v.findViewById(R.id.gsig_rb_right);
            holder.rbError = (RadioButton) v.findViewById(R.id.gsig_rb_error);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Listeners are set again on every bind because recycled rows would otherwise keep
        // pointing at the item and position they were first built for.
        final ShelvesGoodsDO goods = _goodses.get(position);
        holder.tvName.setText(goods.getName());
        holder.tvStock.setText(goods.getStockText());
        holder.tvDetail.setText(goods.getDetail());
        // The error button is checked exactly when the item has a change text, and that text is
        // shown under the row; otherwise the text is hidden.
        holder.rbRight.setChecked(goods.isRight());
        if (goods.getCont() != null) {
            holder.rbError.setChecked(true);
            holder.tvSetCont.setVisibility(View.VISIBLE);
            holder.tvSetCont.setText(goods.getCont());
        } else {
            holder.rbError.setChecked(false);
            holder.tvSetCont.setVisibility(View.GONE);
        }

        holder.rbRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goods.setRight(true);
            }
        });
        holder.rbError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogStock(position);
            }
        });

        return v;
    }

    /**
     * Edits one item in a dialog whose confirm button checks the input before closing; rows
     * refresh through notifyDataSetChanged afterwards.
     */
    private void showDialogStock(final int position) {
        final ShelvesGoodsDO goods = _goodses.get(position);
        // Saves the item's original data first so restore() can undo edits when the confirm finds
        // no change.
        goods.saveOrigData(_shelvesDO);
        // 获取要显示在dialog上的view
        View v = _inf.inflate(R.layout.goods_shelves_d_stock, null);
        final CheckBox cbSoldout = (CheckBox) v.findViewById(R.id.gsds_cb_soldout);
        final CheckBox cbDel = (CheckBox) v.findViewById(R.id.gsds_cb_del);
        final View vStock = v.findViewById(R.id.gsds_v_stock);
        final EditText etStock = (EditText) v.findViewById(R.id.gsds_et_stock);
        final WgShelves wgShelves = (WgShelves) v.findViewById(R.id.gsds_ws);
        final EditText etRemark = (EditText) v.findViewById(R.id.gsds_et_remark);
        TextView tvUnit = (TextView) v.findViewById(R.id.gsds_tv_unit);

        // 勾选售罄或删除时隐藏相应的输入项
        cbSoldout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vStock.setVisibility(View.GONE);
                } else {
                    vStock.setVisibility(View.VISIBLE);
                }
            }
        });
        cbDel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cbSoldout.setVisibility(View.GONE);
                    vStock.setVisibility(View.GONE);
                    wgShelves.setVisibility(View.GONE);
                } else {
                    cbSoldout.setVisibility(View.VISIBLE);
                    vStock.setVisibility(View.VISIBLE);
                    wgShelves.setVisibility(View.VISIBLE);
                }
            }
        });

        tvUnit.setText(goods.getUnit());
        // Prefill: a positive new stock goes into the text box, while zero or less starts as sold
        // out. The listeners are attached before these setChecked calls so the prefilled state
        // also sets which inputs are visible.
        if (goods.getStockNew() > 0) {
            etStock.setText(Integer.toString(goods.getStockNew()));
        } else {
            cbSoldout.setChecked(true);
        }
        wgShelves.initData(_posiWareHouse, goods);
        etRemark.setText(goods.getRemark());
        // An item already marked for deletion (operation 4) reopens with delete checked, which
        // hides the stock, sold-out and location inputs.
        cbDel.setChecked(goods.getOpt() == 4);

        // The location is read after initData so it holds the item's current place; confirm
        // compares against it to decide whether this is a move.
        final String locationPre = wgShelves.getLocation();
        // 提出来dialog对象，和dialog中相应的监听事件
        final AlertDialog dg = new AlertDialog.Builder(_context).setTitle(goods.getName()).setView(v).
                setNegativeButton(R.string.cancel, null).
                setPositiveButton(R.string.confirm, null).create();
        // The confirm listener is replaced after show(), since getButton needs the shown dialog
        // and a listener set this way does not close the dialog by itself. That lets failed checks
        // return and keep it open.
        dg.show();
        // 处理dialog中确认之后的相关实现
        dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Resources res = _context.getResources();
                if (cbDel.isChecked()) {
                    goods.setRemark(etRemark.getText().toString());
                    // Deletion sets the change text and operation 4. Stock and location inputs are ignored.
                    goods.setCont(new StringBuilder(res.getString(R.string.asg_dbt_stock_del)));
                    goods.setOpt(4);
                } else {
                    StringBuilder sbMsg = new StringBuilder();
                    int opt = 0;
                    int stockNew;
                    if (cbSoldout.isChecked()) {
                        stockNew = 0;
                        if (goods.getStock() != 0) {
                            sbMsg.append(res.getString(R.string.asg_dm_stock_soldout));
                        }
                    } else {
                        // An empty entry stops the confirm with a toast and keeps the dialog open.
                        String stockText = etStock.getText().toString().trim();
                        if (stockText.length() == 0) {
                            toast(R.string.stock_t_null);
                            return;
                        }
                        stockNew = Integer.parseInt(stockText);
                        // Example: stock 5 with entry 3 adds the other-number text followed by 3
                        // and the unit.
                        if (stockNew != goods.getStock()) {
                            sbMsg.append(res.getString(R.string.asg_dm_stock_other_num)).
                                    append(stockNew).append(goods.getUnit());
                        }
                    }

                    // A true result from packShelves() ends the confirm here and leaves the dialog
                    // open.
                    if (wgShelves.packShelves()) {
                        return;
                    }
                    goods.setRemark(etRemark.getText().toString());

                    // comma is set only after a stock change, so the location text gets a
                    // separator only when it follows stock text.
                    String comma = "";
                    if (stockNew != goods.getStock()) {
                        opt |= 8;
                        comma = res.getString(com.seldevan.common.R.string.comma);
                        goods.setStockNew(stockNew);
                    }
                    // A move means either another warehouse or a different location string within
                    // the same one.
                    if (_posiWareHouse != wgShelves.getSelectionWareHouse() ||
                            MyUtils.unequal(locationPre, wgShelves.getLocation())) {
                        opt |= 0x10;
                        sbMsg.append(comma).append(res.getString(R.string.asg_dm_stock_location)).
                                append(wgShelves.getWareHouse().getName())
                                .append(wgShelves.getLocation());
                        goods.setShelvesNew(wgShelves.getShelves());
                        goods.setDetailNew(wgShelves.getDetail());
                    }

                    // Example: stock 5 changed to 3 plus a move gives opt 8|0x10 = 24. No change
                    // leaves opt at 0, and restore() returns the item to its saved state.
                    if (opt > 0) {
                        goods.setOpt(opt);
                        goods.setCont(sbMsg);
                    } else {
                        goods.restore();
                    }
                }

                // 提示关闭当前的dialog对话框
                dg.dismiss();
                notifyDataSetChanged();
            }
        });
    }

    private void toast(int msg) {
        Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvDetail;
        TextView tvStock;
        TextView tvSetCont;
        RadioButton rbRight;
        RadioButton rbError;
    }
}
