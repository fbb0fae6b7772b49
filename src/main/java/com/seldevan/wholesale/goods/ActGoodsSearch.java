/*
 * Search screen over the goods held by LogicGoods. Each change to the query refills the list from
 * LogicGoods, and tapping a row opens the goods editor on that same object. A long press offers
 * move to top, shelf status and delete. A watcher registered in onCreate and removed in onDestroy
 * refreshes the list when goods change, and drops deleted goods by identity.
 */
package com.seldevan.wholesale.goods;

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
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/** 商品搜索 */
public final class ActGoodsSearch extends BaseAct {

	/** 商家信息 */
	private ShopBean mShop = ShopBean.getIns();

	@InjectView(id = R.id.gas_et_search)
	private EditText _etSearch;
	@InjectView(id = R.id.gas_tv_unexist)
	private TextView _tvUnexist;
	@InjectView(id = R.id.gas_lv)
	private ListView _lv;

	private AdapterGoods _adapter;
	private List<BeanGoods> _list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.goods_act_search);

		_list = new ArrayList<BeanGoods>(10);

		// The adapter shares _list with this screen, and its flag is true only in store mode.
		_adapter = new AdapterGoods(this, _list, mShop.getMode() == ShopMode.MODE_STORE);
		_lv.setAdapter(_adapter);

		_etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Results are rebuilt from scratch on every edit, so an empty query shows an empty
				// list and hides the not-found text.
				_list.clear();
				if (s.length() > 0) {
					LogicGoods.getIns().searchGoods(_list, s, -1L);
					// The not-found text shows only for a non-empty query with no matches.
					_tvUnexist.setVisibility(_list.size() <= 0 ? View.VISIBLE : View.GONE);
				} else {
					_tvUnexist.setVisibility(View.GONE);
				}
				_adapter.notifyDataSetChanged();
			}
		});

		_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The editor reads this static in onCreate, so it is set before starting. Passing
				// the list's own object lets a successful edit update this row directly.
				ActGoods.setGoodsSet(_list.get(position));
				startActivity(new Intent(ActGoodsSearch.this, ActGoods.class));
			}
		});
		_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogSet(position);
				return true;
			}
		});

		// Removed in onDestroy, so LogicGoods stops calling into a finished screen.
		LogicGoods.getIns().addGoodsWatcher(_watcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogicGoods.getIns().removeGoodsWatcher(_watcher);
	}

	private LogicGoods.GoodsWatcher _watcher = new LogicGoods.GoodsWatcher() {

		@Override
		public void setGoods(BeanGoods g) {
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void setGoodsSn(BeanGoods g) {
		}

		@Override
		public void setGoodsStatus(BeanGoods g, boolean needChangeList) {
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void setGoodsCata(BeanGoods g) {
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void delGoods(BeanGoods g) {
			// Goods are compared by reference, so only the same object is removed; an equal copy
			// would stay.
			Iterator<BeanGoods> itr = _list.iterator();
			while (itr.hasNext()) {
				if (itr.next() == g) {
					itr.remove();
				}
			}
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void addGoods(BeanGoods g) {}

		@Override
		public void refreshAllGoods() {}
	};

	private void showDialogSet(int posiGoods) {
		final BeanGoods goods = _list.get(posiGoods);
		// The second item's label follows the current status: offline when the goods are in the
		// normal list, online otherwise.
		boolean inNormalList = goods.isInNormalList();
		String[] items = new String[] { //
				getString(R.string.dso_bt_top)//
				, (inNormalList ? getString(R.string.goods_status_offline) : getString(R.string.status_opt_online))// 上下架信息
				, getString(R.string.goods_status_del)//
		};
		new AlertDialog.Builder(this)//
				.setTitle(goods.getName())//
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:// 置顶
							// When moving to top succeeds, the search screen closes.
							LogicGoods.getIns().setGoodsSnTop(goods, new CallbackBbg() {

								@Override
								public void suc(Object jo) {
									finish();
								}
							});
							break;
						case 1:// 上下架
							LogicGoods.getIns().changeGoodsStatus(ActGoodsSearch.this, goods, null);
							break;
						case 2:// 删除
							LogicGoods.getIns().delGoods(ActGoodsSearch.this, goods);
							break;
						default:
						}
					}
				})//
				.create().show();
	}
}
