/*
 * Lists the goods lines of one order in ActOrderDetail, showing name, quantity, the original
 * quantity when it was changed, unit and price, with a nested production-day list. Whether
 * production days may be edited is decided once in the constructor from the order's status and
 * age. Editing opens DialogSetProdDay; on success it redraws this adapter and, if the activity
 * asks, the accept or hand-out order list. A long press opens a quantity dialog that posts to
 * supply/changeOgNumHandout. On success it updates the goods line, the order total, the activity's
 * displayed total and the list logic that matches the order's status.
 */
package com.seldevan.ws.basic.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.ws.basic.goods.AdapterProdDay;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ISupplier;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

final class AdapterOrderDetailGoods extends BaseAdapter {

	private WsBasicOgDO[] _listGoods;

	private WsBasicOrderDO _orderDO;
	private LayoutInflater _layoutInflater;
	private ActOrderDetail _act;
	private ISupplier _supplier;
	private boolean _showProdDay;
	private byte _status;

	AdapterOrderDetailGoods(ActOrderDetail mContext, WsBasicOrderDO orderDO, ISupplier supplier) {
		_act = mContext;
		_orderDO = orderDO;

		_listGoods = orderDO.getOgs();
		_status = orderDO.getStatus();
		_supplier = supplier;
		this._layoutInflater = LayoutInflater.from(mContext);
		// _showProdDay stays false at or below ORDER_STATUS_SAW and at or above the cancel status.
		// In between, statuses from COUR_ARRIVE up allow editing only within 864000000 ms, that is
		// 10 × 86,400,000 ms; an order placed 11 days ago gets false.
		if (_status > OrderStatusNew.ORDER_STATUS_SAW && _status < OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
			if (_status >= OrderStatusNew.ORDER_STATUS_COUR_ARRIVE) {// >= 60，下单 10 天内仍可修改
				_showProdDay = (System.currentTimeMillis() - orderDO.getOrderTime() < 864000000L);
			} else {
				_showProdDay = true;
			}
		}
	}

	@Override
	public int getCount() {
		return _listGoods.length;
	}

