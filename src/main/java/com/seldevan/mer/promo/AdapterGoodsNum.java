/*
 * A list adapter that lets the user tick goods and enter a quantity for one VIP or coupon entry,
 * chosen by type and the fk key. Goods come from LogicFilling, either at once or through a watcher
 * once they load, and the adapter attaches itself to the ListView only then. packRqData compares
 * the rows on screen with each item's stored quantity and fills a request map with add, set and
 * delete entries, recording the new quantities. setSuc then writes those recorded quantities back
 * into the goods, so it must be called after packRqData and only once the request has succeeded.
 */
package com.seldevan.mer.promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.MapLongToInt;
import com.seldevan.mer.filling.FillingGoodsDO;
import com.seldevan.mer.filling.LogicFilling;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdapterGoodsNum extends BaseAdapter {
	private LayoutInflater _inf;
	private List<FillingGoodsDO> _goodses;
	private MapLongToInt _mapIdNums;
	private ListView _lv;
	private int _type;
	/**
	 * Quantities per position recorded by packRqData and applied by setSuc, where -1 marks an
	 * unchecked item.
	 */
	private int[] _numsNew;
	private long _fk;
	/**
	 * One of these values is passed as _type to FillingGoodsDO.getNum and setNum to select which
	 * quantity is read or written.
	 */
	public static final int TYPE_VIP = 0;
	public static final int TYPE_COUPONS = 1;

	public AdapterGoodsNum(ListView lv, int type, long fk) {
		_inf = LayoutInflater.from(lv.getContext());
		_lv = lv;
		_type = type;
		_fk = fk;
		// A null result means the goods are not loaded yet. The watcher's init callback then
		// performs the same setup when the list arrives.
		_goodses = LogicFilling.getIns().init(lv.getContext());
		if (_goodses == null) {
			LogicFilling.getIns().addGoodsWatcher(new LogicFilling.FillingGoodsWatcher() {
				@Override
				public boolean init(List<FillingGoodsDO> goodses) {
					initGoodses(goodses);
					return true;
				}

				@Override
				public void add(FillingGoodsDO goodsDO) {
				}

				@Override
				public void set(FillingGoodsDO goodsDO) {
				}

				@Override
				public void del(FillingGoodsDO goodsDO, int posi) {
				}
			});
		} else {
			initGoodses(_goodses);
		}
	}

	private void initGoodses(List<FillingGoodsDO> goodses) {
		_goodses = goodses;
		// The adapter is attached only here, so the ListView stays empty until the goods list
		// exists. _numsNew is sized to match that list.
		_lv.setAdapter(this);
		_numsNew = new int[goodses.size()];
	}

	public void initData(MapLongToInt mapIdNums) {
		_mapIdNums = mapIdNums;
	}

	@Override
	public int getCount() {
		return _goodses.size();
	}

	@Override
	public Object getItem(int position) {
		return _goodses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _inf.inflate(R.layout.promo_dialog_item_goods, null);
			holder = new ViewHolder();
			v.setTag(holder);
			holder.cbName = (CheckBox) v.findViewById(R.id.pdig_cb_name);
			holder.etNum = (EditText) v.findViewById(R.id.pdig_et_num);
			holder.tvUnit = (TextView) v.findViewById(R.id.pdig_tv_unit);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		FillingGoodsDO goods = _goodses.get(position);
		holder.cbName.setText(goods.getName());
		// Only a stored quantity above zero shows the row as checked with its number. A quantity
		// of 0 or -1 shows it unchecked with the quantity field hidden.
		int num = goods.getNum(_type, _fk);
		if (num > 0) {
			holder.cbName.setChecked(true);
			holder.etNum.setText(MyUtils.tranInt3ToString(num));
			holder.etNum.setVisibility(View.VISIBLE);
			holder.tvUnit.setVisibility(View.VISIBLE);
			holder.tvUnit.setText(goods.getUnit());
		} else {
			holder.cbName.setChecked(false);
			holder.etNum.setVisibility(View.GONE);
			holder.tvUnit.setVisibility(View.GONE);
		}
		final ViewHolder holder1 = holder;
		// The listener is replaced on every bind because rows are recycled. It only shows or hides
		// the quantity field, and the entered value is read later by packRqData.
		holder.cbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					holder1.etNum.setVisibility(View.VISIBLE);
					holder1.tvUnit.setVisibility(View.VISIBLE);
					holder1.tvUnit.setText(goods.getUnit());
				} else {
					holder1.etNum.setVisibility(View.GONE);
					holder1.tvUnit.setVisibility(View.GONE);
				}
			}
		});
		return v;
	}

	public boolean packRqData(Map<String, Object> rqMap) {
		List<Map<String, Object>> rqAdd = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rqSet = new ArrayList<Map<String, Object>>();
		List<Long> rqDel = new ArrayList<Long>();
		List<FillingGoodsDO> goodses = _goodses;
		ListView lv = _lv;
		int type = _type;
		int[] numsNew = _numsNew;
		long fk = _fk;
		int len = goodses.size();
		// Only visible rows have child views. getChildAt(i - first) returns null for rows scrolled
		// out of view, and those rows keep their stored quantity unchanged. For example, with
		// first 3, item 5 is child 2.
		int first = lv.getFirstVisiblePosition();
		for (int i = 0; i < len; i++) {
			int numCur;
			View row = lv.getChildAt(i - first);
			if (row == null) {
				numCur = goodses.get(i).getNum(type, fk);
			} else if (((CheckBox) row.findViewById(R.id.pdig_cb_name)).isChecked()) {
				numCur = MyUtils.tranStringToInt3((EditText) row.findViewById(R.id.pdig_et_num));
				// When the parser returns either extreme value, the entry is treated as missing. A
				// "quantity cannot be empty" toast is shown and true is returned before rqMap has
				// been touched.
				if (numCur == Integer.MAX_VALUE || numCur == Integer.MIN_VALUE) {
					Toast.makeText(lv.getContext(), "数量不能为空", Toast.LENGTH_SHORT).show();
					return true;
				}
			} else {
				numCur = -1;
			}
			FillingGoodsDO goods = goodses.get(i);
			int numPre = goods.getNum(type, fk);
			// An item that was absent (numPre < 0) becomes an add, a newly unchecked item becomes
			// a delete by id, and any other change becomes a set. For example, -1 to 5 adds {gid,
			// num 5}, 5 to -1 deletes, and 5 to 8 sets num 8.
			if (numPre != numCur) {
				if (numPre < 0) {
					rqAdd.add(getRqItem(goods, numCur));
				} else if (numCur < 0) {
					rqDel.add(goods.getId());
				} else {
					rqSet.add(getRqItem(goods, numCur));
				}
			}
			numsNew[i] = numCur;
		}
		// Each key is written only when its list is non-empty, so rqMap stays unchanged when
		// nothing differs. A return of false means packing succeeded.
		if (rqAdd.size() > 0) {
			rqMap.put("addGoods", rqAdd);
		}
		if (rqSet.size() > 0) {
			rqMap.put("setGoods", rqSet);
		}
		if (rqDel.size() > 0) {
			rqMap.put("delGoods", rqDel);
		}
		return false;
	}

	/**
	 * Builds one add or set entry carrying the goods id under "gid" and the new quantity under
	 * "num".
	 */
	private Map<String, Object> getRqItem(FillingGoodsDO goods, int numCur) {
		Map<String, Object> rsMap = new HashMap<String, Object>();
		rsMap.put("gid", goods.getId());
		rsMap.put("num", numCur);
		return rsMap;
	}

	/**
	 * Writes each recorded quantity, including -1 for removed items, into its goods entry. It then
	 * resets the pending array to zeros of the same length.
	 */
	public void setSuc() {
		List<FillingGoodsDO> goodses = _goodses;
		int type = _type;
		long fk = _fk;
		int[] numsNew = _numsNew;
		int len = numsNew.length;
		for (int i = 0; i < len; i++) {
			goodses.get(i).setNum(type, fk, numsNew[i]);
		}
		_numsNew = new int[len];
	}

	private class ViewHolder {
		CheckBox cbName;
		EditText etNum;
		TextView tvUnit;
	}
}
