/*
 * Drives one level of a category tree in the goods tab as a ListView adapter; the checked row
 * embeds a nested ListView whose adapter, another AdaC for the child level, is created the first
 * time that row shows checked. The checked index lives in the father (ICata), which is LogicGoods
 * at the top or the parent BeanCata, and selecting a row updates the father and then tells the
 * goods tab which category is selected. When editing is allowed, a long press opens a menu to
 * rename, add children, reorder, change online status or delete. Each of these sends a network
 * request and, on success, updates the shared beans and redraws the rows.
 */
package com.seldevan.ct.store.goods1;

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
import com.vellerix.mer.app.AppContext;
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

	/**
	 * The very list object returned by father.getCatas(), so removals and reorders made here
	 * change the father's list as well.
	 */
	private List<BeanCata> _catas;
	private ICata _father;
	private MainFgGoods _tab;
	/**
	 * Parent level's adapter; it is set only on child adapters created in getView, and after the
	 * last child is deleted it is used to redraw the parent level.
	 */
	private AdaC _adaFather;
	private ListView _lvContainer;

	private Resources mResources;
	private Context _context;
	private ShopBean _shop = ShopBean.getIns();
	private int ctApp;
	private int ctWhite;
	/**
	 * Index of the last row, used to hide the bottom divider; it becomes -1 for an empty list, so
	 * no row matches it.
	 */
	private int posiLast;
	private boolean _hasPermGoods;

	/**
	 * @param hasPermGoods
	 *            编辑商品权限
	 */
	AdaC(MainFgGoods tab, ICata father, ListView lvContainer, boolean hasPermGoods) {
		this._tab = tab;
		this._father = father;
		this._catas = father.getCatas();
		this._context = tab.getContext();

		this.mResources = _context.getResources();
		this.ctApp = mResources.getColor(R.color.app_style);
		this.ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
		this.posiLast = _catas.size() - 1;
		this._hasPermGoods = hasPermGoods;

		if (_catas.size() > 0) {
			// father 可能是 LogicGoods 或 BeanCata
			tab.setSelectedCata(father.getCataChecked());
		}

		this._lvContainer = lvContainer;
		// Registering with the father is what lets the parent's getView find this adapter again
		// through cata.getAdapter() instead of building a new one.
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
		// The list size changes on delete, so the last index is recomputed before every redraw, or
		// the wrong row would lose its divider.
		this.posiLast = _catas.size() - 1;
		super.notifyDataSetChanged();
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// A new row is inflated on every call and the recycled view v is not reused; the holder
		// exists only for this call.
		View view = LayoutInflater.from(_context).inflate(R.layout.goods_item_cata, null);
		ViewHolder holder = new ViewHolder();

		holder.vAll = view.findViewById(R.id.gicata_v);
		holder.vLine = view.findViewById(R.id.gicata_line);
		holder.vLineBottom = view.findViewById(R.id.gicata_line_bottom);
		holder.vOffline = view.findViewById(R.id.gicata_tv_offline);
		holder.tv = (TextView) view.findViewById(R.id.gicata_tv_name);
		holder.lv = (ListView) view.findViewById(R.id.gicata_lv_child);

		final BeanCata cata = _catas.get(position);
		holder.tv.setText(cata.getName());

		// The checked state comes from the father on each draw, so changing the father's checked
		// index and redrawing is enough to move the highlight.
		final boolean isChecked = position == _father.getCataCheckedPosi();
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}

		// 设置下划线
		if (position == posiLast || position + 1 == _father.getCataCheckedPosi()) {
			// The divider is hidden under the last row and under the row just above the checked
			// one; for example, with row 3 checked, row 2 loses its bottom line.
			holder.vLineBottom.setVisibility(View.GONE);
		} else {
			holder.vLineBottom.setVisibility(View.VISIBLE);
		}

		holder.lv.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		// A status of exactly 2 shows the offline label.
		holder.vOffline.setVisibility(cata.getStatus() == 2 ? View.VISIBLE : View.GONE);
		if (isChecked && cata.getCatas() != null) {
			// The child level's adapter is made the first time its father shows checked, with this
			// one as its father's; it registers itself with the father.
			if (cata.getAdapter() == null) {
				new AdaC(_tab, cata, holder.lv, _hasPermGoods)._adaFather = this;
			}
			holder.lv.setAdapter(cata.getAdapter());
			// Redrawing the checked parent row also refreshes the child adapter, which recomputes
			// its own last index.
			cata.getAdapter().notifyDataSetChanged();
			holder.vLine.setVisibility(View.VISIBLE);
			holder.vLine.setBackgroundResource(R.color.brown1);
		} else {
			// Clearing the adapter keeps an unchecked row from showing any child list.
			holder.lv.setAdapter(null);
			holder.vLine.setVisibility(View.GONE);
		}

		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isChecked) {
					// 选中项点击不响应
					setItemSelected(position);
				}
			}
		});

		if (_hasPermGoods) {
			// 长按弹出窗口可以设置菜单
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showSetDialog(cata, position);
					return true;
				}
			});
		}
		return view;
	}

	/**
	 * The checked index is set before the redraw so getView highlights the new row. The tab then
	 * receives the category checked inside the newly selected one, which can be a deeper child.
	 */
	void setItemSelected(int posi) {
		_father.setCataCheckedPosi(posi);
		notifyDataSetChanged();
		_tab.setSelectedCata(_catas.get(posi).getCataChecked());
	}

	/**
	 * Callback passed to DialogSetSn by the reorder menu item; posiChanged is the item's old index
	 * and posiNew its new one, and the item is read at posiNew in the shared list.
	 */
	private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify = new DialogSetSn.PositionChangeNotify() {
		@Override
		public void positionChangeNotify(final int posiChanged, final int posiNew) {
			AdaC.this.notifyDataSetChanged();
			synCataPosi(posiChanged, posiNew);

			// 把排序状态设置给父级
			LogicGoods.getIns().notifySetCataSn(_catas.get(posiNew));

			// 处理选中项
			final int posiChecked = AdaC.this._father.getCataCheckedPosi();
			// Keeps the same item checked after the move. For example, moving 5 to 2 with 3
			// checked checks 4, and moving 2 to 5 with 4 checked checks 3.
			if (posiChanged == posiChecked) {
				AdaC.this._father.setCataCheckedPosi(posiNew);
			} else if (posiNew < posiChanged) {
				if (posiChecked < posiChanged && posiChecked >= posiNew) {
					AdaC.this._father.setCataCheckedPosi(posiChecked + 1);
				}
			} else {
				if (posiChecked <= posiNew && posiChecked > posiChanged) {
					AdaC.this._father.setCataCheckedPosi(posiChecked - 1);
				}
			}
		}

		// This writes each item's own index into its posi array at this list's depth. Depth is 0
		// under LogicGoods, and one past the parent category's posi length otherwise. It covers
		// indexes from min up to and including max.
		private void synCataPosi(int changed, int newwww) {
			int idxPosi;
			if (_father instanceof LogicGoods) {
				idxPosi = 0;
			} else {
				idxPosi = ((BeanCata) _father).getPosi().length;
			}

			int min, max;
			if (changed > newwww) {
				min = newwww;
				max = changed;
			} else {
				min = changed;
				max = newwww;
			}

			// Only the span between the two indexes is rewritten; for example, moving 1 to 4
			// rewrites indexes 1 to 4, and items outside that span keep their posi.
			for (int i = min; i <= max; i++) {
				_catas.get(i).getPosi()[idxPosi] = i;
			}
		}
	};

	/**
	 * The menu comes from a string array. When MyUtils.and(status, 2) holds, the fourth entry
	 * becomes the online action, and the same flag is passed to setCatalogStatus as the target
	 * state.
	 */
	private void showSetDialog(final BeanCata cata, final int position) {
		Context context = this._context;
		String[] menus = context.getResources().getStringArray(R.array.opt_goods_cata);
		// 如果是下架状态：把第4项换成设置为上架
		final boolean isSetStatusNormal = MyUtils.and(cata.getStatus(), 2);
		if (isSetStatusNormal) {
			menus[3] = context.getString(R.string.status_opt_online);
		}

		AlertDialog.Builder b = new AlertDialog.Builder(_context).setTitle(cata.getName()).setItems(menus, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// which is the index of the tapped menu entry: 0 rename, 1 add child, 2 reorder, 3
				// status, 4 delete.
				switch (which) {
				case 0:
					// 将原分类名字显示再编辑框中,输入修改
					showModifyCatalogDialog(cata);
					break;
				case 1:
					// A father that is a BeanCata means this list already holds child categories,
					// so adding another level is refused.
					if (_father instanceof BeanCata) {
						// 3级分类不可以再分类
						showDialogOnlySupportSecond();
					} else {
						// 添加子分类
						_tab.showDialogAddClassify(cata);
					}
					break;
				case 2:
					// DialogSetSn gets the shared list, the container ListView and the request
					// parameters, and reports the move back through _c1PositionChangeNotify.
					new DialogSetSn<BeanCata>(_context, position, _lvContainer, _father.getCatas(), R.string.mt2_d_set_order_title_goods,
							"goods/set_cata_sn", getRqSetSnC(), _c1PositionChangeNotify);
					break;
				case 3:
					setCatalogStatus(cata, isSetStatusNormal);
					break;
				case 4:
					// 删除分类
					showDelDialog(cata, position);
					break;
				}
			}
		});
		b.create().show();
	}

	private Map<String, Object> getRqSetSnC() {
		Map<String, Object> paraMap = new HashMap<String, Object>();

		// 父级的 id，分类或者商店
		paraMap.put("fk", _father.getId());

		if (_father instanceof BeanCata) {
			// c2排序
			paraMap.put("father", _father.getId());
		}

		// 商店id和类型
		paraMap.put("fk", _shop.getId());
		paraMap.put("st", _shop.getType());
		return paraMap;
	}

	private void showDialogOnlySupportSecond() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(R.string.cata_dm_unsupport_second)
				.setPositiveButton(R.string.cancel, null);
		builder.create().show();
	}

	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final BeanCata cata) {
		View view = LayoutInflater.from(_context).inflate(R.layout.dialog_et, null);
		final EditText etName = (EditText) view.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		etName.setText(cata.getName());
		// The field starts filled with the current name, so the user edits it rather than retyping
		// it.
		etName.requestFocus();

		AlertDialog dialog = new AlertDialog.Builder(_context).setTitle(R.string.main_tab02_modify_classify).setView(view)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String name = etName.getText().toString();

						// An empty name only shows a toast and sends no request; the dialog still
						// closes, as an AlertDialog button dismisses it by default.
						if (MyUtils.isEmpty(name)) {
							Toast.makeText(_context, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
						} else {
							// 提交新的分类名
							rqSetCata(cata, name);
						}
					}
				}).create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Toggles the soft keyboard when the dialog appears so typing can start in the
				// focused field.
				InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		dialog.show();
	}

	private void rqSetCata(final BeanCata c1DO, final String nameNew) {
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("id", c1DO.getId());
		paraMap.put("name", nameNew);
		paraMap.put("fk", _shop.getId());
		paraMap.put("st", _shop.getType());

		String url = MyProperUtil.getUrl(_context, "set_cata");
		DhNet net = new DhNet(url, MyUtils.packPostData(paraMap));
		net.doPostInDialog(mResources.getString(R.string.dialog_network_apply), new NetTask(_context) {

			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				// The name is changed locally only when the reply's ok field is 1; the reply's msg
				// is shown in every case.
				if (BbgJSONUtil.getInt(jo, "ok", 1) == 1) {
					c1DO.setName(nameNew);
					// 直接更新
					AdaC.this.notifyDataSetChanged();
				}
				Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showDelDialog(final BeanCata cata, final int position) {
		// The confirmation text is the category name placed between two resource strings.
		StringBuilder msg = new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
		msg.append(cata.getName()).append(mResources.getString(R.string.mt2_d_del_catalog_1));

		AlertDialog.Builder b = new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(msg).setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The neutral button takes the category offline instead of deleting it.
						setCatalogStatus(cata, false);
					}
				}).setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDel(position, cata);
					}
				});
		b.create().show();
	}

	private void rqDel(final int position, final BeanCata cata) {
		Map<String, Object> paraMap = new HashMap<String, Object>();

		paraMap.put("id", cata.getId());
		paraMap.put("mode", _shop.getMode());
		paraMap.put("sid", _shop.getId());
		paraMap.put("stype", _shop.getType());
		String url = MyProperUtil.getUrl(_context, "del_cata");
		DhNet net = new DhNet(url, MyUtils.packPostData(paraMap));
		net.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject jo = response.jSON();
				if (BbgJSONUtil.getInt(jo, "ok", 1) == 1) {
					Toast.makeText(_context, R.string.t_del_suc, Toast.LENGTH_SHORT).show();
					if (_father instanceof BeanCata && _catas.size() == 1) {
						// 对于C3分类，删除最后一个 C2 子分类后，需要刷新 C2 分类菜单
						((BeanCata) _father).delLastChildCata();
						// Redrawing the parent level rebuilds the parent category's row from its
						// updated state.
						_adaFather.notifyDataSetChanged();
					} else {
						List<BeanCata> listCur = AdaC.this._catas;
						listCur.remove(position);
						// 设置删除后的position，并通知UI
						for (int i = position, l = listCur.size(); i < l; i++) {
							final int[] posi = listCur.get(i).getPosi();
							posi[posi.length - 1] = i;
						}

						// 处理选中项：当前被选中的项目之后有菜单则选中下一项，否则选中上一项
						if (position == AdaC.this._father.getCataCheckedPosi()) {
							if (listCur.size() > 0) {
								// If the deleted row was the last one, the row above it becomes
								// checked; for example, removing 3 from four rows leaves three
								// rows and checks 2.
								int posiNow = position < listCur.size() ? position : position - 1;
								_father.setCataCheckedPosi(posiNow);
								setItemSelected(posiNow);
							}
						} else if (position < AdaC.this._father.getCataCheckedPosi()) {
							// A deletion above the checked row shifts the checked index down by
							// one so the same item stays checked.
							_father.setCataCheckedPosi(AdaC.this._father.getCataCheckedPosi() - 1);
						}
						AdaC.this.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * setToNormal is true to put the category online and false to take it offline. On success, the
	 * reply's data field is stored as the new status, and LogicGoods is told of the change.
	 */
	private void setCatalogStatus(final BeanCata c, final boolean setToNormal) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					int statusNew = BbgJSONUtil.getInt(jo, "data", 0);
					c.setStatus(statusNew);
					AdaC.this.notifyDataSetChanged();
					// 通知分类状态变化
					LogicGoods.getIns().notifySetCataStatus(c);
				}
			}

			@Override
			public String urlPath() {
				return "store/setCataStatus";
			}

			@Override
			public Map<String, Object> request() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", c.getId());
				map.put("normal", setToNormal);
				// The current user's id is sent as the editor of the change.
				map.put("editor", AppContext.uid);
				map.put("mode", _shop.getMode());
				map.put("sid", _shop.getId());
				map.put("stype", _shop.getType());
				return map;
			}
		});
	}

	/**
	 * Holds the row's views for the current getView call only; it is never attached to the row.
	 */
	private class ViewHolder {
		View vAll;
		View vLine;
		View vLineBottom;
		View vOffline;
		TextView tv;
		ListView lv;
	}
}
