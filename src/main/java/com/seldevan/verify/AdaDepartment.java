/*
 * Shows one level of a department tree as a list, with each checked row holding a nested list of
 * the next level. Each adapter is bound to a parent node (IDepartment) and shares that node's
 * child list by reference; the parent stores the checked row index and keeps this adapter once it
 * is built. Row clicks change the checked index, redraw the list and report the leaf now reached
 * to ActVerifyDepartment. Dialog helpers rename or delete a department through POST requests and
 * update the shared list when the server answers with success.
 */
package com.seldevan.verify;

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
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

final class AdaDepartment extends BaseAdapter {
	private List<BeanDepartment> _listDepartment;
	private ActVerifyDepartment _actAvd;
	/**
	 * ctApp and ctWhite are the text colors for checked and unchecked rows; posiLast caches the
	 * last row index used for divider lines.
	 */
	private int ctApp, ctWhite, posiLast;
	private Resources mResources;
	private ShopBean _shop = ShopBean.getIns();
	private IDepartment _father;
	/**
	 * Set only on nested adapters, by the parent adapter's getView; it stays null for a top-level
	 * adapter.
	 */
	private AdaDepartment _adaFather;
	private boolean _hasPermGoods;
	private ListView _lvContainer;

	AdaDepartment(ActVerifyDepartment actAvd,
	              IDepartment department,
	              ListView lvContainer,
	              boolean hasPermGoods) {
		_father = department;
		// The same list object the parent holds, so removals made here also change the parent's
		// data.
		_listDepartment = department.getListDepartment();
		_actAvd = actAvd;
		mResources = _actAvd.getResources();
		ctApp = mResources.getColor(R.color.app_style);
		ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
		// This is -1 for an empty list, so no row matches it.
		posiLast = _listDepartment.size() - 1;
		_hasPermGoods = hasPermGoods;
		// With no children there is no checked row to follow, so the activity is not told about
		// any leaf.
		if (_listDepartment.size() > 0) {
			actAvd.setChecked(department.getChecked());
		}
		_lvContainer = lvContainer;
		// Registering with the parent lets a parent adapter's getView reuse this adapter instead
		// of building a new one on each redraw.
		department.setAdapter(this);
	}

	public int getCount() {
		return _listDepartment.size();
	}

	public Object getItem(int position) {
		return _listDepartment.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		// Recomputed before the redraw because getView compares rows against it, and deletes
		// change the list size.
		posiLast = _listDepartment.size() - 1;
		super.notifyDataSetChanged();
	}

