/*
 * Edits a goods item's store settings (category, label, tax type and per-attribute tax and price)
 * inside a LinearLayout, then sends them to the server. A caller first runs bindDataForAdd or
 * bindDataForSet, each of which ends in bindData, and then calls save, which picks rqAdd when the
 * goods has no store yet and rqSet otherwise. All edits go to working copies (_goodsSet,
 * _goodsStoreSet and, on the set path, cloned attribute prices). Only after the server answers
 * ok=1 are they copied onto the source beans and reported through HandlerRqSuc and LogicGoods. The
 * tax-type spinner's position is shared by the single tax item and by every list row.
 */
package com.seldevan.mer.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.goods.db.DBGoodsStore;
import com.seldevan.mer.shop.stall.ActStallDetail;
import com.seldevan.mer.shop.stall.BeanStall;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.WgInput;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WgTaxSet extends LinearLayout {

	/**
	 * Spinner positions that onItemSelected refuses for goods of type TYPE_G5_BIT.
	 */
	private final int POSI_RAISE = 1, POSI_PURCHASE = 2;

	/**
	 * Last accepted spinner position; onItemSelected compares against it and the refusal dialog
	 * restores it.
	 */
	private int _posiTax;
	private TextView _tvStall;
	private LayoutInflater _inflater;
	private Spinner _spTaxType;
	private ListView _lvAps;
	private WgInput _wiLabel;
	private WgTaxItem _wt;
	private WgCata _wc;

	/**
	 * _listAp holds the rows edited in the list; _listApSource is the goods' own list, compared
	 * against in fillRqParamsAp and written back to after a successful set.
	 */
	private ArrayList<BeanAttrPrice> _listAp = new ArrayList<>(), _listApSource;

	private HandlerRqSuc _handler;

	private ShopBean _shop = ShopBean.getIns();
	/**
	 * The Set beans are working copies; the Source beans change only after the server confirms a
	 * request.
	 */
	private BeanGoods _goodsSet, _goodsSource;

	private BeanGoodsStore _goodsStoreSet, _goodsStoreSource;
	private BeanStall _stall;

	/**
	 * Return codes of fillRqParamsAp.
	 */
	private final short RQ_PRARMS_AP_SUC = 0, RQ_PRARMS_AP_ERROR = 1, RQ_PRARMS_AP_CHANGED = 2;

	/**
	 * Chooses the base status in getStatus, which may also clear it.
	 */
	private boolean _isNormalList;

	WgTaxSet(Context context) {
		super(context);
		init(context);
	}

	public WgTaxSet(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		_inflater = LayoutInflater.from(context);
		View v = _inflater.inflate(R.layout.goods_v_tax_set, this, true);
		_tvStall = (TextView) v.findViewById(R.id.gvts_stall);
		_wc = (WgCata) v.findViewById(R.id.gvts_wc);
		_wiLabel = (WgInput) v.findViewById(R.id.gvts_wi_label);
		_spTaxType = (Spinner) v.findViewById(R.id.gvts_sp_tax_type);
		_wt = (WgTaxItem) v.findViewById(R.id.gvts_wd_tax);
		_lvAps = (ListView) v.findViewById(R.id.gvts_lv_price);

		// Field initializers run before the constructor body calls init, so _adapterAps is already
		// assigned here.
		_lvAps.setAdapter(_adapterAps);

		_tvStall.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				MyUtils.call(context, _stall.getTel());
				return true;
			}
		});
		_tvStall.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ActStallDetail.class);
				intent.putExtra(ActStallDetail.INTENT_EXTRA_ID, _stall.getId());
				context.startActivity(intent);
			}
		});
	}

	private void bindData(BeanGoods goods, BeanStall stall) {
		_goodsSet = goods.clone();
		_goodsSource = goods;
		_stall = stall;
		_tvStall.setText(_stall.getName());
		// With the attribute tag, each attribute price gets a list row and the single tax item is
		// hidden; without it the list is emptied and the single item edits _goodsStoreSet. When
		// the goods has no store the rows are the source objects themselves, otherwise clones, so
		// edits stay apart until a set succeeds.
		if (MyUtils.and(goods.getTag(), GoodsTag.TAG_ATTR0)) {
			_listApSource = goods.getAps();
			_listAp.clear();
			if (goods.getStore() == null) {
				_listAp.addAll(_listApSource);
			} else {
				for (int i = 0; i < _listApSource.size(); i++) {
					_listAp.add(_listApSource.get(i).clone(goods));
				}
			}
			_wt.setVisibility(View.GONE);
			_adapterAps.notifyDataSetChanged();
		} else {
			_listAp.clear();
			_adapterAps.notifyDataSetChanged();
			_wt.setVisibility(View.VISIBLE);
			// Reads _goodsStoreSet, which both public bind methods assign before calling bindData.
			_wt.bindData(_goodsStoreSet, goods.getUnit(), _spTaxType.getSelectedItemPosition());
		}
		_wiLabel.setText(goods.getLabel());
		// Attached last, once _goodsSet, which the listener reads, has been assigned.
		_spTaxType.setOnItemSelectedListener(_onItemSelectedListener);
	}

	/**
	 * Prepares the widget for adding the goods to this shop's store.
	 */
	void bindDataForAdd(BeanGoods goods, BeanStall stall, boolean isInNormalList, HandlerRqSuc handler) {
		_handler = handler;
		_isNormalList = isInNormalList;
		// A fresh store bean is built from the goods; _posiTax keeps its field default of 0.
		_goodsStoreSet = new BeanGoodsStore(goods);

		_wc.initSelection(LogicGoods.getIns().getCataChecked());
		bindData(goods, stall);
	}

	void bindDataForSet(BeanGoods goods, BeanStall stall, HandlerRqSuc handler) {
		_handler = handler;
		_goodsStoreSource = goods.getStore();
		_goodsStoreSet = _goodsStoreSource.clone();
		// Restores the saved tax type into both the spinner and _posiTax, so a callback for that
		// same position is ignored.
		_posiTax = getSelectedPosition(_goodsStoreSet.getTaxType());
		_spTaxType.setSelection(_posiTax);

		_wc.initSelection(goods.getCata());

		bindData(goods, stall);
	}

	/**
	 * Tax types 1 to 4 map to the same position; any other value, such as 0 or 7, gives position
	 * 0.
	 */
	private int getSelectedPosition(int taxType) {
		int result = 0;
		switch (taxType) {
		case 1:
			result = 1;
			break;
		case 2:
			result = 2;
			break;
		case 3:
			result = 3;
			break;
		case 4:
			result = 4;
			break;
		}

		return result;
	}

	private void rqAdd() throws JSONException {
		JSONObject jo = new JSONObject();
		// With attributes, the checked row's tax type, tax and price become the store's top-level
		// values; otherwise the single item writes its fields into jo. A true result from
		// saveData, or the error code, ends the method without a request.
		if (MyUtils.and(_goodsSet.getTag(), GoodsTag.TAG_ATTR0)) {
			if (fillRqParamsAp(jo) == RQ_PRARMS_AP_ERROR) {
				return;
			}
			jo.put("taxType", _goodsStoreSet.getTaxType());
			jo.put("tax", _goodsStoreSet.getTax());
			jo.put("price", _goodsStoreSet.getPrice());
		} else {
			if (_wt.saveData(jo)) {
				return;
			}
			_goodsStoreSet.setTaxType(BbgJSONUtil.getInt(jo, "taxType", 0));
		}
		jo.put("sid", _shop.getId());
		jo.put("gidSource", _goodsSet.getId());
		jo.put("sidSource", _stall.getId());
		jo.put("cid", _wc.getCataSelected().getId());
		jo.put("label", _wiLabel.getText());
		// Computed once and kept final, so the callback stores the same status that was sent.
		final byte status = getStatus();
		jo.put("status", status);
		String url = MyProperUtil.getUrl(getContext(), "add_goods_store");
		new DhNet(url, MyProperUtil.packPostData(jo)).doPost(new NetTask(getContext()) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				Toast.makeText(WgTaxSet.this.getContext(), BbgJSONUtil.getString(response.jSON(), "msg"), 0).show();
				// Only on ok=1 is the store attached with the response data, the goods put at the
				// top of the chosen category, saved to the local DB and reported to the handler
				// and LogicGoods.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					_goodsStoreSet.setStallId(_stall.getId());
					_goodsSource.setStore(_goodsStoreSet, BbgJSONUtil.getJSONObject(response.jSON(), "data"));
					_goodsSource.setLabel(_wiLabel.getText());
					_goodsSource.setCata(_wc.getCataSelected());
					_goodsSource.setStatus(status);
					_goodsSource.getCata().addGoodsTop(_goodsSource);
					DBGoodsStore.getIns(WgTaxSet.this.getContext()).addNew(_goodsSource);
					_handler.rqSuc(true);
					LogicGoods.getIns().notifyAddGoods(_goodsSource);
				}
			}
		});
	}

	/**
	 * Builds bit flags: base 0 for the normal list or 2 otherwise, 1 when the selected category's
	 * status is non-zero, 4 when the stall's coop status is not 1, and 8 and 16 copied from goods
	 * status bits 2 and 16. Example: normal list, category status 0, coop status 2, goods status 2
	 * gives 0|4|8 = 12. It also clears _isNormalList when the stall is not coop or the goods
	 * status is non-zero.
	 */
	private byte getStatus() {
		byte status;
		if (_isNormalList) {
			status = 0;
		} else {
			status = 2;
		}
		if (_wc.getCataSelected().getStatus() != 0) {
			status |= 1;
		}
		if (_stall.getStatusCoop() != 1) {
			status |= 4;
			_isNormalList = false;
		}
		int statusStall = _goodsSet.getStatus();
		if (statusStall != 0) {
			_isNormalList = false;
			if (MyUtils.and(statusStall, 2)) {
				status |= 8;
			}
			if (MyUtils.and(statusStall, 16)) {
				status |= 16;
			}
		}
		return status;
	}

	private void rqSet() throws JSONException {
		_goodsStoreSet.reset();

		JSONObject jo = new JSONObject();
		List<BeanAttrPrice> aps = _goodsSet.getAps();
		final short isAPsChanged;
		// Without attributes the state is RQ_PRARMS_AP_SUC, so only the store, label or category
		// can trigger the request.
		if (aps.isEmpty()) {
			isAPsChanged = 0;
			if (_wt.saveData(jo)) {
				return;
			}
			_goodsStoreSet.setTaxType(BbgJSONUtil.getInt(jo, "taxType", 0));
		} else {
			isAPsChanged = fillRqParamsAp(jo);
			if (isAPsChanged == RQ_PRARMS_AP_ERROR) {
				return;
			}
		}

		final boolean cChange = _wc.isCataChanged();
		if (cChange) {
			_goodsSet.synStatusWithCata();
			jo.put("cid", _wc.getCataSelected().getId());
			jo.put("status", _goodsSet.getStatus());
		}
		// When the store is unchanged, any tax fields the single item wrote are removed from jo so
		// they are not sent.
		final boolean isGoodsStoreChanged = isGoodsStoreChanged();
		if (isGoodsStoreChanged) {
			jo.put("label", _wiLabel.getText());

			if (aps != null && aps.size() > 0) {
				jo.put("taxType", _goodsStoreSet.getTaxType());
				jo.put("tax", _goodsStoreSet.getTax());
				jo.put("price", _goodsStoreSet.getPrice());
			}
		} else {
			jo.remove("taxType");
			jo.remove("tax");
			jo.remove("price");
		}
		// A request is sent only if something changed; otherwise nothing happens and the handler
		// is not called.
		if (isAPsChanged == RQ_PRARMS_AP_CHANGED || isGoodsStoreChanged || cChange) {
			jo.put("id", _goodsSet.getId());
			jo.put("sid", _shop.getId());
			String url = MyProperUtil.getUrl(getContext(), "set_goods_store");
			// Copied into a final local so the anonymous callback can read it.
			final short apsState = isAPsChanged;
			new DhNet(url, MyProperUtil.packPostData(jo)).doPost(new NetTask(getContext()) {
				@Override
				public void doInUI(Response response, Integer transfer) {
					if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
						if (apsState == RQ_PRARMS_AP_CHANGED) {
							// Walks both lists in step, relying on bindData having built _listAp
							// from _listApSource in the same order and size.
							Iterator<BeanAttrPrice> iteratorAp = _listAp.iterator();
							Iterator<? extends BeanAttrPrice> iteratorApSource = _listApSource.iterator();
							BeanAttrPrice ap, apSource;
							while (iteratorAp.hasNext()) {
								ap = iteratorAp.next();
								apSource = iteratorApSource.next();
								apSource.setTax(ap.getTax());
								apSource.setPrice(ap.getPrice());
							}
						}
						if (isGoodsStoreChanged) {
							_goodsSource.setLabel(_wiLabel.getText());
							_goodsStoreSource.saveAfterSetSuc(_goodsStoreSet);
						}

						// The return value tells whether the goods moved category; it picks the
						// notification and is passed on to the handler.
						final boolean cChanged = _wc.moveToNewCataAfterSetGoodsSuc(_goodsSource);
						if (cChanged) {
							_goodsSource.setStatus(_goodsSet.getStatus());
							LogicGoods.getIns().notifySetGoodsCata(_goodsSource);
						} else {
							LogicGoods.getIns().notifySetGoods(_goodsSource);
						}
						_handler.rqSuc(cChanged);
					}
				}
			});
		}
	}

	/**
	 * @param jo
	 * @return RQ_PRARMS_AP_ERROR if an item's input is invalid,
	 *         RQ_PRARMS_AP_CHANGED if any tax or price differs from the
	 *         source, else RQ_PRARMS_AP_SUC
	 * @throws JSONException
	 */
	private short fillRqParamsAp(JSONObject jo) throws JSONException {
		// Reads each row's WgTaxItem through the list's child view at the same index and packs it
		// into an attr0s array tagged with the attribute's "source" id. Only the checked row keeps
		// its taxType, and that row's tax and price become the store-level values. The array goes
		// into jo only when adding or when some value differs from the source.
		JSONArray array = new JSONArray();
		short rs = RQ_PRARMS_AP_SUC;
		BeanAttrPrice ap, apSource;
		for (int i = 0; i < _lvAps.getCount(); i++) {
			JSONObject joAp = new JSONObject();
			if (((WgTaxItem) _lvAps.getChildAt(i).findViewById(R.id.gisaa_wt)).saveData(joAp)) {
				return RQ_PRARMS_AP_ERROR;
			}
			ap = _listAp.get(i);
			if (ap.isChecked()) {
				_goodsStoreSet.setTaxType(joAp.remove("taxType").hashCode());
				_goodsStoreSet.setTax(ap.getTax());
				_goodsStoreSet.setPrice(ap.getPrice());
			} else {
				joAp.remove("taxType");
			}
			joAp.put("source", ap.getId());
			array.put(joAp);

			apSource = _listApSource.get(i);
			if (!MyUtils.equal(ap.getTax(), apSource.getTax())
					|| !MyUtils.equal(ap.getPrice(), apSource.getPrice())) {
				rs = RQ_PRARMS_AP_CHANGED;
			}
		}
		if (_goodsSet.getStore() == null || rs == RQ_PRARMS_AP_CHANGED) {
			jo.put("attr0s", array);
		}
		return rs;
	}

	/**
	 * Must follow a bind call, since both request paths read the beans bindData sets.
	 */
	void save() {
		try {
			if (_goodsSet.getStore() == null) {
				rqAdd();
			} else {
				rqSet();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used only on the set path, where _goodsStoreSource is non-null; the label is compared
	 * between the goods copy and the input field.
	 */
	private boolean isGoodsStoreChanged() {
		return _goodsStoreSet.getTaxType() != _goodsStoreSource.getTaxType()
				|| !MyUtils.equal(_goodsStoreSet.getTax(), _goodsStoreSource.getTax())
				|| !MyUtils.equal(_goodsStoreSet.getPrice(), _goodsStoreSource.getPrice())
				|| !MyUtils.equal(_goodsSet.getLabel(), _wiLabel.getText());
	}

	@SuppressLint("InflateParams")
	private BaseAdapter _adapterAps = new BaseAdapter() {

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			BeanAttrPrice item = getItem(position);
			// Inflates a new row on every call and binds its tax item with the current spinner
			// position, so notifyDataSetChanged re-applies a new tax type to all rows.
			View view = _inflater.inflate(R.layout.goods_item_store_add_aps, null);
			TextView tvName = (TextView) view.findViewById(R.id.gisaa_tv_name);
			WgTaxItem wt = (WgTaxItem) view.findViewById(R.id.gisaa_wt);
			tvName.setText(item.getName());
			wt.bindData(item, _goodsSet.getUnit(), _spTaxType.getSelectedItemPosition());
			return view;
		}

		@Override
		public int getCount() {
			return _listAp.size();
		}

		@Override
		public BeanAttrPrice getItem(int position) {
			return _listAp.get(position);
		}
	};

	private AdapterView.OnItemSelectedListener _onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// ignore a repeated selection of the current position
			if (position != _posiTax) {
				// For attribute goods the rows are rebound; otherwise goods of type TYPE_G5_BIT
				// may not use the purchase or raise positions, so a dialog is shown and _posiTax
				// stays unchanged.
				if (MyUtils.and(_goodsSet.getTag(), GoodsTag.TAG_ATTR0)) {
					_adapterAps.notifyDataSetChanged();
				} else {
					if (_goodsSet.getType() == ConstGoodsType.TYPE_G5_BIT
							&& (position == POSI_PURCHASE || position == POSI_RAISE)) {
						showDialogCannotUsePurchase();
						return;
					}
					_wt.setTaxType(position);
				}

				_posiTax = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private void showDialogCannotUsePurchase() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert).setMessage(R.string.ags_t_purchase)
				.setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Moving back to _posiTax makes the next onItemSelected call match it, so
						// it is ignored.
						_spTaxType.setSelection(_posiTax);
					}
				}).create().show();
	}

	WgCata getWgCata() {
		return _wc;
	}

	/**
	 * Told whether the goods ended in a new category; rqAdd always passes true.
	 */
	interface HandlerRqSuc {
		void rqSuc(boolean isCataChanged);
	}

	private void log(String msg) {
		Log.d("WgTaxSet", msg);
	}

}
