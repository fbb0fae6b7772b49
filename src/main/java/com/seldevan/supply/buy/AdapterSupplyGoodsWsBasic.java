/*
 * Adapter over a list of supplier goods whose rows are created and filled by
 * SupplyGoodsCartBinder. A row's price view is shown only when the goods status is 0. When the
 * cart number widget changes, the new count goes to the goods through setNum. The goods and the
 * int that setNum returns are then passed to the AddSubListener.
 */
package com.seldevan.supply.buy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vellerix.mer.widget.WdCartNum;

import java.util.List;

final class AdapterSupplyGoodsWsBasic extends BaseAdapter {
	private Context _context;
	/** List goods, one for each item */
	private List<BeanSupplyGoodsWsBasic> _goodses;
	/** the object to inflate with the layout XML */
	private LayoutInflater _inf;

	/** listener to add/sub goods num */
	private AddSubListener _addSubListener;

	/**
	 * 
	 * @param context
	 * @param goodses
	 * @param addSubListener
	 */
	AdapterSupplyGoodsWsBasic(Context context,
			List<BeanSupplyGoodsWsBasic> goodses,
			AddSubListener addSubListener) {
		_inf = LayoutInflater.from(context);
		_context = context;
		_goodses = goodses;
		_addSubListener = addSubListener;

	}

	/**
	 * return num of goods
	 */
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
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		v = SupplyGoodsCartBinder.inflate(_inf, v, parent, false);
		SupplyGoodsCartBinder.ViewHolder holder = SupplyGoodsCartBinder
				.getHolder(v);

		BeanSupplyGoodsWsBasic goods = _goodses.get(position);
		SupplyGoodsCartBinder.bindBasicInfo(holder, goods);
		if (goods.getStatus() == 0) {
			holder.vPrice.setVisibility(View.VISIBLE);
		} else {
			holder.vPrice.setVisibility(View.GONE);
		}
		SupplyGoodsCartBinder.bindDetailInfo(_context, holder, goods);
		SupplyGoodsCartBinder.bindCartNum(holder, goods,
				new WdCartNum.OnAddSubListener() {

					@Override
					public void setNum(int num) {
						// The listener gets setNum's return value, not the raw widget number.
						_addSubListener.notify(goods, goods.setNum(num));
					}
				});

		return v;
	}

	/**
	 * Callback for cart changes on one goods row, given the value produced by the goods' setNum.
	 */
	interface AddSubListener {
		void notify(BeanSupplyGoodsWsBasic goods, int num);
	}
}
