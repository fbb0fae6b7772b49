/*
 * Displays a product list for the product-library pages and turns taps into actions. A tap opens
 * the detail screen for that item. A long press, enabled only with permission, offers a status
 * toggle, reordering or deletion. replaceGoods loads the list, and addGoods and delGoods edit the
 * displayed copy in place. After reordering, the ordering dialog's callback reloads the view from
 * the source list.
 */
package com.seldevan.ws.basic.goods;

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

/** 只用于 商品基础信息，“我的商品库”、“推荐商品库” 中显示 商品列表 */
final class ListViewGoods extends ListView
{

	/** 实际 显示的商品列表 */
	private List<SupplyGoodsDO> _listGoods = new ArrayList<SupplyGoodsDO>();

	/** 原列表 */
	private List<SupplyGoodsDO> _listGoodsSource;
	/** 商品列表适配器 */
	private AdapterGoods _adapter;

	/**
	 * The fragment supplies the context, the host activity for long presses, and the start point
	 * for the detail screen.
	 */
	ListViewGoods(final FgWsBasicGoods fragment, boolean hasPermGoods)
	{
		super(fragment.getContext());

		// The adapter is bound to _listGoods itself, so every change to that list must be followed
		// by notifyDataSetChanged.
		_adapter = new AdapterGoods(fragment.getContext(), _listGoods);
		setAdapter(_adapter);

		/** 仅商家有权限的，下架、上架、设置排位顺序、删除，其他不显示弹出框 */
		if (hasPermGoods)
		{
			setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view, int posi, long arg3)
				{
					((ActMain) fragment.getActivity()).delayAutoRestart();
					showDialogSet(getContext(), posi);
					// Returning true consumes the long press, so the item-click handler does not
					// also fire.
					return true;
				}
			});
		}

		{
			setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int posi, long arg3)
				{
					// The tapped item is handed over through a static setter before the detail
					// activity starts.
					ActSupplyBasicGoods.setGoods(_listGoods.get(posi));
					fragment.startActivity(new Intent(fragment.getContext(), ActSupplyBasicGoods.class));
				}
			});
		}
	}

	/** 获取商品列表成功后，更换商品列表
	 * @param listGoods 原列表 */
	void replaceGoods(List<SupplyGoodsDO> listGoods)
	{
		// The caller's list is kept by reference, and the display gets its own copy. addGoods and
		// delGoods therefore change only the display, while reordering works on the source.
		_listGoodsSource = listGoods;
		_listGoods.clear();
		_listGoods.addAll(listGoods);
		_adapter.notifyDataSetChanged();
	}

	private void showDialogSet(Context mContext, int posiGoods)
	{
		final SupplyGoodsDO goods = _listGoods.get(posiGoods);
		String[] items = mContext.getResources().getStringArray(R.array.opt_goods);
		// Entry 0 of the option array is relabeled with the offline text for items not in the
		// offline list.
		if (!goods.isInOfflineList())
			items[0] = mContext.getString(R.string.goods_status_offline);

		new AlertDialog.Builder(mContext).setTitle(goods.getName())
			.setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The cases map to the dialog rows: 0 changes the status, 1 sets the position,
					// 2 deletes.
					switch (which)
					{
						case 0:
							LogicGoodsWsBasic.getIns().changeGoodsStatus(mContext, goods, null);
							break;
						case 1:
							/** 打开一个商品排位对话框，修改排位后，需要更新商品列表 */
							LogicGoodsWsBasic.getIns().showDialogSetGoodsSn(mContext, ListViewGoods.this, R.string.mt2_d_set_order_title_goods, goods, _listGoodsSource, getPositionChangeNotify());
							break;
						case 2:
							LogicGoodsWsBasic.getIns().delGoods(mContext, goods);
							break;
					}
				}
			}).create().show();
	}

	/** 改变顺序后，刷新商品列表 */
	private DialogSetSn.PositionChangeNotify getPositionChangeNotify()
	{
		return new DialogSetSn.PositionChangeNotify()
		{
			@Override
			public void positionChangeNotify(int posiFrom, int posiTo)
			{
				// The displayed copy is rebuilt from the source list given to the dialog, and the
				// item now at posiTo is reported.
				replaceGoods(_listGoodsSource);
				LogicGoodsWsBasic.getIns().updateGoodsPosi(_listGoodsSource);
				LogicGoodsWsBasic.getIns().notifySetGoodsSn(_listGoodsSource.get(posiTo));
			}
		};
	}

	/** 在现有列表中直接插入，无需重新获取 */
	void addGoods(SupplyGoodsDO goods, int posiNew)
	{
		_listGoods.add(posiNew, goods);
		_adapter.notifyDataSetChanged();
	}

	void delGoods(SupplyGoodsDO goods)
	{
		// This removes by index, so goods.getPosi() must equal the item's current index in the
		// displayed list.
		_listGoods.remove(goods.getPosi());
		_adapter.notifyDataSetChanged();
	}

	void notifyDataSetChanged()
	{
		_adapter.notifyDataSetChanged();
	}

}
