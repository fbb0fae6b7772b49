/*
 * Shows one level of a nested category tree in a ListView, using the category list held by an
 * ICata father. The checked row hosts a child ListView whose AdaC is created the first time that
 * row is drawn checked, and the child keeps a link back to this adapter in _adaFather. A tap
 * changes the father's checked position and tells the MainFgGoods tab which category is now
 * selected. With goods permission, a long press opens a menu to rename, add a sub-category,
 * reorder, change status or delete. Server replies update the BeanCata objects, the father's
 * checked position and each category's posi index before the rows are redrawn.
 */
package com.seldevan.wholesale.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.activity.ActMain;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class AdaC extends BaseAdapter {
	private MainFgGoods _tab;
	private List<BeanCata> _catas;
	private ICata _father;
	/**
	 * Adapter of the level above. It is set only on child levels, by the parent's getView, and
	 * stays null at the top level; rqDel uses it when a level's last child is removed.
	 */
	private AdaC _adaFather;
	private Context _context;
	private boolean _hasPermGoods;
	private ListView _lvContainer;
	private ShopBean _shop = ShopBean.getIns();
	private int ctApp, ctWhite;
	private Resources mResources;
	/**
	 * Index of the last row, used to hide its bottom divider. It is -1 when the list is empty and
	 * is recomputed in notifyDataSetChanged.
	 */
	private int posiLast;
	
	AdaC(MainFgGoods tab, ICata father, ListView lvContainer,
			boolean hasPermGoods) {
		_tab = tab;
		_father = father;
		_catas = father.getCatas();
		_context = tab.getContext();
		mResources = _context.getResources();
		
		ctApp = mResources.getColor(R.color.app_style);
		ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
		
		posiLast = _catas.size() - 1;
		
		_hasPermGoods = hasPermGoods;
		// Pushes the father's current checked category to the tab at once, so the selection is
		// correct before any tap.
		if (_catas.size() > 0)
			tab.setSelectedCata(father.getCataChecked());
		_lvContainer = lvContainer;
		// Registers this adapter with its father.
		father.setAdaC(this);
	}

	@Override
	public int getCount() {
		return _catas.size();
	}

	@Override
	public Object getItem(int position) {
		return _catas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed before the redraw so that adds and removes move the hidden bottom divider to
		// the new last row.
		posiLast = _catas.size() - 1;
		super.notifyDataSetChanged();
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
			v = LayoutInflater.from(_context).inflate(R.layout.goods_item_cata,
					null);
		
		ViewHolder holder = new ViewHolder();
		holder.vAll = v.findViewById(R.id.gicata_v);
		holder.vLine = v.findViewById(R.id.gicata_line);
		holder.vLineBottom = v.findViewById(R.id.gicata_line_bottom);
		holder.vOffline = v.findViewById(R.id.gicata_tv_offline);
		holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
		holder.lv = (ListView) v.findViewById(R.id.gicata_lv_child);
		final BeanCata cata = _catas.get(position);
		holder.tv.setText(cata.getName());
		final boolean isChecked = position == _father.getCataCheckedPosi();
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}
		
		// Also hides the divider of the row just above the checked one. For example, with row 3
		// checked, row 2 loses its bottom line, so no divider sits on top of the white checked
		// row.
		if (position == posiLast || position + 1 == _father.getCataCheckedPosi())
			holder.vLineBottom.setVisibility(View.GONE);
		else
			holder.vLineBottom.setVisibility(View.VISIBLE);
		holder.lv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		holder.vOffline.setVisibility(
				cata.getStatus() == 2 ? View.VISIBLE : View.GONE);
		if (isChecked && cata.getCatas() != null) {
			// The child level's adapter is made the first time its father shows checked, with this
			// one as its father's; it registers itself with the father.
			if (cata.getAdapter() == null)
				new AdaC(_tab, cata, holder.lv, _hasPermGoods)._adaFather = this;
			// The child adapter is attached again on every redraw of the checked row and
			// refreshed, so it picks up changes made while the row was collapsed.
			holder.lv.setAdapter(cata.getAdapter());
			cata.getAdapter().notifyDataSetChanged();
			
			holder.vLine.setVisibility(View.VISIBLE);
			holder.vLine.setBackgroundResource(R.color.brown1);
		} else {
			holder.lv.setAdapter(null);
			holder.vLine.setVisibility(View.GONE);
		}
		
		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the row that is already checked does nothing.
				if (!isChecked) {
					((ActMain) _context).delayAutoRestart();
					setItemSelected(position);
				}
			}
		});
		// The long-press menu is attached only when goods permission was granted.
		if (_hasPermGoods)
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((ActMain) _context).delayAutoRestart();
					showSetDialog(cata, position);
					return true;
				}
			});
		return v;
	}

	private class ViewHolder {
		View vAll, vLine, vLineBottom, vOffline;
		ListView lv;
		TextView tv;
	}

	/**
	 * Sets the father's checked row, redraws, then gives the tab the checked category held inside
	 * the newly checked row, not that row itself.
	 */
	void setItemSelected(int posi) {
		_father.setCataCheckedPosi(posi);
		notifyDataSetChanged();
		_tab.setSelectedCata(_catas.get(posi).getCataChecked());
	}

	/**
	 * Called by DialogSetSn after it moves a row of this level from index from to index to.
	 */
	private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify = new DialogSetSn.PositionChangeNotify() {
		@Override
		public void positionChangeNotify(int from, int to) {
			notifyDataSetChanged();
			synCataPosi(from, to);
			LogicGoods.getIns().notifySetCataSn(_catas.get(to));
			int posiChecked = _father.getCataCheckedPosi();
			// Keeps the father's checked index on the same category. Moving 1 to 4 with 3 checked
			// gives 2, since rows 2 to 4 shift up. Moving 4 to 1 with 2 checked gives 3.
			if (from == posiChecked)
				_father.setCataCheckedPosi(to);
			else if ((to < from)) {
				if (posiChecked < from && posiChecked >= to)
					_father.setCataCheckedPosi(posiChecked + 1);
			} else {
				if (posiChecked <= to && posiChecked > from)
					_father.setCataCheckedPosi(posiChecked - 1);
			}
		}

		// Rewrites this level's position index of the categories in the moved range
		@SuppressWarnings("unchecked")
		private void synCataPosi(int from, int to) {
			int posiIgnore;
			// posiIgnore is the slot of this level in each category's posi array. It is 0 at the
			// top level and otherwise equals the length of the father's posi array, so a child of
			// a depth-1 father writes slot 1.
			if (_father instanceof LogicGoods)
				posiIgnore = 0;
			else posiIgnore = ((BeanCata) _father).getPosi().length;
			// Swaps the bounds so the loop runs from low to high and covers every row between
			// them.
			if (from > to) {
				int temp = from;
				from = to;
				to = temp;
			}
			BeanCata cata;
			for (int i = from; i <= to; i++) {
				cata = _catas.get(i);
				cata.getPosi()[posiIgnore] = i;
			}
		}
	};
	
	private void showSetDialog(final BeanCata cata, final int position) {
		Context context = _context;
		
		String[] items = context.getResources().getStringArray(R.array.opt_goods_cata);
		// When MyUtils.and reports bit 2 in the status, menu item 3 is relabelled as the online
		// option, and the same flag goes to setCatalogStatus as setToNormal.
		final boolean isSetStatusNormal = MyUtils.and(cata.getStatus(), 2);
		if (isSetStatusNormal)
			items[3] = context.getString(R.string.status_opt_online);
		
		new AlertDialog.Builder(_context).setTitle(cata.getName()).setItems(
				items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cases follow the order of the opt_goods_cata string array.
							switch (which) {
							case 0:
								showModifyCatalogDialog(cata);
								break;
							case 1:

								// Sub-categories can only be added from the top level. A category
								// whose father is itself a BeanCata gets an alert instead.
								if (_father instanceof BeanCata)
									showDialogOnlySupportSecond();
								else
									_tab.showDialogAddClassify(cata);
								break;
							case 2:
								// The dialog is given this level's list and container. It posts to
								// goods/set_cata_sn with getRqSetSnC and reports the move through
								// _c1PositionChangeNotify.
								new DialogSetSn(_context, position,
										_lvContainer, _father.getCatas(),
										R.string.mt2_d_set_order_title_goods,
										"goods/set_cata_sn", getRqSetSnC(),
										_c1PositionChangeNotify);
								break;
							case 3:
								setCatalogStatus(cata, isSetStatusNormal);
								break;
							case 4:
								showDelDialog(cata, position);
								break;
							}
						}
					}).create().show();
	}
	
	private Map<String, Object> getRqSetSnC() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The father id is sent only for child levels, because the top-level father is not a
		// BeanCata.
		if (_father instanceof BeanCata)
			map.put("father", _father.getId());
		map.put("fk", _shop.getId());
		map.put("st", _shop.getType());
		return map;
	}
	
	private void showDialogOnlySupportSecond() {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(R.string.cata_dm_unsupport_second)
				.setPositiveButton(R.string.cancel, null).create().show();
	}
	
	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final BeanCata cata) {
		View view = LayoutInflater.from(_context).inflate(R.layout.dialog_et,
				null);
		final EditText etName = (EditText) view.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		etName.setText(cata.getName());
		etName.requestFocus();
		
		AlertDialog dialog = new AlertDialog.Builder(_context).setTitle(
				R.string.main_tab02_modify_classify).setView(view)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(
						R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = etName.getText().toString();
								if (MyUtils.isEmpty(name))
									Toast.makeText(_context,
											R.string.main_tab02_t_classify_null,
											Toast.LENGTH_SHORT).show();
								else
									requestRenameCata(cata, name);
							}
						}).create();
		// The soft keyboard is toggled once the dialog is shown, so the prefilled name can be
		// edited at once.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((InputMethodManager) _context
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(
								0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		dialog.show();
	}

	/**
	 * The local name changes only when the server replies ok == 1. The server's msg is shown as a
	 * toast either way.
	 */
	private void requestRenameCata(final BeanCata c1DO, final String nameNew) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", c1DO.getId());
		map.put("name", nameNew);
		map.put("orgid", _shop.getId());
		map.put("stype", _shop.getType());
		String url = MyProperUtil.getUrl(_context, "set_cata");
		new DhNet(url, MyUtils.packPostData(map)).doPostInDialog(
				mResources.getString(R.string.dialog_network_apply), new NetTask(
						_context) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
							c1DO.setName(nameNew);
							notifyDataSetChanged();
						}
						Toast.makeText(_context,
								BbgJSONUtil.getString(response.jSON(), "msg"),
								Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	private void showDelDialog(final BeanCata cata, final int position) {
		StringBuilder msg = new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
		msg.append(cata.getName()).append(
				mResources.getString(R.string.mt2_d_del_catalog_1));
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
				.setMessage(msg).setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The neutral button takes the category offline instead of
								// deleting it.
								setCatalogStatus(cata, false);
							}
						}).setPositiveButton(R.string.d_del_pos,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								rqDel(position, cata);
							}
						}).create().show();
	}

	private void rqDel(final int posi, final BeanCata cata) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cata.getId());
		map.put("mode", _shop.getMode());
		map.put("sid", _shop.getId());
		map.put("stype", _shop.getType());
		String url = MyProperUtil.getUrl(_context, "del_cata");
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				if (BbgJSONUtil.getInt(jo, "ok", 0) == 1) {
					Toast.makeText(_context, R.string.t_del_suc,
							Toast.LENGTH_SHORT).show();
					// Removing the only child of a child level goes through the father's
					// delLastChildCata, and the parent adapter is redrawn rather than this one.
					if (_father instanceof BeanCata && _catas.size() == 1) {
						((BeanCata) _father).delLastChildCata();
						_adaFather.notifyDataSetChanged();

					} else {
						List<BeanCata> listCur = _catas;
						listCur.remove(posi);
						// Renumbers the last posi slot of each row after the removed one. Removing
						// row 2 of 5 turns the old rows 3 and 4 into 2 and 3.
						for (int i = posi, k = listCur.size(); i < k; i++) {
							int[] posi1 = listCur.get(i).getPosi();
							posi1[posi1.length - 1] = i;
						}
						// If the checked row was removed, the row now at that index is checked, or
						// the previous one if it was last. With 3 rows, removing checked row 2
						// checks row 1.
						if (posi == _father.getCataCheckedPosi() && listCur.size() > 0) {
							int newSec = posi < listCur.size() ? posi : posi - 1;
							_father.setCataCheckedPosi(newSec);
							setItemSelected(newSec);
						} else if (posi < _father.getCataCheckedPosi()) {
							_father.setCataCheckedPosi(_father.getCataCheckedPosi() - 1);
						}
						notifyDataSetChanged();
					}
				} else {
					Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private void setCatalogStatus(final BeanCata c, final boolean setToNormal) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new status comes from the server's data field, defaulting to 0, rather
					// than being computed here.
					c.setStatus(BbgJSONUtil.getInt(jo, "data", 0));
					notifyDataSetChanged();
					LogicGoods.getIns().notifySetCataStatus(c);
				}
			}
			@Override
			public String urlPath() {
				return "goods/set_cata_status";
			}
			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", c.getId());
				map.put("normal", setToNormal);
				map.put("udid", _shop.getUdid());
				map.put("mode", _shop.getMode());
				map.put("sid", _shop.getId());
				map.put("st", _shop.getType());
				return map;
			}
		});
	}

}