	@Override
	public Object getItem(int position) {
		return _listGoods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = _layoutInflater.inflate(R.layout.order_item_goods_detail, null);
			holder = initViewHolder(v);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final WsBasicOgDO goods = _listGoods[position];
		holder.tvName.setText(goods.getName());
		holder.tvAmount.setText(goods.getNumText());
		// The original quantity is shown only when the hand-out change is nonzero or the sign
		// change is non-null and nonzero; otherwise the field is blanked, so a reused row keeps no
		// old text.
		if (goods.getNumChangedHandout() == 0
				&& (goods.getNumChangedSign() == null || goods.getNumChangedSign() == (short) 0)) {
			holder.tvNumPre.setText("");
		} else {
			holder.tvNumPre.setText(Short.toString(goods.getNum()));
		}
		holder.tvUnit.setText(goods.getUnitWithNorms());
		holder.tvPrice.setText(MyUtils.getMoneyWithLabel(goods.getPrice()));

		if (goods.getProdDays() != null) {
			// Taps on the nested list open the dialog only while _showProdDay is set; otherwise
			// the list stays read-only.
			holder.lvComp.setAdapter(new AdapterProdDay(_layoutInflater, goods.getProdDays(), goods.getUnit()));
			holder.lvComp.setFocusable(false);
			holder.lvComp.setFocusableInTouchMode(false);

			holder.lvComp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (_showProdDay)
						showDialogProdDay(goods);
				}
			});
		} else {
			// Clears the nested list so a reused row does not keep the previous goods' production
			// days.
			holder.lvComp.setAdapter(null);
		}

		// A row tap opens the dialog when editing is allowed or the goods has no production days.
		// Otherwise the listener is removed, so a reused row does not keep an older one.
		if (_showProdDay || goods.getProdDays() == null)
			v.setOnClickListener(new View.OnClickListener() {// 设置查询生产分时日
				@Override
				public void onClick(View v) {
					showDialogProdDay(goods);
				}
			});
		else
			v.setOnClickListener(null);
		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				setOgNum(goods);
				return true;
			}
		});
		return v;
	}

	private void showDialogProdDay(WsBasicOgDO ogDO) {
		// Does nothing for orders at or above the cancel status, even when the click listeners are
		// attached.
		if (_status < OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
			new DialogSetProdDay(_act, ogDO, _supplier, new CallbackBbg() {
				@Override
				public void suc(Object rs) {
					notifyDataSetChanged();
					if (_act.isNotifyOrderList()) {
						// Only the accept and hand-out lists are refreshed; any other status
						// refreshes no list.
						switch (_status) {
						case OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT:
							LogicWsOrder.getInsAccept().notifyDataSetChanged();
							break;
						case OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT:
							LogicWsOrder.getInsHandout().notifyDataSetChanged();
							break;
						}
					}
				}
			});
		}
	}

	private class ViewHolder {
		TextView tvName, tvAmount, tvNumPre, tvPrice, tvUnit;
		ListView lvComp;
	}

	private ViewHolder initViewHolder(View v) {
		final ViewHolder holder = new ViewHolder();
		holder.tvAmount = (TextView) v.findViewById(R.id.oigd_tv_amount);
		holder.tvNumPre = (TextView) v.findViewById(R.id.oigd_tv_num_pre);
		holder.tvPrice = (TextView) v.findViewById(R.id.oigd_tv_price);
		holder.tvUnit = (TextView) v.findViewById(R.id.oigd_tv_unit);
		holder.tvName = (TextView) v.findViewById(R.id.oigd_tv_name);
		holder.lvComp = (ListView) v.findViewById(R.id.oigd_lv_comp);
		v.setTag(holder);
		return holder;
	}

	/** 供应商设置订单数量 */
	private void setOgNum(WsBasicOgDO ogDO) {
		// Orders with a status above 65 get an error toast instead of the quantity dialog.
		if (_status > 65) {
			Toast.makeText(_act, R.string.order_change_og_num_status_error, Toast.LENGTH_SHORT).show();
		} else {
			showDialogSetOgNum(ogDO);
		}
	}

	private void showDialogSetOgNum(final WsBasicOgDO ogDO) {
		final EditText etNum = new EditText(_act);
		// Every "%" in the hint text is replaced with the goods unit.
		etNum.setHint(_act.getString(R.string.order_change_og_num_hint).replace("%", ogDO.getUnit()));
		etNum.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		new AlertDialog.Builder(_act).setTitle(ogDO.getName()).setView(etNum)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String num = etNum.getText().toString().trim();
						if (num.length() > 0) {
							// The new quantity is MyUtils.getIntMoney of the input, less getNum()
							// × 100, less the earlier hand-out change. For example, if getIntMoney
							// returns 950, num is 10 and there is no earlier change, then
							// numChanged = 950 − 1000 − 0 = −50.
							final int numChanged = MyUtils.getIntMoney(num) - ogDO.getNum() * 100
									- ogDO.getNumChangedHandout();
							final String unit = ogDO.getUnit();
							// Only kg and the escaped unit literal may increase; every other unit
							// must decrease, so a zero or positive change on them shows the unit
							// error toast.
							if (numChanged < 0 || unit.equals("kg")
									|| unit.equals("\u65a4")) {// 非重量单位只能减少数量
								Map<String, Object> map = new HashMap<String, Object>(3);
								map.put("id", ogDO.getId());
								map.put("status", _orderDO.getStatus());
								map.put("numChangedHandout", numChanged);
								map.put("st", ShopBean.getIns().getType());
								NetBbg.postBbgUi("supply/changeOgNumHandout", map, false, new Handler() {
									@Override
									public void handleMessage(Message msg) {
										if (NetBbg.isSuc(msg)) {
											// The change is stored as a short only after the
											// server reports success, so a failed request leaves
											// the line unchanged.
											ogDO.setNumChangedHandout((short) numChanged);
											// The total delta is price × numChanged / 100 in
											// integer division, which truncates; price 1200 with
											// numChanged −50 gives −600.
											_orderDO.addTotalChangedHandout(ogDO.getPrice() * numChanged / 100);
											_act.updateTotalAfterChangeNum();
											notifyDataSetChanged();
											// Any status other than the three listed refreshes the
											// arrive list.
											switch (_orderDO.getStatus()) {
											case OrderStatusNew.ORDER_STATUS_SAW:
												LogicOrderNew.getIns(_act).notifyDataSetChanged();
												break;
											case OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT:
												LogicWsOrder.getInsAccept().notifyDataSetChanged();
												break;
											case OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT:
												LogicWsOrder.getInsHandout().notifyDataSetChanged();
												break;
											default:
												LogicWsOrder.getInsArrive().notifyDataSetChanged();
												break;
											}
										}
									}

								});
							} else {
								Toast.makeText(_act, R.string.order_change_og_num_unit_error, Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				}).create().show();

	}
}
