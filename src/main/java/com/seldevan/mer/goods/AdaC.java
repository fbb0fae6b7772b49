/*
 * Drives one level of a nested category list: each row shows a category, and the checked row
 * expands an embedded ListView backed by a child AdaC for that category's sub-categories. The
 * checked index lives in the father ICata, so every adapter reads and writes it through _father,
 * and the constructor registers itself with father.setAdaC so getView can find child adapters
 * through cata.getAdapter(). Long-press, when the goods permission is held, opens a menu for
 * rename, add, reorder, status change and delete. Each of these posts to the server and, on a
 * success reply, updates the BeanCata objects, their posi arrays, DBGoodsService and, for reorder
 * and status changes, LogicGoods.
 */
package com.seldevan.mer.goods;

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
import com.seldevan.mer.goods.db.DBGoodsService;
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

	/**
	 * The list returned by father.getCatas() at construction; deletions in rqDel remove from this
	 * reference.
	 */
	private List<BeanCata>	_catas;
	private Context			_context;

	private Resources		mResources;
	private int				ctApp;
	private int				ctWhite;

	/**
	 * Recomputed in notifyDataSetChanged so the divider rule in getView tracks inserts and
	 * deletes.
	 */
	private int	posiLast;	// 同级目录 最后一项的position

	private MainFgGoods _tab;

	/**
	 * Set only from getView, right after a child adapter is built; rqDel uses it to redraw the
	 * parent level when this level loses its last child.
	 */
	private AdaC	_adaFather;	// 父级adapter

	private ICata _father;

	private boolean _hasPermGoods;

	private ListView	_lvContainer;	// 用于排序对话框显示视觉

	// 排序
	private ShopBean	_shop	= ShopBean.getIns();
	/**
	 * Called by DialogSetSn after a reorder, and adjusts the father's checked index so it keeps
	 * pointing at the same category. Example: moving item 4 to 1 with item 2 checked shifts the
	 * checked item down a row to 3; moving item 1 to 4 with item 3 checked gives 2.
	 */
	private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify	= new DialogSetSn.PositionChangeNotify() {
		@Override
		public void positionChangeNotify(int oldPosi, int newPosi) {
			// 刷新_catas[]
			notifyDataSetChanged();

			// 刷新cata posi
			synCataPosi(oldPosi, newPosi);

			// 通知 更新业务对象
			LogicGoods.getIns().notifySetCataSn(_catas.get(newPosi));

			// 刷新选中的position
			final int posiChecked = _father.getCataCheckedPosi();
			// When the moved row is the checked one, the selection follows it to its new index.
			if (oldPosi == posiChecked) {// 修改选中的
				_father.setCataCheckedPosi(newPosi);

				// 更新db
				DBGoodsService.getIns(_context).setCataSn(_catas);
			} else {// 修改 非选中的
				if (newPosi < oldPosi) {
					// 更新记录的位置
					if (posiChecked < oldPosi && posiChecked >= newPosi) {
						_father.setCataCheckedPosi(posiChecked + 1);
					}

					// 更新db
					DBGoodsService.getIns(_context).setCataSn(_catas);
				} else {
					// 更新记录的位置
					if (posiChecked <= newPosi && posiChecked > oldPosi) {
						_father.setCataCheckedPosi(posiChecked - 1);
					}

					// 更新db
					DBGoodsService.getIns(_context).setCataSn(_catas);
				}
			}
		}

		// 同步cata的posi 用于业务对象
		private void synCataPosi(int oldPosi, int newPosi) {
			// Index of the posi slot this level owns: 0 under LogicGoods, otherwise the father's
			// posi length, e.g. 1 for children of a top-level category.
			int iPosiPosi = 0;
			if (!(_father instanceof LogicGoods)) {
				iPosiPosi = ((BeanCata) _father).getPosi().length;
			}
			int iS, iE;
			// Orders the bounds so the loop covers every index between the old and new position,
			// since all of them shift by one.
			if (oldPosi < newPosi) {
				iS = oldPosi;
				iE = newPosi;
			} else {
				iS = newPosi;
				iE = oldPosi;
			}
			// Rewrites the stored position of each item in the shifted range, and of its
			// sub-categories, to its new list index.
			for (int ii = iS; ii <= iE; ii++) {
				setPosi(_catas.get(ii), iPosiPosi, ii);
			}
		}
	};

	AdaC(MainFgGoods tab, ICata father, ListView lvContainer, boolean hasPermGoods) {
		_tab = tab;

		_father = father;
		_catas = father.getCatas();

		_context = tab.getContext();
		mResources = _context.getResources();
		ctApp = mResources.getColor(R.color.app_style);
		ctWhite = mResources.getColor(com.seldevan.common.R.color.white);

		// 同级目录 最后一项的position
		posiLast = _catas.size() - 1;

		_hasPermGoods = hasPermGoods;

		//--------------------------------------------
		if (_catas.size() > 0) {
			// Points the tab at the father's checked category as soon as a non-empty level is
			// built, including child levels built in getView.
			tab.setSelectedCata(father.getCataChecked());
		}

		_lvContainer = lvContainer;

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
		// Must run before the redraw, because getView compares rows against posiLast.
		posiLast = _catas.size() - 1;

		super.notifyDataSetChanged();
	}

	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		v = LayoutInflater.from(_context).inflate(R.layout.goods_item_cata, null);

		final ViewHolder holder = new ViewHolder();

		holder.vAll = v.findViewById(R.id.gicata_v);
		holder.vLine = v.findViewById(R.id.gicata_line);
		holder.vLineBottom = v.findViewById(R.id.gicata_line_bottom);

		holder.vOffline = v.findViewById(R.id.gicata_tv_offline);
		holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
		holder.lv = (ListView) v.findViewById(R.id.gicata_lv_child);

		final BeanCata cata = _catas.get(position);
		holder.tv.setText(cata.getName());

		// Decides the colours, the divider, whether the child list shows and whether this row has
		// click handling.
		final boolean isChecked = position == _father.getCataCheckedPosi();

		// 选择后样式
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}

		// 分割线
		if (position == posiLast || position + 1 == _father.getCataCheckedPosi()) {// 同级目录 最后一项
																				// 或者 选中项的下一个 不显示 分割线
			holder.vLineBottom.setVisibility(View.GONE);
		} else {
			holder.vLineBottom.setVisibility(View.VISIBLE);
		}

		holder.lv.setVisibility(isChecked ? View.VISIBLE : View.GONE);

		holder.vOffline.setVisibility(cata.getStatus()==2 ? View.VISIBLE : View.GONE);

		// The child list is attached only for the checked row that has children. Every other row
		// gets a null adapter, so the child adapter is bound to one row at a time. The child
		// adapter is built the first time its row is checked, with this one as its father's.
		if (isChecked && cata.getCatas() != null) {
			if (cata.getAdapter() == null) {
				// _adaFather is assigned after the constructor returns, so the constructor cannot
				// use it.
				new AdaC(_tab, cata, holder.lv, _hasPermGoods)._adaFather = this;
			}
			holder.lv.setAdapter(cata.getAdapter());
			// Refreshes the child's posiLast and rows each time the parent row is redrawn.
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
				// Clicking the row that is already checked does nothing, so the goods list is not
				// reloaded.
				if (isChecked) {
					return;
				}

				((ActMain)_context).delayAutoRestart();
				setItemSelected(position);
			}
		});
		if (_hasPermGoods) {
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((ActMain)_context).delayAutoRestart();
					showSetDialog(cata, position);
					return true;
				}
			});
		}

		return v;
	}

	void setItemSelected(int posi) {
		// Writes the new index to the father first, because notifyDataSetChanged and the tab
		// update both read it.
		_father.setCataCheckedPosi(posi);

		notifyDataSetChanged();

		// 通知业务对象／刷新商品列表
		_tab.setSelectedCata(_catas.get(posi).getCataChecked());
	}

	// 修改／添加／排序／上下架／删除 对话框
	// is_set_status_normal 为 下架／上架
	private void showSetDialog(final BeanCata cata, final int position) {
		final Context c = _context;
		String[] arrStr = c.getResources().getStringArray(R.array.opt_goods_cata);

		// The same flag relabels menu item 3 and is passed to setCatalogStatus as the target
		// state.
		final boolean is_set_status_normal = MyUtils.and(cata.getStatus(), 2);
		if(is_set_status_normal){
			arrStr[3]=c.getString(R.string.status_opt_online);
		}

		new AlertDialog.Builder(_context).setTitle(cata.getName()).setItems(arrStr, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The indices follow the order of the opt_goods_cata string array.
				switch (which) {
				case 0:// 修改
					showModifyCatalogDialog(cata);
					break;
				case 1:// 添加
					// Adding is offered only at the top level; below it a notice dialog is shown
					// instead.
					if (_father instanceof BeanCata) {
						showDialogOnlySupportSecond();
					} else {
						_tab.showDialogAddClassify(cata);
					}
					break;
				case 2:// 排序
					// The dialog receives the father's list, the server path, the request
					// parameters and the callback that repairs selection, posi arrays and the
					// database afterwards.
					new DialogSetSn<BeanCata>(_context, position, _lvContainer, _father.getCatas(), R.string.mt2_d_set_order_title_goods,
							"goods/set_cata_sn", getRqSetSnC(), _c1PositionChangeNotify);
					break;
				case 3:// 下架／上架
					setCatalogStatus(cata, is_set_status_normal);
					break;
				case 4:// 删除
					showDelDialog(cata, position);
					break;
				default:
					break;
				}
			}
		}).create().show();
	}

	private Map<String, Object> getRqSetSnC() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (_father instanceof BeanCata) {
			// Only sub-levels send a father id; the top level sends just the shop id and type.
			map.put("father", _father.getId());
		}
		map.put("fk", _shop.getId());
		map.put("st", _shop.getType());

		return map;
	}

	private void showDialogOnlySupportSecond() {
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(R.string.cata_dm_unsupport_second)
				.setPositiveButton(R.string.cancel, null).create().show();
	}

	// 修改分类
	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final BeanCata cata) {
		View view = LayoutInflater.from(_context).inflate(R.layout.dialog_et, null);
		final EditText etName = (EditText) view.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		etName.setText(cata.getName());

		etName.requestFocus();
		final AlertDialog dialog = new AlertDialog.Builder(_context).setTitle(R.string.main_tab02_modify_classify).setView(view)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = etName.getText().toString();
						if (MyUtils.isEmpty(name)) {
							Toast.makeText(_context, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
						} else {
							rqSetCataName(cata, name);
						}
					}
				}).create();

		// Toggles the soft keyboard once the dialog is visible so the focused name field can be
		// typed into.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager im = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		dialog.show();
	}

	// 新请求
	private void rqSetCataName(final BeanCata c1DO, final String nameNew) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", c1DO.getId());
		map.put("name", nameNew);
		map.put("orgid", _shop.getId());
		map.put("stype", _shop.getType());

		String url = MyProperUtil.getUrl(_context, "set_cata");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPostInDialog(mResources.getString(R.string.dialog_network_apply), new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject j = response.jSON();
				// The in-memory name changes only for this response code, while the DB write below
				// runs for every response. It saves c1DO as it stands, so it carries the new name
				// only when this check passed.
				if (BbgJSONUtil.getInt(j, "code", 0) == 132) {
					c1DO.setName(nameNew);
					notifyDataSetChanged();
				}

				// 数据库同步
				DBGoodsService.getIns(_context).setCata(c1DO);

				Toast.makeText(_context, BbgJSONUtil.getString(j, "msg"), Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 删除分类
	private void showDelDialog(final BeanCata cata, final int position) {
		String strDel = mResources.getString(R.string.mt2_d_del_0);

		StringBuilder msg = new StringBuilder(strDel);
		msg.append(cata.getName());
		msg.append(mResources.getString(R.string.mt2_d_del_catalog_1));

		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert).setMessage(msg).setNegativeButton(R.string.cancel, null)
				.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setCatalogStatus(cata, false);
					}

				}).setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {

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
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(_context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject j = response.jSON();
				int ok = BbgJSONUtil.getInt(j, "ok", 0);

				// Nothing changes locally unless the server reply has ok equal to 1.
				if (ok == 1) {
					Toast.makeText(_context, R.string.t_del_suc, Toast.LENGTH_SHORT).show();

					// A sub-level holding a single category is collapsed through the father
					// instead of being emptied, and the parent adapter is redrawn.
					if ((_father instanceof BeanCata) && _catas.size() == 1) {// 非一级目录
																				// 发生大删除（LastChildCata）
						// 非一级目录 且该级目录调整为 末尾目录
						BeanCata father = (BeanCata) _father;
						
						father.delLastChildCata();// 成为末尾分类
						_adaFather.notifyDataSetChanged();// 子目录 刷新 无节点显示，父目录使用GoodsAdapter

						// 数据库同步
						DBGoodsService.getIns(_context).delLastChildCata(cata);// 数据库同步
					} else {// 只是简单的大删除

						// 数据库同步
						DBGoodsService.getIns(_context).delCata(cata);// 数据库同步

						// Removes the item and renumbers the last posi slot of every item after
						// it and of its sub-categories. For example, deleting 1 of 4 renumbers the former 2 and 3 to 1 and
						// 2.
						List<BeanCata> listCur = _catas;
						listCur.remove(posi);
						for (int i = posi, iE = listCur.size(); i < iE; i++) {
							setPosi(listCur.get(i), listCur.get(i).getPosi().length - 1, i);
						}

						// 调整选择的项
						if (posi == _father.getCataCheckedPosi() && listCur.size() > 0) {
							// If the deleted row was checked, the same index is selected, or the
							// previous one when the last row went. Example: deleting checked row 3
							// of 4 leaves 3 rows and selects 2.
							int i = posi < listCur.size() ? posi : posi - 1;
							_father.setCataCheckedPosi(i);
							setItemSelected(i);

						} else if (posi < _father.getCataCheckedPosi()) {
							// A deletion above the checked row shifts the checked index down by
							// one. If the list becomes empty, the index is left as it was.
							_father.setCataCheckedPosi(_father.getCataCheckedPosi() - 1);
						}
						notifyDataSetChanged();
					}
				}
			}
		});
	}

	/** Sets cata's index at level, and its sub-categories', to index. */
	private static void setPosi(BeanCata cata, int level, int index) {
		// Only the category and its direct children are updated; deeper levels are left as they
		// are.
		cata.getPosi()[level] = index;
		if (cata.getCatas() != null) {
			for (BeanCata child : cata.getCatas()) {
				child.getPosi()[level] = index;
			}
		}
	}

	private void setCatalogStatus(final BeanCata c, final boolean setToNormal) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new status is taken from the server's data field, not from setToNormal.
					c.setStatus(BbgJSONUtil.getInt(jo, "data", 0));
					notifyDataSetChanged();

					// 通知状态改动
					LogicGoods.getIns().notifySetCataStatus(c);
					// 数据库同步
					DBGoodsService.getIns(_context).setCataStatus(c);
				}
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

			@Override
			public String urlPath() {
				return "goods/set_cata_status";
			}
		});
	}

	/**
	 * Groups the views of one row; a new holder is built on each getView call.
	 */
	private class ViewHolder {
		View vAll;
		TextView tv;
		ListView lv;
		View vLine;
		View vLineBottom;

		View vOffline;	// 标记：下架
	}
}
