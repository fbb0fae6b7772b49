/*
 * Shows a supplier's goods as list rows, each with an add or a remove button, chosen by whether
 * the goods id is in the set of library ids. Clicks go to the owner, and a remove click goes
 * through a confirmation dialog first. The click handlers never change that set themselves. A
 * row's button flips only after addLibGid or removeLibGid updates the set and redraws every row.
 */
package com.seldevan.supply.buy.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.supply.buy.SupplyGoodsCartBinder;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Set;

final class AdapterBuyLibSupplierGoods extends BaseAdapter {
    interface IOwner {
        void onRemoveGoods(BeanSupplyGoodsWsBasic goods);

        void onAddGoods(BeanSupplyGoodsWsBasic goods);
    }

    private final Activity _act;
    private final LayoutInflater _inf;
    private final List<BeanSupplyGoodsWsBasic> _goodses;
    /**
     * Goods ids already in the library; the adapter adds to and removes from this set in place, so
     * the caller's set object sees the same changes.
     */
    private final Set<Long> _libGids;
    private final IOwner _owner;

    AdapterBuyLibSupplierGoods(Activity act, List<BeanSupplyGoodsWsBasic> goodses, Set<Long> libGids, IOwner owner) {
        _act = act;
        _inf = LayoutInflater.from(act);
        _goodses = goodses;
        _libGids = libGids;
        _owner = owner;
    }

    final void addLibGid(long gid) {
        _libGids.add(gid);
        notifyDataSetChanged();
    }

    final void removeLibGid(long gid) {
        _libGids.remove(gid);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _goodses.size();
    }

    @Override
    public BeanSupplyGoodsWsBasic getItem(int position) {
        return _goodses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the goods id.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // The wcn view is hidden and the price view shown on every bind, because a recycled row
        // may come from elsewhere with other settings.
        v = SupplyGoodsCartBinder.inflate(_inf, v, parent, false);
        final SupplyGoodsCartBinder.ViewHolder holder = SupplyGoodsCartBinder.getHolder(v);
        holder.wcn.setVisibility(View.GONE);

        final BeanSupplyGoodsWsBasic goods = _goodses.get(position);
        SupplyGoodsCartBinder.bindBasicInfo(holder, goods);

        holder.vPrice.setVisibility(View.VISIBLE);
        SupplyGoodsCartBinder.bindDetailInfo(_act, holder, goods);

        TextView tvAdd = (TextView) v.findViewById(R.id.sig_tv_lib_add);
        TextView tvRemove = (TextView) v.findViewById(R.id.sig_tv_lib_remove);
        // Both buttons get their visibility and listener set on every bind, so a recycled row
        // never keeps the other state's button or a listener bound to older goods.
        if (_libGids.contains(goods.getId())) {
            tvAdd.setVisibility(View.GONE);
            tvRemove.setVisibility(View.VISIBLE);
            tvRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The owner hears of a removal only after the user confirms; cancelling calls
                    // nothing.
                    BuyLibDialogHelper.showDialogRemoveGoods(_act, goods.getName(), new BuyLibDialogHelper.RemoveCallback() {
                        @Override
                        public void onConfirm() {
                            _owner.onRemoveGoods(goods);
                        }
                    });
                }
            });
        } else {
            tvRemove.setVisibility(View.GONE);
            tvAdd.setVisibility(View.VISIBLE);
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _owner.onAddGoods(goods);
                }
            });
        }

        return v;
    }
}
