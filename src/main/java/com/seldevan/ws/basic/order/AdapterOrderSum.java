/*
 * Lists an order summary for one LineDO: row 0 is the line itself, shown as the total, and the
 * remaining rows are its child lines. Each row reads the line's SumDO for the current tab status
 * and shows the order count and a nested goods list built with AdapterGoods. For the shop whose id
 * matches ConstRice.SID_RICE, it also shows a make count on the total row and a per-child summary
 * text. The option label comes from LogicOrderBase and appears only when that logic supplies a
 * positive string resource.
 */
package com.seldevan.ws.basic.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

final class AdapterOrderSum extends BaseAdapter implements OrderStatusNew {
	private Context _context;
	private LayoutInflater _inflater;
	private LogicOrderBase _logicCur;
	private int _optResid;
	private int _tabStatus;
	private LogicWsOrder _logicNext;
	/**
	 * Position last tapped through the middle area; it starts at 0, so tapping the total row first
	 * triggers no redraw.
	 */
	private int _iChecked;
	private List<LineDO> _listLine;
	private String _unitOrder;
	private LineDO _line;
	/**
	 * Stays null unless the shop id matches ConstRice.SID_RICE, and null skips both the make-count
	 * and the child-summary blocks in getView.
	 */
	private String _unitMake;

	AdapterOrderSum(Context context, LineDO line, LogicOrderBase logicCur,
			LogicWsOrder logicNew) {
		_context = context;
		_inflater = LayoutInflater.from(context);
		_logicCur = logicCur;
		_optResid = _logicCur.getResidOpt();
		_tabStatus = _logicCur.getTabStatus();
		_logicNext = logicNew;
		// The parent line is inserted first so position 0 is the total; a null child list leaves a
		// one-row adapter.
		_listLine = new ArrayList<LineDO>();
		_listLine.add(line);
		if (line.getLines() != null)
			_listLine.addAll(line.getLines());
		_line = line;
		_unitOrder = context.getString(R.string.unit_order);
		if (ShopBean.getIns().getId() == ConstRice.SID_RICE)
			_unitMake = ConstRice.UNIT_MAKE;
	}

	@Override
	public int getCount() {
		return _listLine.size();
	}

	@Override
	public Object getItem(int position) {
		return _listLine.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = _inflater.inflate(R.layout.supply_order_item_sum, null);
			holder.lv = (ListView) v.findViewById(R.id.it_lv);
			holder.tvName = (TextView) v.findViewById(R.id.it_tv);
			holder.tvAmount = (TextView) v.findViewById(R.id.it_tv_amount);
			holder.vMiddle = v.findViewById(R.id.it_v_middle);
			holder.tvNull = (TextView) v.findViewById(R.id.it_tv_null);
			holder.tvNumMake = (TextView) v.findViewById(R.id.it_tv_num_make);
			holder.tvItemChild = (TextView) v
					.findViewById(R.id.it_tv_sum_child_org);
			holder.tvOpt = (TextView) v.findViewById(R.id.it_tv_opt);
			// The text is set only when the row is inflated, because _optResid never changes and
			// reused rows keep it.
			if (_optResid > 0)
				holder.tvOpt.setText(_optResid);
			else
				holder.tvOpt.setVisibility(View.GONE);
			v.setTag(holder);
		} else
			holder = (ViewHolder) v.getTag();
		LineDO line = _listLine.get(position);
		// Only row 0 takes the fixed total label instead of a name, since it is the parent line.
		if (position > 0)
			holder.tvName.setText(line.getName());
		else
			holder.tvName.setText(R.string.ss_total);
		LineDO.SumDO sumDO = line.getSum(_tabStatus);
		int orderNum = sumDO.getOrders().size();
		// With no orders the amount shows a bare "0" with no unit and the option label is hidden.
		if (orderNum == 0) {
			holder.tvAmount.setText("0");
			holder.tvOpt.setVisibility(View.GONE);
		} else {
			// For example, 3 orders shows "3" followed by the unit_order string.
			holder.tvAmount.setText(orderNum + _unitOrder);
			if (_optResid > 0)
				holder.tvOpt.setVisibility(View.VISIBLE);
			holder.vMiddle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is redrawn only when a different row is tapped.
					if (_iChecked != position) {
						_iChecked = position;
						notifyDataSetChanged();
					}
				}
			});
		}
		if (orderNum > 0) {
			holder.lv.setVisibility(View.VISIBLE);
			holder.tvNull.setVisibility(View.GONE);
			// A fresh AdapterGoods is set on every bind, so a recycled row never shows goods from
			// its previous position.
			holder.lv.setAdapter(new AdapterGoods(sumDO.getOgs()));
		} else {
			holder.lv.setVisibility(View.GONE);
			holder.tvNull.setVisibility(View.VISIBLE);
		}
		// When _unitMake is null, these two views keep whatever visibility the layout gives them.
		if (_unitMake != null) {
			if (position == 0) {
				holder.tvNumMake
						.setText(sumDO.getNumMakeUnit() + _unitMake);
				holder.tvNumMake.setVisibility(View.VISIBLE);
			} else
				holder.tvNumMake.setVisibility(View.GONE);
			if (orderNum > 0) {
				holder.tvItemChild.setVisibility(View.VISIBLE);
				holder.tvItemChild.setText(line.getTextSumChild(_tabStatus));
			} else
				holder.tvItemChild.setVisibility(View.GONE);
		}
		return v;
	}

	private class ViewHolder {
		TextView tvName;
		TextView tvAmount;
		ListView lv;
		View vMiddle;
		TextView tvNull;
		TextView tvNumMake;
		TextView tvItemChild;
		TextView tvOpt;
	}

	private class AdapterGoods extends BaseAdapter {
		private List<WsBasicOgDO> _ogs;

		AdapterGoods(List<WsBasicOgDO> ogs) {
			_ogs = ogs;
		}

		@Override
		public int getCount() {
			return _ogs.size();
		}

		@Override
		public WsBasicOgDO getItem(int position) {
			return _ogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolderOg holder;
			if (v == null) {
				v = _inflater.inflate(R.layout.supply_item_og, null);
				holder = new ViewHolderOg();
				v.setTag(holder);
				holder.tvName = (TextView) v.findViewById(R.id.siog_tv_name);
				holder.tvNum = (TextView) v.findViewById(R.id.siog_tv_num);
				holder.tvUnit = (TextView) v.findViewById(R.id.siog_tv_unit);
			} else
				holder = (ViewHolderOg) v.getTag();
			WsBasicOgDO og = _ogs.get(position);
			holder.tvName.setText(og.getName());
			holder.tvUnit.setText(og.getUnit());
			// The short quantity is shown as a plain decimal string.
			holder.tvNum.setText(Short.toString(og.getNum()));
			return v;
		}
	}

	private class ViewHolderOg {
		TextView tvName;
		TextView tvUnit;
		TextView tvNum;
	}

}