	@SuppressLint({"ResourceAsColor", "InflateParams", "ViewHolder"})
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is ignored, so each row's
		// nested ListView is bound afresh.
		View view = LayoutInflater.from(_actAvd).inflate(R.layout.goods_item_cata, null);
		final ViewHolder holder = new ViewHolder();
		holder.vAll = view.findViewById(R.id.gicata_v);
		holder.vLine = view.findViewById(R.id.gicata_line);
		holder.vLineBottom = view.findViewById(R.id.gicata_line_bottom);
		holder.vOffline = view.findViewById(R.id.gicata_tv_offline);
		holder.tv = (TextView) view.findViewById(R.id.gicata_tv_name);
		holder.lv = (ListView) view.findViewById(R.id.gicata_lv_child);
		final BeanDepartment cata = _listDepartment.get(position);
		holder.tv.setText(cata.getName());
		boolean isChecked = position == _father.getPosiChecked();
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}
		// The bottom divider is hidden on the last row and on the row just above the checked one;
		// for example, with row 2 checked, row 1 has no divider.
		if (position == posiLast || position + 1 == _father.getPosiChecked()) {
			holder.vLineBottom.setVisibility(View.GONE);
		} else {
			holder.vLineBottom.setVisibility(View.VISIBLE);
		}
		holder.lv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// Only the checked row shows its children. A child level's adapter is built the first time
		// its row shows checked, with this one as its father's. The adapter is refreshed so its
		// cached last index follows the child list.
		if (isChecked && cata.getListDepartment() != null) {
			if (cata.getAdapter() == null) {
				// The constructor registers the new adapter with cata, so the next redraw takes
				// the branch above and reuses it.
				new AdaDepartment(_actAvd, cata, holder.lv, _hasPermGoods)._adaFather = this;
			}
			holder.lv.setAdapter(cata.getAdapter());
			cata.getAdapter().notifyDataSetChanged();
			holder.vLine.setVisibility(View.VISIBLE);
			holder.vLine.setBackgroundResource(R.color.brown1);
		} else {
			holder.lv.setAdapter(null);
			holder.vLine.setVisibility(View.GONE);
		}
		final boolean selected = isChecked;
		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the row that is already checked does nothing.
				if (!selected) {
					setItemSelected(position);
				}
			}
		});
		if (_hasPermGoods) {
			// Consumes long presses when the permission flag is set, so they go no further.
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
		return view;
	}

	/**
	 * Order matters: the parent's index is updated before the redraw, then the activity gets the
	 * leaf under the new row, found through BeanDepartment.getChecked.
	 */
	void setItemSelected(int posi) {
		_father.setChecked(posi);
		notifyDataSetChanged();
		_actAvd.setChecked(_listDepartment.get(posi).getChecked());
	}

	private void showSetDialog(final BeanDepartment cata,
	                           final int position) {
		final Context context = _actAvd;
		String[] arrOpt = context.getResources().getStringArray(R.array.opt_goods_cata);
		new AlertDialog.Builder(_actAvd)
				.setTitle(cata.getName())
				.setItems(arrOpt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								showModifyCatalogDialog(cata);
								break;
							case 1:
								// Option 1 shows the notice only when this level is nested under a
								// department; at the top level it does nothing.
								if (_father instanceof BeanDepartment) {
									showDialogOnlySupportSecond();
								}
								break;
							case 3:
								showDelDialog(cata, position);
								break;
						}
					}
				})
				.create().show();
	}

	private void showDialogOnlySupportSecond() {
		new AlertDialog.Builder(_actAvd).setTitle(R.string.dialog_alert)
				.setMessage(R.string.cata_dm_unsupport_second)
				.setPositiveButton(R.string.cancel, null)
				.create().show();
	}

	/*分类修改名称弹窗*/
	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final BeanDepartment cata) {
		View view = LayoutInflater.from(_actAvd).inflate(R.layout.dialog_et, null);
		final EditText etName = (EditText) view.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		etName.setText(cata.getName());
		etName.requestFocus();
		AlertDialog dialog = new AlertDialog.Builder(_actAvd)
				.setTitle(R.string.main_tab02_modify_classify)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = etName.getText().toString();
						// An empty name shows a toast and sends no request.
						if (MyUtils.isEmpty(name)) {
							Toast.makeText(_actAvd, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
						} else {
							rqSetCataName(cata, name);
						}
					}
				})
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager im = (InputMethodManager) _actAvd.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard once the dialog appears, so the focused name field can
				// be typed into.
				im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		dialog.show();
	}

	/*新添加/修改一级分类请求*/
	private void rqSetCataName(final BeanDepartment c1DO,
	                     final String nameNew) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", c1DO.getId());
		map.put("name", nameNew);
		// The shop id and type from the ShopBean singleton go with every rename.
		map.put("fk", _shop.getId());
		map.put("st", _shop.getType());
		String url = MyProperUtil.getUrl(_actAvd, "set_cata");
		DhNet netApply = new DhNet(url, MyUtils.packPostData(map));
		netApply.doPostInDialog(mResources.getString(R.string.dialog_network_apply),
				new NetTask(_actAvd) {
					@Override
					public void doInUI(Response response, Integer transfer) {
						// Only code 132 counts as success; the new name is then stored locally and
						// the rows are redrawn.
						if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 132) {
							c1DO.setName(nameNew);
							notifyDataSetChanged();
						}
						// The server's msg is shown whether or not the rename succeeded.
						Toast.makeText(_actAvd, BbgJSONUtil.getString(response.jSON(), "msg"), Toast.LENGTH_SHORT).show();
					}
				});
	}

	/*删除分类确认*/
	private void showDelDialog(final BeanDepartment cata, final int position) {
		// The message is the department name placed between two string resources.
		StringBuilder msg = new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
		msg.append(cata.getName()).append(mResources.getString(R.string.mt2_d_del_catalog_1));
		new AlertDialog.Builder(_actAvd)
				.setTitle(R.string.dialog_alert)
				.setMessage(msg)
				.setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button marks the department offline instead of deleting it.
						setCatalogStatus(cata, false);
					}
				})
				.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rqDel(position, cata);
					}
				})
				.create().show();
	}

	private void rqDel(final int posi, final BeanDepartment cata) {
		Map<String, Object> map = new HashMap<>();
		map.put("id", cata.getId());
		map.put("mode", _shop.getMode());
		map.put("sid", _shop.getId());
		map.put("stype", _shop.getType());
		String url = MyProperUtil.getUrl(_actAvd, "del_cata");
		DhNet netApply = new DhNet(url, MyUtils.packPostData(map));
		netApply.doPost(new NetTask(_actAvd) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				// A failed delete (ok not 1) leaves the list untouched and shows no message.
				if (BbgJSONUtil.getInt(response.jSON(), "ok", 0) == 1) {
					Toast.makeText(_actAvd, R.string.t_del_suc, Toast.LENGTH_SHORT).show();
					// When the only child of a nested level is deleted, the whole child list is
					// dropped rather than emptied.
					if (_father instanceof BeanDepartment && _listDepartment.size() == 1) {
						// The father loses its only child level and becomes a leaf.
						((BeanDepartment) _father).setListDepartment(null);
						// The parent adapter redraws so that row no longer shows a nested list.
						_adaFather.notifyDataSetChanged();
					} else {
						List<BeanDepartment> listCur = _listDepartment;
						listCur.remove(posi);
						int posiNext;
						// Deleting the checked row moves the check to the same index or, at the
						// end, the one before: with 3 rows and row 2 checked, deleting row 2
						// leaves 2 rows and checks row 1.
						if (posi == _father.getPosiChecked() && listCur.size() > 0) {
							posiNext = posi < listCur.size() ? posi : posi - 1;
							_father.setChecked(posiNext);
							setItemSelected(posiNext);
						} else if (posi < _father.getPosiChecked()) {
							_father.setChecked(_father.getPosiChecked() - 1);
						}
						notifyDataSetChanged();
					}
				}
			}
		});
	}

	private class ViewHolder {
		View vLine, vLineBottom, vAll, vOffline;
		TextView tv;
		ListView lv;
	}

	/**
	 * 设置分类状态
	 *
	 * @param c		分类信息
	 * @param setToNormal 是否转正常状态
	 */
	private void setCatalogStatus(final BeanDepartment c, final boolean setToNormal) {
		// Posts the new status through NetBbg; the reply is only passed to isSuc, and the local
		// list is not changed.
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				NetBbg.isSuc(jo);
			}

			@Override
			public String urlPath() {
				return "goods/set_cata_status";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<>();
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
