/*
 * Shows a dialog that lets the user move one list item to a new position with top, up, down and
 * bottom buttons, working on a copy of the names. Only a confirm with a changed position
 * rearranges the real list, reassigns sort numbers when the items carry them, refreshes the
 * listener or the given list view, and posts the move if a URL name and request map were given.
 * The source index stays fixed, while the shared target index changes with each button press.
 */
package com.vellerix.mer.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.adapter.AdapterSetOrder;
import com.vellerix.mer.bean.BaseName;
import com.vellerix.mer.bean.BaseSn;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改序号的弹出框<br>
 * 在alert确定按钮的onClick中执行<br>
 * @param <T> BaseName
 */
public final class DialogSetSn<T extends BaseName> {
	/**
	 * Lets a caller mirror the move in data kept outside the list; when it is set, the given list
	 * view's adapter is not refreshed here.
	 */
	public interface PositionChangeNotify {
		/**
		 * list位置交换时，修改在list以外的数据源时调用<br>
		 * @param from
		 * @param to
		 */
		public void positionChangeNotify(int from, int to);
	}

	private Context _context;
    /** 记录移动后的目的地 */
	private int _to;
    /** from为固定 */
    private final int _from;
	private List<T> _list;
	private Map<String, Object> _map;
	private String _urlName;
	private ListView _lv;
	private PositionChangeNotify _positionChangeNotify;

	/**
	 * 设置排序的对话框
	 * @param mContext Context
	 * @param position 在list中的序号(0based)
	 * @param mLv      listView,若提供时,在设置好后刷新listView
	 * @param mList    List
	 * @param mUrlName urlName
	 * @param rqMap    request
	 */
	@SuppressLint("InflateParams")
	public DialogSetSn(final Context mContext, int position, final ListView mLv, List<T> mList, int titleDialog, String mUrlName, Map<String, Object> rqMap) {
		// Both start at the tapped position, so confirming without pressing a button changes
		// nothing.
		_to = position;
        _from = position;
		_list = mList;
		_map = rqMap;
		_urlName = mUrlName;
		_context = mContext;

		View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_set_order, null);
		ListView lv = (ListView) v.findViewById(R.id.dso_lv);
		TextView btBottom = (TextView) v.findViewById(R.id.dso_bt_bottom);
		TextView btDown = (TextView) v.findViewById(R.id.dso_bt_down);
		TextView btUp = (TextView) v.findViewById(R.id.dso_bt_up);
		TextView btTop = (TextView) v.findViewById(R.id.dso_bt_top);
        // The dialog works on this copy of the names; the list itself is untouched until confirm.
        String[] names = new String[mList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mList.get(i).getName();
        }
        
		AdapterSetOrder adapter = new AdapterSetOrder(mContext, names);
		adapter.setSelectedItem(_from);
		lv.setAdapter(adapter);
		// Scrolls so the selected row sits two rows below the top; for example, position 5 shows
		// from row 3. Positions 0 to 2 need no scroll.
		if (_to > 2) {
			lv.setSelection(_to - 2);
		}

		MyOnClickListener myOnClickListener = new MyOnClickListener(lv, adapter, names);
		btBottom.setOnClickListener(myOnClickListener);
		btDown.setOnClickListener(myOnClickListener);
		btUp.setOnClickListener(myOnClickListener);
		btTop.setOnClickListener(myOnClickListener);

