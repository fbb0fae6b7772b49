/*
 * Goods-picking view on the sample screen that turns the checked goods into a meal order. It also
 * shows one pending order that can be cleared. Checking a goods row shows a grid of weights from
 * _logic.getGs(). The order button collects the checked goods into a request list and a matching
 * Og list, then asks for a meal. It then posts sample/addOrder. If today's orders already hold
 * that meal, or the server rejects the add, it offers to add only the goods still missing through
 * sample/addOg. When the shop's canteen is 0, a clear banner shows the order from
 * _logic.getOrderForClear(), fetching it first when it is absent.
 */
package com.seldevan.ct.sample;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ViewGoods2 extends ViewGoodsBase {

	/**
	 * Assigned in showForClear before the clear button gets its listener, so rqSetStatusClear's
	 * response can hide it.
	 */
	private View vClear;
	/**
	 * -1 means no meal chosen yet; otherwise it is 1, 2 or 4. It persists between dialogs so the
	 * last choice is preselected.
	 */
	private byte _meal = -1;
	/**
	 * Separator placed between a goods name and its weight in Og display text.
	 */
	private final String _weightSplit;

	public ViewGoods2(ActSample context, String ogSplit) {
		super(context);
		this._weightSplit = ogSplit;
		View vOrder = findViewById(R.id.sgv_tv_order);
		vOrder.setVisibility(View.VISIBLE);
		vOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickAddOrder();
			}
		});
		initForClear();
	}

	private void initForClear() {
		ShopBean shop = ShopBean.getIns();
		// The clear banner applies only to shops whose canteen is 0.
		if (shop.getCanteen() == 0) {
			// Uses the order cached in _logic when present and fetches it only when it is null.
			if (_logic.getOrderForClear() == null) {
				rqForClear(shop);
			} else {
				showForClear();
			}
		}
	}

	private void rqForClear(final ShopBean shop) {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// Parsed with the constructor that prefers "mealNew", then cached in _logic so
					// the view can reuse it without refetching.
					_logic.setOrderForClear(new SampleOrderDO(BbgJSONUtil.getJSONObject(jo, "data"), _weightSplit));
					showForClear();
				}
			}
			@Override
			public StringBuilder urlPathAndData() {
				// Builds a path such as sample/getForClear?id=<shop id>&tag=<sample tag>.
				return new StringBuilder("sample/getForClear").append("?id=")
						.append(shop.getId()).append("&tag=").append(shop.getSample());
			}
		});
	}

	private void showForClear() {
		vClear = findViewById(R.id.sgv_v_clear);
		vClear.setVisibility(View.VISIBLE);
		final SampleOrderDO orderDO = _logic.getOrderForClear();
		// The time shown is the first status record's time, which is the order's creation entry.
		final String time = MyUtils.getFormatDateNoYearSingleLine(orderDO.getStatuses().get(0).getTime());
		((TextView)findViewById(R.id.sgv_tv_time)).setText(time);
		((TextView)findViewById(R.id.sgv_tv_meal)).setText(orderDO.getMealResid());
		StringBuilder ogs = orderDO.getSbOgs();
		((TextView)findViewById(R.id.sgv_tv_og)).setText(ogs.substring(0, ogs.length()-2));

		findViewById(R.id.sgv_tv_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogClear(orderDO, time);
			}
		});
	}

	private void showDialogClear(final SampleOrderDO orderDO, String time) {
		new AlertDialog.Builder(_actSample)
				.setTitle(R.string.dialog_alert)
				.setMessage(_actSample.getString(R.string.sample_clear_dm)
						.replace("?", new StringBuilder(time.substring(0, 5)).append(_actSample.getString(orderDO.getMealResid())))
				)
				.setPositiveButton(R.string.sample_clear, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqSetStatusClear(orderDO);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create()
				.show();
	}

	private void rqSetStatusClear(final SampleOrderDO orderDO) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// On success the banner is hidden and the cached order is set to null, so the
					// next initForClear fetches again.
					vClear.setVisibility(View.GONE);
					_logic.setOrderForClear(null);
					Toast.makeText(_actSample, R.string.sample_clear_t_suc, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public String urlPath() {
				return "sample/setOrderStatus";
			}
			@Override
			public Map<String, Object> request() {
				ShopBean shop = ShopBean.getIns();
				Map<String, Object> map = new HashMap<>(4);
				map.put("id", orderDO.getId());
				map.put("status", SampleOrderDO.STATUS_DESTROY);
				map.put("editor", shop.getUid());
				map.put("name", shop.getMyName());
				return map;
			}
		});
	}

	@Override
	protected BaseAdapter getAdapter() {
		return new AdapterGoods();
	}

	@Override
	protected void parseAndShowBox(JSONObject jo) {
	}

	/**
	 * Builds rqOgs (request maps) and ogs (Og objects) in the same index order. showDialogSameMeal
	 * later removes matching entries by one shared index from both lists.
	 */
	private void clickAddOrder() {
		final Context ctx = getContext();
		final List<Map<String, Object>> rqOgs = new ArrayList<>();
		final ArrayList<SampleOrderDO.Og> ogs = new ArrayList<>();

		List<SampleGoodsDO> goodses = _goodses;
		final List<SampleGoodsDO> goodsesChecked = new ArrayList<>();
		for (int i=0, len=goodses.size(); i<len; i++) {
			if (goodses.get(i).isChecked()) {
				SampleGoodsDO goodsDO = goodses.get(i);
				Map<String, Object> og = new HashMap<>(2);
				og.put("gid", goodsDO.getId());
				og.put("name", goodsDO.getName());
				// A weight is sent only when it is positive, matching Og's display rule.
				if (goodsDO.getG()>0) {
					og.put("g", goodsDO.getG());
				}
				rqOgs.add(og);
				ogs.add(new SampleOrderDO.Og(goodsDO.getName(), goodsDO.getG(), _weightSplit));
				goodsesChecked.add(goodsDO);
			}
		}
		// Nothing checked means no dialog and no request.
		if (rqOgs.isEmpty()) {
			Toast.makeText(ctx, R.string.sample_t_no_goods, Toast.LENGTH_SHORT).show();
			return;
		}

		CharSequence[] items = new CharSequence[]{
				ctx.getString(R.string.breakfast),
				ctx.getString(R.string.lunch),
				ctx.getString(R.string.dinner)};
		final AlertDialog dg = new AlertDialog.Builder(getContext())
				.setTitle(R.string.sample_dt_meal)
				.setSingleChoiceItems(items, _meal<0 ? -1 : _meal/2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Row 0, 1, 2 becomes meal 1, 2, 4.
						_meal = (byte) (1<<which);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sample_tv_add_order, null)
				.create();
		dg.show();
		// The listener is set after show() because getButton returns a button only once the dialog
		// is shown. Replacing the default handler keeps the dialog open when no meal is chosen.
		dg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_meal < 0) {
					Toast.makeText(ctx, R.string.sample_dt_meal, Toast.LENGTH_SHORT).show();
					return;
				}
				rqAddOrder(rqOgs, ogs, goodsesChecked);
				dg.dismiss();
			}
		});
	}
	private void rqAddOrder(final List<Map<String, Object>> rqOgs,
							final ArrayList<SampleOrderDO.Og> ogs,	final List<SampleGoodsDO> goodsesChecked) {
		// Key for today's orders; it must match the keys used by _logic.getOrders() and
		// _logic.add.
		final int day = _logic.getDay(Calendar.getInstance());
		SparseArray<List<SampleOrderDO>> orders = _logic.getOrders();

		// Only the last entry (largest day key) is compared with today. Its orders are searched newest-first,
		// and a local same-meal hit skips the server call.
		if (orders != null && orders.size() > 0) {
			int dayMax = orders.keyAt(orders.size() - 1);
			if (dayMax == day) {
				List<SampleOrderDO> dayOrders = orders.valueAt(orders.size() - 1);
				for (int i=dayOrders.size()-1; i>-1; i--) {
					SampleOrderDO orderDO = dayOrders.get(i);
					if (orderDO.getMeal() == _meal) {
						showDialogSameMeal(day, orderDO, rqOgs, ogs, goodsesChecked);
						return;
					}
				}
			}
		}

		// On success a local order is built with the returned id and the chosen meal, then stored
		// under today's key. Any other response is read as the existing same-meal order in "data".
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					SampleOrderDO order = new SampleOrderDO(BbgJSONUtil.getLong(jo, "data", 0), _meal, ogs);
					_logic.add(order, day);
					_actSample.addOrder(order);
					resetGoodsChecked(goodsesChecked);
				} else {
					JSONObject jsonObject = BbgJSONUtil.getJSONObject(jo, "data");
					// Parsed with the explicit _meal, so the existing order's JSON meal fields are
					// not consulted.
					SampleOrderDO orderDO = new SampleOrderDO(jsonObject, _meal, _weightSplit);
					showDialogSameMeal(day, orderDO, rqOgs, ogs, goodsesChecked);
				}
			}
			@Override
			public String urlPath() {
				return "sample/addOrder";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>(5);
				ShopBean shop = ShopBean.getIns();
				map.put("uid", shop.getUid());
				map.put("sid", shop.getId());
				// "did" is sent only when the shop has a canteen.
				if (shop.getCanteen() > 0) {
					map.put("did", shop.getCanteen());
				}
				// Both meal fields carry the same value.
				map.put("mealNew", _meal);
				map.put("meal", _meal);
				map.put("day", day);
				map.put("ogs", rqOgs);
				return map;
			}
		});
	}

	/**
	 * Mutates ogs and rqOgs in place, removing goods whose names already appear in the existing
	 * order. For example, existing a,b and new b,c give common "b", only-existing "a", and leave
	 * only c to send.
	 */
	private void showDialogSameMeal(int day, final SampleOrderDO order,
							   final List<Map<String, Object>> rqOgs,	final ArrayList<SampleOrderDO.Og> ogs,
							   final List<SampleGoodsDO> goodsesChecked) {
		ArrayList<SampleOrderDO.Og> ogsCur = order.getOgs();

		StringBuilder sbCommon = new StringBuilder();
		StringBuilder sbOnlyPre = new StringBuilder();

		// drop goods already in the existing order from the new request
		for (int i=0, leni=ogsCur.size(); i<leni; i++) {
			String ogCur = ogsCur.get(i).getName();
			int j=0, lenj = ogs.size();
			for (; j<lenj; j++) {
				if (ogCur.equals(ogs.get(j).getName())) {
					sbCommon.append(ogCur).append(", ");
					// Removing the same index from both lists keeps them aligned; lenj is re-read
					// for each existing item, so the shrinking list is handled.
					ogs.remove(j);
					rqOgs.remove(j);
					break;
				}
			}
			// The inner loop ran to the end, so this existing item has no match among the new
			// goods.
			if (j == lenj) {
				sbOnlyPre.append(ogCur).append(", ");
			}
		}
		// Every chosen item is already ordered, so the only choices are to acknowledge or to
		// reprint the existing order.
		if (ogs.isEmpty()) {
			new AlertDialog.Builder(_actSample)
					.setTitle(R.string.dialog_alert)
					.setMessage(R.string.sample_dm_meal_exist)
					.setNegativeButton(R.string.known, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resetGoodsChecked(goodsesChecked);
						}
					})
					.setPositiveButton(R.string.dbt_print_again, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_actSample.print(order);
							resetGoodsChecked(goodsesChecked);
						}
					})
					.create().show();
		} else {
			Resources res = getResources();
			StringBuilder sbMsg = new StringBuilder(res.getString(R.string.sample_dm_meal_exist))
					.append(res.getString(R.string.sample_dm_meal_exist0));
			if (sbCommon.length() > 0) {
				sbMsg.append(res.getString(R.string.sample_dm_meal_exist1)
						.replace("$", sbCommon.substring(0, sbCommon.length() - 2)));
			}
			if (sbOnlyPre.length() > 0) {
				sbMsg.append(res.getString(R.string.sample_dm_meal_exist2)
						.replace("$", sbOnlyPre.substring(0, sbOnlyPre.length() - 2)));
			}
			if (ogs.size() > 0) {
				StringBuilder sbNew = new StringBuilder();
				for (int i=0, len=ogs.size(); i<len; i++) {
					// Og.toString gives getCont, so each new item shows its weight and makers.
					sbNew.append(ogs.get(i)).append(", ");
				}
				sbMsg.append(res.getString(R.string.sample_dm_meal_exist3)
						.replace("$", sbNew.substring(0, sbNew.length() - 2)));
			}
			new AlertDialog.Builder(_actSample)
					.setTitle(R.string.dialog_alert)
					.setMessage(sbMsg)
					.setPositiveButton(R.string.sample_dt_meal_print_new, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The positive button prints only the added goods; the neutral button
							// prints the whole updated order.
							rqAddOg(order, rqOgs, ogs, true, goodsesChecked);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.setNeutralButton(R.string.sample_dt_meal_print_all, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							rqAddOg(order, rqOgs, ogs, false, goodsesChecked);
						}
					})
					.create()
					.show();
		}
	}
	private void rqAddOg(final SampleOrderDO order, final List<Map<String, Object>> rqOgs,
						 final ArrayList<SampleOrderDO.Og> ogsNew, final boolean isPrintAddOnly, final List<SampleGoodsDO> goodsesChecked) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new goods are appended to the in-memory order, so a later same-meal
					// check sees them as already present.
					order.getOgs().addAll(ogsNew);
					if (isPrintAddOnly) {
						_actSample.print(order, ogsNew);
					} else {
						_actSample.print(order);
					}
					resetGoodsChecked(goodsesChecked);
				}
			}
			@Override
			public String urlPath() {
				return "sample/addOg";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>();
				map.put("id", order.getId());
				map.put("ogs", rqOgs);
				return map;
			}
		});
	}

	/**
	 * Flips each collected item with exchangeChecked, the same call the checkbox click uses, then
	 * redraws the list.
	 */
	private void resetGoodsChecked(List<SampleGoodsDO> goodsesChecked) {
		int len = goodsesChecked.size();
		for (int i=0; i<len; i++) {
			goodsesChecked.get(i).exchangeChecked();
		}
		_adapterGoods.notifyDataSetChanged();
	}

	private class AdapterGoods extends BaseAdapter {

		private LayoutInflater _inf;
		AdapterGoods() {
			_inf = LayoutInflater.from(_actSample);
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
			ViewHolder holder;
			if (v == null) {
				// The view is inflated with a null parent, so the row's own layout parameters are
				// not applied.
				v = _inf.inflate(R.layout.sample_goods_item, null);
				holder = new ViewHolder();
				v.setTag(holder);

				holder.cbName = (CheckBox) v.findViewById(R.id.sgi_cb);
				holder.gvG = (GridView) v.findViewById(R.id.sgi_gv);

				holder.gvG.setVisibility(View.VISIBLE);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			final SampleGoodsDO goodsDO = _goodses.get(position);
			// Only checked goods get a weight grid; unchecked rows clear the adapter so a recycled
			// row shows no stale weights.
			if (goodsDO.isChecked()) {
				holder.gvG.setAdapter(new AdapterGoodsGRadio(goodsDO));
			} else {
				holder.gvG.setAdapter(null);
			}
			holder.cbName.setChecked(goodsDO.isChecked());
			holder.cbName.setText(goodsDO.getName());
			// Listeners are reattached on every bind so a recycled row acts on the item at its
			// current position.
			holder.cbName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goodsDO.exchangeChecked();
					notifyDataSetChanged();
				}
			});
			holder.cbName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showDialogGoodsOpt(goodsDO, position);
					return true;
				}
			});
			return v;
		}
	}
	private class ViewHolder {
		CheckBox cbName;
		GridView gvG;
	}
	/**
	 * Shows one radio button per weight in _logic.getGs(). A button is checked when its weight
	 * equals the goods' current g.
	 */
	private class AdapterGoodsGRadio extends BaseAdapter {
		SampleGoodsDO _goods;
		AdapterGoodsGRadio(SampleGoodsDO goods) {
			this._goods = goods;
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
		public View getView(int position, View v, ViewGroup parent) {
			RadioButton rb;
			if (v == null) {
				// Each cell is a plain RadioButton created in code, with no layout.
				rb = new RadioButton(_actSample);
				v = rb;
			} else {
				rb = (RadioButton)v;
			}
			final short g = _logic.getGs()[position];
			rb.setText(new StringBuilder().append(g).append('g'));
			rb.setChecked(g == _goods.getG());
			rb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the goods' weight and rebinds all cells, so only the matching weight
					// stays checked.
					_goods.setG(g);
					notifyDataSetChanged();
				}
			});
			return v;
		}
	}

}
