/*
 * A custom layout that shows the shop's desks in a grid. Tapping a desk cell places an option
 * panel over that cell, showing the desk's mark and a set of actions. The desk list comes from the
 * LogicDesk cache, or from a server request whose result is stored back into LogicDesk before
 * display. Open, add goods and settle go to the host's listener with the selected desk, while
 * modify and add desk start ActDesk. Each action hides the panel and clears the selection, and the
 * grid redraws when LogicDesk reports a change, through a watcher that holds the view only weakly.
 */
package com.seldevan.mer.buy.desk;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WdDesk extends RelativeLayout implements View.OnClickListener {
	/**
	 * The host implements this to handle three of the panel actions; clickOpen also receives the
	 * tapped cell's left and top.
	 */
	interface OnOptItemClickListener {
		void clickOpen(BeanDesk desk, int[] location);

		void clickAddGoods(BeanDesk desk);

		void clickSettle(BeanDesk desk);
	}

	private List<BeanDesk> _listDesk;
	private GridView gv;
	private View vOpt;
	private TextView tvMark;
	private TextView tvOpen;
	private TextView tvAddGoods;
	private TextView tvSettle;
	private TextView tvReserve;
	private TextView tvOrder;
	private TextView tvModify;
	private TextView tvAddDesk;
	private AdapterDesk _adapterDesk;
	/**
	 * Index into _listDesk of the desk whose panel is showing; hideOpt sets it to -1.
	 */
	private int _posiCur;
	private OnOptItemClickListener _onOptItemClickListener;
	/**
	 * Filled by showDesk's tap handler through showDialogOpt; the same array instance is handed to
	 * clickOpen, so a listener that keeps it sees later taps overwrite it.
	 */
	private int[] _location = new int[2];
	private ShopBean _shop = ShopBean.getIns();
	private LogicDesk _logic;
	/**
	 * Y coordinate the panel's bottom edge must not pass; while it is still 0, showDialogOpt
	 * places the panel at y = -height.
	 */
	private int _yMax;

	public WdDesk(Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.desk_fg_def,
				this, true);
		gv = (GridView) v.findViewById(R.id.bdfd_gv);
		v.findViewById(R.id.bdfd_v_mark).setOnClickListener(this);
		vOpt = v.findViewById(R.id.bdfd_v_opt);
		tvMark = (TextView) v.findViewById(R.id.bdfd_tv_mark);
		tvOpen = (TextView) v.findViewById(R.id.bdfd_tv_open);
		tvOpen.setOnClickListener(this);
		tvAddGoods = (TextView) v.findViewById(R.id.bdfd_tv_add_goods);
		tvAddGoods.setOnClickListener(this);
		tvSettle = (TextView) v.findViewById(R.id.bdfd_tv_settle);
		tvSettle.setOnClickListener(this);
		tvReserve = (TextView) v.findViewById(R.id.bdfd_tv_reserve);
		tvReserve.setOnClickListener(this);
		tvOrder = (TextView) v.findViewById(R.id.bdfd_tv_order);
		tvOrder.setOnClickListener(this);
		tvModify = (TextView) v.findViewById(R.id.bdfd_tv_modify);
		tvModify.setOnClickListener(this);
		tvAddDesk = (TextView) v.findViewById(R.id.bdfd_tv_add_desk);
		tvAddDesk.setOnClickListener(this);

		// LogicDesk keeps the loaded list, so a later WdDesk reuses it; null means not loaded yet,
		// and rqGetDesks fetches, caches and then calls showDesk.
		_logic = LogicDesk.getIns(context);
		_listDesk = _logic.getDesks();
		if (_listDesk == null)
			rqGetDesks();
		else
			showDesk();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bdfd_v_mark:
			hideOpt();
			break;
		case R.id.bdfd_tv_open:
			clickOpen();
			break;
		case R.id.bdfd_tv_add_goods:
			clickAddGoods();
			break;
		case R.id.bdfd_tv_settle:
			clickSettle();
			break;
		case R.id.bdfd_tv_reserve:
			clickReserve();
			break;
		case R.id.bdfd_tv_order:
			clickOrder();
			break;
		case R.id.bdfd_tv_modify:
			clickModify();
			break;
		case R.id.bdfd_tv_add_desk:
			clickAddDesk();
			break;
		default:
			break;
		}
	}

	void setYMax(int yMax) {
		_yMax = yMax;
	}

	void setOnOptItemClickListener(
			OnOptItemClickListener onOptItemClickListener) {
		_onOptItemClickListener = onOptItemClickListener;
	}

	/**
	 * _adapterDesk exists only after showDesk has run.
	 */
	void notifyDataSetChanged() {
		_adapterDesk.notifyDataSetChanged();
	}

	private void hideOpt() {
		vOpt.setVisibility(View.GONE);
		_posiCur = -1;
	}

	/**
	 * The desk is read at _posiCur before hideOpt resets the index to -1.
	 */
	private void clickOpen() {
		if (_onOptItemClickListener != null)
			_onOptItemClickListener.clickOpen(_listDesk.get(_posiCur),
					_location);
		hideOpt();
	}

	private void clickAddGoods() {
		if (_onOptItemClickListener != null)
			_onOptItemClickListener.clickAddGoods(_listDesk.get(_posiCur));
		hideOpt();
	}

	private void clickSettle() {
		if (_onOptItemClickListener != null)
			_onOptItemClickListener.clickSettle(_listDesk.get(_posiCur));
		hideOpt();
	}

	private void clickReserve() {
		Toast.makeText(getContext(), "点击Reserve", Toast.LENGTH_SHORT).show();
		hideOpt();
	}

	private void clickOrder() {
		Toast.makeText(getContext(), "点击order", Toast.LENGTH_SHORT).show();
		hideOpt();
	}

	/**
	 * Starts ActDesk with the modify flag set and the selected index.
	 */
	private void clickModify() {
		Intent intent = new Intent(getContext(), ActDesk.class);
		intent.putExtra(ActDesk.INTENT_EXTRA_IS_MODIFY, true);
		intent.putExtra(ActDesk.INTENT_EXTRA_POSI, _posiCur);
		getContext().startActivity(intent);
		hideOpt();
	}

	/**
	 * Same extras as modify but without the flag; _posiCur is read before hideOpt clears it.
	 */
	private void clickAddDesk() {
		Intent intent = new Intent(getContext(), ActDesk.class);
		intent.putExtra(ActDesk.INTENT_EXTRA_POSI, _posiCur);
		getContext().startActivity(intent);
		hideOpt();
	}

	/****** 展示数据 ******/

	private void showDesk() {
		// The adapter wraps the same list instance, so changes to that list appear after
		// notifyDataSetChanged.
		_adapterDesk = new AdapterDesk(getContext(), _listDesk, 1);
		gv.setAdapter(_adapterDesk);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position at or past the list size, for example 6 with six desks, is not a desk
				// and starts ActDesk with no extras.
				if (position < _listDesk.size()) {
					showDialogOpt(view, position);
				} else
					getContext().startActivity(
							new Intent(getContext(), ActDesk.class));
			}
		});

		// A new watcher is registered each time showDesk runs.
		_logic.addDeskChangedWatcher(weakWatcher(this));
	}

	/**
	 * Static, so the anonymous watcher has no implicit reference to the view; once the view is
	 * collected, the watcher LogicDesk still holds does nothing.
	 */
	private static LogicDesk.DeskChangedWatcher weakWatcher(WdDesk desk) {
		final WeakReference<WdDesk> ref = new WeakReference<WdDesk>(desk);
		return new LogicDesk.DeskChangedWatcher() {
			@Override
			public void onChanged() {
				WdDesk d = ref.get();
				if (d != null)
					d._adapterDesk.notifyDataSetChanged();
			}
		};
	}

	/**
	 * The panel's left edge aligns with the cell, and its top goes to the cell's top unless that
	 * would push its bottom to or past _yMax.
	 */
	private void showDialogOpt(View view, int position) {
		int[] location = _location;
		location[0] = view.getLeft();
		location[1] = view.getTop();
		vOpt.setX(view.getLeft());
		// Example: _yMax 800, panel height 300, cell top 600 gives 900, which is not below 800, so
		// y is set to 500 and the bottom rests on _yMax.
		if (view.getTop() + vOpt.getHeight() < _yMax)
			vOpt.setY(view.getTop());
		else
			vOpt.setY(_yMax - vOpt.getHeight());
		tvMark.setText(Integer.toString(_listDesk.get(position).getMark()));
		vOpt.setVisibility(View.VISIBLE);
		// Set last so the panel buttons act on this desk.
		_posiCur = position;
	}

	/****** 通过网络获取数据 ******/

	private void rqGetDesks() {
		// Asks for the desks of the current shop by its id; on success it builds the list from
		// data.desks.
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("desk/get_desks_shop").append("?id=")
						.append(_shop.getId());
			}

			@Override
			public void response(JSONObject jo) {
				// A failed response leaves the grid without an adapter.
				if (NetBbg.isSuc(jo)) {
					JSONArray jaDesk = BbgJSONUtil.getJSONArray(
							BbgJSONUtil.getJSONObject(jo, "data"), "desks");
					int size = jaDesk.length();
					_listDesk = new ArrayList<BeanDesk>(size);
					for (int i = 0; i < size; i++)
						_listDesk.add(new BeanDesk(BbgJSONUtil.getJSONObjectAt(jaDesk, i)));
					// Caching the list in LogicDesk lets the constructor skip this request next
					// time.
					_logic.set(_listDesk);
					showDesk();
				}
			}
		});
	}

	private void log(String msg) {
		Log.d("WdDesk", msg);
	}
}
