/*
 * Shows a list of goods and opens the goods screen on tap; with goods permission, a long press
 * offers a status change, ordering and deletion. The list shown is a private copy of the list
 * given to replaceGoods, and that source list is kept for the ordering dialog to reorder. After a
 * move, the view is refilled from the source and LogicGoods is told the new positions. addGoods
 * inserts into the shown copy only.
 */
package com.seldevan.wholesale.goods;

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

final class ListViewGoods extends ListView
{
	/**
	 * Passed to the adapter once, so replaceGoods clears and refills it instead of assigning a new
	 * list.
	 */
	private List<BeanGoods> _listGoods = new ArrayList<BeanGoods>();
	/**
	 * The caller's list as last given to replaceGoods, kept without copying, so ordering changes
	 * are made on it directly.
	 */
	private List<BeanGoods> _listGoodsSource;
	private AdapterGoods _adapter;

	ListViewGoods(final MainFgGoods fragment, boolean hasPermGoods)
	{
		super(fragment.getContext());

		_adapter = new AdapterGoods(fragment.getContext(), _listGoods);
		setAdapter(_adapter);

		// 有商品权限时才开放长按设置。
		if (hasPermGoods)
		{
			setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
				{
					((ActMain) fragment.getActivity()).delayAutoRestart();
					showDialogSet(getContext(), position);

					return true;
				}
			});
		}

		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The goods is handed to ActGoods through a static setter before the activity
				// starts.
				ActGoods.setGoodsSet(_listGoods.get(position));
				fragment.startActivity(new Intent(fragment.getContext(), ActGoods.class));
			}
		});
	}

	void replaceGoods(List<BeanGoods> listGoods)
	{
		_listGoodsSource = listGoods;

		_listGoods.clear();
		_listGoods.addAll(listGoods);
		_adapter.notifyDataSetChanged();
	}

	/** @param posiGoods 列表中的商品索引。 */
	private void showDialogSet(final Context mContext, int posiGoods)
	{
		final BeanGoods goods = _listGoods.get(posiGoods);

		String[] items = mContext.getResources().getStringArray(R.array.opt_goods);
		// Only the first label changes for goods in the normal list; whatever the labels, choice 0
		// changes status, 1 sets order and 2 deletes.
		if (goods.isInNormalList())
			items[0] = mContext.getString(R.string.goods_status_offline);

		AlertDialog ad = new AlertDialog.Builder(mContext).setTitle(goods.getName()).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case 0:
					// 上下架
					LogicGoods.getIns().changeGoodsStatus(mContext, goods, null);
					break;

				case 1:
					LogicGoods.getIns().showDialogSetGoodsSn(mContext, ListViewGoods.this, R.string.mt2_d_set_order_title_goods, goods, _listGoodsSource, getPositionChangeNotify());
					break;

				case 2:
					LogicGoods.getIns().delGoods(mContext, goods);
					break;
				}
			}
		}).create();

		ad.show();
	}

	private DialogSetSn.PositionChangeNotify getPositionChangeNotify()
	{
		return new DialogSetSn.PositionChangeNotify()
		{
			@Override
			public void positionChangeNotify(int posOld, int newPos)
			{
				// Rebuilds the shown copy from the reordered source, saves the positions, then
				// notifies with the goods now at newPos.
				replaceGoods(_listGoodsSource);
				LogicGoods.getIns().updateGoodsPosi(_listGoodsSource);
				LogicGoods.getIns().notifySetGoodsSn(_listGoodsSource.get(newPos));
			}
		};
	}

	void addGoods(BeanGoods goods, int posiNew)
	{
		// Only the shown copy changes and _listGoodsSource is untouched; posiNew must be between 0
		// and the list size.
		_listGoods.add(posiNew, goods);
		_adapter.notifyDataSetChanged();
	}

	void notifyDataSetChanged()
	{
		_adapter.notifyDataSetChanged();
	}
}
