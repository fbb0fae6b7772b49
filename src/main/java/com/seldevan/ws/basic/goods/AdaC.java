/*
 * Adapter for the first-level catalog column of FgWsBasicGoods: it draws each catalog, highlights
 * the selected index and reports a new selection back to the fragment. With goods permission, a
 * long press opens a menu that renames, reorders via DialogSetSn, changes status or deletes a
 * catalog. Each server change goes through NetBbg.postBbgUi, and the handler alters the local
 * WsBasicCataDO or list only on success, then refreshes. _posiChecked and posiLast must stay in
 * step with _catas, so every removal or move also corrects the selection index.
 */
package com.seldevan.ws.basic.goods;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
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
import com.vellerix.mer.widget.DialogSetSn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the catalogs list by reference; callers and DialogSetSn change it in place and rely on
 * notifyDataSetChanged afterwards.
 */
final class AdaC extends BaseAdapter {

	private Context _context;
	private FgWsBasicGoods _tab;
	private List<WsBasicCataDO> _catas;
	/**
	 * 当前选中的一级分类
	 */
	private int _posiChecked;
	private ListView _lv;
	private Resources mResources;
	/**
	 * app_style
	 */
	private int ctApp;
	private int ctWhite;
	/**
	 * 最后一项的位置
	 */
	private int posiLast;
	private boolean _hasPermGoods;
	
	/**
	 * Colors are resolved once here; the selection starts at index 0 because _posiChecked defaults
	 * to zero.
	 */
	AdaC(FgWsBasicGoods tab, List<WsBasicCataDO> catas, ListView lv, boolean hasPermGoods) {
		_tab = tab;
		_catas = catas;
		_lv = lv;
		_context = tab.getContext();
		mResources = _context.getResources();
		ctApp = mResources.getColor(R.color.app_style);
		ctWhite = mResources.getColor(com.seldevan.common.R.color.white);
		posiLast = _catas.size() - 1;
		_hasPermGoods = hasPermGoods;
	}
	
	@Override
	public int getCount() {
		return _catas.size();
	}

	@Override
	public Object getItem(int posi) {
		return _catas.get(posi);
	}

	@Override
	public long getItemId(int posi) {
		return posi;
	}

	/**
	 * posiLast is recomputed on every refresh because deletes change the list size.
	 */
	@Override
	public void notifyDataSetChanged() {
		posiLast = _catas.size() - 1;
		super.notifyDataSetChanged();
	}
	
