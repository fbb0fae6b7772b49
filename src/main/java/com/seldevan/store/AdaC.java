/*
 * Adapter for the store column on ActStore. It shares the store list object that ActStore
 * received, so addStore and reorders change that same list in place. It also tracks the selected
 * row: tapping an unselected row updates the index, redraws, then calls ActStore.checkStore. The
 * selected row is white with app-colored text; the others are brown with white text. The bottom
 * divider is hidden on the last row and on the row just above the selection. Rename and reorder
 * dialogs are here too, and DialogSetSn reports moves through a callback that keeps the selection
 * on the same store.
 */
package com.seldevan.store;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AdaC extends BaseAdapter {

    /********库房*********/
    private ActStore _act;
    /**
     * Handed to DialogSetSn for reordering.
     */
    private ListView _lvContainer;
    /**
     * The same list object ActStore got from LogicStore, not a copy.
     */
    private List<BeanStore> _catas;
    /**
     * Starts at 0, so the first row is drawn selected, matching the first store that ActStore.init
     * shows.
     */
    private int _posiChecked; // 选中项

    /**
     * Colors are resolved once here. posiLast must follow every size change, which the
     * notifyDataSetChanged override handles.
     */
    AdaC(ActStore act, ListView lvContainer, List<BeanStore> ctgs) {
        _catas = ctgs;
        _act = act;
        Resources mResources = act.getResources();
        // getColor yields the color value setTextColor needs; backgrounds below use resource ids
        // instead.
        ctApp = mResources.getColor(R.color.app_style);
        ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
        // -1 for an empty list, so no position matches it.
        posiLast = _catas.size() - 1;
        _lvContainer = lvContainer;
    }

    @Override
    public int getCount() {
        return _catas.size();
    }

    @Override
    public BeanStore getItem(int position) {
        return _catas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recomputes posiLast before the redraw, so a row added by addStore becomes the last row. For
     * example, adding a second store moves posiLast from 0 to 1 and restores the first row's
     * divider.
     */
    @Override
    public void notifyDataSetChanged() {
        posiLast = _catas.size() - 1;
        super.notifyDataSetChanged();
    }

    @SuppressLint({"ResourceAsColor", "InflateParams", "ViewHolder"})
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Inflates a fresh row on every call and does not reuse v.
        View view = LayoutInflater.from(_act).inflate(R.layout.goods_item_cata, null);
        ViewHolder holder = new ViewHolder();
        holder.vAll = view.findViewById(R.id.gicata_v);
        holder.vLineBottom = view.findViewById(R.id.gicata_line_bottom);
        holder.tv = (TextView) view.findViewById(R.id.gicata_tv_name);
        final BeanStore cata = _catas.get(position);
        holder.tv.setText(cata.getName());
        boolean selected = position == _posiChecked;
        if (selected) {
            holder.tv.setTextColor(ctApp);
            holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
        } else {
            holder.vAll.setBackgroundResource(R.color.brown1);
            holder.tv.setTextColor(ctWhite);
        }
        // For example, with 4 rows and row 2 selected, rows 1 and 3 hide their divider and rows 0
        // and 2 show it.
        if (position == posiLast || position + 1 == _posiChecked)
            holder.vLineBottom.setVisibility(View.GONE);
        else
            holder.vLineBottom.setVisibility(View.VISIBLE);
        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the selected row does nothing, so checkStore is not re-run for the
                // store already shown.
                if (!selected) setItemSelected(position);
            }
        });
        // Returning true consumes the long press, so no click follows it.
        holder.tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        return view;
    }

    /**
     * Order matters: the index is set first so the redraw marks the new row, then the goods pages
     * switch.
     */
    private void setItemSelected(int posi) {
        _posiChecked = posi;
        notifyDataSetChanged();
        _act.checkStore(_catas.get(posi));
    }

    /**
     * Appends to the shared list; posiLast is updated through the notifyDataSetChanged override.
     */
    void addStore(BeanStore store) {
        _catas.add(store);
        notifyDataSetChanged();
    }

    /**
     * Item 0 opens the rename dialog. Item 1 opens DialogSetSn, which posts to goods/set_cata_sn
     * with the getRqSetSnC fields and reports moves to _c1PositionChangeNotify.
     */
    private void showSetDialog(final BeanStore cata, final int position) {
        Resources res = _act.getResources();
        String[] items = new String[]{res.getString(R.string.modify), res.getString(R.string.set_order)};
        new AlertDialog.Builder(_act).setTitle(cata.getName()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showModifyCatalogDialog(cata);
                        break;
                    case 1:
                        new DialogSetSn<>(_act, position, _lvContainer, _catas, R.string.mt2_d_set_order_title_goods, "goods/set_cata_sn",
                                getRqSetSnC(), _c1PositionChangeNotify);
                        break;
                    case 2:
                        showDelDialog(cata, position);
                        break;
                }
            }
        }).create().show();
    }

    /**
     * Keeps _posiChecked on the same store after a row moves from one position to another. A moved
     * selected row follows to its new index. An upward move shifts rows in [to, from) down one:
     * with selection 1, a move from 3 to 0 gives 2. A downward move shifts rows in (from, to] up
     * one: with selection 3, a move from 1 to 4 gives 2.
     */
    private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify = new DialogSetSn.PositionChangeNotify() {

        @Override
        public void positionChangeNotify(int from, int to) {
            int posiChecked = _posiChecked;
            if (from == posiChecked) posiChecked = to;
            else if (to < from) {
                if (posiChecked < from && posiChecked >= to) ++posiChecked;
            } else if (posiChecked <= to && posiChecked > from) --posiChecked;
            _posiChecked = posiChecked;
            notifyDataSetChanged();
        }
    };

    /**
     * Base request fields for the reorder: fk is the shop id and st the shop type.
     */
    private Map<String, Object> getRqSetSnC() {
        ShopBean shop = ShopBean.getIns();
        Map<String, Object> map = new HashMap<>();
        map.put("fk", shop.getId());
        map.put("st", shop.getType());
        return map;
    }

    /**
     * Alert with a title, a message and only a cancel button.
     */
    private void showDialogOnlySupportSecond() {
        new AlertDialog.Builder(_act)
                .setTitle(R.string.dialog_alert)
                .setMessage(R.string.cata_dm_unsupport_second)
                .setPositiveButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * 修改名称
     */
    @SuppressLint("InflateParams")
    private void showModifyCatalogDialog(final BeanStore cata) {
        // Prefilled with the current name and focused before showing, so the keyboard raised in
        // onShow types into it.
        View view = LayoutInflater.from(_act).inflate(R.layout.dialog_et, null);
        final EditText etName = (EditText) view.findViewById(R.id.det);
        etName.setHint(R.string.hint_input_cata);
        etName.setText(cata.getName());
        etName.requestFocus();
        final AlertDialog dialog;
        dialog = new AlertDialog.Builder(_act)
                .setTitle(R.string.main_tab02_modify_classify)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike ActStore's add dialog, the name is not trimmed; only what
                        // MyUtils.isEmpty rejects is refused.
                        String name = etName.getText().toString();
                        if (MyUtils.isEmpty(name))
                            Toast.makeText(_act, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
                        else {
                            rqSetCataName(cata, name);
                        }
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) _act
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                //弹出键盘
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        dialog.show();
    }

    private void rqSetCataName(BeanStore c1DO, String nameNew) {
    }

    private void showDelDialog(final BeanStore cata, final int position) {
    }

    private void rqDel(int posi, BeanStore cata) {
    }

    private class ViewHolder {
        TextView tv;
        View vAll;
        View vLineBottom;
    }

    /**
     * Resolved color values from the constructor, used for the selected and unselected text.
     */
    private int ctApp, ctWhite;
    /**
     * Index of the last row; it hides that row's divider and is -1 when the list is empty.
     */
    private int posiLast;
}
