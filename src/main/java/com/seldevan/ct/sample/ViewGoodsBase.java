/*
 * Shows the shop's sample goods in a list, plus a grid of radio buttons for the g values, and lets
 * the user add, rename, reorder and delete both. The constructor wires the two add buttons, then
 * either builds the adapters from lists cached in LogicSample or loads them from the server first.
 * Every edit collects input in a dialog and posts a request through NetBbg. Only a successful
 * response changes the local goods list or the gs array held by _logic, after which the matching
 * adapter is notified. Subclasses supply the goods adapter and handle the extra part of the loaded
 * data.
 */
package com.seldevan.ct.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 货物基类视图
 *
 */
abstract class ViewGoodsBase extends LinearLayout {
	protected final ActSample _actSample;
	protected final LayoutInflater _inf;
	/**
	 * Shared singleton holding gs and the goods list, so data loaded once is reused by later
	 * instances of this view.
	 */
	protected LogicSample _logic = LogicSample.getIns();
	private ListView lvGoods;
	/**
	 * Stays null until rqGoods succeeds, unless _logic already held a list; rqAddGoods returns
	 * early while it is null.
	 */
	protected List<SampleGoodsDO> _goodses;
	protected BaseAdapter _adapterGoods;
	protected AdapterGRadio _adapterG;
	private GridView gvG;

