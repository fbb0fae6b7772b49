/*
 * Binds kitchen dispatch goods to list rows. Each row shows the item name, finish time and amount.
 * Quantities and order serials are grouped into dine-in, takeaway and online sections. Two buttons
 * show how many times the kitchen slip and the label were printed. Tapping a button sends the item
 * to KitchenPrintUtil, whose callback bumps the matching print counter on the bean and calls
 * notifyDataSetChanged so the row redraws with the new count.
 */
package com.seldevan.mer.kitchen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.cons.OrderTypeNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.Iterator;
import java.util.List;

final class AdapterKitchenOrder extends BaseAdapter {
	/**
	 * Receives the print type that was sent by onClick. Any value other than 8 counts as a label
	 * print.
	 */
	private KitchenPrintUtil.CallbackPrintSuc _callbackPrint = new KitchenPrintUtil.CallbackPrintSuc() {
		@Override
		public void printSuc(BeanDispatchGoods goods, int cont) {
			// 8 为出菜单，其余为标签
			if (cont == 8) {
				goods.printKitchenSuc();
			} else {
				goods.printLabelSuc();
			}
			notifyDataSetChanged();
		}
	};

	/**
	 * Holds the list passed in by the caller rather than a copy. Changes the caller makes to it
	 * appear once notifyDataSetChanged runs.
	 */
	private List<BeanDispatchGoods> _listGoods;
	private Context _context;
	private LayoutInflater _inflater;
	private KitchenPrintUtil _printUtil;
	private String _sPrintTypeKitchen;
	private String _sPrintTypeLabel;
	private String _sPrintTime;

	/**
	 * Builds the two button prefixes once, so getView only appends the count and the times suffix.
	 */
	AdapterKitchenOrder(Context mContext, List<BeanDispatchGoods> listGoods) {
		_context = mContext;
		_inflater = LayoutInflater.from(mContext);
		_printUtil = KitchenPrintUtil.getInstance(mContext);
		_listGoods = listGoods;

		Resources mResources = mContext.getResources();
		StringBuilder sbPrintType = new StringBuilder();
		sbPrintType.append(mContext.getString(R.string.print_cont_dispatch)).append(mContext.getString(R.string.colon));
		_sPrintTypeKitchen = sbPrintType.toString();
		// Deletes all but the final character, which is the last character of the colon string.
		// The label prefix therefore ends with that same character, just as the kitchen prefix
		// does.
		sbPrintType.delete(0, sbPrintType.length() - 1);
		sbPrintType.insert(0, mContext.getString(R.string.print_cont_goods_label));
		_sPrintTypeLabel = sbPrintType.toString();
		_sPrintTime = mResources.getString(R.string.times);
	}

	@Override
	public int getCount() {
		return _listGoods.size();
	}

