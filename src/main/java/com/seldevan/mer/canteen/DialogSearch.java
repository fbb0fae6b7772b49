/*
 * Shows a goods search dialog on the canteen screen. Typing filters a cached goods array by name
 * into a list where one row is marked. Three buttons pass the marked goods and the in-shop or
 * take-away order type to LogicGoodsCanteen: open its add dialog, add to the cart, or add to the
 * cart and settle. The cache is loaded in the constructor and kept current by a watcher registered
 * on LogicGoods until removeWatcher. show supplies the LogicGoodsCanteen the buttons use, and any
 * dismissal clears the query, results and selection.
 */
package com.seldevan.mer.canteen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.cons.OrderTypeNew;
import com.seldevan.mer.goods.BeanGoods;
import com.seldevan.mer.goods.LogicGoods;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DialogSearch {

	private EditText _etSearch;
	private AlertDialog _dialog;
	/**
	 * Matches for the current query that back the adapter; rebuilt on every text change and
	 * cleared on dismiss.
	 */
	private List<BeanGoods> _listGoods = new ArrayList<>();
	/**
	 * Index into _listGoods of the marked row; reset to 0 whenever the list is rebuilt, so the
	 * first match is the default choice.
	 */
	private int _selectedPosi;
	private LayoutInflater _inflater;
	/**
	 * Reuses row views through a ViewHolder stored in the view tag; only the row at _selectedPosi
	 * gets a checked radio button, so notifyDataSetChanged is enough to move the mark.
	 */
	private BaseAdapter _adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return _listGoods.size();
		}

		@Override
		public Object getItem(int posi) {
			return _listGoods.get(posi);
		}

		@Override
		public long getItemId(int posi) {
			return posi;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int posi, View v, ViewGroup p) {
			ViewHolder holder;
			if (v == null) {
				v = _inflater.inflate(R.layout.item_dbgn_goods, null);

				holder = new ViewHolder();
				holder.tvName = (TextView) v.findViewById(R.id.idbgng_name);
				holder.rbMark = (RadioButton) v.findViewById(R.id.idbng_rb);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			BeanGoods gb = _listGoods.get(posi);

			holder.tvName.setText(gb.getName());
			holder.rbMark.setChecked(posi == _selectedPosi);

			return v;
		}

		class ViewHolder {
			TextView tvName;
			RadioButton rbMark;
		}
	};
	private RadioButton _rbInshop;
	private ActCanteen _actCanteen;
	/**
	 * Array the text watcher searches; the watcher callbacks replace it with a new array rather
	 * than editing it in place.
	 */
	private BeanGoods[] _goodsAll;
	private LogicGoodsCanteen _logicCanteenGoods;
	private View _tvHintNoGoods;
	private LogicGoods.GoodsWatcher _goodsWatcher;

	@SuppressLint("InflateParams")
	DialogSearch(final ActCanteen actCanteen) {
		this._actCanteen = actCanteen;

		this._goodsAll = LogicGoods.getIns().getAllGoodsForSearch();
		this._inflater = LayoutInflater.from(actCanteen);

		View view = _inflater.inflate(R.layout.buy_dialog_search, null);
		this._etSearch = (EditText) view.findViewById(R.id.dbgn_et_name);
		this._tvHintNoGoods = view.findViewById(R.id.bds_tv_no_result);
		this._rbInshop = (RadioButton) view.findViewById(R.id.bds_rb_inshop);

		ListView lvGoods = (ListView) view.findViewById(R.id.dbgn_lv);
		lvGoods.setAdapter(_adapter);
		lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
				// Choosing a row only moves the mark; no goods action happens until a button is
				// pressed.
				DialogSearch.this._selectedPosi = posi;
				DialogSearch.this._adapter.notifyDataSetChanged();
			}
		});

		this._etSearch.addTextChangedListener(getTextWatcherGoodsName());

		view.findViewById(R.id.bds_tv_remark).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no matches, getGoodsSearch would call get(0) on an empty list and throw
				// IndexOutOfBoundsException, so a toast is shown instead.
				if (DialogSearch.this._listGoods.size() > 0) {
					DialogSearch.this._logicCanteenGoods.showDialogAdd(getGoodsSearch(), getOrderTypeNew());
					// Dismissing goes through the dismiss listener, which resets the search state.
					_dialog.dismiss();
				} else {
					toast(R.string.abuy_t_cart_null);
				}
			}
		});

		view.findViewById(R.id.bds_tv_cart).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (DialogSearch.this._listGoods.size() > 0) {
					hideSoftware();
					DialogSearch.this._logicCanteenGoods.addGoodsToCart(getGoodsSearch(), getOrderTypeNew());
					_dialog.dismiss();
				} else {
					toast(R.string.abuy_t_cart_null);
				}
			}
		});

		view.findViewById(R.id.bds_tv_order).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (DialogSearch.this._listGoods.size() > 0) {
					hideSoftware();
					DialogSearch.this._logicCanteenGoods.addGoodsToCart(getGoodsSearch(), getOrderTypeNew());
					// Same as the cart button, then asks the activity to settle the order.
					actCanteen.settle();
					_dialog.dismiss();
				} else {
					toast(R.string.abuy_t_cart_null);
				}
			}
		});

		this._dialog = new AlertDialog.Builder(actCanteen).setView(view).create();
		// Every dismissal, from a button or otherwise, ends in dismissDialog.
		this._dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				DialogSearch.this.dismissDialog();
			}
		});

		// Keeps the search source in step with goods changes until removeWatcher, when the screen
		// is destroyed.
		_goodsWatcher = new LogicGoods.GoodsWatcher() {

			@Override
			public void addGoods(BeanGoods goods) {
				// Grows the array by one and puts the new goods in the last slot.
				int len = _goodsAll.length;
				_goodsAll = Arrays.copyOf(_goodsAll, len + 1);

				_goodsAll[len] = goods;
			}

			@Override
			public void delGoods(BeanGoods goods) {
				// Copies each entry whose id differs from the deleted goods into a one-shorter
				// array, then trims to the count copied; e.g. ids [3,5,7] deleting 5 gives j = 2
				// and [3,7].
				BeanGoods[] goodsAll = _goodsAll;
				int len = goodsAll.length;
				BeanGoods[] bg = new BeanGoods[len - 1];
				int i;
				int j = 0;
				long idDel = goods.getId();
				for (i = 0; i != len; ++i) {
					if (goodsAll[i].getId() != idDel) {
						bg[j++] = goodsAll[i];
					}
				}
				_goodsAll = Arrays.copyOf(bg, j);
			}

			@Override
			public void refreshAllGoods() {
				// Reloads the whole search source from LogicGoods.
				_goodsAll = LogicGoods.getIns().getAllGoodsForSearch();
			}

			// These changes leave the cached array untouched.
			@Override
			public void setGoodsSn(BeanGoods goods) {
			}

			@Override
			public void setGoodsCata(BeanGoods goods) {
			}

			@Override
			public void setGoodsStatus(BeanGoods goods, boolean ifDelOrNew) {
			}

			@Override
			public void setGoods(BeanGoods goods) {
			}
		};
		LogicGoods.getIns().addGoodsWatcher(_goodsWatcher);
	}

	/**
	 * Pairs with the addGoodsWatcher call at the end of the constructor.
	 */
	void removeWatcher() {
		LogicGoods.getIns().removeGoodsWatcher(_goodsWatcher);
	}

	private void hideSoftware() {
		InputMethodManager imm = (InputMethodManager) _etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(_etSearch.getWindowToken(), 0);
		}
	}

	/**
	 * setText("") also fires onTextChanged, which clears the list again and refreshes the adapter,
	 * so the next show starts empty.
	 */
	private void dismissDialog() {
		this._listGoods.clear();
		this._selectedPosi = 0;
		this._etSearch.setText("");

		this._actCanteen.delayAutoRestart();
	}

	private BeanGoods getGoodsSearch() {
		// Callers check that _listGoods is not empty first, and _selectedPosi is reset to 0 on
		// each rebuild, so the index is in range.
		return _listGoods.get(_selectedPosi);
	}

	private int getOrderTypeNew() {
		// In-shop unless the in-shop radio button has been unchecked; show checks it again on
		// every opening.
		return _rbInshop.isChecked() ? OrderTypeNew.TYPE_CT_INSHOP_OFF : OrderTypeNew.TYPE_CT_TAKEN_OFF;
	}

	void show(LogicGoodsCanteen logicGoodsCanteen) {
		this._dialog.show();
		this._rbInshop.setChecked(true);

		this._logicCanteenGoods = logicGoodsCanteen;
	}

	private TextWatcher getTextWatcherGoodsName() {
		return new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clears old results and the selection, and hides the no-result hint before
				// filtering.
				DialogSearch.this._listGoods.clear();
				DialogSearch.this._selectedPosi = 0;
				_tvHintNoGoods.setVisibility(View.GONE);

				// An empty query leaves the list empty with no hint; a non-empty one keeps names
				// containing it exactly, case-sensitive, so "ea" matches "Tea" but not "EAT".
				if (s.length() > 0) {
					for (BeanGoods gb : _goodsAll) {
						if (gb.getName().contains(s)) {
							_listGoods.add(gb);
						}
					}
					if (_listGoods.isEmpty()) {
						// The hint appears only for a non-empty query with no match.
						_tvHintNoGoods.setVisibility(View.VISIBLE);
					}
				}

				DialogSearch.this._adapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	private void toast(int resId) {
		Toast.makeText(_actCanteen, resId, Toast.LENGTH_SHORT).show();
	}
}
