/*
 * Shows a list of goods from a private copy that backs the adapter, while keeping the caller's
 * list by reference in _listGoodsSource for reordering. A tap hands the goods to ActGoods1 and
 * starts it. A long press, wired only when hasPermGoods is true, opens a three-option dialog whose
 * choices go to LogicGoods. When the reorder dialog reports a move, the view recopies the source
 * list, saves positions and notifies about the moved goods, so replaceGoods must have run before
 * any long-press reorder.
 */
package com.seldevan.ct.store.goods1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.List;

final class ListViewGoods extends ListView {

	/**
	 * Caller's list, held by reference and null until replaceGoods runs; the reorder dialog works
	 * on this list, not on the displayed copy.
	 */
	private List<BeanGoods> _listGoodsSource;
	private ShopBean mShop = ShopBean.getIns();
	/**
	 * Displayed copy bound to the adapter; it is changed in place so the adapter keeps seeing the
	 * same list object.
	 */
	private List<BeanGoods> _listGoods = new ArrayList<>();
	private AdapterGoods _adapter;

	ListViewGoods(final MainFgGoods fragment, boolean hasPermGoods) {
		super(fragment.getContext());
		_adapter = new AdapterGoods<>(fragment.getContext(), _listGoods);
		setAdapter(_adapter);

		if (hasPermGoods) {
			setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					((ActMain)fragment.getActivity()).delayAutoRestart();
					showDialogSet(getContext(), position);
					return true;
				}
			});
		}

		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The goods reach ActGoods1 through a static setter called before the activity
				// starts, not through the Intent.
				ActGoods1.setGoodsSet(_listGoods.get(position));
				Intent i = new Intent(fragment.getContext(), ActGoods1.class);
				fragment.startActivity(i);
			}
		});
	}

	void replaceGoods(List<BeanGoods> listGoods) {
		_listGoodsSource = listGoods;
		_listGoods.clear();
		_listGoods.addAll(listGoods);
		_adapter.notifyDataSetChanged();
	}

	private void showDialogSet(final Context mContext, final int posiGoods) {
		final BeanGoods goods = _listGoods.get(posiGoods);

		String[] items = mContext.getResources().getStringArray(R.array.opt_goods);
		// Only the label of option 0 changes here; its action stays the status change.
		if (goods.isInNormalList()) {
			items[0] = mContext.getString(R.string.goods_status_offline);
		}

		new AlertDialog.Builder(mContext).setTitle(goods.getName())
			.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cases follow the order of R.array.opt_goods: 0 status, 1 ordering, 2 delete.
				switch (which) {
					case 0:
						LogicGoods.getIns().changeGoodsStatus(mContext, goods, null);
						break;
					case 1:
						LogicGoods.getIns().showDialogSetGoodsSn(mContext,
								ListViewGoods.this,
								R.string.mt2_d_set_order_title_goods,
								goods,
								_listGoodsSource,
								getPositionChangeNotify()
						);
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
			public void positionChangeNotify(int from, int to) {
				// 刷新界面
				replaceGoods(_listGoodsSource);
				LogicGoods.getIns().updateGoodsPosi(_listGoodsSource);
				LogicGoods.getIns().notifySetGoodsSn(_listGoodsSource.get(to));
			}
		};
	}

	/**
	 * Inserts only into the displayed copy; _listGoodsSource is left unchanged.
	 */
	void addGoods(BeanGoods goods, int posiNew) {
		_listGoods.add(posiNew, goods);
		_adapter.notifyDataSetChanged();
	}

	void notifyDataSetChanged() {
		_adapter.notifyDataSetChanged();
	}
}
