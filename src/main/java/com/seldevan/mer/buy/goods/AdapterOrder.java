/*
 * Lists orders with their time, number, status, total and a nested goods list, and adds the
 * buyer's address, name, phone and courier mode when not in-shop. A long press on a row or on its
 * goods opens an options dialog for any order not already cancelled; the dialog offers cancel, and
 * also a call to the buyer when an online order has a phone. With the BIT_DISPATCH print setting,
 * cancelling first writes a cancel slip to the printer and cancels only after the write succeeds;
 * otherwise it goes straight to the order database. A missing or failed printer offers a manual
 * cancel or another print, and each finished cancel refreshes the list and sets result 128.
 */
package com.seldevan.mer.buy.goods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.cons.OrderStatusNew;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.device.BbgWriter;
import com.vellerix.mer.device.printer.PrintCont;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.device.printer.Printer;
import com.vellerix.mer.widget.ListViewBBG;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class AdapterOrder extends BaseAdapter {
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat _sdf = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Fixed at construction; it picks the DBOrder instance and decides whether rows hold buyer
	 * views. When it is false, every order must be a BeanOrderOnline, since getView casts to it.
	 */
	private boolean _isInshop;
	private Activity _context;
	private List<BeanOrderBaseWithGoods> _listOrder;
	private DBOrder _dbOrder;

	AdapterOrder(Activity mContext, List<BeanOrderBaseWithGoods> listOrder,
			boolean isInshop) {
		_context = mContext;
		_listOrder = listOrder;
		_isInshop = isInshop;
		_dbOrder = isInshop ? DBOrderShop.getInstance(mContext)
				: DBOrderOnline.getInstance(mContext);
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View v, ViewGroup parent) {
		final BeanOrderBaseWithGoods order = getItem(position);
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = LayoutInflater.from(_context).inflate(R.layout.buy_item_order,
					null);
			holder.tvOrderTime = (TextView) v.findViewById(R.id.bio_tv_time);
			holder.tvSn = (TextView) v.findViewById(R.id.bio_tv_sn);
			holder.tvTotal = (TextView) v.findViewById(R.id.bio_tv_total);
			holder.tvStatus = (TextView) v.findViewById(R.id.bio_tv_status);
			holder.lvGoods = (ListViewBBG) v.findViewById(R.id.bio_v_goods);
			// Buyer views are looked up only when not in-shop, so those holder fields stay null
			// otherwise; the bind step below checks the same flag.
			if (!_isInshop) {
				v.findViewById(R.id.bio_v_buyer).setVisibility(View.VISIBLE);
				holder.tvAddr = (TextView) v.findViewById(R.id.bio_tv_buyer_addr);
				holder.tvName = (TextView) v.findViewById(R.id.bio_tv_buyer_name);
				holder.tvTel = (TextView) v.findViewById(R.id.bio_tv_buyer_tel);
				holder.tvCourMode = (TextView) v
						.findViewById(R.id.bio_tv_cour_mode);
			}
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.tvOrderTime.setText(_sdf.format(new Date(order.getOrderTime())));
		holder.tvSn.setText(Integer.toString(order.getSn()));
		holder.tvStatus.setText(order.getStatusResId());
		holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.getTotal()));
		// A new goods adapter is set on each bind, because the row view may be recycled from
		// another order.
		holder.lvGoods.setAdapter(new AdapterOrderGoods(_context, this, order,
				_isInshop));
		// A long press on the goods list and a long press on the row itself both open the same
		// options dialog.
		holder.lvGoods
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						showDialogOpt(order);
						return true;
					}
				});
		if (!_isInshop) {
			holder.tvAddr.setText(((BeanOrderOnline) order).getAddr());
			holder.tvName.setText(((BeanOrderOnline) order).getName());
			holder.tvTel.setText(((BeanOrderOnline) order).getTel());
			holder.tvCourMode.setText(((BeanOrderOnline) order)
					.getCourModeRes());
		}
		v.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				showDialogOpt(order);
				return true;
			}
		});
		return v;
	}

	public long getItemId(int position) {
		return position;
	}

	public BeanOrderBaseWithGoods getItem(int position) {
		return _listOrder.get(position);
	}

	public int getCount() {
		return _listOrder.size();
	}

	void showDialogOpt(final BeanOrderBaseWithGoods order) {
		// Cancelled orders get no dialog at all, so another long press on them does nothing.
		if (order.getStatus() != OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(_context);
			dialog.setPositiveButton(R.string.order_opt_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (MyUtils.and(AppContext.printCont, PrintCont.BIT_DISPATCH)) {
								printCancel(order);
							} else {
								setStatusCancel(order);
							}
						}
					});
			if (order instanceof BeanOrderOnline) {
				final String tel = ((BeanOrderOnline) order).getTel();
				// The call button is added only when a phone number exists.
				if (tel != null) {
					dialog.setNegativeButton(R.string.dt_call,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									MyUtils.call(_context, tel);
								}
							});
				}
			}
			dialog.create().show();
		}

	}

	private void printCancel(final BeanOrderBaseWithGoods order) {
		// The 8 is passed unchanged; a null printer goes straight to the failure dialog without
		// formatting anything.
		Printer printer = PrintUtil.getInstance(_context).getPrinterNew(
				_context, 8);
		if (printer == null) {
			showDialogPrintFail(order);
			return;
		}
		// The terminal code follows the order type, 'A' for BeanOrderShop and 'B' otherwise,
		// matching the two detail screens.
		FormatReceiptShop format = new FormatReceiptShop(printer,
				order instanceof BeanOrderShop ? 'A' : 'B');
		format.initCancel(_context.getResources());
		byte[] data = format.formatCancelKitchen(order);
		printer.write(new BbgWriter(data) {
			// suc and fail post 1 or 0 to this Handler, which was created on the thread that ran
			// printCancel, so the cancel and the failure dialog run there.
			Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						setStatusCancel(order);
					} else {
						showDialogPrintFail(order);
					}
				}
			};

			public void suc() {
				mHandler.sendEmptyMessage(1);
			}

			public void fail() {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	private void showDialogPrintFail(final BeanOrderBaseWithGoods order) {
		new AlertDialog.Builder(_context)
				.setTitle(R.string.dialog_alert)
				.setMessage(R.string.bod_d_print_kitchen_fail)
				.setPositiveButton(R.string.bod_dbt_mannual,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setStatusCancel(order);
							}
						})
				.setNegativeButton(R.string.dbt_print_again,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// A retry reruns the whole printer lookup, so a printer set up in
								// the meantime is used.
								printCancel(order);
							}
						}).create().show();
	}

	private void setStatusCancel(BeanOrderBaseWithGoods order) {
		// On success the list redraws with the updated order, and result code 128 is set for the
		// calling screen.
		_dbOrder.cancelOrder(_context, order, new CallbackBbg() {
			public void suc(Object rs) {
				notifyDataSetChanged();
				_context.setResult(128);
			}
		});
	}

	/**
	 * Holds the row views so a recycled row skips findViewById; the buyer fields are filled only
	 * when not in-shop.
	 */
	private final class ViewHolder {
		TextView tvName;
		TextView tvTel;
		TextView tvAddr;
		TextView tvCourMode;
		TextView tvOrderTime;
		TextView tvSn;
		TextView tvTotal;
		TextView tvStatus;
		ListViewBBG lvGoods;
	}
}
