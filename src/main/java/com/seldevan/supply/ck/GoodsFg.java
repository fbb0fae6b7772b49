/*
 * Shows the shop's goods in a list and lets the user add, edit, take offline or online, reorder
 * and delete them. The list shown is the same list object that LogicCk holds, so LogicCk must have
 * loaded its goods before onActivityCreated runs, and any edit made here is visible to every other
 * reader of that list. The top-bar icon opens GoodsActCk with no extra to add an item, and a tap
 * opens it with the row position to edit one. A long press opens a three-option dialog. Status and
 * delete changes go to the server and touch the local list only after a success response, then
 * redraw the adapter.
 */
package com.seldevan.supply.ck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class GoodsFg extends Fragment {
	@InjectView(id = R.id.bal_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.bal_lv)
	private ListView lvGoods;

	private AdapterGoods _adapterGoods;
	private List<GoodsDO> _goodses;
	private LayoutInflater _inf;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept because AdapterGoods inflates its row views with it later.
		_inf = inflater;
		return inflater.inflate(R.layout.base_act_lv, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This fills the @InjectView fields wtb and lvGoods, so every use of them below depends on
		// this call coming first.
		InjectUtil.inject(this);

		wtb.setText(R.string.goods);
		wtb.setGoneBack();
		wtb.setOnClickListenerRightIv(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getContext(), GoodsActCk.class), 0);
			}
		});
		// This is LogicCk's own list, not a copy, so removing or changing an item here also
		// changes the cache.
		_goodses = LogicCk.getIns().getGoodses();
		_adapterGoods = new AdapterGoods();
		lvGoods.setAdapter(_adapterGoods);

		lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getContext(), GoodsActCk.class);
				// The position under extra "A" tells GoodsActCk which item to edit; the add path
				// from the top bar sends no extra.
				intent.putExtra("A", position);
				startActivityForResult(intent, 0);
			}
		});
		lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDialogOpt(position);
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing is reloaded here: the adapter only redraws from the shared list, so any change
		// has to be in that list already.
		if(resultCode == Activity.RESULT_OK) {
			_adapterGoods.notifyDataSetChanged();
			return;
		}
	}

	private void showDialogOpt(final int position) {
		final GoodsDO goods = _goodses.get(position);
		CharSequence[] opts = { getString(R.string.goods_status_offline), getString(R.string.set_order),
				getString(com.seldevan.common.R.string.del) };
		// Status 0 is online, the same test the row uses to hide the offline marker. Any positive
		// status, for example 2, replaces the first option with the put-online label.
		if (goods.getStatus() > 0) {
			opts[0] = getString(R.string.status_opt_online);
		}
		new AlertDialog.Builder(getContext()).setItems(opts, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					rqSetStatus(goods);
					break;
				case 1:
					setSn(position);
					break;
				case 2:
					del(position, goods);
					break;
				default:
					break;
				}
			}
		}).create().show();
	}

	private void rqSetStatus(final GoodsDO goods) {
		// The status toggles: 0 becomes 2, and any other value becomes 0. For example, an item at
		// 2 sends 0.
		final int statusEnd = goods.getStatus() == 0 ? 2 : 0;
		NetBbg.PostBbg post = new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The local status changes only after the server reports success, so a failed
					// request leaves the list untouched.
					goods.setStatus((byte) statusEnd);
					_adapterGoods.notifyDataSetChanged();
				}
			}

			@Override
			public String urlPath() {
				return "ck/setGoodsStatus";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> rqMap = new HashMap<String, Object>(4);
				rqMap.put("id", goods.getId());
				// The status is sent as a byte, the same type that is stored locally on success.
				rqMap.put("status", (byte) statusEnd);
				ShopBean shop = ShopBean.getIns();
				rqMap.put("fk", shop.getId());
				rqMap.put("editor", shop.getUid());
				return rqMap;
			}
		};
		NetBbg.postBbgUi(post);
	}

	private void setSn(int position) {
		// Only the shop id is put in the request map here; the dialog gets the list, the position,
		// the list view and the path to post to.
		Map<String, Object> rqMap = new HashMap<String, Object>(3);
		rqMap.put("fk", ShopBean.getIns().getId());
		new DialogSetSn<GoodsDO>(getContext(), position, lvGoods, _goodses, R.string.set_order, "ck/setGoodsSn", rqMap);
	}

	private void del(final int position, final GoodsDO goods) {
		// A confirmation dialog comes first, and the delete request is posted only from its
		// confirm listener.
		MyUtils.showConfirmDialogDel(getContext(), R.string.goods, goods.getName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NetBbg.postBbgUi(new NetBbg.PostBbg() {
					@Override
					public void response(JSONObject jo) {
						if (NetBbg.isSuc(jo)) {
							// The item is removed by the object captured when the dialog opened,
							// and only after the server confirms.
							_goodses.remove(goods);
							_adapterGoods.notifyDataSetChanged();
						}
					}

					@Override
					public String urlPath() {
						return "ck/delGoods";
					}

					@Override
					public Map<String, Object> request() {
						Map<String, Object> rqMap = new HashMap<String, Object>(4);
						rqMap.put("id", goods.getId());
						ShopBean shop = ShopBean.getIns();
						rqMap.put("fk", shop.getId());
						rqMap.put("editor", shop.getUid());
						return rqMap;
					}
				});
			}
		});
	}

	private class AdapterGoods extends BaseAdapter {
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
			// The row id is just the position, so it is not stable across removals.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.supply_item_goods, null);
				v.setTag(holder);
				holder.tvName = (TextView) v.findViewById(R.id.sig_tv_name);
				holder.tvAbs = (TextView) v.findViewById(R.id.sig_tv_abs);
				holder.tvPrice = (TextView) v.findViewById(R.id.sig_tv_price);
				holder.tvUnit = (TextView) v.findViewById(R.id.sig_tv_unit);
				holder.vSoldout = v.findViewById(R.id.sig_tv_offline);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			GoodsDO goods = _goodses.get(position);
			holder.tvName.setText(goods.getName());
			// Each branch sets visibility explicitly, so a recycled row that had a summary does
			// not keep showing it for an item with a null summary.
			if (goods.getAbs() != null) {
				holder.tvAbs.setText(goods.getAbs());
				holder.tvAbs.setVisibility(View.VISIBLE);
			} else {
				holder.tvAbs.setVisibility(View.GONE);
			}
			holder.tvPrice.setText(MyUtils.getMoneyWithLabel(goods.getPrice()));
			// The unit is shown after a slash; a unit of "kg" displays as "/kg".
			holder.tvUnit.setText(new StringBuilder("/").append(goods.getUnit()));

			// Any nonzero status shows the offline marker, which matches the toggle values 0 and
			// 2.
			if (goods.getStatus() == 0) {
				holder.vSoldout.setVisibility(View.GONE);
			} else {
				holder.vSoldout.setVisibility(View.VISIBLE);
			}
			return v;
		}
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvAbs;
		TextView tvPrice;
		TextView tvUnit;
		View vSoldout;
	}
}