	public ViewGoodsBase(ActSample context) {
		super(context);
		_actSample = context;
		_inf = LayoutInflater.from(context);
		View v = _inf.inflate(R.layout.sample_goods_v, this);
		v.findViewById(R.id.sgv_tv_goods).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogGoods(null);
			}
		});
		v.findViewById(R.id.sgv_tv_add_g).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogG((short) 0, 0);
			}
		});

		gvG = (GridView) v.findViewById(R.id.sgv_gv_g);
		lvGoods = (ListView) v.findViewById(R.id.sgv_lv_goods);

		// A cached list skips the network request; gs is then assumed to be cached too, because
		// AdapterGRadio reads it straight away.
		_goodses = _logic.getGoodses();
		if (_goodses == null) {
			rqGoods();
		} else {
			showGoods();
		}
	}

	/**
	 * Loads data for the shop id, then fills gs and the goods list before building the adapters; a
	 * failed response leaves the view without adapters.
	 */
	private void rqGoods() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
				// The subclass reads its own part of data before the lists are built.
				parseAndShowBox(data);

				JSONArray jaG = BbgJSONUtil.getJSONArray(data, "gs");
				int len = jaG.length();
				short[] gs = new short[len];
				// Starts at Short.MAX_VALUE so the first entry replaces it, e.g. gs [50, 20, 100]
				// gives 20; with no entries, 32767 is passed to each goods.
				short gMin = Short.MAX_VALUE;
				for (int i = 0; i < len; i++) {
					try {
						gs[i] = (short) jaG.getInt(i);
						if (gMin > gs[i]) {
							gMin = gs[i];
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// setGs must come before showGoods, because the AdapterGRadio constructor and
				// getCount read gs from _logic.
				_logic.setGs(gs);

				JSONArray jaGoods = BbgJSONUtil.getJSONArray(data, "goodses");
				len = jaGoods.length();
				List<SampleGoodsDO> goodses = new ArrayList<SampleGoodsDO>(len);
				// Assigned before showGoods so getAdapter can already use _goodses.
				_goodses = goodses;
				for (int i = 0; i < len; i++) {
					goodses.add(new SampleGoodsDO(BbgJSONUtil.getJSONObjectAt(jaGoods, i), gMin));
				}
				showGoods();
				_logic.setGoodses(goodses);
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("sample/getGoodsesShop")
						.append("?fk=").append(ShopBean.getIns().getId());
			}
		});
	}

	protected void showGoods() {
		_adapterGoods = getAdapter();
		lvGoods.setAdapter(_adapterGoods);
		_adapterG = new AdapterGRadio();
		gvG.setAdapter(_adapterG);
	}

	private void showDialogG(final short gPre, final int posi) {
		// The add button passes 0, so any gPre below 1 means adding a new value rather than
		// changing an existing one.
		final boolean isAdd = gPre < 1;
		final EditText etG = new EditText(getContext());
		etG.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (isAdd) {
			etG.setHint(R.string.sample_g_hint);
		} else {
			etG.setText(Short.toString(gPre));
			etG.setSelection(etG.getText().length());
		}
		final AlertDialog dg = new AlertDialog.Builder(getContext())
				.setTitle(isAdd ? R.string.sample_g_add : R.string.sample_g_set)
				.setView(etG)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null)
				.create();
		dg.show();
		// The listener is set after show because getButton only returns the button once the dialog
		// is shown; replacing the default listener keeps the dialog open when the input is
		// rejected.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String g = etG.getText().toString().trim();
				if (g.length() == 0) {
					MyUtils.showToastNull(_actSample, R.string.sample_g);
					return;
				}
				final Short gNew = parseG(g);
				if (gNew == null) {
					return;
				}
				dg.dismiss();
				// An unchanged value closes the dialog without a request; typing 0 in the add
				// dialog also ends here, since gPre is 0.
				if (gPre == gNew) {
					return;
				}
				if (gPre < 1) {
					rqAddG(gNew);
				} else {
					rqSetG(gPre, gNew, posi);
				}
			}
		});
	}

	/** The typed weight, or null after the weight notice when it is not a short number. */
	final Short parseG(String g) {
		try {
			return Short.parseShort(g);
		} catch (NumberFormatException e) {
			MyUtils.showToastNull(_actSample, R.string.sample_g);
			return null;
		}
	}

	/**
	 * Appends g to the end of gs after the server accepts it; the first value ever added becomes
	 * the checked one and is set on every goods.
	 */
	private void rqAddG(final short g) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				short[] gs = _logic.getGs();
				int len = gs.length;
				// Grows the array by one slot, e.g. [20, 50] becomes [20, 50, 0], and the new
				// value then fills the last slot.
				gs = Arrays.copyOf(gs, len + 1);
				gs[len] = g;
				_logic.setGs(gs);
				if (len == 0) {
					_adapterG.setGChecked(g);
					List<SampleGoodsDO> goodses = _logic.getGoodses();
					for (int i = 0; i < goodses.size(); i++) {
						goodses.get(i).setG(g);
					}
				}
				_adapterG.notifyDataSetChanged();
			}

			@Override
			public String urlPath() {
				return "sample/addG";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<>(2);
				rqMap.put("fk", ShopBean.getIns().getId());
				rqMap.put("g", g);
				return rqMap;
			}
		});
	}

	/**
	 * posi is the grid position of gPre, so the new value replaces it at the same index; goods
	 * that carried gPre are moved to gNew.
	 */
	private void rqSetG(final short gPre, final short gNew, final int posi) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				short[] gs = _logic.getGs();
				gs[posi] = gNew;
				// Keeps the selection on the changed value when it was the checked one.
				if (gPre == _adapterG.getGChecked()) {
					_adapterG.setGChecked(gNew);
				}
				_adapterG.notifyDataSetChanged();

				List<SampleGoodsDO> goodses = _logic.getGoodses();
				for (int i = 0; i < goodses.size(); i++) {
					if (goodses.get(i).getG() == gPre) {
						goodses.get(i).setG(gNew);
					}
				}
			}

			@Override
			public String urlPath() {
				return "sample/setG";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<>(2);
				rqMap.put("fk", ShopBean.getIns().getId());
				rqMap.put("gPre", gPre);
				rqMap.put("gNew", gNew);
				return rqMap;
			}
		});
	}

	/**
	 * A null goodsDO opens the dialog in add mode; otherwise the current name is preselected for
	 * editing.
	 */
	private void showDialogGoods(final SampleGoodsDO goodsDO) {
		final EditText etName = new EditText(getContext());
		int title;
		if (goodsDO != null) {
			etName.setText(goodsDO.getName());
			title = R.string.ag_dialog_set;
			etName.setSelection(goodsDO.getName().length());
		} else {
			etName.setHint(R.string.bg_hint_goods_name);
			title = R.string.agsa_title;
		}
		final AlertDialog dg = new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setView(etName)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, null)
				.create();
		dg.show();
		// As in showDialogG, the listener replaces the default one so an empty name keeps the
		// dialog open.
		dg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = etName.getText().toString().trim();
				if (name.length() == 0) {
					Toast.makeText(getContext(), R.string.ag_t_name_null, Toast.LENGTH_SHORT).show();
					return;
				}
				if (goodsDO == null) {
					rqAddGoods(dg, name);
				} else {
					rqSetGoods(dg, goodsDO, name);
				}
			}
		});
	}

	/**
	 * Rejects a name already in the list, scrolling to it, before any request is sent.
	 */
	private void rqAddGoods(final AlertDialog dg, final String name) {
		List<SampleGoodsDO> goodses = _goodses;
		if (goodses == null) {
			return;
		}
		int len = goodses.size();
		for (int i = 0; i < len; i++) {
			if (goodses.get(i).getName().equals(name)) {
				lvGoods.setSelection(i);
				Toast.makeText(getContext(), R.string.ag_t_name_exist, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				// The server returns the new id under "data"; the new goods takes the currently
				// checked g.
				_goodses.add(new SampleGoodsDO(BbgJSONUtil.getLong(jo, "data").longValue(),
						name, _adapterG.getGChecked()));
				_adapterGoods.notifyDataSetChanged();
				// Dismissed only on success, so the user can retry after a failed request.
				dg.dismiss();
			}

			@Override
			public String urlPath() {
				return "sample/addGoods";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>(2);
				map.put("name", name);
				map.put("fk", ShopBean.getIns().getId());
				return map;
			}
		});
	}

	private void rqSetGoods(final AlertDialog dg, final SampleGoodsDO goodsDO, final String name) {
		List<SampleGoodsDO> goodses = _goodses;
		long gid = goodsDO.getId();
		int len = goodses.size();
		for (int i = 0; i < len; i++) {
			// The id test skips the goods being edited, so saving its own name again does not
			// count as a duplicate.
			if (goodses.get(i).getName().equals(name) && goodses.get(i).getId() != gid) {
				lvGoods.setSelection(i);
				Toast.makeText(getContext(), R.string.ag_t_name_exist, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				goodsDO.setName(name);
				_adapterGoods.notifyDataSetChanged();
				dg.dismiss();
			}

			@Override
			public String urlPath() {
				return "sample/setGoods";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>(2);
				map.put("id", goodsDO.getId());
				map.put("name", name);
				return map;
			}
		});
	}

	protected void showDialogGoodsOpt(final SampleGoodsDO goodsDO, final int posiGoods) {
		Resources res = _actSample.getResources();
		CharSequence[] items = {res.getString(R.string.modify), res.getString(R.string.set_order),
				res.getString(R.string.goods_status_del)};
		new AlertDialog.Builder(_actSample).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cases follow the order of items: modify, set order, delete.
				switch (which) {
				case 0:
					showDialogGoods(goodsDO);
					break;
				case 1:
					showDialogSetSn(goodsDO, posiGoods);
					break;
				case 2:
					MyUtils.showConfirmDialogDel(_actSample, R.string.goods, goodsDO.getName(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									rqDelGoods(goodsDO, posiGoods);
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
	 * DialogSetSn works on the shared list and the goods at posiGoods, posting the shop id in map
	 * to the given path.
	 */
	private void showDialogSetSn(SampleGoodsDO goodsDO, final int posiGoods) {
		Map<String, Object> map = new HashMap<>();
		map.put("fk", ShopBean.getIns().getId());
		new DialogSetSn<>(_actSample, posiGoods, lvGoods,
				_goodses, R.string.mt2_d_set_order_title_goods, "sample/setGoodsSn", map);
	}

	private void rqDelGoods(final SampleGoodsDO goodsDO, final int posiGoods) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				// Removes by the position captured when the options dialog opened, not by id.
				_goodses.remove(posiGoods);
				_adapterGoods.notifyDataSetChanged();
			}

			@Override
			public String urlPath() {
				return "sample/delGoods";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<>();
				rqMap.put("id", goodsDO.getId());
				rqMap.put("editor", ShopBean.getIns().getUid());
				return rqMap;
			}
		});
	}

	/**
	 * Opened by a long press on a radio button; posi is that button's grid position.
	 */
	protected void showDialogGOpt(final short g, final int posi) {
		Resources res = _actSample.getResources();
		CharSequence[] items = {res.getString(R.string.modify), res.getString(R.string.goods_status_del)};
		new AlertDialog.Builder(_actSample).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showDialogG(g, posi);
					break;
				case 1:
					MyUtils.showConfirmDialogDel(_actSample, R.string.sample_g_min,
							(int) g + "g", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rqDelG(g, posi);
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
	 * Removes the value at posi from gs and moves the selection to a neighbour; goods that used
	 * the deleted value keep it.
	 */
	private void rqDelG(final short g, final int posi) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (!NetBbg.isSuc(jo)) {
					return;
				}
				short[] gs = _logic.getGs();
				if (gs.length > 1) {
					// Trace for gs [20, 50, 100]: posi 1 shifts 100 down, giving [20, 100] with
					// 100 checked; posi 2 gives [20, 50] with 50 checked, the value that was
					// before it.
					short[] gsNew = Arrays.copyOf(gs, gs.length - 1);
					if (posi < gsNew.length) {
						for (int i = posi, len = gsNew.length; i < len; i++) {
							gsNew[i] = gs[i + 1];
						}
						_adapterG.setGChecked(gsNew[posi]);
					} else {
						_adapterG.setGChecked(gsNew[posi - 1]);
					}
					_logic.setGs(gsNew);
				} else {
					// Deleting the last remaining value leaves an empty array and 0 as the checked
					// value.
					_adapterG.setGChecked((short) 0);
					_logic.setGs(new short[0]);
				}
				_adapterG.notifyDataSetChanged();
			}

			@Override
			public String urlPath() {
				return "sample/delG";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>();
				map.put("fk", ShopBean.getIns().getId());
				map.put("gPre", g);
				return map;
			}
		});
	}

	protected abstract BaseAdapter getAdapter();

	protected abstract void parseAndShowBox(JSONObject data);

	/**
	 * One RadioButton per entry of gs; _gChecked is the value given to goods added by rqAddGoods,
	 * and it is 0 when gs starts empty.
	 */
	protected class AdapterGRadio extends BaseAdapter {
		private short _gChecked;

		public AdapterGRadio() {
			short[] gs = _logic.getGs();
			if (gs.length > 0) {
				_gChecked = gs[0];
			}
		}

		@Override
		public int getCount() {
			return _logic.getGs().length;
		}

		@Override
		public Object getItem(int position) {
			return _logic.getGs()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			final RadioButton rb;
			if (v == null) {
				rb = new RadioButton(_actSample);
				v = rb;
			} else {
				rb = (RadioButton) v;
			}
			// gs is read from _logic on every call, so replacing it through setGs followed by a
			// notify is enough to refresh the grid.
			final short g = _logic.getGs()[position];
			rb.setText(new StringBuilder().append(g).append("g"));
			// Matched by value, so two equal entries in gs would both show as checked.
			rb.setChecked(g == _gChecked);
			rb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The buttons are not in a RadioGroup, so this redraw is what clears the
					// others; clicking an already checked button unchecks it, and then nothing
					// changes.
					if (rb.isChecked()) {
						_gChecked = g;
						notifyDataSetChanged();
					}
				}
			});
			rb.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The position lets rqSetG and rqDelG edit the same index of gs.
					showDialogGOpt(g, position);
					return true;
				}
			});
			return v;
		}

		short getGChecked() {
			return _gChecked;
		}

		void setGChecked(short gChecked) {
			this._gChecked = gChecked;
		}
	}
}
