/*
 * Drives a food-sample screen in which staff keep a list of box tare weights, pick a goods item
 * and a meal, and record gross weights that are sent as net weights against the day's sample
 * order. The constructor wires the print and maker toggles to bits of the shop's sample byte.
 * Tapping a goods item runs a fixed chain: meal choice, then rqGetOrder loads or fetches the
 * order, then showDialogCheckG collects weights goods by goods. Each weight goes to rqAddOrder or
 * rqAddOg and ends in addOgSuc. The shared state is the current order, the selected box weight in
 * the box adapter, the goods cursor and the running text of recorded goods.
 */
package com.seldevan.ct.sample;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.mer.hr.LogicHr;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewGoods1 extends ViewGoodsBase {
	/**
	 * ogSplit is kept as _weightSplit and handed to every SampleOrderDO and Og built here. The
	 * three findViewById calls reveal the print, box and description areas.
	 */
	public ViewGoods1(ActSample context, String ogSplit) {
		super(context);
		this._weightSplit = ogSplit;

		findViewById(R.id.sgv_v_print).setVisibility(View.VISIBLE);
		findViewById(R.id.sgv_v_box).setVisibility(View.VISIBLE);
		findViewById(R.id.sgv_tv_descr).setVisibility(View.VISIBLE);
		findViewById(R.id.sgv_tv_add_box).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A gPre of 0 tells showDialogBox to add a new box rather than edit one, so posi
				// is ignored.
				showDialogBox((short) 0, 0);
			}

		});

		rbIm = (RadioButton) findViewById(R.id.sgv_rb_im);
		// Bit 0 of the shop's sample byte is the "print immediately" flag that addOgSuc checks
		// through rbIm.
		rbIm.setChecked(MyUtils.and(ShopBean.getIns().getSample(), (byte) 1));
		rbIm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				byte smp = _shop.getSample();
				// Only bit 0 is flipped and the other bits are kept. For example, 0x41 becomes
				// 0x40 when the button is unchecked.
				rqSetTempl((byte) (isChecked ? smp | 1 : smp & ~1));
			}

		});

		// Bit 6 (0x40) of the sample byte turns on maker selection in the weight dialog and the
		// makers list in each order line.
		this._hasMaker = MyUtils.and(_shop.getSample(), (byte) (1 << 6));
		CheckBox cbMaker = (CheckBox) findViewById(R.id.sgv_cb_maker);
		cbMaker.setVisibility(View.VISIBLE);
		cbMaker.setChecked(_hasMaker);
		cbMaker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_hasMaker = isChecked;
				byte smp = _shop.getSample();
				// The same masking pattern as the print flag, but on bit 6. For example, 0x01
				// becomes 0x41 when the box is checked.
				rqSetTempl((byte) (isChecked ? smp | 1 << 6 : smp & (~(1 << 6))));
			}
		});
	}

	private final ShopBean _shop = ShopBean.getIns();
	private boolean _hasMaker;
	/**
	 * The workers ticked in AdapterMaker. The set lives on across weight dialogs and goods, and
	 * its members are attached to every line recorded while _hasMaker is true.
	 */
	private Set<BeanWorker> _setMaker = new HashSet<BeanWorker>();

	/**
	 * The new byte is written to the local ShopBean first and then posted. The response is
	 * ignored, so the UI keeps the new value whether or not the server accepts it.
	 */
	private void rqSetTempl(final byte smpNew) {
		_shop.setSample(smpNew);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "org/setSampleTempl";
			}

			@Override
			public void response(JSONObject jo) {
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<String, Object>();
				rqMap.put("id", _shop.getId());
				rqMap.put("sample", smpNew);
				return rqMap;
			}

		});
	}

	private RadioButton rbIm;
	private GridView gvBox;

	@Override
	protected void parseAndShowBox(JSONObject jo) {
		JSONArray jaG = BbgJSONUtil.getJSONArray(jo, "box");
		int len = jaG.length();
		short[] gs = new short[len];
		int i = 0;
		short gMin = 32767;
		for (; i < len; i++) {
			try {
				gs[i] = (short) jaG.getInt(i);
				if (gMin > gs[i])
					gMin = gs[i];
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		_logic.setBoxes(gs);
	}

	@Override
	protected void showGoods() {
		super.showGoods();
		// The box grid is looked up only after super.showGoods(). Its adapter selects the first
		// box when the list is not empty.
		this.gvBox = (GridView) findViewById(R.id.sgv_gv_box);
		this._adapterBox = new AdapterBoxRadio();
		gvBox.setAdapter(this._adapterBox);
	}

	private AdapterBoxRadio _adapterBox;

	/**
	 * gPre below 1 means "add a box", and any other value means "edit the box at posi". The
	 * positive button's listener is replaced after show(), so the dialog stays open when the input
	 * is empty or parseG rejects it.
	 */
	private void showDialogBox(final short gPre, final int posi) {
		final boolean isAdd = gPre < 1;
		final EditText etG = new EditText(getContext());
		etG.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (isAdd) {
			etG.setHint(R.string.sample_box_hint);
		} else {
			etG.setText(Short.toString(gPre));
			etG.setSelection(etG.getText().length());
		}
		final AlertDialog dg = new AlertDialog.Builder(getContext())
				.setTitle(isAdd ? R.string.sample_box_add : R.string.sample_box_set).setView(etG)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String g = etG.getText().toString().trim();
				if (g.length() == 0) {
					MyUtils.showToastNull(_actSample, R.string.sample_g);
				} else {
					final Short gNew = parseG(g);
					if (gNew == null) {
						return;
					}
					dg.dismiss();
					// When the weight is unchanged, the dialog closes without a request. In add
					// mode gPre is 0, so any accepted value is sent.
					if (gPre != gNew) {
						if (isAdd)
							rqAddBox(gNew);
						else
							rqSetBox(gPre, gNew, posi);
					}
				}
			}
		});
	}

	private void rqAddBox(final short g) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "sample/addBox";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<String, Object>(2);
				rqMap.put("fk", ShopBean.getIns().getId());
				rqMap.put("g", g);
				return rqMap;
			}

			@Override
			public void response(JSONObject jo) {
				// On success the weight is appended to a one-longer copy of the box array. If it
				// is the first box, it also becomes the selected tare. For example, {} plus 30
				// gives {30} with 30 selected.
				if (NetBbg.isSuc(jo)) {
					short[] gs = _logic.getBoxes();
					int len = gs.length;
					gs = Arrays.copyOf(gs, len + 1);
					gs[len] = g;
					_logic.setBoxes(gs);
					if (len == 0) {
						_adapterBox._gChecked = g;
					}
					_adapterBox.notifyDataSetChanged();
				}
			}
		});
	}

	private void rqSetBox(final short gPre, final short gNew, final int posi) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "sample/setBox";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<String, Object>(2);
				rqMap.put("fk", ShopBean.getIns().getId());
				rqMap.put("gPre", gPre);
				rqMap.put("gNew", gNew);
				return rqMap;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new weight is written at posi into the array returned by getBoxes, and
					// setBoxes is not called. The selection follows the edit only when the edited
					// box was the selected one.
					short[] gs = _logic.getBoxes();
					gs[posi] = gNew;
					if (gPre == _adapterBox._gChecked) {
						_adapterBox._gChecked = gNew;
					}
					_adapterBox.notifyDataSetChanged();
				}
			}
		});
	}

	private void rqDelBox(final short g, final int posi) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "sample/delBox";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fk", ShopBean.getIns().getId());
				map.put("gPre", g);
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					short[] gs = _logic.getBoxes();
					// After deleting, the box that now sits at posi is selected, or the previous
					// one if the last box was removed. For example, with {20,30,40}, posi 1 gives
					// {20,40} with 40 selected, and posi 2 gives {20,30} with 30 selected.
					if (gs.length > 1) {
						// drop the box at posi by shifting the following ones left
						short[] gsNew = Arrays.copyOf(gs, gs.length - 1);
						if (posi < gsNew.length) {
							for (int i = posi, len = gsNew.length; i < len; i++) {
								gsNew[i] = gs[i + 1];
							}
							_adapterBox._gChecked = gsNew[posi];
						} else {
							_adapterBox._gChecked = gsNew[posi - 1];
						}
						_logic.setBoxes(gsNew);
					} else {
						// Removing the only box leaves an empty list and a selected tare of 0, so
						// later weights are sent unreduced.
						_adapterBox._gChecked = (short) 0;
						_logic.setBoxes(new short[0]);
					}
					_adapterBox.notifyDataSetChanged();
				}
			}

		});
	}

	@Override
	protected BaseAdapter getAdapter() {
		return new AdapterGoods();
	}

	/**
	 * Meals are stored as bit values: breakfast 1, lunch 2, dinner 4, taken from 1 << which. _meal
	 * / 2 maps them back to the list index, so 1 gives 0, 2 gives 1 and 4 gives 2. -1 means none
	 * is chosen.
	 */
	protected void showDialogMealCheck() {
		final Context ctx = getContext();
		final CharSequence[] items = {ctx.getString(R.string.breakfast), ctx.getString(R.string.lunch),
				ctx.getString(R.string.dinner)};
		final AlertDialog dg = new AlertDialog.Builder(getContext()).setTitle(R.string.sample_dt_meal)
				.setSingleChoiceItems(items, _meal < 0 ? -1 : _meal / 2,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								int meal = 1 << which;
								if (_meal != (byte) meal) {
									_meal = (byte) meal;
									// Changing the meal drops the current order, because orders
									// are per day and per meal.
									_order = null;
								}
							}
						})
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, null).create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Confirm without a chosen meal keeps the dialog open with a hint toast. Otherwise
				// it starts the order lookup.
				if (_meal < 1) {
					Toast.makeText(ctx, R.string.sample_dt_meal, Toast.LENGTH_SHORT).show();
				} else {
					rqGetOrder();
					dg.dismiss();
				}
			}

		});
	}

	/**
	 * The goods being weighed, and its index in _goodses, which nextGoods advances.
	 */
	private SampleGoodsDO _goodsForOrder;
	private int _igForOrder;
	private byte _meal = -1;
	private SampleOrderDO _order;

	/**
	 * First checks the cached orders. SparseArray keeps keys sorted, so the last key is the latest
	 * day, and only if that day is today are its orders scanned from newest to oldest for the
	 * chosen meal. Failing that, the order is fetched from the server. Either way showDialogCheckG
	 * runs, and on a failed fetch it runs with no order.
	 */
	private void rqGetOrder() {
		int day = _logic.getDay(Calendar.getInstance());
		SparseArray<List<SampleOrderDO>> orders = _logic.getOrders();
		if (orders != null && orders.size() > 0) {
			int indexDay = orders.size() - 1;
			int dayMax = orders.keyAt(indexDay);
			if (dayMax == day) {
				List<SampleOrderDO> dayOrders = orders.valueAt(indexDay);
				SampleOrderDO orderDO;
				for (int i = dayOrders.size() - 1; i > -1; i--) {
					orderDO = dayOrders.get(i);
					if (orderDO.getMeal() == _meal) {
						_order = orderDO;
						showDialogCheckG();
						return;
					}
				}
			}
		}
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					_order = new SampleOrderDO(jsonObject, _meal, _weightSplit);
				} else {
					_order = null;
				}
				showDialogCheckG();
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("sample/getOrderSim").append("?id=")
						.append(ShopBean.getIns().getId()).append("&day=")
						.append(_logic.getDay(Calendar.getInstance())).append("&mealNew=").append(_meal);
			}
		});
	}

	private StringBuilder _sbOgs;
	/**
	 * The separator kept between goods names in _sbOgs.
	 */
	private String _signStop = ", ";

	/**
	 * _isOgAdded is reset for each dialog, so onDismiss refreshes the host only when this dialog
	 * recorded something. The maker grid is filled later, when the worker list callback arrives.
	 */
	private void showDialogCheckG() {
		this._isOgAdded = false;
		final View v = _inf.inflate(R.layout.sample_d_input_g, null);
		if (_hasMaker)
			LogicHr.getIns().getWorkerList(new LogicHr.CallbackGetWorkerList() {
				@Override
				public void suc(List<BeanWorker> workerList) {
					showMaker(v, workerList);
				}
			});
		this.tvExist = (TextView) v.findViewById(R.id.sdig_tv_exist);
		GridView gvG = (GridView) v.findViewById(R.id.sdig_gv);
		final EditText etG = (EditText) v.findViewById(R.id.sdig_et);
		final View btConfirm = v.findViewById(R.id.sdig_tvbt_confirm);
		etG.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The typed-weight confirm button shows only at three or more digits, for example
				// 100 and up.
				if (s.length() > 2) {
					btConfirm.setVisibility(View.VISIBLE);
				} else {
					btConfirm.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		// The order's text has its last two characters cut before display and the separator
		// re-added afterwards, so later appends in addOgSuc read "a, b, c" on screen.
		if (_order != null) {
			_sbOgs = _order.getSbOgs();
			_sbOgs.delete(_sbOgs.length() - 2, _sbOgs.length());
			tvExist.setText(_sbOgs);
			_sbOgs.append(_signStop);
		} else {
			_sbOgs = new StringBuilder();
		}

		final AdapterG adapterG = new AdapterG();
		gvG.setAdapter(adapterG);
		// The title names the goods being weighed and is updated by nextGoods. "Next" skips the
		// current goods without recording it.
		final AlertDialog dg = new AlertDialog.Builder(this._actSample).setTitle(_goodsForOrder.getName())
				.setView(v).setNegativeButton(R.string.finish, null)
				.setPositiveButton(R.string.sample_g_dbt_next, null).create();
		dg.show();
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextGoods(dg);
			}
		});
		dg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (_isOgAdded)
					_actSample.notifyOrderDataChanged();
			}
		});

		gvG.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid values are gross weights, and the selected box tare is subtracted before
				// sending. For example, tapping 230 with a 30 g box records 200. Each tap records
				// and then moves to the next goods.
				rqAddOrder((short) (adapterG.getG(position) - _adapterBox._gChecked));
				nextGoods(dg);
			}
		});
		v.findViewById(R.id.sdig_tvbt_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String g = etG.getText().toString();
				if (g.length() == 0) {
					MyUtils.showToastNull(_actSample, R.string.sample_g);
				} else {
					final Short gIn = parseG(g);
					if (gIn == null) {
						return;
					}
					// Typed weights get the same tare subtraction as grid taps. The field is
					// cleared so the next goods starts empty.
					rqAddOrder((short) (gIn - _adapterBox._gChecked));
					nextGoods(dg);
					etG.setText("");
				}
			}
		});
	}

	private void showMaker(View v, List<BeanWorker> workers) {
		GridView gvMaker = (GridView) v.findViewById(R.id.sdig_gv_maker);
		v.findViewById(R.id.sdig_v_maker).setVisibility(View.VISIBLE);
		gvMaker.setAdapter(new AdapterMaker(workers));
	}

	/**
	 * Pre-increments the cursor. The dialog title moves to the next goods in _goodses, and past
	 * the last one the dialog is dismissed, which fires the onDismiss refresh.
	 */
	private void nextGoods(final AlertDialog dg) {
		if (++_igForOrder < _goodses.size()) {
			_goodsForOrder = _goodses.get(_igForOrder);
			dg.setTitle(this._goodsForOrder.getName());
		} else {
			dg.dismiss();
		}
	}

	private final String _weightSplit;

	/**
	 * _sbOgs must end with the separator when this runs. The name is appended, shown, optionally
	 * printed when the print button is checked, and then the separator is appended again for the
	 * next goods.
	 */
	private void addOgSuc(SampleOrderDO.Og og) {
		tvExist.setText(_sbOgs.append(og.getName()));
		if (rbIm.isChecked())
			_actSample.print(_order, og);
		_sbOgs.append(_signStop);
	}

	/**
	 * Builds one Og and its request map. With makers enabled and selected, each worker is sent as
	 * name and uid, and the display string drops the leading ", ". For example, ", Ann, Bo"
	 * becomes "Ann, Bo". The map then goes to rqAddOg when an order exists, or to rqAddOrder to
	 * create one.
	 */
	private void rqAddOrder(final short g) {
		final SampleOrderDO.Og og = new SampleOrderDO.Og(this._goodsForOrder.getName(), g, _weightSplit);
		Map<String, Object> rqMapOg = new HashMap<String, Object>();
		if (_hasMaker && _setMaker.size() > 0) {
			List<Map<String, Object>> rqMakers = new ArrayList<Map<String, Object>>(_setMaker.size());
			Map<String, Object> rqMaker;
			StringBuilder sbMaker = new StringBuilder();
			Iterator<BeanWorker> itr = _setMaker.iterator();
			BeanWorker worker;
			for (; itr.hasNext();) {
				worker = itr.next();
				rqMaker = new HashMap<String, Object>(2);
				rqMaker.put("name", worker.getName());
				rqMaker.put("uid", worker.getUid());
				rqMakers.add(rqMaker);
				sbMaker.append(", ").append(worker.getName());
			}
			rqMapOg.put("makers", rqMakers);
			og.setMaker(sbMaker.substring(2));
		}
		rqMapOg.put("gid", this._goodsForOrder.getId());
		rqMapOg.put("name", this._goodsForOrder.getName());
		rqMapOg.put("g", g);

		// The flag is set when the request is built, before any response, so the dismiss refresh
		// also runs for requests that later fail.
		this._isOgAdded = true;

		List<Map<String, Object>> rqOgs = new ArrayList<Map<String, Object>>();
		rqOgs.add(rqMapOg);
		if (this._order != null) {
			rqAddOg(rqOgs, og);
		} else {
			rqAddOrder(rqOgs, og);
		}
	}

	/**
	 * The day is taken once so that the request and the local cache use the same day. "did" is
	 * sent only for a positive canteen value, and _meal is sent under both "meal" and "mealNew".
	 */
	private void rqAddOrder(final List<Map<String, Object>> rqOgs, final SampleOrderDO.Og og) {
		final int day = _logic.getDay(Calendar.getInstance());
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "sample/addOrder";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>(5);
				ShopBean shop = ShopBean.getIns();
				map.put("uid", shop.getUid());
				map.put("name", shop.getMyName());
				map.put("sid", shop.getId());
				if (shop.getCanteen()>0)
					map.put("did", shop.getCanteen());
				map.put("mealNew", _meal);
				map.put("meal", _meal);
				map.put("day", day);
				map.put("ogs", rqOgs);
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					ArrayList<SampleOrderDO.Og> ogs = new ArrayList<SampleOrderDO.Og>();
					ogs.add(og);
					// The new order takes its id from "data" (0 if absent), starts with this
					// single line, and is cached under the day so that rqGetOrder can find it
					// again.
					_order = new SampleOrderDO(BbgJSONUtil.getLong(jo, "data", 0L), _meal, ogs);
					_logic.add(_order, day);
					addOgSuc(og);
					_actSample.notifyDataSetChanged();
				}
			}
		});
	}

	private void rqAddOg(final List<Map<String, Object>> rqOgs, final SampleOrderDO.Og og) {
		// A goods name already on the order is refused locally with a toast, and no request is
		// sent.
		List<SampleOrderDO.Og> ogsCur = this._order.getOgs();
		for (int i = 0, len = ogsCur.size(); i < len; i++) {
			if (ogsCur.get(i).getName().equals(og.getName())) {
				Toast.makeText(_actSample, "该商品已留样，请勿重复留样，如需修改留样信息，请先删除，再提交该商品", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public String urlPath() {
				return "sample/addOg";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", _order.getId());
				map.put("ogs", rqOgs);
				return map;
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The line is added to the cached order only after the server accepts it.
					_order.getOgs().add(og);
					addOgSuc(og);
				}
			}
		});
	}

	private boolean _isOgAdded;
	private TextView tvExist;

	/**
	 * Lists the goods as plain text rows. A tap starts recording from that goods onwards through
	 * the meal dialog, and a long press opens the goods options with its position.
	 */
	private class AdapterGoods extends BaseAdapter {
		private int _color;
		private LinearLayout.LayoutParams params;

		AdapterGoods() {
			this._color = _actSample.getResources().getColor(R.color.gray_dark);
			this.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		@Override
		public int getCount() {
			return _goodses.size();
		}

		@Override
		public SampleGoodsDO getItem(int position) {
			return _goodses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			TextView tv;
			if (v == null) {
				tv = new TextView(_actSample);
				v = tv;
				tv.setLayoutParams(params);
				tv.setTextSize(16);
				tv.setPadding(20, 15, 0, 15);
				tv.setTextColor(_color);
			} else {
				tv = (TextView) v;
			}
			final SampleGoodsDO goodsDO = _goodses.get(position);
			tv.setText(goodsDO.getName());
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_igForOrder = position;
					_goodsForOrder = _goodses.get(position);
					showDialogMealCheck();
				}
			});
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDialogGoodsOpt(goodsDO, position);
					return true;
				}
			});
			return v;
		}
	}

	/**
	 * Shows each box weight as a radio button. _gChecked holds the selected weight, not a
	 * position, so two boxes with the same weight would both show as checked.
	 */
	private class AdapterBoxRadio extends BaseAdapter {
		public AdapterBoxRadio() {
			short[] gs = _logic.getBoxes();
			if (gs.length > 0)
				_gChecked = gs[0];
		}

		@Override
		public int getCount() {
			return _logic.getBoxes().length;
		}

		@Override
		public Object getItem(int position) {
			return _logic.getBoxes()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The tare in grams that is subtracted from every recorded weight, and 0 when there are no
		 * boxes.
		 */
		private short _gChecked;

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			final RadioButton button;
			if (v == null) {
				button = new RadioButton(_actSample);
				v = button;
			} else {
				button = (RadioButton) v;
			}
			final short g = _logic.getBoxes()[position];
			button.setText(new StringBuilder().append(g).append("g"));
			button.setChecked(g == _gChecked);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click stores this weight and redraws, which unchecks the other rows
					// because each row compares against _gChecked.
					if (button.isChecked()) {
						_gChecked = g;
						notifyDataSetChanged();
					}
				}
			});
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDialogBoxOpt(g, position);
					return true;
				}
			});
			return v;
		}
	}

	/**
	 * Offers 30 consecutive gross weights starting at _adapterG.getGChecked() plus the selected
	 * tare. For example, 120 plus 30 gives 150 through 179.
	 */
	private class AdapterG extends BaseAdapter {
		private short[] gs;

		AdapterG() {
			this.gs = new short[30];
			short g = (short) (_adapterG.getGChecked() + _adapterBox._gChecked);
			gs[0] = g;
			for (int i = 1, len = gs.length; i < len; i++)
				gs[i] = ++g;
		}

		@Override
		public int getCount() {
			return gs.length;
		}

		@Override
		public Short getItem(int position) {
			return gs[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		short getG(int position) {
			return gs[position];
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			TextView tv;
			if (v == null) {
				tv = new TextView(_actSample);
				v = tv;
				tv.setTextSize(16);
			} else {
				tv = (TextView) v;
			}
			int g = gs[position];
			tv.setText(new StringBuilder().append(g).append("g"));
			return v;
		}
	}

	/**
	 * Item 0 reopens the box dialog in edit mode. Item 1 asks for confirmation before rqDelBox
	 * removes the box.
	 */
	private void showDialogBoxOpt(final short g, final int posi) {
		final Resources res = _actSample.getResources();
		CharSequence[] items = {res.getString(R.string.modify), res.getString(R.string.goods_status_del)};
		new AlertDialog.Builder(_actSample).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						showDialogBox(g, posi);
						break;

					case 1:
						MyUtils.showConfirmDialogDel(_actSample, R.string.sample_g_min, (int) g + "g",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										rqDelBox(g, posi);
									}
								});
						break;
					default:
						break;
				}
			}
		}).create().show();
	}

	/**
	 * Checkboxes that add or remove workers from _setMaker.
	 */
	private class AdapterMaker extends BaseAdapter {
		private List<BeanWorker> _workerList;

		AdapterMaker(List<BeanWorker> workerList) {
			this._workerList = workerList;
		}

		@Override
		public int getCount() {
			return this._workerList.size();
		}

		@Override
		public Object getItem(int position) {
			return this._workerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			CheckBox cb = new CheckBox(_actSample);
			if (v == null) {
				v = cb = new CheckBox(_actSample);
			} else {
				cb = (CheckBox) v;
			}
			final BeanWorker worker = this._workerList.get(position);
			cb.setText(worker.getName());
			// The old listener is removed before setChecked, so restoring a recycled row's state
			// does not add or remove the previous row's worker.
			cb.setOnCheckedChangeListener(null);
			cb.setChecked(_setMaker.contains(worker));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						_setMaker.add(worker);
					else
						_setMaker.remove(worker);
				}
			});
			return v;
		}
	}
}
