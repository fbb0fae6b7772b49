/*
 * Shows goods categories as a row of tabs above a grid of the checked tab's goods, and hands any
 * tapped goods to the listener given at construction. Once views are injected it registers a
 * watcher with LogicGoods and draws the goods at once if the data is ready. It redraws everything
 * when the watcher hears that all goods were refreshed, and the other watcher events change
 * nothing. The watcher is removed in onDestroy. A single list instance backs the adapter, and each
 * tab click clears and refills that list rather than replacing it.
 */
package com.seldevan.mer.buy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/*
 * 下单_商品视图
 */
public final class FgGoods extends Fragment {
	@InjectView(id = R.id.bfg_ll_cata)
	private LinearLayout llCata;

	@InjectView(id = R.id.bfg_gv)
	private GridView gv;

	private AdaGoodsBuy _adaGoods;

	private List<BeanGoods> _listGoods = new ArrayList<>();

	private WdCata _wdCataChecked;
	private OnGoodsCartChangeListener _goodsCartChangeListener;
	
	public FgGoods(OnGoodsCartChangeListener listener) {
		_goodsCartChangeListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.buy_fg_goods, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Injection has to come before showGoods, which uses llCata and gv.
		InjectUtil.inject(this);

		LogicGoods logicGoods = LogicGoods.getIns();
		logicGoods.addGoodsWatcher(_goodsWatcher);
		// If the data is not ready yet, refreshAllGoods draws it later.
		if (!logicGoods.unInit())
			showGoods();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LogicGoods.getIns().removeGoodsWatcher(_goodsWatcher);
	}

	private LogicGoods.GoodsWatcher _goodsWatcher = new LogicGoods.GoodsWatcher() {
		@Override
		public void refreshAllGoods() {
			showGoods();
		}
		@Override
		public void setGoodsSn(BeanGoods goods) {}

		@Override
		public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
		}

		@Override
		public void addGoods(BeanGoods goods) {
		}

		@Override
		public void delGoods(BeanGoods goods) {
		}

		@Override
		public void setGoods(BeanGoods goods) {
		}

		@Override
		public void setGoodsCata(BeanGoods goods) {}
	};

	private void showGoods() {
		List<BeanCata> listCata = LogicGoods.getIns().getCatas();

		// The checked tab's goods fill the grid below.
		_listGoods.clear();
		// Each redraw replaces any earlier adapter with a new one over the same emptied list.
		_adaGoods = new AdaGoodsBuy(getContext(), _listGoods);
		gv.setAdapter(_adaGoods);

		int size = listCata.size();
		llCata.removeAllViews();
		// This is reset so the search below can tell whether any tab was checked.
		_wdCataChecked = null;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				final WdCata wdCata = new WdCata(getContext(), listCata.get(i));
				wdCata.setOnCataClickListener(new WdCata.OnCataClickListener() {
					@Override
					public void onClick(BeanCata cata) {
						// Clicking the tab that is already checked does nothing. _wdCataChecked is
						// set after this loop, so it is already set before any click can arrive.
						if (wdCata != _wdCataChecked) {
							_listGoods.clear();
							if (cata.getListNormal() != null)
								_listGoods.addAll(cata.getListNormal());
							_adaGoods.notifyDataSetChanged();
							// The old tab is cleared before the new one is marked, so only one tab
							// stays checked.
							_wdCataChecked.clearChecked();
							_wdCataChecked = wdCata;
							wdCata.setChecked();
						}
					}
				});
				llCata.addView(wdCata);
			}
			((WdCata) llCata.getChildAt(listCata.size() - 1)).hideLineRight();

			int i;
			// The first category that has goods is checked, e.g. with an empty first category and
			// a filled second, the second opens. If no category has goods, the first tab is
			// checked over an empty grid.
			for (i = 0; i < size; i++)
				if (listCata.get(i).getListNormal() != null && listCata.get(i).getListNormal().size() > 0) {
					_wdCataChecked = (WdCata) llCata.getChildAt(i);
					_listGoods.clear();
					_listGoods.addAll(listCata.get(i).getListNormal());
					_adaGoods.notifyDataSetChanged();
					break;
				}
			if (_wdCataChecked == null)
				_wdCataChecked = (WdCata) llCata.getChildAt(0);
			_wdCataChecked.setChecked();
		}

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// The position indexes the shared list, so it matches what the adapter showed.
				_goodsCartChangeListener.add(_listGoods.get(position));
			}
		});
	}

	private void log(String msg) {
		Log.d("FgGoods", msg);
	}

	/**
	 * Receives each goods tapped in the grid.
	 */
	public interface OnGoodsCartChangeListener {
		public void add(BeanGoods goods);
	}
}
