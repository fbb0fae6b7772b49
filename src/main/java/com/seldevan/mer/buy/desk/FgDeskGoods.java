/*
 * Shows the ordering screen for one desk, with four parts. Category tabs and a goods grid are fed
 * from LogicGoods, and a cart list is bound to the desk's current BeanOrderDesk. A keyboard's keys
 * open settlement, commit the order or add goods by a typed mark. setDesk either fetches the order
 * detail from the server and then binds the cart, or binds it at once when the order already has a
 * goods list. Grid clicks and mark entry both go through addGoods, which updates the order,
 * scrolls and redraws the cart and refreshes the total.
 */
package com.seldevan.mer.buy.desk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.AdaGoodsBuy;
import com.seldevan.mer.buy.WdBuyKeyboard;
import com.seldevan.mer.buy.WdCata;
import com.seldevan.mer.goods.BeanCata;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class FgDeskGoods extends Fragment implements AdaCart.OnTotalChangedListener {
	@InjectView(id = R.id.dfg_wds)
	private WdDeskSettle wds;
	@InjectView(id = R.id.bdfg_gv)
	private GridView gv;
	@InjectView(id = R.id.dfg_et_mark)
	private EditText etMark;
	@InjectView(id = R.id.dfg_tv_desk_name)
	private TextView tvDeskName;
	@InjectView(id = R.id.dfg_lv_cart)
	private ListView lvCart;
	@InjectView(id = R.id.dfg_tv_total)
	private TextView tvTotal;
	@InjectView(id = R.id.dfg_ll_cata)
	private LinearLayout llCata;

	private FgDeskMain _parent;
	private List<BeanGoods> _listGoods = new ArrayList<BeanGoods>();
	private AdaCart _adaCart;
	private AdaGoodsBuy _adaGoods;
	private WdCata _wdCataChecked;
	private BeanOrderDesk _order;
	private BeanDesk _desk;

	FgDeskGoods(FgDeskMain parent) {
		_parent = parent;
	}

	/**
	 * Mode keys are passed to the parent, and every other key goes to handleOnKey.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.desk_fg_goods, container, false);

		WdBuyKeyboard wdKeyboard = (WdBuyKeyboard) v.findViewById(R.id.dfg_keyboardview);
		wdKeyboard.initKeyboard(new WdBuyKeyboard.OnKeyboardListener() {
			@Override
			public void onMode(int indexMode) {
				_parent.setModeIndex(indexMode);
			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				handleOnKey(primaryCode, keyCodes);
			}
		}, R.xml.keyboard_desk_goods, _parent.getListMode());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views must be injected before etMark is used below. The grid is filled now only if
		// LogicGoods already has data; otherwise the watcher's refreshAllGoods fills it later.
		InjectUtil.inject(this);

		MyUtils.unshowKeyboard(etMark);

		LogicGoods logicGoods = LogicGoods.getIns();
		logicGoods.addGoodsWatcher(_goodsWatcher);
		if (!logicGoods.unInit())
			showGoods();
	}

	/**
	 * Only a full refresh rebuilds the tabs and grid; changes to single goods are ignored here.
	 */
	private LogicGoods.GoodsWatcher _goodsWatcher = new LogicGoods.GoodsWatcher() {

		@Override
		public void setGoods(BeanGoods goods) {
		}

		@Override
		public void setGoodsStatus(BeanGoods goods, boolean needChangeList) {
		}

		@Override
		public void setGoodsSn(BeanGoods goods) {
		}

		@Override
		public void setGoodsCata(BeanGoods goods) {
		}

		@Override
		public void refreshAllGoods() {
			showGoods();
		}

		@Override
		public void delGoods(BeanGoods goods) {
		}

		@Override
		public void addGoods(BeanGoods goods) {
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the addGoodsWatcher call in onActivityCreated.
		LogicGoods.getIns().removeGoodsWatcher(_goodsWatcher);
	}

	/**
	 * Selecting the desk already shown does nothing. Otherwise the mark field is cleared, and a
	 * desk whose order list was never filled loads its detail before the cart is shown.
	 */
	void setDesk(BeanDesk desk) {
		if (etMark != null) {
			if (_desk != desk) {
				etMark.setText("");
				if (desk.getOrderCur().unInited())
					rqGetOrderDetail(desk);
				else
					showCart(desk);
			}
		} else
			// Fragment还没有被创建
			rqGetOrderDetail(desk);
	}

	/** 根据desk的信息显示数据 */
	private void showCart(BeanDesk desk) {
		// A new AdaCart is built for each desk so the list reflects this order, with this fragment
		// as its total-change listener.
		this._desk = desk;
		this._order = desk.getOrderCur();
		etMark.requestFocus();// 切换桌子以便于快速输入标记数字
		tvDeskName.setText(desk.getMsgForAddGoods());// 设置当前的桌号
		_adaCart = new AdaCart(getContext(), this._order, this);
		lvCart.setAdapter(_adaCart);

		onTotalChanged();// 订单有可能有内容，不是刚开台的空订单，所以在这里要设置金额
	}

	private void handleOnKey(int primaryCode, int[] keyCodes) {
		switch (primaryCode) {
		case WdBuyKeyboard.CODE_DESK_SETTLE:// 进入买单界面
			wds.setDesk(_parent, _desk);
			break;

		case WdBuyKeyboard.CODE_DESK_GOODS_COMMIT:
			LogicDesk.getIns(getContext()).rqCommit(getContext(), _order, true);
			break;

		case WdBuyKeyboard.CODE_DESK_ADD_GOODS:// 根据标记输入商品
			addGoodsByMark();
			break;
		}
	}

	private void addGoodsByMark() {
		// The mark is parsed as a whole number, so "07" finds mark 7.
		String sMark = etMark.getText().toString().trim();
		if (sMark.length() == 0)
			toast(R.string.abuy_mark_null);
		else {
			BeanGoods goods = findGoods(LogicGoods.getIns().getCatas(), Integer.parseInt(sMark));
			if (goods != null) {
				addGoods(goods);
				etMark.setText("");
			} else
				// 标记为XX的商品未找到
				toast(R.string.abuy_t_goods_null);
		}
	}

	/**
	 * A category with a non-null normal list is searched in its normal goods and then its offline
	 * goods; any other category is searched through its sub-categories. The first match in that
	 * depth-first order is returned.
	 */
	private BeanGoods findGoods(List<BeanCata> listCata, int mark) {
		for (int i = 0, size = listCata.size(); i < size; ++i) {
			BeanCata cata = listCata.get(i);
			if (cata.getListNormal() != null) {
				List<BeanGoods> listGoods = cata.getListNormal();
				for (int j = 0, jMax = listGoods.size(); j < jMax; ++j) {
					if (listGoods.get(j).getMark() == mark)
						return listGoods.get(j);
				}

				listGoods = cata.getListOffline();
				for (int j = 0, jMax = listGoods.size(); j < jMax; ++j) {
					if (listGoods.get(j).getMark() == mark)
						return listGoods.get(j);
				}
			} else {
				BeanGoods goods = findGoods(cata.getCatas(), mark);
				if (goods != null)
					return goods;
			}

		}

		return null;
	}

	private void clickCommit(boolean showToast) {
		// A null map means the order matches its last snapshot, which leads only to an optional
		// toast.
		final Map<String, Object> map = _order.getDataCommit();
		if (map != null) {
			NetBbg.postBbgUi(new NetBbg.PostBbg() {

				@Override
				public void response(JSONObject jo) {
					if (NetBbg.isSuc(jo)) {
						toast(R.string.commit_suc);

						// The reply's data array holds the new ids for the added lines, in
						// goodsesAdd order.
						_order.commited(BbgJSONUtil.getJSONArray(jo, "data"));
					}
				}

				@Override
				public String urlPath() {
					return "desk/update_desk_goods";
				}

				@Override
				public Map<String, Object> request() {
					return map;
				}
			});
		} else if (showToast)
			toast(R.string.t_no_content_for_commi);
	}

	/**
	 * Returns true when the back press closed the settle panel; the cart and total are then
	 * redrawn from the order.
	 */
	boolean onBackPress() {
		boolean rs;
		if (wds.getVisibility() == View.VISIBLE) {
			wds.setVisibility(View.GONE);
			_adaCart.notifyDataSetChanged();
			onTotalChanged();

			rs = true;
		} else
			rs = false;

		return rs;
	}

	/** 在这里设置单据数量和价格发生变化的界面变更 */
	@Override
	public void onTotalChanged() {
		tvTotal.setText(MyUtils.getMoneyNum(_order.getTotal()));
	}

	/**
	 * The grid shows the checked tab's normal goods. One WdCata tab is created per category. The
	 * checked tab is the first category with normal goods, or the first tab if none has any.
	 */
	private void showGoods() {
		// The adapter keeps _listGoods itself, so tab switches refill that same list and notify
		// instead of assigning a new one.
		List<BeanCata> listCata = LogicGoods.getIns().getCatas();
		_listGoods.clear();
		_adaGoods = new AdaGoodsBuy(getContext(), _listGoods);
		gv.setAdapter(_adaGoods);

		int size = listCata.size();
		llCata.removeAllViews();
		_wdCataChecked = null;
		if (size > 0) {
			for (int i = 0; i < size; ++i) {
				final WdCata wdCata = new WdCata(getContext(), listCata.get(i));
				wdCata.setOnCataClickListener(new WdCata.OnCataClickListener() {
					@Override
					public void onClick(BeanCata cata) {
						if (wdCata != _wdCataChecked) {// 防止重复点击
							_listGoods.clear();
							if (cata.getListNormal() != null)
								_listGoods.addAll(cata.getListNormal());
							_adaGoods.notifyDataSetChanged();

							_wdCataChecked.clearChecked();
							_wdCataChecked = wdCata;
							wdCata.setChecked();
						}
					}
				});
				llCata.addView(wdCata);
			}

			((WdCata) llCata.getChildAt(listCata.size() - 1)).hideLineRight();

			// 选中第一个不为空的分类
			for (int i = 0; i < size; ++i) {
				if (listCata.get(i).getListNormal() != null && listCata.get(i).getListNormal().size() > 0) {
					_wdCataChecked = (WdCata) llCata.getChildAt(i);
					_listGoods.clear();
					_listGoods.addAll(listCata.get(i).getListNormal());
					_adaGoods.notifyDataSetChanged();
					break;
				}
			}
			if (_wdCataChecked == null)
				_wdCataChecked = (WdCata) llCata.getChildAt(0);
			_wdCataChecked.setChecked();
		}

		// Positions index into _listGoods, the list the adapter shows.
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addGoods(_listGoods.get(position));
			}
		});
	}

	private void addGoods(BeanGoods goods) {
		// Goods picked before any desk cart is shown are ignored.
		if (_order == null)
			return;
		int index = _order.addGoods(goods);

		// Scrolls the cart to the line that was added or increased.
		lvCart.setSelection(index);

		_adaCart.notifyDataSetChanged();
		tvTotal.setText(MyUtils.getMoneyNum(_order.getTotal()));
	}

	private void rqGetOrderDetail(final BeanDesk desk) {
		// Loads the detail of the desk's current order by its id. Only a successful reply fills
		// the order through setDetail and shows the cart; a failed reply changes nothing.
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					desk.getOrderCur().setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showCart(desk);
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("desk/get_order_detail").append("?id=").append(desk.getOrderCur().getId());
			}
		});
	}

	private void toast(int resId) {
		Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	private void log(String msg) {
		Log.d("FgDeskGoods", msg);
	}
}
