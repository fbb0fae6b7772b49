/*
 * Shows one reusable dialog for choosing a goods item's order type, amount, attribute values,
 * extras and remark. showAsAdd edits a fresh comp, which reaches the fragment's cart only on
 * confirm with an amount above zero. showAsSet edits a comp already in the cart in place and
 * reports the amount and total deltas to the fragment whenever the dialog closes. The price widget
 * is told of each price change as it happens, while _amountChanged and _totalChanged collect the
 * deltas for set mode. Both list adapters refill themselves from the current comp each time they
 * are notified.
 */
package com.seldevan.mer.buy.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.BeanBuyGa;
import com.seldevan.mer.buy.BeanBuyGe;
import com.seldevan.mer.buy.BeanCartComp;
import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.widget.GridViewBBG;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final public class DialogGoodsDetail {
	/**
	 * A single dialog serves every call. Its listeners keep the fragment passed when it was built,
	 * so fragments given on later calls are not used until remove clears it.
	 */
	private static DialogGoodsDetail _dialogDetail;
	
	/**
	 * A new comp of one piece at the goods' default choices, in the fragment's default order type.
	 */
	static void showAsAdd(FragmentBuyBase fragment, BeanGoods goods) {
		BeanCartComp comp = new BeanCartComp(goods);
		comp.setOrderType(fragment.getOrderTypeDef());
		show(fragment, goods, comp, false);
	}
	
	/**
	 * Edits the comp at posiParams of the goods in the cart.
	 */
	static void showAsSet(FragmentBuyBase fragment, BeanGoods goods, int posiParams) {
		show(fragment, goods, goods.getCart().getComps().get(posiParams), true);
	}
	
	/**
	 * Dropping the instance makes the next show build a new dialog for the fragment passed then.
	 */
	public static void remove() {
		_dialogDetail = null;
	}
	
	/**
	 * Refreshes only what differs. New goods redraw everything. Another comp of the same goods
	 * redraws the type choice and the rest. The same comp object redraws its amount, price, remark
	 * and lists. Mode and counters are reset on each show, so deltas from an earlier showing never
	 * carry over.
	 */
	private static void show(FragmentBuyBase fragment, BeanGoods goods, BeanCartComp goodsParams, boolean isSet) {
		if (_dialogDetail == null) {
			_dialogDetail = new DialogGoodsDetail(fragment);
			_dialogDetail.updateGoods(goods, goodsParams);
		} else if (!_dialogDetail._goods.equals(goods)) {
			_dialogDetail.updateGoods(goods, goodsParams);
		} else if (_dialogDetail._goodsParams != goodsParams) {
			_dialogDetail.updateComp(goodsParams);
		} else if (_dialogDetail._goodsParams.equals(goodsParams)) {
			_dialogDetail._goodsParams = goodsParams;
			_dialogDetail.updateCompCommon();
		}
		_dialogDetail._isSet = isSet;
		_dialogDetail._amountChanged = 0;
		_dialogDetail._totalChanged = 0;
		_dialogDetail._dialog.show();
	}
	
	private LayoutInflater _inflater;
	private AlertDialog _dialog;
	private TextView _tvName;
	private RadioGroup _rgType;
	private RadioButton _rbInshop, _rbTaken;
	private WdCartNum _wigdetAmount;
	private WdPrice _wp;
	private ListViewBBG _lvExtra;
	private TextView _tvExtra;
	private boolean _isSet;
	/**
	 * Deltas of the current showing. Amount steps change them in either mode, but only set mode
	 * passes them on through fragment.set.
	 */
	private int _amountChanged, _totalChanged;
	/**
	 * One row per attribute, each holding its own grid of values. A fresh view is inflated for
	 * every row so each grid gets a new adapter bound to that attribute and its index.
	 */
	private BaseAdapter _adapterAttr = new BaseAdapter() {
		private List<BeanBuyGa> _listAttr = new ArrayList<BeanBuyGa>();

		@SuppressLint({"InflateParams", "ViewHolder"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = _inflater.inflate(R.layout.item_goods_buy_attr, null);
			TextView tvAttr = (TextView) view.findViewById(R.id.igba_tv_attr);
			GridViewBBG gvValue = (GridViewBBG) view.findViewById(R.id.igba_gv_value);
			BeanBuyGa attr = _listAttr.get(position);
			tvAttr.setText(attr.getName());
			gvValue.setAdapter(getAdapterAttrValue(attr, position));
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return _listAttr.get(position);
		}

		@Override
		public int getCount() {
			return _listAttr.size();
		}

		@Override
		public void notifyDataSetChanged() {
			// Refills the rows from the comp: its price attributes first, so that a row's position
			// is that attribute's index in the comp's chosen value ids.
			_listAttr.clear();
			if (_goodsParams.getA0s() != null)
				_listAttr.addAll(Arrays.asList(_goodsParams.getA0s()));
			if (_goodsParams.getA1s() != null)
				_listAttr.addAll(Arrays.asList(_goodsParams.getA1s()));
			super.notifyDataSetChanged();
		}
	};
	private BaseAdapter _adapterExtra = new BaseAdapter() {
		private List<BeanBuyGe> _listExtra = new ArrayList<BeanBuyGe>();
		
		@Override
		public int getCount() {
			return _listExtra.size();
		}

		@Override
		public Object getItem(int position) {
			return _listExtra.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = _inflater.inflate(R.layout.item_goods_buy_extra, null);
				holder.tvName = (TextView) convertView.findViewById(R.id.igbe_tv_name);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.igbe_tv_status);
				holder.wa = (WdCartNum) convertView.findViewById(R.id.igbe_wa);
				holder.wp = (WdPrice) convertView.findViewById(R.id.igbe_wp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			BeanBuyGe ge = _listExtra.get(position);
			final BeanGe extra = ge.getInfo();
			holder.wa.bindData(ge);
			holder.tvName.setText(extra.getName());
			holder.tvStatus.setText(extra.getStatusResid());
			holder.wp.setPrice(extra.getPrice());
			holder.wp.setUnit(extra.getUnit());
			// The listener is replaced on each bind so a reused row acts on the extra it now
			// shows. Each step tells _wp of one extra's price. In set mode the total moves by
			// price times the comp's amount, e.g. price 200 at amount 3 moves it by 600.
			holder.wa.setOnNumChangedListener(new WdCartNum.OnNumChangedListener() {
				
				@Override
				public void sub() {
					_wp.noticePriceChanged(0 - extra.getPrice());
					if (_isSet) {
						_totalChanged -= extra.getPrice() * _goodsParams.getAmount();
					}
				}
				
				@Override
				public void add() {
					_wp.noticePriceChanged(extra.getPrice());
					if (_isSet) {
						_totalChanged += extra.getPrice() * _goodsParams.getAmount();
					}
				}
			});
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// As with the attribute adapter, a refresh refills the list from the comp.
			_listExtra.clear();
			if (_goodsParams.getGes() != null)
				_listExtra.addAll(Arrays.asList(_goodsParams.getGes()));
			_tvExtra.setVisibility(_listExtra.isEmpty() ? View.GONE : View.VISIBLE);
			super.notifyDataSetChanged();
		}
		
		class ViewHolder {
			TextView tvName, tvStatus;
			WdCartNum wa;
			WdPrice wp;
		}
	};
	private EditText _etRemark;
	private BeanCartComp _goodsParams;
	private BeanGoods _goods;
	
	@SuppressLint("InflateParams")
	private DialogGoodsDetail(final FragmentBuyBase fragment) {
		_inflater = LayoutInflater.from(fragment.getContext());
		View view = _inflater.inflate(R.layout.buy_d_goods, null);
		_tvName = (TextView) view.findViewById(R.id.dgbi_tv_name);
		_wigdetAmount = (WdCartNum) view.findViewById(R.id.dgbi_wa);
		// Each amount step moves the total by the comp's current price, e.g. one step up at price
		// 150 adds 150.
		_wigdetAmount.setOnNumChangedListener(new WdCartNum.OnNumChangedListener() {
			
			@Override
			public void sub() {
				--_amountChanged;
				_totalChanged -= _goodsParams.getPrice();
			}
			
			@Override
			public void add() {
				++_amountChanged;
				_totalChanged += _goodsParams.getPrice();
			}
		});
		_wp = (WdPrice) view.findViewById(R.id.dgbi_wp);
		ListViewBBG lvAttr = (ListViewBBG) view.findViewById(R.id.dgbi_lv_a0);
		_lvExtra = (ListViewBBG) view.findViewById(R.id.dgbi_lv_extra);
		_tvExtra = (TextView) view.findViewById(R.id.dgbi_tv_extra);
		_etRemark = (EditText) view.findViewById(R.id.dgbi_et_remark);
		_rgType = (RadioGroup) view.findViewById(R.id.dgbi_rg_type);
		_rbInshop = (RadioButton) view.findViewById(R.id.dgbi_rb_inshop);
		_rbTaken = (RadioButton) view.findViewById(R.id.dgbi_rb_taken);
		// Only this button has a listener: the taken type follows from inshop becoming unchecked.
		_rbInshop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_goodsParams.setOrderType(isChecked ? OrderTypeNew.TYPE_CT_INSHOP_OFF : OrderTypeNew.TYPE_CT_TAKEN_OFF);
			}
		});
		lvAttr.setAdapter(_adapterAttr);
		_lvExtra.setAdapter(_adapterExtra);
		
		_dialog = new AlertDialog.Builder(fragment.getContext())
		.setView(view)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set mode edits the cart comp directly, so its changes are passed on here as well.
				if (_isSet) {
					fragment.set(_amountChanged, _totalChanged, _goods);
				}
				dismissDialog(dialog);
			}
		})
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In add mode with amount zero nothing reaches the fragment, and the dialog just closes.
				if (_isSet || _goodsParams.getAmount() > 0) {
					_goodsParams.setRemark(_etRemark.getText().toString().trim());
					if (_isSet) {
						fragment.set(_amountChanged, _totalChanged, _goods);
					} else {
						fragment.addGoodsToCart(_goods, _goodsParams);
					}
				}
				dismissDialog(dialog);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or a tap outside cancels as the cancel button does.
				if (_isSet) {
					fragment.set(_amountChanged, _totalChanged, _goods);
				}
			}
		})
		.create();
	}
	
	/**
	 * Hides the soft keyboard the remark field may have opened, using its window token, before
	 * closing.
	 */
	private void dismissDialog(DialogInterface dialog) {
		InputMethodManager imm = (InputMethodManager) _etRemark.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(_etRemark.getWindowToken(), 0);
		}
		dialog.dismiss();
	}
	
	private void updateGoods(BeanGoods goods, BeanCartComp goodsParams) {
		_goods = goods;
		_tvName.setText(goods.getName());
		_wp.setUnit(goods.getUnit());
		updateComp(goodsParams);
	}
	
	/**
	 * A TYPE_CT_COUR_OFF comp hides the type choice, since only in-shop and taken can be switched.
	 * Any other type leaves the group as it was.
	 */
	private void updateComp(BeanCartComp goodsParams) {
		_goodsParams = goodsParams;
		switch(goodsParams.getOrderType()) {
		case OrderTypeNew.TYPE_CT_COUR_OFF:
			_rgType.setVisibility(View.GONE);
			break;
		case OrderTypeNew.TYPE_CT_INSHOP_OFF:
			_rgType.setVisibility(View.VISIBLE);
			_rbInshop.setChecked(true);
			break;
		case OrderTypeNew.TYPE_CT_TAKEN_OFF:
			_rgType.setVisibility(View.VISIBLE);
			_rbTaken.setChecked(true);
			break;
		}
		updateCompCommon();
	}

	/**
	 * _goodsParams must already be set, because the adapters' refresh reads the comp's attributes
	 * and extras from it.
	 */
	private void updateCompCommon() {
		_wigdetAmount.bindData(_goodsParams);
		_wp.setPrice(_goodsParams.getPrice());
		_etRemark.setText(_goodsParams.getRemark());
		_adapterAttr.notifyDataSetChanged();
		_adapterExtra.notifyDataSetChanged();
	}

	/**
	 * Builds the grid for one attribute's values: radio buttons when getNum is 1, check boxes
	 * otherwise. attrIndex is the row position in the attribute list.
	 */
	private BaseAdapter getAdapterAttrValue(final BeanBuyGa attr, final int attrIndex) {
		return new BaseAdapter() {
			BeanBuyGa.ItemValue[] valueList = attr.getAvs();
			int layoutId = attr.getNum() == 1 ? R.layout.item_rb : R.layout.buy_item_cb;
			
			@Override
			public int getCount() {
				return valueList.length;
			}

			@Override
			public Object getItem(int position) {
				return valueList[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CompoundButton cb;
				cb = (CompoundButton) _inflater.inflate(layoutId, null);
				final BeanBuyGa.ItemValue value = valueList[position];
				cb.setText(value.getName());
				cb.setChecked(value.isChecked());
				cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// single choice: clear the others, then check this one; otherwise toggle this one
						if (attr.getNum() == 1) {
							for (BeanBuyGa.ItemValue tmp: valueList) {
								tmp.setChecked(false);
							}
							value.setChecked(true);
						} else {
							value.setChecked(!value.isChecked());
						}
						// A price attribute's value makes another combination, at its own price.
						BeanBuyGa[] a0s = _goodsParams.getA0s();
						if (a0s != null && attrIndex < a0s.length) {
							// attrIndex counts the a0s first, so only indexes below a0s.length are
							// price attributes, and the a1s after them change no price. The
							// returned delta goes to the price widget and, in set mode, times the
							// amount into the total, e.g. +5 at amount 2 adds 10.
							int changed = _goodsParams.getPriceChanged(value.getId(), attrIndex, _goods.getAps());
							_wp.noticePriceChanged(changed);
							if (_isSet) {
								_totalChanged += changed * _goodsParams.getAmount();
							}
						}
						// Redraws this grid so values cleared by a single choice show as
						// unchecked.
						notifyDataSetChanged();
					}
				});
				return cb;
			}
		};
	}
}
