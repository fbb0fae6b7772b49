/*
 * A reusable popup for one goods item, where the user picks a quantity, the in-shop or taken order
 * type, attribute values and extras, then adds the item to a cart entry or saves edits to it.
 * showAsAdd and showAsSet fill the shared fields (_goods, _goodsCart, _goodsParams, _amount,
 * _amountInit, the prices) and then call showGoods, which refills the lists and shows the dialog.
 * The attribute adapters write each selection straight into the arrays of _goodsParams, and every
 * price change goes through _wp. The cart button reads these fields back and reports the result to
 * LogicGoodsCanteen, so a show call must come before any click. The order button runs the cart
 * button's handler and then settles.
 */
package com.seldevan.mer.canteen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.cons.BugCode;
import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.buy.WdCartNum;
import com.seldevan.mer.buy.goods.WdPrice;
import com.seldevan.mer.goods.BeanAttrPrice;
import com.seldevan.mer.goods.BeanGa;
import com.seldevan.mer.goods.BeanGe;
import com.seldevan.mer.goods.BeanGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.widget.ListViewBBG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DialogGoodsDetail{
	private ActCanteen _actCanteen;
	private AlertDialog _dialog;
	private TextView _tvName, _tvExtra, _btAddCart;
	private RadioGroup _rgType;
	private RadioButton _rbInshop, _rbTaken;
	/**
	 * The cart entry for _goods under _typeCart. showAsAdd may create it, and it is only attached
	 * to the goods when an add is saved while _amountInit is 0.
	 */
	private BeanCartGoods _goodsCart;
	private BeanGoods _goods;
	private EditText _etRemark;
	private BaseAdapter _adaA0, _adaA1;
	private List<BeanGa> _a0s = new ArrayList<BeanGa>(), _a1s = new ArrayList<BeanGa>();
	private List<BeanCartGe> _ges = new ArrayList<BeanCartGe>();
	private WdCartNum _wigdetAmount;
	private WdPrice _wp;
	private int _typeCart;
	private LayoutInflater _inflater;
	/**
	 * Lists _ges. Each row's plus and minus change that extra's count and report plus or minus its
	 * unit price to the main price widget _wp.
	 */
	private BaseAdapter _adapterExtra = new BaseAdapter(){
		class ViewHolder{
			TextView tvName, tvStatus;
			WdCartNum wa;
			WdPrice wp;
		}
		@Override
		public int getCount(){
			return _ges.size();
		}
		@Override
		public Object getItem(int position){
			return _ges.get(position);
		}
		@Override
		public long getItemId(int position){
			return position;
		}
		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View v, ViewGroup parent){
			ViewHolder holder;
			if(v == null){
				holder = new ViewHolder();
				v = _inflater.inflate(R.layout.item_goods_buy_extra, null);
				holder.tvName = (TextView) v.findViewById(R.id.igbe_tv_name);
				holder.tvStatus = (TextView) v.findViewById(R.id.igbe_tv_status);
				holder.wa = (WdCartNum) v.findViewById(R.id.igbe_wa);
				holder.wp = (WdPrice) v.findViewById(R.id.igbe_wp);
				v.setTag(holder);
			}else{
				holder = (ViewHolder)v.getTag();
			}

			BeanCartGe ge = _ges.get(position);
			final BeanGe extra = ge.getInfo();
			// The listener is set again on every bind, because a recycled row may now show a
			// different extra. The price change is reported before the count changes.
			holder.wa.setOnAddSubListener(new WdCartNum.OnAddSubListener(){
				@Override
				public int sub(){
					_wp.noticePriceChanged(-extra.getPrice());
					return ge.sub();
				}
				@Override
				public int getNum(){
					return ge.getNum();
				}
				@Override
				public int add(){
					_wp.noticePriceChanged(extra.getPrice());
					return ge.add();
				}
			});
			holder.tvName.setText(extra.getName());
			holder.tvStatus.setText(extra.getStatusResid());
			holder.wp.setPrice(extra.getPrice());
			holder.wp.setUnit(extra.getUnit());
			return v;
		}
	};
	/**
	 * The comp being edited. In set mode it is the object held in the cart's comps list, so
	 * selections write into the cart directly. In add mode it is a clone of the default comp.
	 */
	private BeanCartComp _goodsParams;
	private boolean _isSet;
	private LogicGoodsCanteen _logicGoodsCanteen;
	/**
	 * Used only to delete the edited comp when it is saved with an amount of 0.
	 */
	private int _posiCart, _posiComp;
	/**
	 * _amountInit is the goods' whole cart amount in add mode and the comp's amount in set mode.
	 * _goodsPrice is the price of the current attribute combination. _priceInit is the comp's
	 * price when editing starts.
	 */
	private int _amount, _amountInit, _goodsPrice, _priceInit;

	@SuppressLint("InflateParams")
	DialogGoodsDetail(ActCanteen actCanteen){
		_actCanteen = actCanteen;
		initDialog(actCanteen);
	}

	private void initDialog(final ActCanteen actCanteen){
		_inflater = LayoutInflater.from(actCanteen);
		View view = _inflater.inflate(R.layout.buy_d_goods, null);
		_tvName = (TextView) view.findViewById(R.id.dgbi_tv_name);
		_wigdetAmount = (WdCartNum) view.findViewById(R.id.dgbi_wa);
		_wp = (WdPrice) view.findViewById(R.id.dgbi_wp);
		_tvExtra = (TextView) view.findViewById(R.id.dgbi_tv_extra);
		_etRemark = (EditText) view.findViewById(R.id.dgbi_et_remark);
		_rgType = (RadioGroup) view.findViewById(R.id.dgbi_rg_type);
		_rbInshop = (RadioButton) view.findViewById(R.id.dgbi_rb_inshop);
		_rbTaken = (RadioButton) view.findViewById(R.id.dgbi_rb_taken);

		// a0 attributes take one value each, and together they pick the price. a1 attributes are
		// toggle selections that never change the price.
		_adaA0 = getAdapterAttr(_a0s, true);
		_adaA1 = getAdapterAttr(_a1s, false);
		((ListViewBBG) view.findViewById(R.id.dgbi_lv_a0)).setAdapter(_adaA0);
		((ListViewBBG) view.findViewById(R.id.dgbi_lv_a1)).setAdapter(_adaA1);
		((ListViewBBG) view.findViewById(R.id.dgbi_lv_extra)).setAdapter(_adapterExtra);
		_btAddCart = (TextView) view.findViewById(R.id.bdg_tv_cart);

		// Built once. Every view field points into this dialog until initDialog runs again.
		_dialog = new AlertDialog.Builder(actCanteen).setView(view).create();

		_wigdetAmount.setOnAddSubListener(new WdCartNum.OnAddSubListener(){
			@Override
			public int sub(){
				// The quantity drops to 0 only when it is at or below the minimum and the cart's
				// total after the change would also be at or below it. Otherwise it goes down by
				// one. With a minimum of 3 in set mode, where other comps hold 4 and _amount is 2,
				// the total is 4+2=6, so _amount goes to 1. With other comps holding 0 and _amount
				// at 3, the total is 3, so _amount goes to 0.
				return _amount = (_amount <= _goods.getNumMin() && _goodsCart.getAmount() - _amountInit + _amount <= _goods.getNumMin()) ? 0 : _amount - 1;
			}
			@Override
			public int getNum(){
				return 1;
			}
			@Override
			public int add(){
				// From 0 the quantity jumps to the minimum; with a minimum of 3, 0 becomes 3.
				// Otherwise it goes up by one.
				return _amount = _amount > 0 ? _amount + 1 : _goods.getNumMin();
			}
		});
		_btAddCart.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// An amount of 0 deletes the comp in edit mode; in add mode it just closes.
				if(_amount > 0){
					//66 堂食，69 外卖
					_goodsParams.set(_goodsParams.getOrderType() == OrderTypeNew.TYPE_CT_COUR_OFF ? OrderTypeNew.TYPE_CT_COUR_OFF : (_rbInshop.isChecked() ? OrderTypeNew.TYPE_CT_INSHOP_OFF : OrderTypeNew.TYPE_CT_TAKEN_OFF), _amount, _etRemark.getText().toString().trim());
					if(_isSet){//改变
						List<BeanCartComp> comps = _goodsCart.getComps();
						int len = comps.size();
						for(int i = 0; i < len; ++i){
							BeanCartComp comp = comps.get(i);
							// After the edit, another comp may now match this one. The first match
							// is removed and its amount merged in. The loop breaks at once, so the
							// shifted indices are never read.
							if(comp != _goodsParams && comp.sameCompAs(_goodsParams, _goodsParams.getOrderType())){
								comps.remove(i);
								_goodsParams.mergeSame(comp.getAmount());
								break;
							}
						}
						// The price delta is the new total minus the old one. A comp that was 2 at
						// 10 and is now 3 at 12 gives 36-20=16, with numChanged 1.
						int numChanged = _amount - _amountInit;
						_goodsCart.updateNum(numChanged);
						_logicGoodsCanteen.setGoodsInDialog(_goods, _wp.getPrice() * _amount - _priceInit * _amountInit, numChanged);
					}else{//添加
						_goodsCart.addComp(_goodsParams);
						// With nothing in the cart before, the entry is attached to the goods and
						// the goods are added. Otherwise the existing goods are updated by the
						// added amount and price.
						if(_amountInit == 0){
							_goods.setCart(_goodsCart, _typeCart);
							_logicGoodsCanteen.addGoodsToCartInDialog(_goods, _wp.getPrice() * _amount, _amount);
						}else{
							_logicGoodsCanteen.setGoodsInDialog(_goods, _wp.getPrice() * _amount, _amount);
						}
					}
				}else{
					if(_isSet){
						_logicGoodsCanteen.delComp(_goodsCart, _posiCart, _posiComp);
					}
				}
				// Dismissing also runs dismissDialog through the dismiss listener.
				_dialog.dismiss();
			}
		});
		view.findViewById(R.id.bdg_tv_order).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Saving first means the cart holds this item before the activity settles.
				_btAddCart.callOnClick();
				actCanteen.settle();
			}
		});
		_dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog){
				dismissDialog();
			}
		});
	}

	/**
	 * Hides the keyboard opened for the remark field, then asks the activity to delay its auto
	 * restart.
	 */
	private void dismissDialog(){
		InputMethodManager imm = (InputMethodManager) _etRemark.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm !=  null)
			imm.hideSoftInputFromWindow(_etRemark.getWindowToken(), 0);
		// The dialog is kept after a dismiss, so the next show reuses it.
		_actCanteen.delayAutoRestart();
	}

	//------------------------------------添加
	void showAsAdd(LogicGoodsCanteen logicGoodsCanteen, BeanGoods goods, int typeCart, int orderType){
		_isSet = false;
		_btAddCart.setText(R.string.abuy_add_cart);
		_logicGoodsCanteen = logicGoodsCanteen;
		_typeCart = typeCart;
		BeanCartGoods cartGoods = goods.getCart(typeCart);
		_goodsCart = cartGoods;
		if(cartGoods == null){
			_goodsCart = cartGoods = new BeanCartGoods(goods, orderType);
			_amountInit = 0;
			_amount = goods.getNumMin();
		}else{
			// An entry holding 0 starts at the minimum, otherwise at 1 more. With a minimum of 3,
			// a cart amount of 0 starts at 3 and a cart amount of 5 starts at 1.
			_amount = (_amountInit = cartGoods.getAmount()) == 0 ? goods.getNumMin() : 1;
		}
		_goodsPrice = goods.getPrice();
		// Works on the value returned by getCompDef().clone(), not on the default comp itself.
		showGoods(goods, cartGoods.getCompDef().clone(), true);
	}
	//-----------------------改变
	void showAsSet(LogicGoodsCanteen logicGoodsCanteen, BeanGoods goods, int typeCart, int posiCart, int posiComp){
		_isSet = true;
		_btAddCart.setText(R.string.set_save);
		_logicGoodsCanteen = logicGoodsCanteen;
		_typeCart = typeCart;
		_posiCart = posiCart;
		_posiComp = posiComp;
		_goodsCart = goods.getCart(typeCart);
		BeanCartComp comp = _goodsCart.getComps().get(posiComp);
		_goodsParams = comp;
		_goodsPrice = comp.getPriceAttr();
		_amount = _amountInit = comp.getAmount();
		_priceInit = comp.getPrice();
		showGoods(goods, comp, true);
	}

	/**
	 * isNormalUse allows one rebuild and retry when showing fails.
	 */
	private void showGoods(BeanGoods goods, BeanCartComp comp, boolean isNormalUse){
		_etRemark.setText(comp.getRemark());
		_goods = goods;
		_tvName.setText(goods.getName());
		_wp.setUnit(goods.getUnit());
		_goodsParams = comp;
		switch(comp.getOrderType()){
		// The courier type hides the radio group. The other two types check their matching button.
		case OrderTypeNew.TYPE_CT_COUR_OFF://没有类型选择
			_rgType.setVisibility(View.GONE);
			break;
		case OrderTypeNew.TYPE_CT_INSHOP_OFF://堂食
			_rgType.setVisibility(View.VISIBLE);
			_rbInshop.setChecked(true);
			break;
		case OrderTypeNew.TYPE_CT_TAKEN_OFF://外卖
			_rgType.setVisibility(View.VISIBLE);
			_rbTaken.setChecked(true);
			break;
		}
		_wigdetAmount.setNum(_amount);
		_wp.setPrice(comp.getPrice());

		// The same list objects back the adapters, so they are cleared and refilled before being
		// notified.
		_a0s.clear();
		_a1s.clear();
		_ges.clear();
		if(goods.getA0s() != null){
			_a0s.addAll(_goods.getA0s());
		}
		if(goods.getA1s() != null){
			_a1s.addAll(goods.getA1s());
		}
		if(comp.getGes() != null){
			_ges.addAll(comp.getGes());
			_tvExtra.setVisibility(View.VISIBLE);
		}else{
			_tvExtra.setVisibility(View.GONE);
		}
		_adaA0.notifyDataSetChanged();
		_adaA1.notifyDataSetChanged();
		_adapterExtra.notifyDataSetChanged();
		// If show throws, the dialog is rebuilt once and shown again with isNormalUse false. A
		// second failure records bug info, including whether the activity is finishing, and
		// restarts the activity.
		try{
			_dialog.show();
		}catch(Exception e){
			if(isNormalUse){
				initDialog(_actCanteen);
				showGoods(goods, comp, false);
			}else{
				MyUtils.addBugInfo(getClass(), BugCode.CANTEEN_GOODS_DIALOG, new StringBuilder("_actCanteen.isFinishing() = ").append(_actCanteen.isFinishing()).append("--").append(e.getMessage()));
				MyUtils.restart(_actCanteen);
			}
		}
	}

	/**
	 * One row per attribute, with a grid of its values. Rows are inflated fresh on every call, and
	 * each grid gets a new adapter keyed by the row position, which is the attribute index.
	 */
	private BaseAdapter getAdapterAttr(final List<BeanGa> listAttr, final boolean isA0){
		return new BaseAdapter(){
			@Override
			public int getCount(){
				return listAttr.size();
			}
			@Override
			public Object getItem(int position){
				return listAttr.get(position);
			}
			@Override
			public long getItemId(int position){
				return position;
			}
			@Override
			public View getView(final int position, View v, ViewGroup parent){
				View view = _inflater.inflate(R.layout.item_goods_buy_attr, null);
				TextView tvAttr = (TextView) view.findViewById(R.id.igba_tv_attr);
				GridView gvValue = (GridView) view.findViewById(R.id.igba_gv_value);
				BeanGa attr = listAttr.get(position);
				tvAttr.setText(attr.getName());
				gvValue.setAdapter(isA0 ? getAdapterAv0(attr, position) : getAdapterAv1(attr, position));
				return view;
			}
		};
	}

	private BaseAdapter getAdapterAv0(final BeanGa attr, final int attrIndex){
		return new BaseAdapter(){
			List<BeanGa.ItemValue> valueList = attr.getListValue();
			// Read once, when the adapter is created. Index attrIndex holds the chosen value id
			// for this attribute.
			long[] avids = _goodsParams.getA0s();
			@Override
			public int getCount(){
				return valueList.size();
			}
			@Override
			public Object getItem(int position){
				return valueList.get(position);
			}
			@Override
			public long getItemId(int position){
				return position;
			}
			@Override
			public View getView(final int position, View v, ViewGroup parent){
				final CompoundButton cb = (CompoundButton)_inflater.inflate(R.layout.buy_item_rb, null);
				final BeanGa.ItemValue value = valueList.get(position);
				cb.setText(value.getName());
				final long avidChecked = avids[attrIndex];
				cb.setChecked(avidChecked == value.getId());
				cb.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						// The value is set tentatively and the price looked up. If no price entry
						// matches, the old value is restored and a toast is shown. Otherwise _wp
						// moves by the difference; for example, 10 to 12 reports +2.
						avids[attrIndex] = value.getId();
						int goodsPriceNew = getGoodsPrice();
						if(goodsPriceNew < 0){
							avids[attrIndex] = avidChecked;
							notifyDataSetChanged();
							Toast.makeText(_actCanteen, R.string.abuy_t_no_aps, Toast.LENGTH_SHORT).show();
						}else{
							_wp.noticePriceChanged(goodsPriceNew - _goodsPrice);
							notifyDataSetChanged();
							_goodsPrice = goodsPriceNew;
							_goodsParams.setPriceAttr(goodsPriceNew);
						}
					}
				});
				return cb;
			}
			// Runs a linear search for a price entry whose avids equal the whole selection element
			// by element. It returns -1 when none matches.
			private int getGoodsPrice(){
				List<BeanAttrPrice> attrPrices = _goods.getAps();
				long[] avids = this.avids;
				int len = attrPrices.size();
				for(int i = 0; i < len; ++i){
					if(Arrays.equals(avids, attrPrices.get(i).getAvids())){
						return attrPrices.get(i).getPrice();
					}
				}
				return -1;
			}
		};
	}

	private BaseAdapter getAdapterAv1(final BeanGa attr, final int attrIndex){
		return new BaseAdapter(){
			List<BeanGa.ItemValue> valueList = attr.getListValue();
			// A num of 1 uses the radio-button layout, and any other num uses the checkbox layout.
			int layoutId = attr.getNum() == 1 ? R.layout.buy_item_rb : R.layout.buy_item_cb;

			@Override
			public int getCount(){
				return valueList.size();
			}
			@Override
			public Object getItem(int position){
				return valueList.get(position);
			}
			@Override
			public long getItemId(int position){
				return position;
			}
			@Override
			public View getView(final int position, View v, ViewGroup parent){
				final CompoundButton cb = (CompoundButton)_inflater.inflate(layoutId, null);
				final BeanGa.ItemValue value = valueList.get(position);
				cb.setText(value.getName());
				// Without a1 selections in the comp, no listener is set, so a click records
				// nothing.
				if(_goodsParams.getA1s() != null){
					final long[] avids = _goodsParams.getA1s()[attrIndex];
					cb.setChecked(containAvid(avids, value.getId()));
					cb.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							Log.d("DialogGoodsDetail", "value.name = " + value.getName() + "--isCheck = " + cb.isChecked());
							// A selected value is removed unless MyUtils.and(attr.getTag(), 2) is
							// true, in which case the click is ignored.
							if(containAvid(avids, value.getId())){
								if(MyUtils.and(attr.getTag(), (byte) 2))
									return;
								removeAvid(avids, value.getId());
							}else{
								addAvid(avids, value.getId());
							}
							// addAvid and removeAvid may replace the array. Redrawing makes
							// getView read the new one from _goodsParams instead of the captured
							// copy.
							notifyDataSetChanged();
						}
					});
				}
				return cb;
			}
			private boolean containAvid(long[] avids, long avid){
				int len = avids.length;
				for(int i = 0; i < len; ++i){
					if(avids[i] == avid)
						return true;
				}
				return false;
			}
			private void addAvid(long[] avids, long avid){
				if(attr.getNum() > 0 && attr.getNum() <= avids.length){//已达最大可选数量，去掉第一个元素，后面元素前移，然后在最后添加新的avid，如1,2在最大为2的情况下，添加3得到2,3
					int len = avids.length - 1;
					for(int i = 0; i < len; ++i){
						avids[i] = avids[i + 1];
					}
					avids[avids.length - 1] = avid;
				}else{
					// A num of 0 or less always takes this branch, so the array grows without a
					// limit. It is replaced by a copy one element longer.
					long[][] checkedAttrIds = _goodsParams.getA1s();
					checkedAttrIds[attrIndex] = Arrays.copyOf(avids, avids.length + 1);
					checkedAttrIds[attrIndex][avids.length] = avid;
				}
			}
			// Compacts the array in place, dropping every copy of avid, then stores a truncated
			// copy; removing 2 from [1,2,3] gives [1,3].
			private void removeAvid(long[] avids, long avid){
				int len = avids.length;
				int effectivePos = 0;
				for(int i = 0; i < len; ++i){
					if(avids[i] != avid){
						avids[effectivePos++] = avids[i];
					}
				}
				_goodsParams.getA1s()[attrIndex] = Arrays.copyOf(avids, effectivePos);
			}
		};
	}
}