		new AlertDialog.Builder(mContext).setTitle(titleDialog).setView(v) //
				.setNegativeButton(R.string.set_order_dbt_cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_from != _to) {
							// 调整设置
							sortLoc();
							setOrder();
						}
					}
				}).create().show();

		_lv = mLv;

	}

	/**
	 * 设置排序的对话框<br>
	 * @param mContext Context
	 * @param position int
	 * @param mLv      ListView
	 * @param mList    List<T>
	 * @param mUrlName String
	 * @param rqMap    Map<String, Object>
	 */
	@SuppressLint("InflateParams")
	public DialogSetSn(final Context mContext, int position, final ListView mLv, List<T> mList, int titleDialog, String mUrlName, Map<String, Object> rqMap, PositionChangeNotify positionChangeNotify) {
		this(mContext, position, mLv, mList, titleDialog, mUrlName, rqMap);
		_positionChangeNotify = positionChangeNotify;
	}

	private void setOrder() {
		// Without a URL name or a request map, the move stays local.
		if (_map == null || _urlName == null) {
			return;
		}
		// These keys are written into the caller's own map, which is then sent as the request.
		_map.put("from", _from);
		_map.put("to", _to);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					Toast.makeText(_context, R.string.t_set_sn_suc, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(_context, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
			public String urlPath() {
				return _urlName;
			}
			public Map<String, Object> request() {
				return _map;
			}
		});
	}

	/**
	 * list中元素的位置调整
	 * 若实体含sn,修改sn值
	 */
	private void sortLoc() {
        List<T> list = _list;
		T obj = list.get(_from);
		// The moved element's type decides the branch; the other elements in the moved range are
		// then cast to BaseSn too.
		if (obj instanceof BaseSn) {
            int snTo = ((BaseSn) list.get(_to)).getSn();
			// Sort numbers stay with positions while elements shift. For example, elements A,B,C,D
			// with sn 10,20,30,40 moved from 1 to 3 end as A,C,D,B with sn 10,20,30,40: C takes
			// 20, D takes 30, and B takes D's old 40.
			if (_from < _to) {
				T objTo = null;
				// 每个元素接过前一位置原来的sn
				int snPrev = ((BaseSn) obj).getSn();
				for (int i = _from; i < _to; i++) {
					objTo = list.get(i + 1);
					int snCur = ((BaseSn) objTo).getSn();
					((BaseSn) objTo).setSn(snPrev);
					snPrev = snCur;
					list.set(i, objTo);
				}
			} else {
                T objTo = null;
				// 每个元素接过后一位置原来的sn
				int snPrev = ((BaseSn) obj).getSn();
				for (int i = _from; i > _to; i--) {
					objTo = list.get(i - 1);
					int snCur = ((BaseSn) objTo).getSn();
					((BaseSn) objTo).setSn(snPrev);
					snPrev = snCur;
					list.set(i, objTo);
				}
			}
			((BaseSn) obj).setSn(snTo);
		} else {
			if (_from < _to) {
				for (int i = _from; i < _to; i++) {
					list.set(i, list.get(i + 1));
				}
			} else {
				for (int i = _from; i > _to; i--) {
					list.set(i, list.get(i - 1));
				}
			}
		}
		// The shift has freed the target slot, which now receives the moved element.
		list.set(_to, obj);
		if (_positionChangeNotify != null) {
			_positionChangeNotify.positionChangeNotify(_from, _to);
		}

		if (_lv != null) {
            // 未设置PositionChangeNotify时直接刷新listView
			if (_positionChangeNotify == null && _lv.getAdapter() instanceof BaseAdapter) {
				((BaseAdapter) _lv.getAdapter()).notifyDataSetChanged();
			}
			if (_to > 2) {
				_lv.setSelection(_to - 2);
			} else {
				_lv.setSelection(0);
			}
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		private ListView lv;
		private AdapterSetOrder adapter;
		private Object[] items;

		public MyOnClickListener(ListView lv, AdapterSetOrder adapter, Object[] items) {
			this.lv = lv;
			this.adapter = adapter;
			this.items = items;
		}

		public void onClick(View v) {
			// The item at the current target is the one being moved; each branch shifts the others
			// along its path and puts this item at the new position.
			Object obj = items[_to];
			switch (v.getId()) {
			case R.id.dso_bt_bottom:
				int _toBuf = _list.size() - 1;
				for (int i = _to; i < _toBuf; i++) {
					items[i] = items[i + 1];
				}
				items[_toBuf] = obj;
				_to = _toBuf;
				break;
			case R.id.dso_bt_down:
				if (_to < items.length - 1) {
					// The left index is read before ++_to runs, so this copies the next name into
					// the old slot; the next line then puts the moved name in the new slot.
					items[_to] = items[++_to];
					items[_to] = obj;
				}
				break;
			case R.id.dso_bt_up:
				if (_to > 0) {
					items[_to] = items[--_to];
					items[_to] = obj;
				}
				break;
			case R.id.dso_bt_top:
				for (int i = _to; i > 0; i--) {
					items[i] = items[i - 1];
				}
				items[0] = obj;
				_to = 0;
				break;
			}
			// Highlights the moved item and scrolls it into view with the same two-row rule as the
			// constructor.
			adapter.setSelectedItem(_to);
			adapter.notifyDataSetChanged();
			if (_to > 2) {
				lv.setSelection(_to - 2);
			} else {
				lv.setSelection(0);
			}
		}
	}
}
