/*
 * One page of the goods pager: a ListView that shows its own copy of a category's goods list and
 * also keeps the source list the copy came from. A tap opens ActShopGoodsWater on the item. With
 * goods permission, a long press offers a status change or a new sort order through
 * LogicWaterGoods. Reordering works on the source list, after which the copy is rebuilt from it.
 */
package com.seldevan.water.goods;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.List;

final class ListViewGoods extends ListView {
    ListViewGoods(final Context mContext, boolean hasPermGoods) {
        super(mContext);
        // _listGoods is set by its field initializer before this body runs, so the adapter wraps
        // the list that replaceGoods fills later.
        _adapter = new AdapterGoods(mContext, _listGoods);
        this.setAdapter(_adapter);

        // Without permission no long-press listener is set, and long presses do nothing.
        if (hasPermGoods)
            this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ((ActMain) mContext).delayAutoRestart();
                    showDialogSet(getContext(), position);
                    return true;
                }
            });

        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the displayed copy, which matches what the adapter shows.
                ActShopGoodsWater.setGoods(_listGoods.get(position));
                mContext.startActivity(new Intent(mContext, ActShopGoodsWater.class));
            }
        });

    }

    private AdapterGoods _adapter;

    private void showDialogSet(final Context mContext, int posiGoods) {
        final WaterShopGoodsDO goods = _listGoods.get(posiGoods);
        String[] items = mContext.getResources().getStringArray(R.array.opt_goods);
        // When the status bit with value 2 is clear, the first option's label is replaced with
        // goods_status_offline. Otherwise the array's own first label stays.
        if ((goods.getStatus() & 2) == 0) {
            items[0] = mContext.getString(R.string.goods_status_offline);
        }

        new AlertDialog.Builder(mContext)
                .setTitle(goods.getName())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                LogicWaterGoods.getIns().rqSetStatus(mContext, goods, null);
                                break;
                            case 1:
                                // Passes the source list, not the displayed copy, so the sort
                                // dialog reorders the category's own list.
                                LogicWaterGoods.getIns().showDialogSetGoodsSn(mContext, ListViewGoods.this,
                                        R.string.mt2_d_set_order_title_goods, goods,
                                        _listGoodsSource, getPositionChangeNotify());
                                break;
                        }
                    }
                })
                .create().show();
    }

    private DialogSetSn.PositionChangeNotify getPositionChangeNotify() {
        return new DialogSetSn.PositionChangeNotify() {
            @Override
            public void positionChangeNotify(int fromPosi, int toPosi) {
                // After a move, the source is copied again into the display, the new positions are
                // saved and watchers are told about the goods now at toPosi. Example: moving from
                // 3 to 0 reports the item now at index 0.
                replaceGoods(_listGoodsSource);

                LogicWaterGoods.getIns().updateGoodsPosi(_listGoodsSource);
                LogicWaterGoods.getIns().notifySetGoodsSn(_listGoodsSource.get(toPosi));
            }
        };
    }

    private List<WaterShopGoodsDO> _listGoodsSource; // 源
    private List<WaterShopGoodsDO> _listGoods = new ArrayList<>();


    void replaceGoods(List<WaterShopGoodsDO> listGoods) {
        // Keeps the reference but copies the items. Later changes to the source reach the display
        // only through another replaceGoods.
        _listGoodsSource = listGoods;
        _listGoods.clear();
        _listGoods.addAll(listGoods);
        _adapter.notifyDataSetChanged();
    }

    void addGoods(WaterShopGoodsDO goods, int posiNew) {
        // posiNew must lie within 0..size. The goods is inserted into the displayed copy only, not
        // into the source list.
        _listGoods.add(posiNew, goods);
        _adapter.notifyDataSetChanged();
    }

    void notifyDataSetChanged() {
        _adapter.notifyDataSetChanged();
    }
}