	@SuppressLint({ "ResourceAsColor", "InflateParams", "ViewHolder" })
	@Override
	public View getView(int posi, View v, ViewGroup parent) {
		final ViewHolder holder;
		// Rows are inflated once and reused through the ViewHolder kept in the view tag.
		if (v == null) {
			v = LayoutInflater.from(_context).inflate(R.layout.goods_item_cata, null);
			holder = new ViewHolder();
			holder.vAll = v.findViewById(R.id.gicata_v);
			holder.vLineBottom = v.findViewById(R.id.gicata_line_bottom);
			holder.vOffline = v.findViewById(R.id.gicata_tv_offline);
			holder.tv = (TextView) v.findViewById(R.id.gicata_tv_name);
			v.setTag(holder);
		} else  {
			holder = (ViewHolder) v.getTag();
		}
		final WsBasicCataDO cata = _catas.get(posi);
		holder.tv.setText(cata.getName());

		final boolean isChecked = posi == _posiChecked;
		if (isChecked) {
			holder.tv.setTextColor(ctApp);
			holder.vAll.setBackgroundResource(com.seldevan.common.R.color.white);
		} else {
			holder.vAll.setBackgroundResource(R.color.brown1);
			holder.tv.setTextColor(ctWhite);
		}
		// The bottom divider is hidden on the last row and on the row just above the selected one;
		// with the selection at 3, row 2 draws no line.
		if (posi == posiLast || posi + 1 == _posiChecked) {
			holder.vLineBottom.setVisibility(View.GONE);
		} else {
			holder.vLineBottom.setVisibility(View.VISIBLE);
		}
		// The offline mark is shown only when the status equals exactly 2.
		holder.vOffline.setVisibility(cata.getStatus() == 2 ? View.VISIBLE : View.GONE);
		
		final int position = posi;
		
		holder.tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked is captured when the row is bound, so tapping the selected row does
				// nothing. The cast requires the context to be an ActMain.
				if (!isChecked) {
					((ActMain)_context).delayAutoRestart();
					setItemSelected(position);
				}
			}
		});
		
		if (_hasPermGoods) {
			holder.tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					((ActMain)_context).delayAutoRestart();
					showSetDialog(cata, position);
					return true;
				}
			});
		}
		return v;
	}
	
	private class ViewHolder {
		TextView tv;
		View vAll;
		View vLineBottom;
		View vOffline;
	}
	
	
	/**
	 * 设置被点击项
	 */
	void setItemSelected(int posi) {
		// Sets the index, redraws, then passes the catalog at that index to the fragment; the
		// index must be valid for _catas.
		_posiChecked = posi;
		notifyDataSetChanged();
		_tab.setSelectedCata(getChecked());
	}
	
	/**
	 * Needs a non-empty list, or get() throws.
	 */
	WsBasicCataDO getChecked() {
		return _catas.get(_posiChecked);
	}
	
	//------ dialog_et_set
	/**
	 * 显示设置对话框
	 */
	private void showSetDialog(final WsBasicCataDO cata, final int position) {
		final Context context = _context;
		// The array needs at least five entries because indexes 3 and 4 are used. When setToNormal
		// is true, entry 3 is relabelled as the online option.
		final String[] items = context.getResources().getStringArray(R.array.opt_goods_cata);
		final boolean setToNormal = MyUtils.and(cata.getStatus(), (byte) 2);
		if (setToNormal) {
			items[3] = context.getString(R.string.status_opt_online);
		}
		new AlertDialog.Builder(_context)
		.setTitle(cata.getName())
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Index 1 has no case, so choosing it does nothing.
				switch (which) {
				case 0://修改一级分类
					showModifyCatalogDialog(cata);
					break;
				case 2:
					new DialogSetSn<WsBasicCataDO>(_context, position, _lv, _catas, 
							R.string.mt2_d_set_order_title_goods, "supply/setCataSn", 
							getRqSetSnC(), _c1PositionChangeNotify);
					break;
				case 3:
					setCatalogStatus(cata, setToNormal);
					break;
				case 4:
					showDelDialog(cata, position);
					break;
				}
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Extra request fields for the reorder call: the shop id as fk and the shop type as st.
	 */
	private Map<String, Object> getRqSetSnC() {
		final ShopBean shop = ShopBean.getIns();
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", shop.getId());
		map.put("st", shop.getType());
		return map;
	}
	
	/**
	 * 显示修改分类的对话框
	 */
	@SuppressLint("InflateParams")
	private void showModifyCatalogDialog(final WsBasicCataDO cata) {
		View view = LayoutInflater.from(_context).inflate(R.layout.dialog_et, null);
		final EditText etName = (EditText) view.findViewById(R.id.det);
		etName.setHint(R.string.hint_input_cata);
		
		etName.setText(cata.getName());
		// Focus is requested before showing so the keyboard forced open in onShow types into this
		// field.
		etName.requestFocus();        //获取焦点,自动打开键盘
		final AlertDialog dialog = new AlertDialog.Builder(_context)
		.setTitle(R.string.main_tab02_modify_classify)
		.setView(view)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = etName.getText().toString();
				// An empty name only shows a toast; the dialog still closes, since the positive
				// button dismisses it.
				if (MyUtils.isEmpty(name)) {
					Toast.makeText(_context, R.string.main_tab02_t_classify_null, Toast.LENGTH_SHORT).show();
				} else {
					rqSetCataName(cata, name);
				}
			}
		})
		.create();
		
		//打开键盘
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((InputMethodManager)_context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
			}
		});
		dialog.show();
	}

	/**
	 * The local name changes only after the server reports success, so a failed request leaves the
	 * old name shown.
	 */
	private void rqSetCataName(final WsBasicCataDO c1DO, final String nameNew) {
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", c1DO.getId());
		map.put("name", nameNew);
		map.put("fk", shop.getId());
		map.put("st", shop.getType());
		
		NetBbg.postBbgUi("supply/setCata", map, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					c1DO.setName(nameNew);
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Besides deleting, the neutral button takes the catalog offline instead.
	 */
	private void showDelDialog(final WsBasicCataDO cata, final int position) {
		StringBuilder msg = new StringBuilder(mResources.getString(R.string.mt2_d_del_0));
		msg.append(cata.getName()).append(mResources.getString(R.string.mt2_d_del_catalog_1));
		new AlertDialog.Builder(_context).setTitle(R.string.dialog_alert)
		.setMessage(msg)
		.setNegativeButton(R.string.cancel, null)
		.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCatalogStatus(cata, false);
			}
		})
		.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqDel(position, cata);
			}
		}).create()
		.show();
	}
	
	private void rqDel(final int posi, final WsBasicCataDO cata) {
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", cata.getId());
		map.put("sid", shop.getId());
		map.put("st", shop.getType());
		map.put("udid", shop.getUdid());
		
		NetBbg.postBbgUi("supply/delCata", map, false, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					Toast.makeText(_context, R.string.t_del_suc, Toast.LENGTH_SHORT).show();
					// Example with 5 catalogs and the selection at 2: deleting 1 moves the
					// selection to 1. Deleting the selected last row 4 moves it to 3 and reloads
					// the tab. Deleting a selected middle row keeps the index, which now points to
					// the next catalog, and setItemSelected reloads the tab for it.
					_catas.remove(posi);
					
					if (posi == _posiChecked) {
						if (posi == _catas.size() && posi > 0) {
							_posiChecked--;
						}
						// When the list becomes empty no selection is reported, because getChecked
						// would fail.
						if (!_catas.isEmpty()) {
							setItemSelected(_posiChecked);
						}
					} else if (posi < _posiChecked) {
						_posiChecked--;
					}
					
					notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * setToNormal true asks for online and false for offline. The new status is read from the
	 * response "data" field, defaulting to 0, rather than set locally.
	 */
	private void setCatalogStatus(final WsBasicCataDO c, boolean setToNormal) {
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", c.getId());
		map.put("normal", setToNormal);
		map.put("udid", shop.getUdid());
		map.put("sid", shop.getId());
		map.put("st", shop.getType());
		
		NetBbg.postBbgUi("supply/setCataStatus", map, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					c.setStatus(BbgJSONUtil.getByte((JSONObject)msg.obj, 
							"data", (byte) 0));
					notifyDataSetChanged();
					// Tells LogicGoodsWsBasic listeners that the status changed, so other views
					// can update.
					LogicGoodsWsBasic.getIns().notifySetCataStatus(c);
				} else {
					Toast.makeText(_context, com.seldevan.common.R.string.t_set_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Called by DialogSetSn after a row moves from posiSrc to posiDst; the catalog at posiDst is
	 * treated as the moved one. The selection follows the shift: a selected row moves with it, and
	 * a move up from 5 to 2 pushes a selection at 3 down to 4.
	 */
	private DialogSetSn.PositionChangeNotify _c1PositionChangeNotify = new DialogSetSn.PositionChangeNotify() {
		@Override
		public void positionChangeNotify(int posiSrc, int posiDst) {
			notifyDataSetChanged();
			LogicGoodsWsBasic.getIns().notifySetCataSn(_catas.get(posiDst));
			int posiCur = _posiChecked;
			if (posiSrc == posiCur) {
				setItemSelected(posiDst);
			} else if (posiDst < posiSrc) {
				if (posiCur < posiSrc && posiCur >= posiDst) {
					setItemSelected(posiCur + 1);
				}
			} else {
				// When a row moves down, rows in (posiSrc, posiDst] shift up by one. For example,
				// a move from 1 to 4 turns a selection at 3 into 2.
				if (posiCur <= posiDst && posiCur > posiSrc) {
					setItemSelected(posiCur - 1);
				}
			}
		}
	};

}