	@Override
	public Object getItem(int position) {
		return _listGoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.item_dispatch_order, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.ido_tv_time);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.ido_tv_name);
			viewHolder.tvAmount = (TextView) convertView.findViewById(R.id.ido_tv_amount);

			viewHolder.vInshop = convertView.findViewById(R.id.ido_v_inshop);
			viewHolder.tvAmountInshop = (TextView) convertView.findViewById(R.id.ido_tv_amount_inshop);
			viewHolder.tvSnInshop = (TextView) convertView.findViewById(R.id.ido_tv_ids_inshop);

			viewHolder.vTaken = convertView.findViewById(R.id.ido_v_taken);
			viewHolder.tvAmountTaken = (TextView) convertView.findViewById(R.id.ido_tv_amount_taken);
			viewHolder.tvSnTaken = (TextView) convertView.findViewById(R.id.ido_tv_ids_taken);

			viewHolder.vOnline = convertView.findViewById(R.id.ido_v_online);
			viewHolder.tvAmountOnline = (TextView) convertView.findViewById(R.id.ido_tv_amount_online);
			viewHolder.tvSnOnline = (TextView) convertView.findViewById(R.id.ido_tv_ids_online);
			viewHolder.tvDispatch = (TextView) convertView.findViewById(R.id.ido_bt_dispatch);
			viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.ido_bt_label);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BeanDispatchGoods goods = _listGoods.get(position);
		StringBuilder name = new StringBuilder(goods.getName());
		// The special attribute is optional. When it is null, only the name is shown.
		if (goods.getAttrSpecial() != null) {
			name.append(" ").append(goods.getAttrSpecial());
		}

		viewHolder.tvTime.setText(MyUtils.getFormatDateNoYear(goods.getTimeFinish()));
		viewHolder.tvName.setText(name);
		viewHolder.tvAmount.setText(Integer.toString(goods.getAmount()));

		List<BeanDispatchGoods.BeanDispatchGoodsAttr> _listAttr = goods.getListAttr();
		StringBuilder sbSnOnline = new StringBuilder();
		StringBuilder sbSnShop = new StringBuilder();
		StringBuilder sbSnTaken = new StringBuilder();
		int amountOnline = 0;
		int amountShop = 0;
		int amountTaken = 0;
		// Sums amounts and collects serials per order type across all attributes. Each serial is
		// followed by ", ", which showAmount trims later. Attributes with any other type are
		// ignored.
		for (BeanDispatchGoods.BeanDispatchGoodsAttr attr : _listAttr) {
			Iterator<BeanDispatchGoods.BeanDispatchGoodsAttr.ItemOrder> iteratorOrder = attr.getListOrder().iterator();
			// 61 线上，66 堂食，69 外带
			switch (attr.getType()) {
			case OrderTypeNew.TYPE_CT_COUR_OFF:
				amountOnline += attr.getAmount();
				while (iteratorOrder.hasNext()) {
					sbSnOnline.append(iteratorOrder.next().getSn()).append(", ");
				}
				break;
			case OrderTypeNew.TYPE_CT_INSHOP_OFF:
				amountShop += attr.getAmount();
				while (iteratorOrder.hasNext()) {
					sbSnShop.append(iteratorOrder.next().getSn()).append(", ");
				}
				break;
			case OrderTypeNew.TYPE_CT_TAKEN_OFF:
				amountTaken += attr.getAmount();
				while (iteratorOrder.hasNext()) {
					sbSnTaken.append(iteratorOrder.next().getSn()).append(", ");
				}
				break;
			default:
				break;
			}
		}

		// Each section is hidden when no serial was collected for its type.
		showAmount(sbSnShop, amountShop, viewHolder.tvSnInshop, viewHolder.tvAmountInshop, viewHolder.vInshop);
		showAmount(sbSnTaken, amountTaken, viewHolder.tvSnTaken, viewHolder.tvAmountTaken, viewHolder.vTaken);
		showAmount(sbSnOnline, amountOnline, viewHolder.tvSnOnline, viewHolder.tvAmountOnline, viewHolder.vOnline);
		showPrintNum(viewHolder.tvDispatch, goods.getPrintNumKitchen(), _sPrintTypeKitchen);
		showPrintNum(viewHolder.tvLabel, goods.getPrintNumLabel(), _sPrintTypeLabel);

		// The listener keeps the position from bind time and reads the list again when clicked.
		// Both buttons share it and are told apart by view id.
		MyOnClickListener mOnClickListener = new MyOnClickListener(position);
		viewHolder.tvDispatch.setOnClickListener(mOnClickListener);
		viewHolder.tvLabel.setOnClickListener(mOnClickListener);

		return convertView;
	}

	/**
	 * Example: with prefix P, num 3 and the times string T, the text is P3T.
	 */
	private void showPrintNum(TextView tv, int num, String printType) {
		StringBuilder sb = new StringBuilder(printType);
		sb.append(num).append(_sPrintTime);
		tv.setText(sb);
	}

	/**
	 * Removes the trailing two-character separator, so "12, 15, " becomes "12, 15", and then shows
	 * the section. An empty builder means no order of this type, so the section is set to GONE.
	 */
	private void showAmount(StringBuilder sbAmount, int amount, TextView tvSn, TextView tvAmount, View v) {
		if (sbAmount.length() > 0) {
			sbAmount.delete(sbAmount.length() - 2, sbAmount.length());
			tvSn.setText(sbAmount);
			tvAmount.setText(Integer.toString(amount));
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int _position;

		public MyOnClickListener(int position) {
			this._position = position;
		}

		@Override
		public void onClick(View v) {
			// 8 出菜单，16 标签
			int printType = (v.getId() == R.id.ido_bt_dispatch) ? 8 : 16;
			_printUtil.printOrder(_context, _listGoods.get(_position), printType, _callbackPrint);
		}
	}

	/**
	 * Caches the child views of one row. It is stored as the row view's tag in getView.
	 */
	private class ViewHolder {
		TextView tvTime;
		TextView tvName;
		TextView tvAmount;

		View vInshop;
		TextView tvAmountInshop;
		TextView tvSnInshop;

		View vTaken;
		TextView tvAmountTaken;
		TextView tvSnTaken;

		View vOnline;
		TextView tvAmountOnline;
		TextView tvSnOnline;

		TextView tvDispatch;
		TextView tvLabel;
	}
}
