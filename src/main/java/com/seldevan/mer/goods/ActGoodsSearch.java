/*
 * Searches goods as the user types, lists the matches and opens a detail screen for a tapped item.
 * A long press offers three actions: put on top, toggle online state, and delete. The shared
 * `_list` is filled in place by `LogicGoods.searchGoods` and read by the adapter and by every
 * listener, so all of them see the same rows. A `LogicGoods` watcher is registered in `init` and
 * removed in `onDestroy`, so status, edit and delete events refresh the list only while the screen
 * exists.
 */
package com.seldevan.mer.goods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.ShopMode;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 搜索商品 */
public final class ActGoodsSearch extends BaseAct
{

	/**
	 * The shop's mode is read both when the adapter is built and on each tap, and it picks the
	 * adapter flag and which detail screen opens.
	 */
	private ShopBean	mShop	= ShopBean.getIns();
	/** 搜索结果 */
	private List<BeanGoods>	_list;
	/** 搜索框名 */
	@InjectView(id = R.id.gas_et_search)
	private EditText	_etSearch;
	/** 没有该商品 */
	@InjectView(id = R.id.gas_tv_unexist)
	private TextView	_tvUnexist;
	/** 列表 */
	@InjectView(id = R.id.gas_lv)
	private ListView	_lv;
	/** 适配器 */
	private AdapterGoods<BeanGoods>	_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_search);
		init();
	}

	private void init()
	{
		// The adapter keeps this exact list, so results added into it appear after
		// notifyDataSetChanged; replacing `_list` with a new object would detach it from the
		// adapter.
		_list = new ArrayList<BeanGoods>(10);
		_adapter = new AdapterGoods<BeanGoods>(this, _list, mShop.getMode() == ShopMode.MODE_STORE);
		_lv.setAdapter(_adapter);
		_etSearch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Clearing first means erasing the query leaves an empty list, not the previous
				// matches.
				_list.clear();
				if (s.length() > 0)
				{
					// Matches are appended into `_list` itself, so the not-found label shows only
					// when a non-empty query yields zero rows.
					LogicGoods.getIns().searchGoods(_list, s, -1L);
					_tvUnexist.setVisibility(_list.size() > 0 ? View.GONE
							: View.VISIBLE);
				}else
				{
					_tvUnexist.setVisibility(View.GONE);
				}
				_adapter.notifyDataSetChanged();
			}
		});

		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// The tapped goods is handed over through a static setter before launch, because
				// the target screen reads it in its `onCreate` rather than from the intent.
				if (mShop.getMode() != ShopMode.MODE_STORE)
				{
					ActGoods.setGoodsSet(_list.get(arg2));
					startActivity(new Intent(ActGoodsSearch.this, ActGoods.class));
				}else
				{
					ActGoodsStore.setGoodsSet(_list.get(arg2));
					startActivity(new Intent(ActGoodsSearch.this, ActGoodsStore.class));
				}
			}
		});

		_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				showDialogSet(position);
				// Returning true consumes the long press, so the item click does not also open a
				// detail screen.
				return true;
			}
		});

		LogicGoods.getIns().addGoodsWatcher(_watcher);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogicGoods.getIns().removeGoodsWatcher(_watcher);
	}

	/**
	 * Status, category and edit events only redraw, since the changed objects are the ones already
	 * listed. Adds, full refreshes and sn changes are ignored, so new goods appear only when the
	 * query text changes.
	 */
	private LogicGoods.GoodsWatcher	_watcher	= new LogicGoods.GoodsWatcher()
								{
									@Override
									public void setGoodsStatus(BeanGoods goods,
											boolean needChangeList)
									{
										_adapter.notifyDataSetChanged();
									}

									@Override
									public void setGoodsCata(BeanGoods goods)
									{
										_adapter.notifyDataSetChanged();
									}

									@Override
									public void setGoods(BeanGoods goods)
									{
										_adapter.notifyDataSetChanged();
									}

									@Override
									public void setGoodsSn(BeanGoods goods)
									{}

									@Override
									public void delGoods(BeanGoods goods)
									{
										Iterator<BeanGoods> itr = _list
												.iterator();
										while (itr.hasNext())
										{
											// Removal matches by reference, and it goes through
											// the iterator so the list can shrink while it is
											// being walked.
											if (itr.next() == goods)
											{
												itr.remove();
											}
										}
										_adapter.notifyDataSetChanged();
									}

									@Override
									public void addGoods(BeanGoods goods)
									{}

									@Override
									public void refreshAllGoods()
									{}
								};

	private void showDialogSet(int posiGoods)
	{
		final BeanGoods goods = _list.get(posiGoods);
		String[] items = new String[3];
		items[0] = getString(R.string.dso_bt_top);
		// The middle action reads offline for goods in the normal list and online otherwise,
		// matching the toggle that `changeGoodsStatus` performs.
		if (goods.isInNormalList())
		{
			items[1] = getString(R.string.goods_status_offline);
		}else
		{
			items[1] = getString(R.string.status_opt_online);
		}
		items[2] = getString(R.string.goods_status_del);
		new AlertDialog.Builder(this).setTitle(goods.getName())
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
							// When the top action succeeds, the whole search screen closes.
							LogicGoods.getIns().setGoodsSnTop(goods, new CallbackBbg()
							{
								@Override
								public void suc(Object jo)
								{
									finish();
								}
							});
							break;
						case 1:
							// No callback is passed; the row redraws through the watcher's status
							// event.
							LogicGoods.getIns().changeGoodsStatus(ActGoodsSearch.this, goods, null);
							break;
						case 2:
							LogicGoods.getIns().delGoods(ActGoodsSearch.this, goods);
							break;
						default:
							break;
						}
					}
				}).create().show();
	}

}
