/*
 * Shows goods in a list whose adapter is bound to a private copy of the caller's list, while the
 * original list is kept for reordering. A tap opens one of two goods editors, chosen by shop mode.
 * When goods permission is granted, a long press opens a menu to change status, set order or
 * delete the item. After a reorder, the copy is rebuilt from the original list, then the new
 * positions go to LogicGoods and the database.
 */
package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.seldevan.cons.ShopMode;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.List;

final class ListViewGoods extends ListView {

    private AdapterGoods<BeanGoods> _adapter;
    private ShopBean mShop = ShopBean.getIns();
    /**
     * The caller's list as last passed to replaceGoods, kept by reference; the order dialog and
     * the position callback work on it.
     */
    private List<BeanGoods> _listGoodsSource;
    /**
     * The adapter holds this exact instance, so it is changed in place and never reassigned.
     */
    private List<BeanGoods> _listGoods = new ArrayList<>();

    ListViewGoods(final MainFgGoods fragment, boolean hasPermGoods) {
        super(fragment.getContext());
        _adapter = new AdapterGoods<>(fragment.getContext(), _listGoods);
        setAdapter(_adapter);
        // Without permission no long-press listener is set, so the menu cannot open.
        if(hasPermGoods) {
            //长按控制菜单
            setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    ((ActMain) fragment.getActivity()).delayAutoRestart();
                    showDialogSet(getContext(), position);
                    return true;
                }
            });
        }

        //短按编辑商品
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mShop.getMode() != ShopMode.MODE_STORE) {
                    // The chosen goods is handed over through a static setter before the editor
                    // starts.
                    ActGoods.setGoodsSet(_listGoods.get(position));
                    fragment.startActivity(new Intent(fragment.getContext(), ActGoods.class));
                } else {
                    ActGoodsStore.setGoodsSet(_listGoods.get(position));
                    fragment.startActivity(new Intent(fragment.getContext(), ActGoodsStore.class));
                }
            }
        });
    }

    void replaceGoods(List<BeanGoods> listGoods) {
        _listGoodsSource = listGoods;
        // Clearing and refilling keeps the instance the adapter holds; replacing it would leave
        // the adapter on stale data.
        _listGoods.clear();
        // With an empty list the selection is skipped, but the adapter is still notified so rows
        // disappear.
        if(listGoods.size() > 0) {
            _listGoods.addAll(listGoods);
            setSelection(0);
        }
        _adapter.notifyDataSetChanged();
    }

    //长按菜单：上下架、排序、删除
    private void showDialogSet(final Context mContext, int posiGoods) {
        final BeanGoods goods = _listGoods.get(posiGoods);
        String[] items = mContext.getResources().getStringArray(R.array.opt_goods);
        // Only the first entry's label changes, so choice 0 still means a status change.
        if(goods.isInNormalList()) {
            items[0] = mContext.getString(R.string.goods_status_offline);
        }
        new AlertDialog.Builder(mContext).setTitle(goods.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choices follow the order of R.array.opt_goods; any other index does
                        // nothing.
                        switch (which) {
                            case 0:
                                LogicGoods.getIns().changeGoodsStatus(mContext, goods, null);
                                break;
                            case 1:
                                LogicGoods.getIns().showDialogSetGoodsSn(mContext, ListViewGoods.this,
                                        R.string.mt2_d_set_order_title_goods, goods, _listGoodsSource,
                                        getPositionChangeNotify());
                                break;
                            case 2:
                                LogicGoods.getIns().delGoods(mContext, goods);
                                break;
                        }
                    }
                }).create().show();
    }


    private DialogSetSn.PositionChangeNotify getPositionChangeNotify() {
        return new DialogSetSn.PositionChangeNotify() {
            @Override
            public void positionChangeNotify(int posiFirst, int posiOver) {
                // Rebuilds the shown list from the source list first, so the view shows its order
                // before the other updates run.
                replaceGoods(_listGoodsSource);

                LogicGoods.getIns().updateGoodsPosi(_listGoodsSource);
                LogicGoods.getIns().notifySetGoodsSn(_listGoodsSource.get(posiOver));
                // Only the range from posiFirst to posiOver is written, e.g. moving from 2 to 5
                // covers those four items.
                DBGoodsService.getIns(getContext()).setGoodsSn(_listGoodsSource, posiFirst, posiOver);
            }
        };
    }

    void addGoods(BeanGoods goods, int index) {
        // Inserts into the shown list only, not the source list; the index must be from 0 to its
        // size.
        _listGoods.add(index, goods);
        _adapter.notifyDataSetChanged();
    }

    /**
     * Forwards to the adapter for changes made to goods objects in place.
     */
    void notifyDataSetChanged() {
        _adapter.notifyDataSetChanged();
    }
}
